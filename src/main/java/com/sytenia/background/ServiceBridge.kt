/*
 * Kotlin side of a native service bridge. The init functions post their native call to the main
 * thread and suspend the caller until it returns. Fitness samples go to native code while the
 * caller's callback waits in a shared set; when native code calls fitnessUpdateCallback, each
 * waiting callback receives the status once and the set is emptied. periodicSettingsDownload
 * re-initializes the controller with shutdown requested once a day has passed since the stored
 * last download.
 */
package com.sytenia.background

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.Keep
import com.sytenia.background.fitness.AndroidFitnessSample
import java.text.SimpleDateFormat
import java.util.LinkedHashSet
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs

private val main = Handler(Looper.getMainLooper())

private const val TAG = "ServiceBridge"

// The delay between settings downloads should be at least of 24 hours.
private const val milliSecondsInAMinute = 60_000.0
/**
 * 1000 × 60 × 60 × 24 = 86,400,000 ms.
 */
private const val timeBetweenSettingsDownloadInMilliSeconds = 1000 * 60 * 60 * 24

suspend fun initServiceBridge(context: Context) {
    // Resumes only after the native call has finished on the main thread.
    suspendCoroutine { continuation ->
        Log.i(TAG, "initServiceBridge")
        main.post {
            BGInitServiceBridge(context)
            continuation.resume(Unit)
        }
    }
}

/**
 * Initializes the service controller on the main thread.
 */
suspend fun initServiceController(context: Context, shutdownAfterSettingsDownload: Boolean = false):
        Boolean {
    return suspendCoroutine { continuation ->
        Log.i(TAG, "initServiceController")
        main.post {
            val controllerDidUpdateNow =
                BGInitServiceController(context, shutdownAfterSettingsDownload)
            continuation.resume(controllerDidUpdateNow)
        }
    }
}

/**
 * Shared with fitnessUpdateCallback and guarded by its own lock. Order is insertion order, and the
 * same lambda instance is held only once.
 */
private val callbacks: LinkedHashSet<(FitnessUpdateStatus) -> Unit> = linkedSetOf()

/**
 * Process the samples that have been collected
 */
fun processFitnessSamples(
    samples: Array<AndroidFitnessSample>,
    callback: (FitnessUpdateStatus) -> Unit
) {
    Log.i(TAG, "processFitnessSamples")
    synchronized(callbacks) {
        callbacks.add(callback)
    }

    BGProcessFitnessSamples(samples)
}

fun stopServiceController() {
    Log.i(TAG, "stopServiceController")
    BGStopServiceController()
}

fun recordEvent(context: String, type: String, service: Services) {
    // The Long flag is narrowed to Int for the native call. Every Services value fits.
    BGRecordEvent(context, type, service.value.toInt())
}

suspend fun periodicSettingsDownload(context: Context) {
    val defaults = Defaults(context)
    val lastDownloadInMsSinceEpoch = defaults.lastTimeSettingsDownload
    val formatter = SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US)

    val nowInMsSinceEpoch = System.currentTimeMillis()
    // abs treats a stored time in the future the same as one in the past. With no stored time (0),
    // the gap equals the current epoch time, so a download runs.
    val timeBetweenNowAndLastDownloadInMiliSeconds =
            abs(lastDownloadInMsSinceEpoch - nowInMsSinceEpoch)

    val lastDownloadFormattedDate = if (lastDownloadInMsSinceEpoch > 0) {
        formatter.format(lastDownloadInMsSinceEpoch)
    } else {
        "never"
    }
    Log.i(TAG, "Last settings download was on $lastDownloadFormattedDate")
    // Dividing by 60000.0 gives fractional minutes, e.g. 90,000 ms gives 1.5.
    val debugString = "It has been ${timeBetweenNowAndLastDownloadInMiliSeconds / milliSecondsInAMinute} " +
            "minutes since the last settings download."
    Log.i(TAG, debugString)

    // For example, a gap of 90,000,000 ms is at least 86,400,000 ms, so the controller is
    // initialized. A gap of 3,600,000 ms skips it.
    if (timeBetweenNowAndLastDownloadInMiliSeconds >= timeBetweenSettingsDownloadInMilliSeconds) {
        Log.i(TAG, "Reporting to service controller for periodic settings download.")
        // The Boolean result is not used here.
        initServiceController(context, true)
    }
}


// Called from native code
@Suppress("UNUSED")
@Keep
private fun fitnessUpdateCallback(statusCode: Int) {
    Log.i(TAG, "fitnessUpdateCallback status: $statusCode")
    val status = FitnessUpdateStatus.from(statusCode)
    synchronized(callbacks) {
        // Callbacks run while the lock is held.
        for (callback in callbacks) {
            callback(status)
        }

        // Only permit a single callback invocation
        callbacks.clear()
    }
}

private external fun BGInitServiceBridge(context: Context)

private external fun BGInitServiceController(context: Context, shutdownAfterSettingsDownload: Boolean): Boolean

private external fun BGProcessFitnessSamples(samples: Array<AndroidFitnessSample>)

private external fun BGStopServiceController()

private external fun BGRecordEvent(context: String, type: String, service: Int)
