/*
 * Holds runtime-configurable defaults in ContentProviderPreferences stored under the package name,
 * and each property falls back to a companion constant until a value is written. Service
 * enablement is kept as a raw long and exposed through LongFlags. The tunables have private
 * setters, so outside code can only read them. reset clears every stored entry.
 */
package com.sytenia.background

import android.content.Context
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.LongFlags
import com.sytenia.bgcore.util.delegate
import java.util.Date

/**
 * All of the runtime-configurable data entries that are used as defaults for the built-in features.
 * This class is exposed to content providers.
 */
internal class Defaults(context: Context) {
    private val prefs = ContentProviderPreferences(context, context.packageName)

    /**
     * Raw bit set behind configuredServiceFlags. It starts as Services.UNSET.value until a value
     * is written.
     */
    var configuredServices by prefs.delegate(Services.UNSET.value)

    /**
     * Each read builds a new LongFlags, so changes to a returned instance persist only after it is
     * assigned back here.
     */
    var configuredServiceFlags: LongFlags<Services>
        get() = LongFlags(configuredServices)
        set(value) {
            configuredServices = value.value
        }

    /**
     * Until a value is stored, this reads the companion default. For example, 86,400,000 ms is
     * 86,400 s, which is 24 hours.
     */
    var maximumSampleAgeMilliseconds by prefs.delegate(DEFAULT_MAXIMUM_SAMPLE_AGE)
        private set
    var acceptManualFitnessSamples by prefs.delegate(DEFAULT_ACCEPT_MANUAL_FITNESS_SAMPLES)
        private set
    var minimumLocationAccuracyMeters by prefs.delegate(DEFAULT_MINIMUM_LOCATION_ACCURACY)
        private set
    var backgroundWakeUpIntervalMinutes by prefs.delegate(DEFAULT_BACKGROUND_WAKE_UP_INTERVAL_MINUTES)
        private set
    var maximumUploadSizeInBytes by prefs.delegate(DEFAULT_MAXIMUM_UPLOAD_SIZE_BYTES)
        private set
    var maxSessionDurationMinutes by prefs.delegate(DEFAULT_MAX_SESSION_DURATION_MINUTES)
        private set
    var minDistanceDeltaMeters by prefs.delegate(DEFAULT_MIN_DISTANCE_DELTA_METERS)
        private set
    var minUpdateIntervalSeconds by prefs.delegate(DEFAULT_MIN_UPDATE_INTERVAL_SECONDS)
        private set
    var minSessionReportingIntervalSeconds by prefs.delegate(DEFAULT_MIN_SESSION_REPORTING_INTERVAL_SECONDS)
        private set
    var minPersistentReportingIntervalSeconds by prefs.delegate(DEFAULT_MIN_PERSISTENT_REPORTING_INTERVAL_SECONDS)
        private set

    /**
     * Stays 0 until setDownloadTimeToCurrent is called.
     */
    var lastTimeSettingsDownload by prefs.delegate(0L)
        private set

    /**
     * Updates the settings download time to the current time in milliseconds since epoch.
     */
    fun setDownloadTimeToCurrent() {
        // Date().time is wall-clock time, so it shifts if the device clock is changed.
        lastTimeSettingsDownload = Date().time
    }

    // Clears all stored defaults.
    fun reset() = prefs.clearPreferences()

    companion object {
        // Sample age in milliseconds.
        private const val DEFAULT_MAXIMUM_SAMPLE_AGE = 86_400_000
        private const val DEFAULT_ACCEPT_MANUAL_FITNESS_SAMPLES = false
        private const val DEFAULT_MINIMUM_LOCATION_ACCURACY = 1000f
        private const val DEFAULT_BACKGROUND_WAKE_UP_INTERVAL_MINUTES = 60
        // 1024 * 1024L is 1,048,576 bytes, and the L keeps the stored value a Long.
        private const val DEFAULT_MAXIMUM_UPLOAD_SIZE_BYTES = 1024 * 1024L
        private const val DEFAULT_MAX_SESSION_DURATION_MINUTES = 240
        private const val DEFAULT_MIN_DISTANCE_DELTA_METERS = 20
        private const val DEFAULT_MIN_UPDATE_INTERVAL_SECONDS = 10
        // 5 * 60 is 300 seconds, which is five minutes.
        private const val DEFAULT_MIN_PERSISTENT_REPORTING_INTERVAL_SECONDS = 5 * 60
        private const val DEFAULT_MIN_SESSION_REPORTING_INTERVAL_SECONDS = 60
    }
}
