/*
 * A WorkManager job that hands step samples cached in SensorPreferences to processFitnessSamples.
 * doWork loads native libraries, sets up the service bridge, counts the wake, checks sensor
 * permissions and starts SensorListenerService. It then stops early if the last query was under a
 * minute ago or no samples are cached. Otherwise it stamps lastQuery, decodes the JSON samples,
 * gives each one a shared data source, logs the step total and tries to start the service
 * controller. Finally it waits up to ten seconds on a semaphore that the processing callback
 * releases after clearing the cache.
 */
package com.sytenia.background.sensor

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.sytenia.background.Services
import com.sytenia.background.fitness.AndroidFitnessSample
import com.sytenia.background.initServiceBridge
import com.sytenia.background.initServiceController
import com.sytenia.background.processFitnessSamples
import com.sytenia.background.recordEvent
import com.sytenia.background.stopServiceController
import com.sytenia.background.permissions.PermissionsManager
import com.sytenia.bgcore.Defaults
import com.sytenia.bgcore.keys.KeySafe

import java.util.Calendar
import java.util.Date
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class SensorWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters), CoroutineScope {
    /**
     * Lazy, so it is created on first use once the worker runs, and doWork and loadLibrary then
     * share the same instance.
     */
    internal val sensorPrefs: SensorPreferences by lazy { SensorPreferences(applicationContext) }

    override suspend fun doWork(): Result = coroutineScope {
        // The native libraries are loaded before any of the imported background functions are
        // called.
        loadLibrary()
        initServiceBridge(applicationContext)
        Log.d("SensorWorker", "Starting SensorWorker job.")

        // Counted on every run, including the runs that end early because permissions are missing
        // or the last query was too recent.
        sensorPrefs.wakeCount += 1

        val permissionsManager = PermissionsManager(applicationContext)
        val hasPermissions = permissionsManager.allPermissionsGrantedFor(Services.SENSOR)
        if (!hasPermissions) {
            Log.i("SensorWorker", "Ending SensorWorker job: Not all permissions granted.")
            recordEvent("SensorService", "PermissionsMissing", Services.SENSOR)
            // Returns success rather than retry, so WorkManager does not reschedule this run for
            // missing permissions.
            return@coroutineScope Result.success()
        }

        val serviceIntent = Intent(applicationContext, SensorListenerService::class.java)
        // From API 26 a background start must use startForegroundService, and the service then has
        // to call startForeground. From API 31 a background start may be refused; the cached
        // samples are still processed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                applicationContext.startForegroundService(serviceIntent)
            } catch (e: IllegalStateException) {
                Log.w("SensorWorker", "Could not start SensorListenerService: $e")
            }
        } else {
            applicationContext.startService(serviceIntent)
        }

        val lastQuery = sensorPrefs.lastQuery

        val calendarInstance = Calendar.getInstance()
        calendarInstance.time = Date()
        val nowTimeMs = calendarInstance.timeInMillis

        // Skip runs that come within a minute of the last query.
        val lastQueryPlusBackoff = lastQuery + 60000
        // For example, with lastQuery at 1,000,000 ms the job exits at any time before 1,060,000
        // ms.
        if (nowTimeMs < lastQueryPlusBackoff) {
            Log.i(
                "SensorWorker",
                "Ending SensorWorker job: Sensor Service started again within 60000" +
                    "ms of the last query."
            )
            recordEvent("SensorService", "TooSoonToRetry", Services.SENSOR)
            return@coroutineScope Result.success()
        }

        Log.d("SensorWorker", "process samples: ${sensorPrefs.sensorSamples}")
        if (sensorPrefs.sensorSamples.isNullOrEmpty()) {
            Log.d("SensorWorker", "no samples to process, skip")
            return@coroutineScope Result.success()
        }
        // Stamped before decoding, so a cache that decodes to an empty array still starts a new
        // one-minute backoff.
        sensorPrefs.lastQuery = nowTimeMs

        // Malformed JSON throws here, and the exception leaves doWork without clearing the cache.
        val resample = Json.decodeFromString<Array<AndroidFitnessSample>>(sensorPrefs.sensorSamples)
        if (resample.isEmpty()) {
            Log.d("SensorWorker", "no samples to process, skip")
            return@coroutineScope Result.success()
        }

        // Every sample gets the same data source: the one carried by the service intent if
        // present, else a raw step-count one. Each sample's own source is dropped.
        val dataSource = DataSource.extract(serviceIntent) ?: DataSource.Builder()
            .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
            .setType(DataSource.TYPE_RAW)
            .build()
        // Each element is replaced in place, so resample itself is what gets passed on for
        // processing.
        for (i in resample.indices) {
            val sample = resample[i]
            val replacedSample =
                AndroidFitnessSample(
                    sample.sampleType,
                    sample.sampleStartTimeMs,
                    sample.sampleEndTimeMs,
                    sample.value,
                    dataSource,
                    dataSource,
                    sample.sourceType
                )

            resample[i] = replacedSample
        }

        // Sums the values of the STEPS samples only, so values of 120 and 80 give 200.0, and no
        // matching samples give 0.0.
        val stepsMetrics = resample.getMetrics(AndroidFitnessSample.FitnessSampleType.STEPS)

        val totalSamples = resample.size
        Log.i(
            "SensorWorker",
            """
          Sending $totalSamples samples.
          Steps: $stepsMetrics
        """.trimIndent()
        )
        // A failed initialization is only logged, and the samples are still passed to
        // processFitnessSamples afterwards.
        if (!initServiceController(applicationContext)) {
            val defaults = Defaults(applicationContext)
            val keySafe = KeySafe(applicationContext)
            val backgroundTokenStatus =
                if (keySafe.getBackgroundToken()?.isEmpty() ?: true) "EMPTY TOKEN" else "VALID TOKEN"
            Log.i(
                "SensorWorker",
                """
          Failed to initialize serviceController.
          appVersion: ${defaults.appVersion}
          hostPort: ${defaults.hostPort}
          productName: ${defaults.productName}
          productVersion: ${defaults.productVersion}
        token empty: $backgroundTokenStatus
        """.trimIndent()
            )
        }

        // Starts with zero permits, so tryAcquire below blocks until the callback calls release.
        val semaphore = Semaphore(0)
        processFitnessSamples(resample) { statusCode ->
            try {
                Log.d(
                    "SensorWorker",
                    "Process ${resample.size} sensor steps samples, StatusCode: $statusCode"
                )
                stopServiceController()
                // The cache is cleared only inside the callback, so if the callback never runs the
                // samples stay cached for a later run.
                sensorPrefs.sensorSamples = ""
            } finally {
                // In finally, so the waiting thread is released even if stopping the controller
                // throws.
                semaphore.release()
            }
        }

        // Wait for processFitnessSamples with a 10s timeout.
        semaphore.tryAcquire(10, TimeUnit.SECONDS)

        // Reached whether or not tryAcquire got the permit within the ten seconds.
        Log.i("SensorWorker", "Ending SensorWorker job: SUCCESS")
        Result.success()
    }

    /**
     * Playground builds skip SyteNiaPlugin, while adventuresync is loaded on every call.
     */
    internal fun loadLibrary() {
        if (!sensorPrefs.playgroundBuild) {
            System.loadLibrary("SyteNiaPlugin")
        }
        System.loadLibrary("adventuresync")
    }

    /**
     * Matches sampleType against the enum's value field, and the fold starts from 0.0, so an empty
     * array yields 0.0.
     */
    internal fun Array<AndroidFitnessSample>.getMetrics(
        metricType: AndroidFitnessSample.FitnessSampleType
    ): Double =
        filter { it.sampleType == metricType.value }.fold(0.0) { acc, cur -> acc + cur.value }
}
