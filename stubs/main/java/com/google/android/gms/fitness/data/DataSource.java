// Stand-in for the Google Fit API (com.google.android.gms.fitness), which no package registry
// serves. This file provides DataSource: where fitness data comes from (data type, raw or derived,
// app package, stream name), built with DataSource.Builder.
package com.google.android.gms.fitness.data;

import android.content.Intent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Describes where fitness data comes from: its data type, whether it is raw sensor data or
 * derived from other data, the package of the app that provides it and a stream name such as
 * {@code "estimated_steps"} or {@code "user_input"}. Two data sources are equal when all four
 * are equal.
 */
public final class DataSource implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Data read directly from a sensor or entered as is. */
    public static final int TYPE_RAW = 0;

    /** Data computed from other data sources. */
    public static final int TYPE_DERIVED = 1;

    /**
     * The intent extra that {@link #extract(Intent)} reads. In this stand-in a data source travels
     * in an intent as a Serializable extra under this key.
     */
    private static final String EXTRA_DATA_SOURCE = "com.google.android.gms.fitness.data.DataSource";

    private final DataType dataType;
    private final int type;
    private final String streamName;
    private final String appPackageName;

    private DataSource(Builder builder) {
        this.dataType = builder.dataType;
        this.type = builder.type;
        this.streamName = builder.streamName;
        this.appPackageName = builder.appPackageName;
    }

    /**
     * Returns the data source that {@code intent} carries, or null when the intent is null or
     * carries none. (This stand-in looks for a Serializable DataSource extra.)
     */
    @SuppressWarnings("deprecation")
    public static DataSource extract(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_DATA_SOURCE)) {
            return null;
        }
        Object extra = intent.getSerializableExtra(EXTRA_DATA_SOURCE);
        return extra instanceof DataSource ? (DataSource) extra : null;
    }

    /** The data type of this source. */
    public DataType getDataType() {
        return dataType;
    }

    /** {@link #TYPE_RAW} (the default) or {@link #TYPE_DERIVED}. */
    public int getType() {
        return type;
    }

    /** The stream name; "" when none was set, never null. */
    public String getStreamName() {
        return streamName;
    }

    /** The package of the app providing the data, or null when none was set. */
    public String getAppPackageName() {
        return appPackageName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DataSource)) return false;
        DataSource that = (DataSource) other;
        return type == that.type
                && Objects.equals(dataType, that.dataType)
                && streamName.equals(that.streamName)
                && Objects.equals(appPackageName, that.appPackageName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataType, type, streamName, appPackageName);
    }

    /**
     * Type, data type name, package and stream name joined by ':', leaving out the parts that are
     * not set, for example
     * {@code DataSource{derived:com.google.step_count.delta:com.google.android.gms:estimated_steps}}.
     */
    @Override
    public String toString() {
        List<String> parts = new ArrayList<>();
        parts.add(type == TYPE_RAW ? "raw" : "derived");
        parts.add(dataType.getName());
        if (appPackageName != null) parts.add(appPackageName);
        if (!streamName.isEmpty()) parts.add(streamName);
        return "DataSource{" + String.join(":", parts) + "}";
    }

    /** Builds a {@link DataSource}. The data type must be set; every other setting is optional. */
    public static final class Builder {

        private DataType dataType;
        private int type = TYPE_RAW;
        private String streamName = "";
        private String appPackageName;

        public Builder() {
        }

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        /** @param type {@link #TYPE_RAW} or {@link #TYPE_DERIVED} */
        public Builder setType(int type) {
            if (type != TYPE_RAW && type != TYPE_DERIVED) {
                throw new IllegalArgumentException("Unknown data source type " + type);
            }
            this.type = type;
            return this;
        }

        /** A null stream name is kept as "". */
        public Builder setStreamName(String streamName) {
            this.streamName = streamName == null ? "" : streamName;
            return this;
        }

        public Builder setAppPackageName(String appPackageName) {
            this.appPackageName = appPackageName;
            return this;
        }

        /** @throws IllegalStateException when no data type was set */
        public DataSource build() {
            if (dataType == null) {
                throw new IllegalStateException("Must set data type");
            }
            return new DataSource(this);
        }
    }
}
