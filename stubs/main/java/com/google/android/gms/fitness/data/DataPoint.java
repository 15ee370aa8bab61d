// Stand-in for the Google Fit API (com.google.android.gms.fitness), which no package registry
// serves. This file provides DataPoint: one reading of a data source over a time interval, with a
// value for each field of its data type, built with DataPoint.builder(dataSource).
package com.google.android.gms.fitness.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * One reading from a {@link DataSource}: a time interval and a value for fields of the source's
 * data type. In this stand-in a point's original data source is the data source it was built
 * with, so both {@link #getDataSource()} and {@link #getOriginalDataSource()} return it.
 */
public final class DataPoint {

    private final DataSource dataSource;
    private final long startNanos;
    private final long endNanos;
    private final Map<Field, Value> values;

    private DataPoint(Builder builder) {
        this.dataSource = builder.dataSource;
        this.startNanos = builder.startNanos;
        this.endNanos = builder.endNanos;
        this.values = Collections.unmodifiableMap(new HashMap<>(builder.values));
    }

    /**
     * Starts a point for {@code dataSource}, which must have a data type.
     *
     * @throws IllegalArgumentException when the data source has no data type
     */
    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    /** The source the point was recorded from; the same as {@link #getDataSource()} here. */
    public DataSource getOriginalDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    /**
     * The value of {@code field}. A field of the data type that was never set gives a value whose
     * accessors throw {@link IllegalStateException}.
     *
     * @throws IllegalArgumentException when {@code field} is not a field of this point's data type
     */
    public Value getValue(Field field) {
        checkField(getDataType(), field);
        Value value = values.get(field);
        return value != null ? value : Value.unset(field.getFormat());
    }

    private static void checkField(DataType dataType, Field field) {
        if (field == null || !dataType.getFields().contains(field)) {
            throw new IllegalArgumentException(field + " is not a field of " + dataType);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DataPoint)) return false;
        DataPoint that = (DataPoint) other;
        return startNanos == that.startNanos && endNanos == that.endNanos
                && dataSource.equals(that.dataSource) && values.equals(that.values);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataSource, startNanos, endNanos, values);
    }

    @Override
    public String toString() {
        return "DataPoint{" + values + "@[" + getStartTime(TimeUnit.MILLISECONDS) + " ms, "
                + getEndTime(TimeUnit.MILLISECONDS) + " ms] " + dataSource + "}";
    }

    /** Builds a {@link DataPoint}. The time interval must be set before {@link #build()}. */
    public static final class Builder {

        private final DataSource dataSource;
        private final Map<Field, Value> values = new HashMap<>();
        private boolean intervalSet;
        private long startNanos;
        private long endNanos;

        private Builder(DataSource dataSource) {
            if (dataSource == null || dataSource.getDataType() == null) {
                throw new IllegalArgumentException("A data point needs a data source with a data type");
            }
            this.dataSource = dataSource;
        }

        /**
         * @throws IllegalArgumentException when {@code end} is before {@code start}
         */
        public Builder setTimeInterval(long start, long end, TimeUnit unit) {
            long startNanos = unit.toNanos(start);
            long endNanos = unit.toNanos(end);
            if (endNanos < startNanos) {
                throw new IllegalArgumentException("End time " + end + " is before start time " + start);
            }
            this.startNanos = startNanos;
            this.endNanos = endNanos;
            this.intervalSet = true;
            return this;
        }

        /**
         * Sets an {@link Field#FORMAT_INT32} field.
         *
         * @throws IllegalArgumentException when the field is not a field of the data type
         * @throws IllegalStateException when the field is not in int format
         */
        public Builder setField(Field field, int value) {
            checkFormat(field, Field.FORMAT_INT32, "an int");
            values.put(field, Value.ofInt(value));
            return this;
        }

        /**
         * Sets a {@link Field#FORMAT_FLOAT} field.
         *
         * @throws IllegalArgumentException when the field is not a field of the data type
         * @throws IllegalStateException when the field is not in float format
         */
        public Builder setField(Field field, float value) {
            checkFormat(field, Field.FORMAT_FLOAT, "a float");
            values.put(field, Value.ofFloat(value));
            return this;
        }

        private void checkFormat(Field field, int format, String what) {
            checkField(dataSource.getDataType(), field);
            if (field.getFormat() != format) {
                throw new IllegalStateException(field + " cannot hold " + what + " value");
            }
        }

        /** @throws IllegalStateException when no time interval was set */
        public DataPoint build() {
            if (!intervalSet) {
                throw new IllegalStateException("A data point needs a time interval");
            }
            return new DataPoint(this);
        }
    }
}
