// Stand-in for the Google Fit API (com.google.android.gms.fitness), which no package registry
// serves. This file provides Subscription: a data type the recording client records for an
// account.
package com.google.android.gms.fitness.data;

/** A data type that is being recorded for an account. */
public final class Subscription {

    private final DataType dataType;

    /** Stand-in only (the recording client in another package makes subscriptions). */
    public Subscription(DataType dataType) {
        this.dataType = java.util.Objects.requireNonNull(dataType, "dataType");
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Subscription && dataType.equals(((Subscription) other).dataType);
    }

    @Override
    public int hashCode() {
        return dataType.hashCode();
    }

    @Override
    public String toString() {
        return "Subscription{" + dataType + "}";
    }
}
