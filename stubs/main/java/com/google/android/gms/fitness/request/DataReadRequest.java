// Stand-in for the Google Fit API (com.google.android.gms.fitness), which no package registry
// serves. This file provides DataReadRequest: what a history read asks for (the data types to
// aggregate and the time range), built with DataReadRequest.Builder.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A request to read aggregated fitness data over a time range. Aggregating by a data source
 * asks for the data of that source's data type (from every source, not just that one).
 */
public final class DataReadRequest {

    private final List<DataType> dataTypes;
    private final List<DataSource> dataSources;
    private final long startNanos;
    private final long endNanos;

    private DataReadRequest(Builder builder) {
        this.dataTypes = Collections.unmodifiableList(new ArrayList<>(builder.dataTypes));
        this.dataSources = Collections.unmodifiableList(new ArrayList<>(builder.dataSources));
        this.startNanos = builder.startNanos;
        this.endNanos = builder.endNanos;
    }

    /** The data types passed to {@link Builder#aggregate(DataType)}, in order. */
    public List<DataType> getAggregatedDataTypes() {
        return dataTypes;
    }

    /** The data sources passed to {@link Builder#aggregate(DataSource)}, in order. */
    public List<DataSource> getAggregatedDataSources() {
        return dataSources;
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    @Override
    public String toString() {
        return "DataReadRequest{" + dataSources + " " + dataTypes + " ["
                + getStartTime(TimeUnit.MILLISECONDS) + " ms, " + getEndTime(TimeUnit.MILLISECONDS) + " ms)}";
    }

    /**
     * Builds a {@link DataReadRequest}. At least one aggregate and the time range are required.
     */
    public static final class Builder {

        private final List<DataType> dataTypes = new ArrayList<>();
        private final List<DataSource> dataSources = new ArrayList<>();
        private boolean timeRangeSet;
        private long startNanos;
        private long endNanos;

        public Builder() {
        }

        /** @throws IllegalArgumentException when the data source has no data type */
        public Builder aggregate(DataSource dataSource) {
            if (dataSource == null || dataSource.getDataType() == null) {
                throw new IllegalArgumentException("Cannot aggregate a data source without a data type");
            }
            dataSources.add(dataSource);
            return this;
        }

        public Builder aggregate(DataType dataType) {
            if (dataType == null) {
                throw new IllegalArgumentException("Cannot aggregate a null data type");
            }
            dataTypes.add(dataType);
            return this;
        }

        /**
         * Asks for one bucket per activity segment, leaving out segments shorter than the minimum.
         * The stand-in does not model activity segments: the read returns a single bucket over the
         * whole range and drops no points, whatever the minimum.
         *
         * @throws IllegalArgumentException when the minimum is negative
         */
        public Builder bucketByActivitySegment(int minDuration, TimeUnit unit) {
            if (minDuration < 0 || unit == null) {
                throw new IllegalArgumentException("Invalid minimum segment duration " + minDuration + " " + unit);
            }
            return this;
        }

        /** @throws IllegalArgumentException when {@code end} is before {@code start} */
        public Builder setTimeRange(long start, long end, TimeUnit unit) {
            long startNanos = unit.toNanos(start);
            long endNanos = unit.toNanos(end);
            if (endNanos < startNanos) {
                throw new IllegalArgumentException("End time " + end + " is before start time " + start);
            }
            this.startNanos = startNanos;
            this.endNanos = endNanos;
            this.timeRangeSet = true;
            return this;
        }

        /** @throws IllegalStateException when nothing is aggregated or no time range is set */
        public DataReadRequest build() {
            if (dataTypes.isEmpty() && dataSources.isEmpty()) {
                throw new IllegalStateException("A read request must aggregate at least one data type");
            }
            if (!timeRangeSet) {
                throw new IllegalStateException("A read request needs a time range");
            }
            return new DataReadRequest(this);
        }
    }
}
