// Stand-in for the Google Fit API (com.google.android.gms.fitness), which no package registry
// serves. This file provides Fitness: the entry point that hands out the history and recording
// clients for an account, plus reset() to clear the stand-in's store between tests.
package com.google.android.gms.fitness;

import android.content.Context;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Entry point to the fitness clients. All clients of one account (see {@link FitnessStore}: the
 * account's e-mail address, or "" for a null account or address) share that account's data for
 * the life of the process.
 */
public final class Fitness {

    private Fitness() {
    }

    /** A client to read and insert fitness history. {@code context} is not used and may be null. */
    public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
        return new HistoryClient(account);
    }

    /** A client to manage recording subscriptions. {@code context} is not used and may be null. */
    public static RecordingClient getRecordingClient(Context context, GoogleSignInAccount account) {
        return new RecordingClient(FitnessStore.key(account));
    }

    /**
     * For tests and examples only (not part of the Google Fit API): forgets every account's
     * subscriptions and inserted data points, so the next test starts from an empty store.
     */
    public static void reset() {
        FitnessStore.clear();
    }
}
