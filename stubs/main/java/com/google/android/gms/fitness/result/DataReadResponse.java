// Stand-in for the Google Fit API (com.google.android.gms.fitness), which no package registry
// serves. This file provides DataReadResponse: the buckets a history read returns.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The result of {@code HistoryClient.readData}: its buckets. */
public final class DataReadResponse {

    private final List<Bucket> buckets;

    /** Stand-in only (the history client in another package builds responses). */
    public DataReadResponse(List<Bucket> buckets) {
        this.buckets = Collections.unmodifiableList(new ArrayList<>(buckets));
    }

    /** The buckets of the read, in time order; the list cannot be changed. */
    public List<Bucket> getBuckets() {
        return buckets;
    }

    @Override
    public String toString() {
        return "DataReadResponse{" + buckets + "}";
    }
}
