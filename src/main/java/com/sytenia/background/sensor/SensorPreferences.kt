package com.sytenia.background.sensor

import android.content.Context
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.delegate

internal class SensorPreferences(context: Context) {
    /**
     * Every SensorPreferences instance opens the same store named "<package>.sensor". The
     * receiver, dispatcher and service each make their own instance and depend on seeing one
     * another's writes.
     */
    private val prefs = ContentProviderPreferences(context, "${context.packageName}.sensor")

    // The last time when sensor samples were saved and processed
    var lastQuery: Long by prefs.delegate(0L)

    // The number of times the sensor job has woken up
    var wakeCount: Int by prefs.delegate(0)

    // The step counter total at the last saved sensor sample
    var totalSteps: Int by prefs.delegate(0)

    // If using the Playground build
    var playgroundBuild: Boolean by prefs.delegate(false)

    // If a background job has been scheduled for the sensor service
    var isScheduled: Boolean by prefs.delegate(false)

    // Cached samples from the SensorListenerService, an array of AndroidFitnessSample in Json string format
    var sensorSamples: String by prefs.delegate("")

    /**
     * This clears every sensor value at once, including isScheduled and the cached samples.
     */
    fun reset() {
        prefs.clearPreferences()
    }
}
