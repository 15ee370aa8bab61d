// Stand-in for the Google Fit API (com.google.android.gms.fitness), which no package registry
// serves. This file provides RecordingClient: subscribes an account to recording of data types and
// lists those subscriptions, kept in the stand-in's process-wide store.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Subscription;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;

/** Manages which data types are recorded for one account. Get one from {@link Fitness}. */
public class RecordingClient {

    private final String accountKey;

    RecordingClient(String accountKey) {
        this.accountKey = accountKey;
    }

    /**
     * Records {@code dataType} for the account from now on. Subscribing to a type that is already
     * subscribed succeeds and changes nothing. A null type gives a failed task.
     */
    public Task<Void> subscribe(DataType dataType) {
        if (dataType == null) {
            return Tasks.forException(new IllegalArgumentException("Cannot subscribe to a null data type"));
        }
        FitnessStore.subscribe(accountKey, dataType);
        return Tasks.forResult(null);
    }

    /** One subscription per data type the account is subscribed to, in subscription order. */
    public Task<List<Subscription>> listSubscriptions() {
        List<Subscription> subscriptions = new ArrayList<>();
        for (DataType dataType : FitnessStore.subscriptions(accountKey)) {
            subscriptions.add(new Subscription(dataType));
        }
        return Tasks.forResult(subscriptions);
    }
}
