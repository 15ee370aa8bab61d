/*
 * Works out which runtime and Google Fitness permissions each background service needs on the
 * running Android version, reports whether they are held, and asks the user for missing ones.
 * Services and permissions travel as Long bit masks: permissionsRequired maps one service flag to
 * a permission mask, permissionStatus checks one permission flag, and allPermissionsGrantedFor
 * combines the two. Status checks need only a Context, but every request path and signIn cast the
 * context to an Activity. Google sign-in is shared across instances through a companion list of
 * waiting continuations that finishSignIn releases.
 */
package com.sytenia.background.permissions

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.sytenia.background.FitnessSettings
import com.sytenia.background.PermissionStatus
import com.sytenia.background.Permissions
import com.sytenia.background.Services
import com.sytenia.bgcore.util.LongFlags
import com.sytenia.bgcore.util.multipleBitsSet
import com.sytenia.bgcore.util.or
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class PermissionsManager(val context: Context) : CoroutineScope {
    /**
     * Coroutines started with launch run on the Default dispatcher, which is where the FITNESS
     * request waits for signIn.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    companion object {
        /**
         * Above Q, fine and coarse location are requested together. On Q and below, only fine
         * location is requested. locationPermissionStatus lets the last entry of this array decide
         * its result.
         */
        private val REQUIRED_LOCATION_PERMISSIONS =
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
                } else {
                    arrayOf(ACCESS_FINE_LOCATION)
                }

        private val REQUIRED_COARSE_LOCATION_PERMISSION =
                arrayOf(ACCESS_COARSE_LOCATION)

        private val REQUIRED_PRECISE_LOCATION_PERMISSIONS =
                arrayOf(ACCESS_FINE_LOCATION)

        /**
         * Above Q, background location is requested on its own. On Q it is requested together with
         * fine location. Below Q the platform has no separate background permission, so the empty
         * array makes backgroundLocationPermissionStatus report GRANTED_ALWAYS.
         */
        private val REQUIRED_BACKGROUND_LOCATION_PERMISSIONS =
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    arrayOf(ACCESS_BACKGROUND_LOCATION)
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    arrayOf(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION)
                } else {
                    arrayOf()
                }

        /**
         * ACTIVITY_RECOGNITION is a runtime permission only from Q on. Below Q the empty array
         * makes activityPermissionStatus report GRANTED_ALWAYS.
         */
        private val REQUIRED_ACTIVITY_PERMISSIONS =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    arrayOf(ACTIVITY_RECOGNITION)
                } else {
                    arrayOf()
                }

        // Set when an instance is constructed on a thread that has a Looper.
        var handler: Handler? = null

        /**
         * Callers of signIn waiting for a sign-in result. The list is shared by all instances and
         * guarded by synchronizing on the list itself, both here and in signIn.
         */
        private val signInContinuations = mutableListOf<Continuation<GoogleSignInAccount?>>()

        /**
         * Resumes every waiting signIn with the same account, which may be null and then makes
         * signIn return null. It then empties the list, so each continuation is resumed once and
         * the next signIn starts a new sign-in intent.
         */
        fun finishSignIn(account: GoogleSignInAccount?) = synchronized(signInContinuations) {
            signInContinuations.forEach {
                it.resume(account)
            }
            signInContinuations.clear()
        }
    }

    private val gso = GoogleSignInOptions.DEFAULT_SIGN_IN

    private val googleSignInClient = GoogleSignIn.getClient(context, gso)

    /**
     * The cast happens on first use only, so status checks work with any Context. The first
     * request or signIn made with a non-Activity context throws IllegalStateException.
     */
    private val activity by lazy {
        (context as? Activity)
            ?: throw IllegalStateException("context could not be cast as Activity.")
    }

    /**
     * Each instance built on a Looper thread replaces the shared handler, so it holds the Looper
     * of the latest such construction.
     */
    init {
        Looper.myLooper()?.let {
            handler = Handler(it)
        }
    }

    /**
     * Decodes the service's permission mask, keeps each Permissions value whose flag is set, and
     * requires every one to pass permissionGrantedFor. An empty mask gives true. For example,
     * AWARENESS on Q needs BACKGROUND_LOCATION and ACTIVITY, so both the fine-plus-background
     * check and the activity recognition check must pass. Services.UNSET makes permissionsRequired
     * throw.
     */
    fun allPermissionsGrantedFor(service: Services): Boolean {
        return LongFlags<Permissions>(permissionsRequired(service.value)).let { permissions ->
            Permissions.values().filter {
                permissions.has(it)
            }.map {
                permissionGrantedFor(it, PermissionStatus.from(permissionStatus(it.value)))
            }.all { it }
        }
    }

    /**
     * LOCATION counts only when its status is exactly GRANTED_IN_USE. Every other permission must
     * be exactly GRANTED_ALWAYS.
     */
    private fun permissionGrantedFor(permission: Permissions, status: PermissionStatus) = status ==
            when (permission) {
                Permissions.LOCATION -> PermissionStatus.GRANTED_IN_USE
                else -> PermissionStatus.GRANTED_ALWAYS
            }

    /**
     * Returns FITNESS, AWARENESS and SENSOR when Google Play services reports SUCCESS, otherwise
     * SENSOR alone. BREADCRUMB is in neither mask.
     */
    fun availableServices(): Long {
        Log.d("PermissionsManager", "Calling availableServices")
        var servicesMask = LongFlags<Services>()
        var googleApiAvailability = GoogleApiAvailability.getInstance()
        if (googleApiAvailability.isGooglePlayServicesAvailable(context)
            == ConnectionResult.SUCCESS
        ) {
            Log.d("PermissionsManager", "Google play services available, returning FITNESS | AWARENESS")
            servicesMask = Services.FITNESS.or(Services.AWARENESS).or(Services.SENSOR)
        } else {
            servicesMask.set(Services.SENSOR) // Always available.
        }
        return servicesMask.value
    }

    /**
     * Takes exactly one service flag and returns the OR of the permission flags it needs on the
     * running API level. UNSET, or any value for which multipleBitsSet is true, throws
     * IllegalArgumentException. On Q the location-based services drop LOCATION and ask for
     * BACKGROUND_LOCATION, whose Q check covers fine location too, together with ACTIVITY.
     */
    fun permissionsRequired(service: Long): Long {
        if (service == Services.UNSET.value || multipleBitsSet(service)) {
            throw IllegalArgumentException("permissionsRequired only handles one service.")
        }
        val serviceFlags = Services.from(service)
        val permissions = when(serviceFlags) {
            Services.AWARENESS -> {
                // 0..P covers every API level below Q.
                if (Build.VERSION.SDK_INT in 0..Build.VERSION_CODES.P) {
                    Permissions.LOCATION.value
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    Permissions.BACKGROUND_LOCATION.or(Permissions.ACTIVITY).value
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                    Permissions.LOCATION.or(Permissions.FITNESS)
                            .or(Permissions.BACKGROUND_LOCATION)
                            .or(Permissions.ACTIVITY).value
                } else {
                    Permissions.LOCATION.or(Permissions.FITNESS)
                            .or(Permissions.BACKGROUND_LOCATION)
                            .or(Permissions.ACTIVITY)
                            .or(Permissions.PRECISE_LOCATION).value
                }
            }
            // SENSOR never needs FITNESS or PRECISE_LOCATION, and above Q it needs the same three
            // flags at every level.
            Services.SENSOR -> {
                 if (Build.VERSION.SDK_INT in 0..Build.VERSION_CODES.P) {
                    Permissions.LOCATION.value
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    Permissions.BACKGROUND_LOCATION.or(Permissions.ACTIVITY).value
                } else {
                    Permissions.LOCATION
                            .or(Permissions.BACKGROUND_LOCATION)
                            .or(Permissions.ACTIVITY).value
                }
            }
            // FITNESS is the only service that needs the FITNESS flag on every level. Example:
            // FITNESS on R gives LOCATION | FITNESS | BACKGROUND_LOCATION | ACTIVITY, and above R
            // PRECISE_LOCATION is added.
            Services.FITNESS -> (
                if (Build.VERSION.SDK_INT in 0..Build.VERSION_CODES.P) {
                    Permissions.FITNESS.or(Permissions.LOCATION)
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    Permissions.FITNESS.or(Permissions.BACKGROUND_LOCATION)
                            .or(Permissions.ACTIVITY)
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                    Permissions.LOCATION.or(Permissions.FITNESS)
                            .or(Permissions.BACKGROUND_LOCATION).or(Permissions.ACTIVITY)
                } else {
                    Permissions.LOCATION.or(Permissions.FITNESS)
                            .or(Permissions.BACKGROUND_LOCATION)
                            .or(Permissions.ACTIVITY)
                            .or(Permissions.PRECISE_LOCATION)
                }).value

            // Needs the same flags as AWARENESS at every API level.
            Services.BREADCRUMB -> {
                if (Build.VERSION.SDK_INT in 0..Build.VERSION_CODES.P) {
                    Permissions.LOCATION.value
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                    Permissions.BACKGROUND_LOCATION.or(Permissions.ACTIVITY).value
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                    Permissions.LOCATION
                            .or(Permissions.FITNESS).or(Permissions.BACKGROUND_LOCATION)
                            .or(Permissions.ACTIVITY).value
                } else {
                    Permissions.LOCATION
                            .or(Permissions.FITNESS).or(Permissions.BACKGROUND_LOCATION)
                            .or(Permissions.ACTIVITY)
                            .or(Permissions.PRECISE_LOCATION).value
                }
            }
            Services.UNSET -> Permissions.UNSET.value
        }
        Log.d("PermissionsManager", "permissionsRequired for $service: $permissions")
        return permissions
    }

    /**
     * Returns PermissionStatus
     */
    fun permissionStatus(permission: Long): Long {
        // Accepts one permission flag only and returns a PermissionStatus value as a Long, which
        // allPermissionsGrantedFor turns back with PermissionStatus.from.
        if (permission == Permissions.UNSET.value || multipleBitsSet(permission)) {
            throw IllegalArgumentException("permissionsRequired only handles one service.")
        }

        val permissionType = Permissions.from(permission)
        val status = when (permissionType) {
            Permissions.BACKGROUND_LOCATION -> backgroundLocationPermissionStatus()
            Permissions.LOCATION -> locationPermissionStatus()
            Permissions.PRECISE_LOCATION -> preciseLocationPermissionStatus()
            Permissions.FITNESS -> fitnessPermissionStatus()
            Permissions.ACTIVITY -> activityPermissionStatus()
            Permissions.UNSET -> PermissionStatus.UNKNOWN
        }
        Log.d("PermissionsManager", "permissionStatus $permissionType status: $status")
        return status.value
    }

    /**
     * Returns DENIED as soon as any listed permission is denied. On Q this means fine and
     * background location must both be held.
     */
    private fun backgroundLocationPermissionStatus(): PermissionStatus {
        REQUIRED_BACKGROUND_LOCATION_PERMISSIONS.forEach {
            if (ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_DENIED) {
                return PermissionStatus.DENIED
            }
        }
        return PermissionStatus.GRANTED_ALWAYS
    }

    /**
     * Checks fine location only, and reports GRANTED_ALWAYS rather than GRANTED_IN_USE when it is
     * held.
     */
    private fun preciseLocationPermissionStatus(): PermissionStatus {
        REQUIRED_PRECISE_LOCATION_PERMISSIONS.forEach {
            if (ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_DENIED) {
                return PermissionStatus.DENIED
            }
        }
        return PermissionStatus.GRANTED_ALWAYS
    }

    /**
     * Never returns GRANTED_ALWAYS. Above Q, a held coarse permission returns GRANTED_IN_USE at
     * once. Otherwise the loop below rewrites status for each entry, so the last entry of
     * REQUIRED_LOCATION_PERMISSIONS decides: coarse above Q, fine on Q and below.
     */
    private fun locationPermissionStatus(): PermissionStatus {
        var status: PermissionStatus = PermissionStatus.GRANTED_IN_USE
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            REQUIRED_COARSE_LOCATION_PERMISSION.forEach {
                status = if (ActivityCompat.checkSelfPermission(context, it)
                    != PackageManager.PERMISSION_DENIED
                ) {
                    return PermissionStatus.GRANTED_IN_USE
                } else {
                    PermissionStatus.DENIED
                }
            }
        }
        REQUIRED_LOCATION_PERMISSIONS.forEach {
            if (ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_DENIED) {
                status = PermissionStatus.DENIED
            } else {
                status = PermissionStatus.GRANTED_IN_USE
            }
        }
        return status
    }


    /**
     * Granted only when the last signed-in Google account holds the scopes in
     * FitnessSettings.fitnessOptions. No runtime permission is checked here.
     */
    private fun fitnessPermissionStatus(): PermissionStatus {
        val googleAccount = GoogleSignIn.getLastSignedInAccount(context)
        if (!GoogleSignIn.hasPermissions(
                googleAccount,
                FitnessSettings.fitnessOptions
            )) {
            return PermissionStatus.DENIED
        } else {
            return PermissionStatus.GRANTED_ALWAYS
        }
    }

    private fun activityPermissionStatus(): PermissionStatus {
        REQUIRED_ACTIVITY_PERMISSIONS.forEach {
            if (ActivityCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_DENIED) {
                return PermissionStatus.DENIED
            }
        }
        return PermissionStatus.GRANTED_ALWAYS
    }

    /**
     * Starts a request for one permission flag through the Activity and returns without waiting.
     * Results reach that Activity under the request code passed in each branch. UNSET, or several
     * flags, throws IllegalArgumentException.
     */
    fun requestPermission(
        permission: Long
    ) {
        if (permission == Permissions.UNSET.value || multipleBitsSet(permission)) {
            throw IllegalArgumentException("permissionsRequired only handles one service.")
        }
        val permissionsType = Permissions.from(permission)
        when (permissionsType) {
            Permissions.FITNESS -> {
                // Fitness scopes need a signed-in account first. The request therefore runs in a
                // coroutine that may suspend in signIn until finishSignIn is called. A null
                // account ends the coroutine with only a log.
                launch {
                    val googleAccount = signIn()
                    if (googleAccount == null) {
                        Log.e("PermissionsManager", "Failed to sign in.")
                        return@launch
                    }
                    Log.i("PermissionsManager", "Requesting FITNESS permissions")
                    GoogleSignIn.requestPermissions(
                        activity,
                        62385,
                        googleAccount,
                        FitnessSettings.fitnessOptions
                    )
                }
            }
            Permissions.BACKGROUND_LOCATION -> {
                Log.i("PermissionsManager", "Requesting BACKGROUND_LOCATION permissions")
                ActivityCompat.requestPermissions(
                    activity,
                    REQUIRED_BACKGROUND_LOCATION_PERMISSIONS,
                    62387
                )
            }
            Permissions.LOCATION -> {
                Log.i("PermissionsManager", "Requesting LOCATION permissions")
                ActivityCompat.requestPermissions(
                    activity,
                    REQUIRED_LOCATION_PERMISSIONS,
                    62384
                )
            }
            Permissions.PRECISE_LOCATION -> {
                Log.i("PermissionsManager", "Requesting Precise Location permissions")
                ActivityCompat.requestPermissions(
                    activity,
                    REQUIRED_PRECISE_LOCATION_PERMISSIONS,
                    62392
                )
            }
            Permissions.ACTIVITY -> {
                Log.i("PermissionsManager", "Requesting ACTIVITY permissions")
                ActivityCompat.requestPermissions(
                    activity,
                    REQUIRED_ACTIVITY_PERMISSIONS,
                    62386
                )
            }
            Permissions.UNSET -> {
            }
        }
    }

    /**
     * Returns the last signed-in account at once when one exists. Otherwise the caller is queued,
     * and only the caller that finds the queue empty starts the sign-in intent. All queued callers
     * stay suspended until finishSignIn resumes them with one shared result.
     */
    suspend fun signIn(): GoogleSignInAccount? {
        return suspendCoroutine {
            val googleSignInAccount = GoogleSignIn.getLastSignedInAccount(context)
            if (googleSignInAccount != null) {
                it.resume(googleSignInAccount)
                return@suspendCoroutine
            }

            // Taken before waiting, so a non-Activity context throws without leaving a waiter.
            val signInActivity = activity

            synchronized(signInContinuations) {
                // If we are already past this point, just add to the continuation list...
                signInContinuations.add(it)

                // Another caller has already started the sign-in intent, so this one only waits.
                if (signInContinuations.size > 1) return@suspendCoroutine
            }

            signInActivity.startActivityForResult(
                googleSignInClient.signInIntent,
                62383
            )
        }
    }
}
