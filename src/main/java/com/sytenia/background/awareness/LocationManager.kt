/*
 * Sets up and tears down visit detection through Play services; both calls return before Play
 * services finish. startMonitoringVisits first reads the last location and only then adds the
 * fence, inside the success listener. The fence always uses VISIT_FENCE_ID, so starting again
 * replaces the earlier fence instead of adding a second one, and stopMonitoringVisits removes it
 * by that same id.
 */
package com.sytenia.background.awareness

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.sytenia.background.GetPendingIntentBroadcastWithFlag

/**
 * Watches for visits with one dwell fence around the last known location. VisitDwellFenceReceiver
 * gets its DWELL transition. Play services failures are logged, not thrown.
 */
class LocationManager(private val context: Context) {
    private val TAG = "LocationManager"

    private val geofencingClient = LocationServices.getGeofencingClient(context)
    private val locationClient = LocationServices.getFusedLocationProviderClient(context)

    /**
     * Callers must hold location permission before calling, because no check is made here; if Play
     * services rejects a call, the failure listener only logs it.
     */
    @SuppressLint("MissingPermission")
    fun startMonitoringVisits() {
        locationClient.lastLocation
            .addOnSuccessListener { location ->
                if (location == null) {
                    Log.i(TAG, "No last known location, visits are not monitored")
                    return@addOnSuccessListener
                }
                // Staying within 100 metres of the fix for 5 minutes (300000 ms) raises a DWELL
                // transition.
                val fence = Geofence.Builder()
                    .setRequestId(VISIT_FENCE_ID)
                    .setCircularRegion(location.latitude, location.longitude, VISIT_RADIUS_METERS)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL)
                    .setLoiteringDelay(VISIT_DWELL_MS)
                    .build()
                // INITIAL_TRIGGER_DWELL makes a device that is already inside the fence report
                // DWELL after the loitering delay, without first leaving and re-entering.
                val request = GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
                    .addGeofence(fence)
                    .build()
                val intent = Intent(context, VisitDwellFenceReceiver::class.java)
                // The pending intent uses request code 0 with FLAG_UPDATE_CURRENT, and it is
                // mutable from S on so Play services can add the transition data.
                geofencingClient.addGeofences(request, GetPendingIntentBroadcastWithFlag(context, intent))
                    .addOnFailureListener { Log.e(TAG, "Adding the visit dwell fence failed", it) }
            }
            .addOnFailureListener { Log.e(TAG, "Reading the last location failed", it) }
    }

    fun stopMonitoringVisits() {
        // Removing by id leaves any other fences of the app in place.
        geofencingClient.removeGeofences(listOf(VISIT_FENCE_ID))
            .addOnFailureListener { Log.e(TAG, "Removing the visit dwell fence failed", it) }
    }

    companion object {
        const val VISIT_FENCE_ID = "c4bbf68a-6fad-4ad9-911e-02e07cb19141"
        private const val VISIT_RADIUS_METERS = 100f
        // Five minutes in one place count as a visit.
        private const val VISIT_DWELL_MS = 5 * 60 * 1000
    }
}
