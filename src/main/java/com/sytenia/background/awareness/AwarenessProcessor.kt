/*
 * Runs one background awareness action through native code. run first checks permissions and the
 * configured service flags. It then loads the native libraries and configures the native service
 * on the main looper, and dispatches on the action string. Most handlers go through processAction,
 * which checks the network, starts the native controller, makes one native call and stops the
 * controller. gameData.awarenessServiceInitialized and prefs.lastVisitTimeMs are the state shared
 * across runs.
 */
package com.sytenia.background.awareness

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.Geofence
import com.sytenia.background.Defaults
import com.sytenia.background.GameData
import com.sytenia.background.GeofenceEvent
import com.sytenia.background.Services
import com.sytenia.background.VisitEvent
import com.sytenia.background.permissions.PermissionsManager
import java.util.Calendar
import java.util.Date
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Processes the various awareness actions
 */
class AwarenessProcessor(val context: Context, val jobData: AwarenessJobData) {
    internal val TAG = "AwarenessProcessor"

    /**
     * Each helper is built only when a code path first touches it, so an early exit from run never
     * builds the location, network or game-data helpers.
     */
    private val prefs: AwarenessPreferences by lazy { AwarenessPreferences(context) }
    private val locationManager: LocationManager by lazy { LocationManager(context) }
    private val permissionsManager: PermissionsManager by lazy { PermissionsManager(context) }
    private val networkReachability: NetworkReachability by lazy { NetworkReachability(context) }
    private val gameData: GameData by lazy {
        GameData(context)
    }
    private val defaults: Defaults by lazy {
        Defaults(context)
    }
    /**
     * Configuration and controller start are posted through this handler, so those native calls
     * run on the main looper thread rather than the caller's thread.
     */
    private val main: Handler = Handler(Looper.getMainLooper())

    private fun isServiceAvailable(): Boolean {
        // Permissions are checked first; if any is missing, the configured flags are never read
        // and the result is false.
        if (!permissionsManager.allPermissionsGrantedFor(Services.AWARENESS)) {
            Log.i(TAG, "Permissions not all granted. Service disabled.")
            return false
        }
        return defaults.configuredServiceFlags.has(Services.AWARENESS)
    }

    suspend fun run() {
        if (!isServiceAvailable()) {
            Log.i(TAG, "Awareness Service not available. Exiting.")
            return
        }
        Log.i(TAG, "Executing action: " + jobData.awarenessAction)
        // Configuration loads the libraries, and it runs before the dispatch, so every external
        // function below is bound before use, even for an unknown action.
        configureAwarenessService(context)
        when (jobData.awarenessAction) {
            "com.sytenia.StartAwarenessAction" -> startAwarenessService()
            "com.sytenia.DebugRefreshGeofencesAction" -> processDebugRefreshGeofences()
            "com.sytenia.FitnessUpdateAction" -> processFitnessUpdate()
            "com.sytenia.VisitAction" -> processVisit()
            "com.sytenia.GeofenceTransition" -> processGeofenceTransition(jobData)
            "com.sytenia.ShutdownAwarenessAction" -> shutdownAwarenessService()
            "com.sytenia.ResetAwarenessAction" -> processReset()
            else ->
                // This should never happen, but worth catching just in case
                Log.e(TAG, "Received unexpected action : " + jobData.awarenessAction)
        }
        Log.i(TAG, "Done executing action: " + jobData.awarenessAction)
    }

    suspend fun configureAwarenessService(context: Context) {
        // The coroutine suspends until the posted block has returned from native configuration, so
        // callers never continue with a half-configured service.
        suspendCoroutine<Unit> { cont ->
            Log.i(TAG, "configureAwarenessService")
            loadLibrary()
            main.post {
                ConfigureAwarenessService(context)
                cont.resume(Unit)
            }
        }
    }

    suspend fun startAwarenessController(): Boolean {
        return suspendCoroutine { cont ->
            main.post {
                Log.i(TAG, "startAwarenessController")
                // The Boolean from the native start, made on the main thread, becomes the value
                // this suspend call returns.
                cont.resume(StartAwarenessController())
            }
        }
    }

    suspend fun processAction(block: () -> Unit) {
        Log.i(TAG, "processAction: Start awareness controller")
        // On an unreachable network or a failed start, the block is skipped without an error
        // reaching the caller; the action is only logged.
        if (!networkReachability.isNetworkReachable()) {
            Log.e(TAG, "Network is not reachable")
            return
        }
        if (!startAwarenessController()) {
            Log.e(TAG, "Failed to start AwarenessController")
            return
        }

        Log.i(TAG, "processAction: execute action")
        block.invoke()
        // The stop call follows the block, so each successful start is paired with one stop.
        StopAwarenessController()
    }

    suspend fun startAwarenessService() {
        Log.i(TAG, "start awareness service")
        if (gameData.awarenessServiceInitialized) {
            Log.i(TAG, "Awareness service already initialized")
            return
        }
        // Visit monitoring starts before processAction, so it stays on even if setup is skipped
        // for lack of network.
        locationManager.startMonitoringVisits()
        processAction {
            Log.i(TAG, "Performing awareness controller initial setup.")
            SetupAwarenessController()
        }
    }

