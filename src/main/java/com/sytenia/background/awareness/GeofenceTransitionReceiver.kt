package com.sytenia.background.awareness

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.GeofencingEvent

/**
 * Receives geofence transitions and hands each one to the AwarenessWorker as a GeofenceTransition
 * job.
 */
class GeofenceTransitionReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    AwarenessWorker.enqueueWork(context, AwarenessJobData(GeofencingEvent.fromIntent(intent)))
  }
}
