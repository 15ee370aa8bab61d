// Stand-in for the Google Fit API (com.google.android.gms.fitness), which no package registry
// serves. This file provides FitnessOptions: the data types and access an app asks the user for,
// as a Google Sign-In extension that turns them into OAuth scopes.
package com.google.android.gms.fitness;

import android.os.Bundle;
import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The fitness data types and access (read or write) an app needs. Pass it to
 * {@code GoogleSignIn.hasPermissions} or {@code GoogleSignIn.requestPermissions}, which ask for
 * its {@link #getImpliedScopes() scopes}.
 */
public final class FitnessOptions implements GoogleSignInOptionsExtension {

    /** Access to read a data type. */
    public static final int ACCESS_READ = 0;

    /** Access to write a data type. */
    public static final int ACCESS_WRITE = 1;

    private static final String SCOPE_PREFIX = "https://www.googleapis.com/auth/fitness.";

    private final List<Scope> impliedScopes;

    private FitnessOptions(Set<String> scopeUris) {
        List<Scope> scopes = new ArrayList<>();
        for (String uri : scopeUris) {
            scopes.add(new Scope(uri));
        }
        this.impliedScopes = scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** {@link GoogleSignInOptionsExtension#FITNESS}. */
    @Override
    public int getExtensionType() {
        return GoogleSignInOptionsExtension.FITNESS;
    }

    /**
     * The OAuth scope of each added data type and access, each once, in the order first added:
     * steps and calories read give {@code .../fitness.activity.read}, distance read gives
     * {@code .../fitness.location.read}; write access gives the {@code .write} scope instead.
     */
    @Override
    public List<Scope> getImpliedScopes() {
        return new ArrayList<>(impliedScopes);
    }

    /** An empty bundle: the stand-in has nothing more to pass along. */
    @Override
    public Bundle toBundle() {
        return new Bundle();
    }

    /** Collects data types and access for a {@link FitnessOptions}. */
    public static final class Builder {

        private final Set<String> scopeUris = new LinkedHashSet<>();

        private Builder() {
        }

        /**
         * @param access {@link #ACCESS_READ} or {@link #ACCESS_WRITE}
         * @throws IllegalArgumentException for an unknown access or data type
         */
        public Builder addDataType(DataType dataType, int access) {
            if (access != ACCESS_READ && access != ACCESS_WRITE) {
                throw new IllegalArgumentException("Unknown access " + access);
            }
            scopeUris.add(SCOPE_PREFIX + scopeCategory(dataType)
                    + (access == ACCESS_READ ? ".read" : ".write"));
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(scopeUris);
        }

        /** The scope family that covers {@code dataType}. */
        private static String scopeCategory(DataType dataType) {
            if (DataType.TYPE_STEP_COUNT_DELTA.equals(dataType)
                    || DataType.TYPE_CALORIES_EXPENDED.equals(dataType)) {
                return "activity";
            }
            if (DataType.TYPE_DISTANCE_DELTA.equals(dataType)) {
                return "location";
            }
            throw new IllegalArgumentException("No scope known for " + dataType);
        }
    }
}
