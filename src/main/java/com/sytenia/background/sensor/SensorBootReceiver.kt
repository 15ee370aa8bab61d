package com.sytenia.background.sensor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.sytenia.background.Defaults
import com.sytenia.background.Services
import com.sytenia.background.permissions.PermissionsManager

/**
 * SensorBootReceiver is a [BroadcastReceiver] that inspects whether the sensor should be processed in the background.
 * It resets the stored step total and, if the sensor service is configured and all its permissions are granted,
 * unschedules and then reschedules the sensor job.
 */
internal class SensorBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i("SensorBootReceiver", "Received system boot. Checking sensor service status")
        val pref = SensorPreferences(context)
        // The step counter restarts from zero at reboot, so the stored total from before the
        // reboot would make every delta negative and drop samples until the counter passed the old
        // value.
        pref.totalSteps = 0

        val configuredFlags = Defaults(context).configuredServiceFlags
        val allPermissionsGranted = PermissionsManager(context).allPermissionsGrantedFor(Services.SENSOR)

        // Check if sensor service should be reactivated
        when (configuredFlags.has(Services.SENSOR) && allPermissionsGranted) {
            false -> Log.i("SensorBootReceiver", "Sensor service not enabled, exiting")
            // Unscheduling first clears isScheduled and lastQuery, so scheduleSensorJob
            // re-enqueues the work and seeds a fresh timestamp instead of skipping.
            true -> with(SensorJobDispatcher(context)) {
                unscheduleSensorJob()
                scheduleSensorJob()
            }
        }
    }
}
