/*
 * Enqueues a fitness worker on WorkManager either once, right away, or as unique periodic work at
 * the configured wake-up interval, and cancels both kinds by tag. Both kinds of request need a
 * connected network before they run. scheduleFitnessJob seeds the stored last-query time and sets
 * a persisted flag in FitnessPreferences, so repeat calls do not enqueue again.
 * unscheduleFitnessJob clears that time, the flag and two GameData strings, so a later schedule
 * starts from a fresh window.
 */
package com.sytenia.background.fitness

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.sytenia.background.Defaults
import com.sytenia.background.GameData
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class FitnessJobDispatcher(private val context: Context) {

  private val workManager: WorkManager = WorkManager.getInstance(context)
  /**
   * Read once at construction, so a later change to Defaults is not seen by this instance;
   * WorkManager raises periods below its 15-minute minimum to that minimum.
   */
  private val intervalMinutes: Long = Defaults(context).backgroundWakeUpIntervalMinutes.toLong()
  private val constraints =
      Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

  fun triggerFitnessJob() {
    Log.d(LOG_TAG, "triggerFitnessJob")

    val workRequest =
        OneTimeWorkRequest.Builder(FitnessWorker::class.java)
            .addTag(TAG_SINGLE_JOB)
            .setInitialDelay(0, TimeUnit.SECONDS)
            .setConstraints(constraints)
            .build()

    workManager.enqueue(workRequest)
  }

  fun scheduleFitnessJob() {
    Log.d(LOG_TAG, "scheduleFitnessJob")

    val fitnessPrefs = FitnessPreferences(context)

    // If no timestamp stored on last reset fitness prefs timestamp to current time.
    if (fitnessPrefs.lastQuery == 0L) {
      val cal = Calendar.getInstance()
      cal.time = Date()
      // Seeding here makes the first worker run read from the time of scheduling; a zero value
      // would make the reader skip that run and return no samples.
      fitnessPrefs.lastQuery = cal.timeInMillis
    }

    // The persisted flag keeps repeat calls from enqueuing again, because REPLACE would cancel the
    // running work and restart its period each time.
    if (!fitnessPrefs.isScheduled) {
      val rescheduleRequest =
          PeriodicWorkRequest.Builder(FitnessWorker::class.java, intervalMinutes, TimeUnit.MINUTES)
              .setConstraints(constraints)
              .addTag(TAG_JOB)
              .build()

      workManager.enqueueUniquePeriodicWork(
          TAG_JOB, ExistingPeriodicWorkPolicy.REPLACE, rescheduleRequest)

      fitnessPrefs.isScheduled = true
    }
  }

  fun unscheduleFitnessJob() {
    Log.d(LOG_TAG, "unscheduleFitnessJob")

    val fitnessPrefs = FitnessPreferences(context)
    val backgroundModePrefs = GameData(context)

    // Zeroing this lets the next scheduleFitnessJob seed a new start time instead of resuming from
    // the old window.
    fitnessPrefs.lastQuery = 0
    backgroundModePrefs.receivedFitnessUpdate = ""
    backgroundModePrefs.sendingFitnessUpdate = ""

    workManager.cancelAllWorkByTag(TAG_SINGLE_JOB)
    workManager.cancelAllWorkByTag(TAG_JOB)

    // Cleared last, after both cancels, so the next scheduleFitnessJob enqueues the periodic work
    // again.
    fitnessPrefs.isScheduled = false
  }

  companion object {
    private const val LOG_TAG = "FitnessJobDispatcher"
    private const val TAG_SINGLE_JOB = "hh-fitness-job-service-single"
    private const val TAG_JOB = "hh-fitness-job-service-recurring"
  }
}
