/*
 * Top-level entry points for the background client: native hooks, routing of activity results,
 * service startup and a settings deep link. Activity results are handled only when
 * PermissionsManager has a handler, and every native or configuration callback is posted to that
 * handler. initializeBackgroundService reads the configured service flags and, for each of
 * fitness, awareness and sensor, starts the service only when its flag is set and all its
 * permissions are granted, and stops it otherwise.
 */
package com.sytenia.background

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.sytenia.background.awareness.AwarenessDispatcher
import com.sytenia.background.configuration.ConfigurationUIFactory
import com.sytenia.background.fitness.FitnessJobDispatcher
import com.sytenia.background.permissions.PermissionsManager
import com.sytenia.background.sensor.SensorJobDispatcher
import com.sytenia.bgcore.util.LongFlags

private const val TAG = "Client"

// Native entry point that initializes the client.
external fun initializeClient(context: Context): Int

/**
 * Posted on the PermissionsManager handler after a permission-related request returns, including a
 * sign-in that yields no account.
 */
private external fun bgPermissionsRequestCallback(): Int

fun handleActivityResult(requestCode: Int, data: Intent?) {
    val handler = PermissionsManager.handler

    // An ApiException leaves account null. finishSignIn always receives the result, but only a
    // null account also posts the native callback here.
    fun handleSignInResult() {
        var account: GoogleSignInAccount? = null
        try {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            account = GoogleSignIn.getSignedInAccountFromIntent(data)
                .getResult(ApiException::class.java)
        } catch (ex: ApiException) {
            // The ApiException status code indicates the detailed failure reason.
            Log.e(TAG, "Sign in failed: " + ex.statusCode + ".")
        }
        PermissionsManager.finishSignIn(account)
        if (account == null) {
            handler?.post { bgPermissionsRequestCallback() }
        }
    }

    // Passes the request code and intent data through unchanged, on the handler's thread.
    fun handleConfigureResult() = handler?.post { ConfigurationUIFactory.dialogResultCallback(requestCode, data) }

    // If PermissionsManager.handler is null, the whole dispatch does nothing. Otherwise 62383 goes
    // to sign-in handling, 62384 to 62387 and 62392 go to the native permission callback, 62388 to
    // 62391 go to the configuration callback, and any other code is ignored.
    handler?.let { handler ->
        when (requestCode) {
            62383 -> handleSignInResult()
            62384,
            62385,
            62386,
            62387,
            62392 -> handler.post { bgPermissionsRequestCallback() }
            62388,
            62389,
            62390,
            62391 -> handleConfigureResult()
            else -> {}
        }
    }
}

fun initializeBackgroundService(context: Context) {
    Log.d(TAG, "initializeBackgroundService")
    val clientPersistentDataInstance = ClientPreferences(context)
    // firstLaunch defaults to true in ClientPreferences, so game data is reset once on the first
    // run and the flag is then cleared. Later calls skip this step.
    if (clientPersistentDataInstance.firstLaunch) {
        Log.i(TAG, "First launch.")
        val gameData = GameData(context)
        gameData.reset()
        clientPersistentDataInstance.firstLaunch = false
    }

    val defaults = Defaults(context)
    // Every service is either started or stopped below. Calling this again after a flag or
    // permission change therefore brings all three services into line with the current state.
    val enabledServiceFlags = defaults.configuredServiceFlags

    val permissionManager = PermissionsManager(context)

    val fitnessPermissionsGranted = permissionManager.allPermissionsGrantedFor(Services.FITNESS)
    val fitnessService = FitnessJobDispatcher(context)
    val fitnessEnabled = enabledServiceFlags.has(Services.FITNESS)
    if (fitnessEnabled && fitnessPermissionsGranted) {
        fitnessService.apply {
            scheduleFitnessJob()
            triggerFitnessJob()
        }
    } else {
        fitnessService.unscheduleFitnessJob()
        Log.i(TAG, "Fitness disabled, skipping Fitness service")
    }

    val awarenessService = AwarenessDispatcher(context)
    val awarenessPermissionsGranted = permissionManager.allPermissionsGrantedFor(Services.AWARENESS)
    val awarenessEnabled = enabledServiceFlags.has(Services.AWARENESS)
    if (awarenessEnabled && awarenessPermissionsGranted) {
        awarenessService.startService()
    } else {
        awarenessService.shutdownService()
    }

    val sensorService = SensorJobDispatcher(context)
    val sensorPermissionsGranted = permissionManager.allPermissionsGrantedFor(Services.SENSOR)
    val sensorEnabled = enabledServiceFlags.has(Services.SENSOR)
    if (sensorEnabled && sensorPermissionsGranted) {
        sensorService.scheduleSensorJob()
        sensorService.triggerSensorJob()
    } else {
        sensorService.unscheduleSensorJob()
        Log.i(TAG, "Sensor disabled, skipping Sensor service")
    }
}

fun deepLinkToSettings(context: Context) {
    Log.d(TAG, "DeepLinkToSettings for Application Id $context " + context.packageName)
    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        data = Uri.parse("package:" + context.packageName)
        addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or
                Intent.FLAG_ACTIVITY_NEW_TASK)
        // The settings component is named explicitly, so if no such activity exists, startActivity
        // throws ActivityNotFoundException. NEW_TASK allows the launch from a non-Activity
        // context, and NO_HISTORY with EXCLUDE_FROM_RECENTS keep the screen out of the back stack
        // and recents.
        component = ComponentName(
            "com.android.settings",
            "com.android.settings.applications.InstalledAppDetails")
    }
    context.startActivity(intent)
    Log.d(TAG, "Called startActivity")
}
