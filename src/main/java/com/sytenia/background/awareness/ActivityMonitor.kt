/*
 * Bridges activity recognition results to a native handle. start records the handle, clears the
 * stored recent activity and listens for preference changes. It then launches a background
 * coroutine that drops any earlier subscription, builds a fresh broadcast PendingIntent, registers
 * ActivityMonitorReceiver and requests updates every 5000 ms. The receiver stores each result in
 * AwarenessPreferences, which fires onSharedPreferenceChanged here, and that forwards the types
 * and confidences to updateActivities. stop zeroes the handle and tears the subscription down, and
 * both lifecycle blocks lock on this instance so their steps never interleave.
 */
package com.sytenia.background.awareness

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.util.Log
import com.google.android.gms.location.ActivityRecognition
import com.sytenia.background.GetPendingIntentBroadcastWithFlag
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class ActivityMonitor(private val context: Context) :
    CoroutineScope, SharedPreferences.OnSharedPreferenceChangeListener {

    override val coroutineContext
        get() = Dispatchers.Default

    private val TAG = "ActivityMonitor"

    private val client = ActivityRecognition.getClient(context)
    private val receiver = ActivityMonitorReceiver()
    private var pendingIntent: PendingIntent? = null
    private val intentFilter = IntentFilter("com.sytenia.ActivityMonitor")
    private val awarenessPreferences = AwarenessPreferences(context)
    /**
     * Set only once a launched block has passed its handle check; stop reads it to skip teardown
     * when nothing was registered.
     */
    private var didLaunch = false
    /**
     * Native handle passed to updateActivities; 0 means stopped, and both the listener and the
     * launched block check for it.
     */
    private var handle: Long = 0

    private var currentActivities: Map<Int, Int>? = null

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
        when (key ?: return) {
            AwarenessPreferences.RECENT_ACTIVITY_KEY -> {
                // Results that arrive after stop has zeroed the handle are dropped rather than
                // sent to native code.
                if (handle == 0L) {
                    return
                }
                val activity = awarenessPreferences.recentActivity ?: return
                Log.i(TAG, "Received ${activity.size} activity updates")
                // The map becomes two parallel arrays in key order, e.g. {3=80, 7=20} gives types
                // [3, 7] and confidences [80, 20]; since every type is a key of the map, the ?: 0
                // fallback is not reached.
                val types = activity.keys.toIntArray()
                updateActivities(handle, types, types.map { activity[it] ?: 0 }.toIntArray())
            }
            else -> {
            }
        }
    }

    fun start(newHandle: Long) {
        Log.i(TAG, "Starting activity monitor")
        handle = newHandle
        // Clearing first means the listener only forwards results written after this start.
        awarenessPreferences.recentActivity = null
        awarenessPreferences.prefs.registerOnSharedPreferenceChangeListener(this)
        launch {
            synchronized(this@ActivityMonitor) {
                // A `stop` since this start has zeroed the handle: nothing to register.
                if (handle == 0L) return@launch

                // Remove any active updates if needed.
                safelyRemoveActivityUpdates()

                didLaunch = true

                Log.i(TAG, "Requesting activity updates")
                // Request updates from Activity Recognition.
                buildReceiverIntent()
                // Register receiver before requesting updates
                safelyUnregisterReceiver()
                // The unregister just before this keeps a repeated start from registering the
                // receiver twice, and if no receiver is registered its exception is caught.
                context.applicationContext.registerReceiver(
                    receiver,
                    intentFilter
                )

                val task =
                    client.requestActivityUpdates(5000, pendingIntent)

                val timeout = 2000L
                await(task, timeout)
                if (task.isSuccessful) {
                    Log.i(TAG, "Successfully requested activity updates")
                }
            }
        }
    }

    private fun safelyRemoveActivityUpdates() {
        // Any exception is logged and swallowed, so start and stop carry on with their remaining
        // steps.
        try {
            removeActivityUpdates()
        } catch (e: Exception) {
            Log.i(TAG, "Removing existing activity update failed")
        }
    }

    private fun removeActivityUpdates() {
        Log.i(TAG, "Removing activity updates")
        val task = client.removeActivityUpdates(pendingIntent)

        val timeout = 2000L
        await(task, timeout)
        if (task.isSuccessful) {
            Log.i(TAG, "Successfully removed activity updates")
        } else {
            Log.e(TAG, "Removing activity updates timed out")
        }
    }

    private fun safelyUnregisterReceiver() {
        try {
            context.applicationContext.unregisterReceiver(receiver)
        } catch (e: Exception) {
            Log.i(TAG, "Failed unregistering existing receiver")
        }
    }

    fun stop() {
        Log.i(TAG, "Stopping activity monitor")
        handle = 0
        awarenessPreferences.prefs.unregisterOnSharedPreferenceChangeListener(this)

        // runBlocking makes stop return only after teardown finishes, and the shared lock makes it
        // wait for a launched start block that is still running.
        runBlocking {
            synchronized(this@ActivityMonitor) {
                // A stop with no completed launch, or a second stop, has nothing to remove.
                if (didLaunch.not()) return@runBlocking
                didLaunch = false
                safelyRemoveActivityUpdates()
                safelyUnregisterReceiver()
                cancelReceiverIntent()
            }
        }
    }

    private fun cancelReceiverIntent() {
        pendingIntent?.also {
            it.cancel()
            pendingIntent = null
        }
    }

    private fun buildReceiverIntent() {
        // The previous PendingIntent is cancelled before a new one replaces it, so only one is
        // live at a time.
        cancelReceiverIntent()
        pendingIntent = GetPendingIntentBroadcastWithFlag(
            context,
            Intent("com.sytenia.ActivityMonitor")
        )
    }

    private external fun updateActivities(handle: Long, activities: IntArray, confidence: IntArray)
}
