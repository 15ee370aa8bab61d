package com.sytenia.background.fitness

import android.content.Context
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.delegate

/**
 * Every value is kept in the store named packageName + ".fitness". A property reads as its
 * defaultValue until it is set.
 */
class FitnessPreferences(context: Context) {
  private val prefs = ContentProviderPreferences(context, context.packageName + ".fitness")

  // A timestamp for the time that fitness samples were last pulled from Android.
  var lastQuery by prefs.delegate(defaultValue = 0L)

  // The number of times fitness has been queried.
  var queryCount by prefs.delegate(defaultValue = 0)

  // The number of times fitness has woken up.
  var wakeCount by prefs.delegate(defaultValue = 0)

  // The total number of steps walked.
  var totalSteps by prefs.delegate(defaultValue = 0)

  // The total distance walked.
  var totalDistanceWalked by prefs.delegate(defaultValue = 0f)

  // The total calories burned.
  var totalCalories by prefs.delegate(defaultValue = 0f)

  // Whether the playground build was selected.
  var playgroundBuild by prefs.delegate(defaultValue = false)

  // Whether a fitness job is scheduled.
  var isScheduled by prefs.delegate(defaultValue = false)

  /** Reset all preferences. */
  fun reset() {
    // This also clears lastQuery and isScheduled. The next scheduleFitnessJob then restarts the
    // query window and re-enqueues the periodic work.
    prefs.clearPreferences()
  }
}
