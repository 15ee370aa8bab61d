package com.sytenia.background.sensor

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.sytenia.background.Defaults
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

internal class SensorJobDispatcher(private val context: Context) {
    private val workManager = WorkManager.getInstance(context)

    // Get the wake up interval in minutes defined in the configuration file.
    private val intervalMinutes: Long = Defaults(context).backgroundWakeUpIntervalMinutes.toLong()

    // Build background job worker's constraints, only run requests when connected to a network
    private val constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * Triggers a one-shot sensor background job.
     * Each call enqueues a new [OneTimeWorkRequest] with [WorkManager.enqueue].
     */
    fun triggerSensorJob() {
        Log.d("SensorJobDispatcher", "triggerSensorJob")
        val singleTimeBuilder = OneTimeWorkRequest.Builder(SensorWorker::class.java)
            .addTag("hh-sensor-job-service-single")
            .setInitialDelay(0, TimeUnit.SECONDS)
            .setConstraints(constraints)
        val work = singleTimeBuilder.build()
        // This is not unique work, so every call adds another request alongside any still pending.
        workManager.enqueue(work)
    }

    /**
     * Schedules a recurring sensor background job.
     * If not already scheduled, a new [PeriodicWorkRequest] replaces any existing one via [WorkManager.enqueueUniquePeriodicWork].
     */
    fun scheduleSensorJob() {
        Log.d("SensorJobDispatcher", "scheduleSensorJob")
        val pref = SensorPreferences(context)

        // First query - lastQuery default is 0
        if (pref.lastQuery == 0L) {
            val now = Calendar.getInstance()
            now.time = Date()
            pref.lastQuery = now.timeInMillis
        }

        // Schedule the sensor job if not already scheduled
        if (!pref.isScheduled) {
            Log.d("SensorJobDispatcher", "SensorWorker will wake up approximately every $intervalMinutes minutes")

            val recurringBuilder = PeriodicWorkRequest.Builder(SensorWorker::class.java, intervalMinutes, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .addTag("hh-sensor-job-service-recurring")
            val work = recurringBuilder.build()
            // The unique name matches the tag, which is what unscheduleSensorJob cancels by.
            workManager.enqueueUniquePeriodicWork("hh-sensor-job-service-recurring", ExistingPeriodicWorkPolicy.REPLACE, work)

            pref.isScheduled = true
        }
    }

    /**
     * Cancels the sensor background jobs and stops the sensor listener service.
     */
    fun unscheduleSensorJob() {
        Log.d("SensorJobDispatcher", "unscheduleSensorJob")

        with(SensorPreferences(context)) {
            // Reset so the next scheduleSensorJob stores a new starting time.
            lastQuery = 0
            workManager.cancelAllWorkByTag("hh-sensor-job-service-single")
            workManager.cancelAllWorkByTag("hh-sensor-job-service-recurring")
            isScheduled = false
        }

        val intent = Intent(context, SensorListenerService::class.java)
        // Stopping a service that is not running does nothing, so this is fine to call
        // unconditionally.
        context.stopService(intent)
    }
}
