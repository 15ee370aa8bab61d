package com.sytenia.background.awareness

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.LocationServices
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives the geofence DWELL transition of the visit dwell fence.
 *
 * When the dwell transition is fired (the user is confirmed to be at the geofenced location
 * for the dwell duration), the dwell fence is removed. It will start the [AwarenessWorker]
 * with the VisitAction action.
 */
class VisitDwellFenceReceiver : BroadcastReceiver(), CoroutineScope {

  /**
   * Work started with launch runs on the Default dispatcher, off the main thread that delivers the
   * broadcast.
   */
  override val coroutineContext: CoroutineContext
    get() = Dispatchers.Default

  override fun onReceive(context: Context, intent: Intent) {
    val geofencingEvent = GeofencingEvent.fromIntent(intent)
    val geofencingClient = LocationServices.getGeofencingClient(context)
    val didEnter =
        geofencingEvent.geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL
    Log.i("VisitDwellFence", "Dwell fence fired: $didEnter" )

    // On an error event nothing else runs: the fence is not removed and no work is enqueued.
    if (geofencingEvent.hasError()) {
      val errorMessage =
          GeofenceStatusCodes.getStatusCodeString(geofencingEvent.errorCode)
      Log.e("VisitDwellFence", errorMessage)
      return
    }

    // Only DWELL continues; any other transition returns without touching the fence.
    if (geofencingEvent.geofenceTransition != Geofence.GEOFENCE_TRANSITION_DWELL) {
      return
    }

    // On dwell, remove the fence to not spam the service with events
    geofencingClient.removeGeofences(listOf("c4bbf68a-6fad-4ad9-911e-02e07cb19141"))
        .addOnSuccessListener {
          Log.i("VisitDwellFence", "Deleted dwell fence")
        }
        .addOnFailureListener { e: Exception ->
          Log.e("VisitDwellFence", "Error deleting dwell the fence", e)
        }

    // Removal is not awaited, so the work is enqueued even if removal fails. goAsync keeps the
    // broadcast alive until finish() runs after enqueueing.
    val pendingResult: PendingResult = goAsync()
    launch {
      AwarenessWorker.enqueueWork(context, "com.sytenia.VisitAction")
      pendingResult.finish()
    }
  }
}
