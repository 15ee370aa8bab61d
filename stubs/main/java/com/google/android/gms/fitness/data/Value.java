// Stand-in for the Google Fit API (com.google.android.gms.fitness), which no package registry
// serves. This file provides Value: the typed value one field of a data point holds.
package com.google.android.gms.fitness.data;

/**
 * The value of one field of a {@link DataPoint}. It has the format of its field: reading it in
 * the other format, or reading a value that was never set, throws {@link IllegalStateException}.
 */
public final class Value {

    private final int format;
    private final boolean set;
    private final int intValue;
    private final float floatValue;

    private Value(int format, boolean set, int intValue, float floatValue) {
        this.format = format;
        this.set = set;
        this.intValue = intValue;
        this.floatValue = floatValue;
    }

    static Value ofInt(int value) {
        return new Value(Field.FORMAT_INT32, true, value, 0f);
    }

    static Value ofFloat(float value) {
        return new Value(Field.FORMAT_FLOAT, true, 0, value);
    }

    static Value unset(int format) {
        return new Value(format, false, 0, 0f);
    }

    /** The value of an {@link Field#FORMAT_INT32} field. */
    public int asInt() {
        check(Field.FORMAT_INT32, "an int");
        return intValue;
    }

    /** The value of a {@link Field#FORMAT_FLOAT} field. */
    public float asFloat() {
        check(Field.FORMAT_FLOAT, "a float");
        return floatValue;
    }

    private void check(int wanted, String what) {
        if (format != wanted) {
            throw new IllegalStateException("Value has format " + format + "; it cannot be read as " + what);
        }
        if (!set) {
            throw new IllegalStateException("Value is not set");
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Value)) return false;
        Value that = (Value) other;
        return format == that.format && set == that.set && intValue == that.intValue
                && Float.compare(floatValue, that.floatValue) == 0;
    }

    @Override
    public int hashCode() {
        int hash = format;
        hash = 31 * hash + (set ? 1 : 0);
        hash = 31 * hash + intValue;
        return 31 * hash + Float.floatToIntBits(floatValue);
    }

    @Override
    public String toString() {
        if (!set) return "unset";
        return format == Field.FORMAT_INT32 ? Integer.toString(intValue) : Float.toString(floatValue);
    }
}
