/*
 * Receives activity recognition broadcasts and passes them on through shared preferences rather
 * than calling the monitor directly. Each result's probable activities become a type-to-confidence
 * map stored as AwarenessPreferences.recentActivity, and ActivityMonitor's change listener
 * forwards that map onward.
 */
package com.sytenia.background.awareness

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.location.ActivityRecognitionResult

class ActivityMonitorReceiver : BroadcastReceiver() {
    private val TAG = "ActivityMonitorReceiver"

    override fun onReceive(optionalContext: Context?, optionalIntent: Intent?) {
        optionalContext ?: return
        val awarenessPreferences = AwarenessPreferences(optionalContext)

        optionalIntent?.also { intent ->
            if (ActivityRecognitionResult.hasResult(intent).not()) {
                Log.e(TAG, "Did not receive activity result")
                return
            }
            val result = ActivityRecognitionResult.extractResult(intent)
            val activity = mutableMapOf<Int, Int>()
            result.probableActivities.forEach {
                // If a type appears twice, the later entry's confidence wins.
                activity[it.type] = it.confidence
            }

            Log.i(TAG, "Reporting ${activity.size} activities")

            awarenessPreferences.recentActivity = activity
        }
    }
}
