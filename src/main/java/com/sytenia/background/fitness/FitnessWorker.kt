package com.sytenia.background.fitness

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.sytenia.background.Services
import com.sytenia.background.awareness.AwarenessWorker
import com.sytenia.background.fitness.AndroidFitnessSample.FitnessSampleType
import com.sytenia.background.initServiceBridge
import com.sytenia.background.initServiceController
import com.sytenia.background.periodicSettingsDownload
import com.sytenia.background.permissions.PermissionsManager
import com.sytenia.background.processFitnessSamples
import com.sytenia.background.recordEvent
import com.sytenia.background.stopServiceController
import com.sytenia.bgcore.Defaults
import com.sytenia.bgcore.keys.KeySafe
import java.util.Calendar
import java.util.Date
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Background worker that reads the recorded fitness data and hands the samples to the
 * native service controller.
 */
class FitnessWorker(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters),
    CoroutineScope by MainScope() {
    // CoroutineWorker's own context, which doWork runs on, is kept over the delegated one.
    override val coroutineContext = Dispatchers.Default

    private val fitnessPrefs by lazy { FitnessPreferences(applicationContext) }

    private fun loadLibrary() {
        // Playground builds only load the adventure sync plugin.
        if (!fitnessPrefs.playgroundBuild) {
            System.loadLibrary("SyteNiaPlugin")
        }
        System.loadLibrary("adventuresync")
    }


    override suspend fun doWork(): Result = coroutineScope {

        loadLibrary()

        initServiceBridge(applicationContext)

        Log.d(TAG, "Starting $TAG job.")

        // Counted on every run, before any of the early exits below.
        ++fitnessPrefs.wakeCount

        val lastQuery = fitnessPrefs.lastQuery
        val nowCal = Calendar.getInstance()
        nowCal.time = Date()
        val now = nowCal.timeInMillis

        // If it has been less than a minute since the last query, wait to retry.
        if (now < lastQuery + (60 * 1000)) {
            Log.i(TAG, "Ending $TAG job: Fitness Service started again within 5 minutes of the last query.")
            recordEvent("FitnessService", "TooSoonToRetry", Services.FITNESS)
            // Early exits return success so WorkManager does not schedule a retry for this run.
            return@coroutineScope Result.success()
        }

        val account = GoogleSignIn.getLastSignedInAccount(applicationContext)

        // If the user is not signed in, we can't get their fitness data.
        if(account == null) {
            Log.i(TAG, "Ending $TAG job: User is not signed in.")
            recordEvent("FitnessService", "UserNotSignedIn", Services.FITNESS)
            return@coroutineScope Result.success()
        }

        if (!PermissionsManager(applicationContext).allPermissionsGrantedFor(Services.FITNESS)) {
            Log.i(TAG, "Ending $TAG job: Not all permissions granted.")
            recordEvent("FitnessService", "PermissionsMissing", Services.FITNESS)
            return@coroutineScope Result.success()
        }

        // Start recording all fitness data.
        val fitnessRecorder = FitnessRecorder()
        if (!fitnessRecorder.startRecordingAllFitnessData(applicationContext, account)) {
            Log.i(TAG, "Ending $TAG job: startRecordingAllFitnessData failed.")
            recordEvent("FitnessService", "DataRecordingFailed", Services.FITNESS)
            return@coroutineScope Result.success()
        }

        // Try to query the store with the recorded fitness data.
        val samples = queryFitnessData(applicationContext, account)

        // If there are no samples to send, end the job.
        if (samples.isEmpty()) {
            Log.i(TAG, "Ending $TAG job: No Fitness data to send. CHECK: Settings download?")
            recordEvent("FitnessService", "NoSamplesToSend", Services.FITNESS)

            // Trigger a settings download before ending the job.
            periodicSettingsDownload(applicationContext)
            return@coroutineScope Result.success()
        }

        // Print out some information about the fitness samples we collected.
        Log.i(TAG, """
      Sending ${samples.size} samples.
      Steps: ${samples.getMetrics(FitnessSampleType.STEPS)}
      Walking distance: ${samples.getMetrics(FitnessSampleType.WALKING_DISTANCE)}
      Calories: ${samples.getMetrics(FitnessSampleType.CALORIES)}
    """.trimIndent())

        // ensure native service controller is ready
        if (!initServiceController(applicationContext)) {
            // Only read for the log below; samples are still processed when initialization fails.
            val defaults = Defaults(applicationContext)
            val token = KeySafe(applicationContext).getBackgroundToken()
            // True when the token is null as well as when it is empty.
            val isTokenEmpty = token?.isEmpty() != false

            Log.i(TAG, """
        Failed to initialize serviceController.
        appVersion: ${defaults.appVersion}
        hostPort: ${defaults.hostPort}
        productName: ${defaults.productName}
        productVersion: ${defaults.productVersion}
      token empty: ${if (isTokenEmpty) "EMPTY TOKEN" else "VALID TOKEN"}
      """.trimIndent())
        }

        // Starts with no permits, so the wait below blocks until the processing callback releases
        // one or the timeout runs out.
        val sema = Semaphore(0)
        // Samples are passed as an array; the callback runs once processing finishes.
        processFitnessSamples(samples.toTypedArray()) {
            try {
                Log.i(TAG, "Processed!: ${it.name}")
                stopServiceController()
                Log.i(TAG, "SUCCESS: Service controller stopped.")

                // Let the awareness service know about the fitness update.
                Log.i(TAG, "Notifying awareness service of fitness update")
                launch {
                    AwarenessWorker.enqueueWork(applicationContext,
                        "com.sytenia.FitnessUpdateAction")
                }
            } finally {
                // Released in finally so the waiting thread is unblocked even if stopping the
                // service controller or launching the awareness work throws.
                sema.release()
            }
        }

        // Wait for processFitnessSamples with a 10s timeout.
        sema.tryAcquire(10, TimeUnit.SECONDS)

        // Reached either after the callback released the semaphore or after the 10 second timeout;
        // both cases report success.
        Log.i(TAG, "Ending $TAG job: SUCCESS")
        return@coroutineScope Result.success()
    }


    /**
     * Sums the values of samples whose sampleType matches type.value; gives 0.0 when none match.
     */
    private fun Iterable<AndroidFitnessSample>.getMetrics(type: FitnessSampleType) =
        filter { it.sampleType == type.value }.fold(0.0) { total: Double, fs -> total + fs.value }

    companion object {
        private const val TAG = "FitnessWorker"
    }
}
