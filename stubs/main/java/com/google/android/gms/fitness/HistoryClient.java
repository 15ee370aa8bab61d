// Stand-in for the Google Fit API (com.google.android.gms.fitness), which no package registry
// serves. This file provides HistoryClient: inserts data points into the stand-in's process-wide
// store and reads them back, per account, grouped into a bucket.
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Reads and inserts the fitness history of one account. Get one from {@link Fitness}. */
public class HistoryClient {

    private final String accountKey;
    private final GoogleSignInAccount account;

    HistoryClient(GoogleSignInAccount account) {
        this.accountKey = FitnessStore.key(account);
        this.account = account;
    }

    /**
     * Reads the account's stored points of each aggregated data type (aggregating by a data
     * source reads every point of that source's data type, whatever its source).
     *
     * <p>A point is read when its start time lies in [start, end) of the request and its end time
     * is no later than the request's end. So a point ending exactly at the end is read, and every
     * point belongs to at most one of a run of back-to-back ranges. A point that straddles the
     * start or the end is not read (it is not cut to fit).
     *
     * <p>Activity segments are not modelled: the response has exactly one bucket, spanning the
     * request's time range, with one data set per requested type that has points (in the order
     * the data sources, then the data types, were aggregated) and none for a type without points.
     * No point is dropped for being shorter than the bucketByActivitySegment minimum. Points are
     * not summed: each stored point is returned as is, ordered by start then end time, and keeps
     * its own data source as both its data source and its original data source. The set of a type
     * aggregated by a data source has that data source; otherwise a derived one of that type.
     *
     * <p>The read fails with SIGN_IN_REQUIRED when the account has not granted the read scope of
     * each aggregated data type.
     */
    public Task<DataReadResponse> readData(DataReadRequest request) {
        if (request == null) {
            return Tasks.forException(new IllegalArgumentException("Cannot read a null request"));
        }
        long start = request.getStartTime(TimeUnit.NANOSECONDS);
        long end = request.getEndTime(TimeUnit.NANOSECONDS);

        Map<DataType, DataSource> setSources = new LinkedHashMap<>();
        for (DataSource source : request.getAggregatedDataSources()) {
            setSources.putIfAbsent(source.getDataType(), source);
        }
        for (DataType dataType : request.getAggregatedDataTypes()) {
            setSources.putIfAbsent(dataType, new DataSource.Builder()
                    .setDataType(dataType)
                    .setType(DataSource.TYPE_DERIVED)
                    .build());
        }

        for (DataType dataType : setSources.keySet()) {
            if (account == null || !GoogleSignIn.hasPermissions(account, FitnessOptions.builder()
                    .addDataType(dataType, FitnessOptions.ACCESS_READ).build())) {
                return Tasks.forException(new ApiException(
                        new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No read scope for " + dataType)));
            }
        }

        List<DataPoint> stored = FitnessStore.points(accountKey);
        List<DataSet> dataSets = new ArrayList<>();
        for (Map.Entry<DataType, DataSource> entry : setSources.entrySet()) {
            List<DataPoint> matching = new ArrayList<>();
            for (DataPoint point : stored) {
                long pointStart = point.getStartTime(TimeUnit.NANOSECONDS);
                long pointEnd = point.getEndTime(TimeUnit.NANOSECONDS);
                if (point.getDataType().equals(entry.getKey())
                        && pointStart >= start && pointStart < end && pointEnd <= end) {
                    matching.add(point);
                }
            }
            if (matching.isEmpty()) {
                continue;
            }
            Collections.sort(matching, Comparator
                    .comparingLong((DataPoint point) -> point.getStartTime(TimeUnit.NANOSECONDS))
                    .thenComparingLong(point -> point.getEndTime(TimeUnit.NANOSECONDS)));
            DataSet.Builder set = DataSet.builder(entry.getValue());
            for (DataPoint point : matching) {
                set.add(point);
            }
            dataSets.add(set.build());
        }

        Bucket bucket = new Bucket(start, end, TimeUnit.NANOSECONDS, dataSets);
        return Tasks.forResult(new DataReadResponse(Collections.singletonList(bucket)));
    }

    /**
     * Stores the points of {@code dataSet} for the account, each with its own data source, so
     * later reads return them. A null data set gives a failed task.
     */
    public Task<Void> insertData(DataSet dataSet) {
        if (dataSet == null) {
            return Tasks.forException(new IllegalArgumentException("Cannot insert a null data set"));
        }
        FitnessStore.insert(accountKey, dataSet.getDataPoints());
        return Tasks.forResult(null);
    }
}
