// Stand-in for the Google Fit API (com.google.android.gms.fitness), which no package registry
// serves. This file provides DataSet: data points of one data type collected under a data source,
// built with DataSet.builder(dataSource).
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data points of one data type, under a {@link DataSource}. The points may come from different
 * sources of that type (a read result mixes them); each point keeps its own source.
 */
public final class DataSet {

    private final DataSource dataSource;
    private final List<DataPoint> dataPoints;

    private DataSet(DataSource dataSource, List<DataPoint> dataPoints) {
        this.dataSource = dataSource;
        this.dataPoints = Collections.unmodifiableList(new ArrayList<>(dataPoints));
    }

    /**
     * Starts a set for {@code dataSource}, which must have a data type.
     *
     * @throws IllegalArgumentException when the data source has no data type
     */
    public static Builder builder(DataSource dataSource) {
        return new Builder(dataSource);
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public DataType getDataType() {
        return dataSource.getDataType();
    }

    /** The points in the order they were added; the list cannot be changed. */
    public List<DataPoint> getDataPoints() {
        return dataPoints;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DataSet)) return false;
        DataSet that = (DataSet) other;
        return dataSource.equals(that.dataSource) && dataPoints.equals(that.dataPoints);
    }

    @Override
    public int hashCode() {
        return 31 * dataSource.hashCode() + dataPoints.hashCode();
    }

    @Override
    public String toString() {
        return "DataSet{" + dataSource + ", " + dataPoints + "}";
    }

    /** Builds a {@link DataSet}. */
    public static final class Builder {

        private final DataSource dataSource;
        private final List<DataPoint> dataPoints = new ArrayList<>();

        private Builder(DataSource dataSource) {
            if (dataSource == null || dataSource.getDataType() == null) {
                throw new IllegalArgumentException("A data set needs a data source with a data type");
            }
            this.dataSource = dataSource;
        }

        /**
         * @throws IllegalArgumentException when the point's data type is not the set's data type
         */
        public Builder add(DataPoint dataPoint) {
            if (dataPoint == null || !dataSource.getDataType().equals(dataPoint.getDataType())) {
                throw new IllegalArgumentException(
                        "Data point " + dataPoint + " does not have data type " + dataSource.getDataType());
            }
            dataPoints.add(dataPoint);
            return this;
        }

        public DataSet build() {
            return new DataSet(dataSource, dataPoints);
        }
    }
}