    fun shutdownAwarenessService() {
        Log.i(TAG, "shutdown awareness service")
        locationManager.stopMonitoringVisits()
        // No controller is started around this native call, and the method needs no network.
        ClearAllGeofences()
        // Clearing the flag lets a later start action run setup again.
        gameData.awarenessServiceInitialized = false
    }

    /**
     * Process the geofence transition
     * @param jobData the job data
     */
    internal suspend fun processGeofenceTransition(jobData: AwarenessJobData) {
        // A reported error wins over any transition or location data in the job.
        if (jobData.geofenceErrorCode != null) {
            Log.e(TAG, "Geofence enter triggered because of error " + jobData.geofenceErrorCode)
            return
        }
        // A null transition is only logged here. The when below maps it to UNDEFINED, and the
        // check after that returns.
        if (jobData.geofenceTransition == null) {
            Log.e(TAG, "Missing geofence transition")
        }
        val event = when (jobData.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> GeofenceEvent.ENTERED
            Geofence.GEOFENCE_TRANSITION_EXIT -> GeofenceEvent.EXITED
            Geofence.GEOFENCE_TRANSITION_DWELL -> GeofenceEvent.DWELLED
            else -> {
                GeofenceEvent.UNDEFINED
            }
        }
        if (event == GeofenceEvent.UNDEFINED) {
            Log.e(TAG, "Got undefined geofence transition " + jobData.geofenceTransition)
            return
        }

        // The non-null assertions in the wakeup call rely on this check.
        if (jobData.triggerLatitude == null || jobData.triggerLongitude == null) {
            Log.e(TAG, "Missing trigger location information")
            return
        }

        // Each id gets its own full processAction cycle: three ids mean three network checks,
        // starts, wakeups and stops. A null id list does nothing.
        jobData.geofenceIds?.let {
            it.forEach {
                geofenceId ->
                processAction {
                    Log.i(TAG, "Triggered geofence " + geofenceId + ": " + event + " " + jobData.triggerLatitude)
                    GeofenceWakeup(geofenceId,
                        event.value, jobData.triggerLatitude!!,
                        jobData.triggerLongitude!!
                    )
                }
            }
        }
    }

    suspend fun processFitnessUpdate() {
        processAction {
            Log.i(TAG, "Received fitness update and triggering awareness.")
            FitnessUpdateReceived()
        }
    }

    suspend fun processDebugRefreshGeofences() {
        processAction {
            Log.i(TAG, "Debug geofence refresh initiated")
            DebugRefreshGeofences()
        }
    }

    suspend fun processVisit() {
        val cal = Calendar.getInstance()
        cal.time = Date()
        // Example: with minTimeBetweenVisitsMs 600000, last 1000000 and now 1500000, the gap of
        // 500000 is too small, so the visit is skipped.
        val visitTimeMs: Long = cal.timeInMillis

        // Skip visit pings that fire too close to the previous one.
        if (visitTimeMs - prefs.lastVisitTimeMs < prefs.minTimeBetweenVisitsMs) {
            Log.i(TAG, "Visit ping fired recently; skipping visit now.")
            return
        }

        // The time is stored before processAction, so a visit dropped for lack of network still
        // starts a new waiting window.
        prefs.lastVisitTimeMs = visitTimeMs
        processAction {
            Log.i(TAG, "Firing visit ping")
            LocationVisit(VisitEvent.ARRIVED.value)
        }
    }

    suspend fun processReset() {
        Log.i(TAG, "Resetting awareness service.")
        // Reset happens only when the service is marked initialized. startAwarenessService then
        // checks the same flag and goes ahead only if it is false by that point.
        if (gameData.awarenessServiceInitialized) {
            locationManager.stopMonitoringVisits()
            Log.i(TAG, "Reset awareness controller")
            ResetAwarenessController()
            Log.i(TAG, "Start awareness service")
            startAwarenessService()
        }
    }

    /**
     * Load the libraries needed to run the native methods
     */
    private fun loadLibrary() {
        // Playground builds skip the plugin library; adventuresync is always loaded, on every
        // configuration.
        if (!prefs.playgroundBuild) {
            System.loadLibrary("SyteNiaPlugin")
        }
        System.loadLibrary("adventuresync")
    }

    /***
     * JNI Native Methods
     */
    // Configuration
    internal external fun ConfigureAwarenessService(context: Context)

    // API
    internal external fun StartAwarenessController(): Boolean
    private external fun StopAwarenessController()
    private external fun SetupAwarenessController()
    private external fun ResetAwarenessController()
    private external fun ClearAllGeofences()
    private external fun DebugRefreshGeofences()
    private external fun FitnessUpdateReceived()
    /**
     * Receives the integer value of a VisitEvent; processVisit passes only ARRIVED.
     */
    private external fun LocationVisit(event: Int)
    /**
     * The event argument is the GeofenceEvent integer value, mapped from the platform transition
     * code.
     */
    internal external fun GeofenceWakeup(
        identifier: String,
        event: Int,
        latitude: Double,
        longitude: Double
    )
}
