// Stand-in for the Google Fit API (com.google.android.gms.fitness), which no package registry
// serves. This file provides Bucket: the data sets a read request returns for one time span.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A time span of a read result with at most one {@link DataSet} per data type. The stand-in's
 * history client makes one bucket spanning the whole requested range.
 */
public final class Bucket {

    private final long startNanos;
    private final long endNanos;
    private final List<DataSet> dataSets;

    /**
     * Stand-in only (the history client in another package builds buckets; apps do not).
     *
     * @param dataSets at most one set per data type
     */
    public Bucket(long start, long end, TimeUnit unit, List<DataSet> dataSets) {
        this.startNanos = unit.toNanos(start);
        this.endNanos = unit.toNanos(end);
        this.dataSets = Collections.unmodifiableList(new ArrayList<>(dataSets));
    }

    public long getStartTime(TimeUnit unit) {
        return unit.convert(startNanos, TimeUnit.NANOSECONDS);
    }

    public long getEndTime(TimeUnit unit) {
        return unit.convert(endNanos, TimeUnit.NANOSECONDS);
    }

    /** The data set of {@code dataType}, or null when this bucket has none. */
    public DataSet getDataSet(DataType dataType) {
        for (DataSet dataSet : dataSets) {
            if (dataSet.getDataType().equals(dataType)) {
                return dataSet;
            }
        }
        return null;
    }

    /** All data sets of this bucket; the list cannot be changed. */
    public List<DataSet> getDataSets() {
        return dataSets;
    }

    @Override
    public String toString() {
        return "Bucket{[" + getStartTime(TimeUnit.MILLISECONDS) + " ms, "
                + getEndTime(TimeUnit.MILLISECONDS) + " ms] " + dataSets + "}";
    }
}
