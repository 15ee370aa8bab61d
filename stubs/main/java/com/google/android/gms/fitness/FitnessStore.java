// Stand-in for the Google Fit API (com.google.android.gms.fitness), which no package registry
// serves. This file provides FitnessStore: the process-wide data the stand-in clients share in
// place of the Fit store on a device (per account: subscribed data types and inserted points).
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-account fitness data held for the life of the process. An account is identified by its
 * e-mail address; a null account or an account without an address is the account "". All methods
 * are thread-safe and return copies. Cleared by {@link Fitness#reset()}.
 */
final class FitnessStore {

    private static final class AccountData {
        final Set<DataType> subscriptions = new LinkedHashSet<>();
        final List<DataPoint> points = new ArrayList<>();
    }

    private static final Map<String, AccountData> ACCOUNTS = new HashMap<>();

    private FitnessStore() {
    }

    static String key(GoogleSignInAccount account) {
        String email = account == null ? null : account.getEmail();
        return email == null ? "" : email;
    }

    private static AccountData data(String key) {
        return ACCOUNTS.computeIfAbsent(key, ignored -> new AccountData());
    }

    /** Adds {@code dataType} to the account's subscriptions; adding it again changes nothing. */
    static synchronized void subscribe(String key, DataType dataType) {
        data(key).subscriptions.add(dataType);
    }

    /** The account's subscribed data types, in the order they were first subscribed. */
    static synchronized List<DataType> subscriptions(String key) {
        return new ArrayList<>(data(key).subscriptions);
    }

    /** Keeps {@code points} for the account (the same point inserted twice is kept twice). */
    static synchronized void insert(String key, List<DataPoint> points) {
        data(key).points.addAll(points);
    }

    /** The account's points, in the order they were inserted. */
    static synchronized List<DataPoint> points(String key) {
        return new ArrayList<>(data(key).points);
    }

    /** Forgets every account's subscriptions and points. */
    static synchronized void clear() {
        ACCOUNTS.clear();
    }
}
