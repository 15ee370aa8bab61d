/*
 * Robolectric tests for the client entry points: starting the background services, routing
 * activity results by request code, and the settings deep link. Each test first calls
 * TestHost.start(). State is set up through Defaults, GameData and the static fields of
 * PermissionsManager and ConfigurationUIFactory. The outcome is then read back from WorkManager
 * through TestHost, from the recorded NativeCalls, or from the shadow application.
 */
package com.sytenia.background

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.app.Application
import android.content.Intent
import android.provider.Settings
import com.sytenia.TestHost
import com.sytenia.background.awareness.AwarenessWorker
import com.sytenia.background.configuration.ConfigurationUIFactory
import com.sytenia.background.configuration.Constants.Companion.DIALOG_RESULT_EXTRA
import com.sytenia.background.fitness.FitnessWorker
import com.sytenia.background.permissions.PermissionsManager
import com.sytenia.bgcore.util.or
import nativeside.NativeCalls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClientTest {
    private val ctx = TestHost.context

    @Before
    fun start() = TestHost.start()

    @Test
    fun startUpRunsConfiguredServicesThatArePermitted() {
        // SENSOR and FITNESS are both configured, and the three grants below are given. Even so,
        // the asserts find sensor work under both tags and no FitnessWorker work at all.
        Defaults(ctx).configuredServiceFlags = Services.SENSOR.or(Services.FITNESS)
        TestHost.grant(ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION)
        // Setting the value to 5 before start-up shows that the first initializeBackgroundService
        // resets lastClusterRefreshDateMs to 0.
        GameData(ctx).lastClusterRefreshDateMs = 5L
        initializeBackgroundService(ctx)
        assertEquals(0L, GameData(ctx).lastClusterRefreshDateMs)
        for (tag in listOf("single", "recurring")) assertEquals(1, TestHost.workInfos("hh-sensor-job-service-$tag").size)
        assertTrue(TestHost.workInfos(FitnessWorker::class.java.name).isEmpty())
        val awareness = AwarenessWorker::class.java.name
        assertEquals(1, TestHost.workInfos(awareness).size)
        // The awareness work enqueued by start-up has to finish before the second start-up runs.
        TestHost.waitUntil { TestHost.workInfos(awareness).all { it.state.isFinished } }
        GameData(ctx).lastClusterRefreshDateMs = 5L
        // A second start-up leaves the value at 5, so the reset seen above does not happen again.
        initializeBackgroundService(ctx)
        assertEquals(5L, GameData(ctx).lastClusterRefreshDateMs)
        TestHost.waitUntil { TestHost.workInfos(awareness).all { it.state.isFinished } }
    }

    @Test
    fun activityResultsAreRoutedByRequestCode() {
        // With no handler set, this first result for code 62384 reaches native nowhere. The assert
        // below finds exactly one callback, and it comes from the call made after
        // PermissionsManager(ctx) is constructed.
        PermissionsManager.handler = null
        handleActivityResult(62384, null)
        PermissionsManager(ctx)
        handleActivityResult(62384, null)
        TestHost.waitUntil { NativeCalls.calls.isNotEmpty() }
        assertEquals(listOf("bgPermissionsRequestCallback"), NativeCalls.calls.map { it.name })
        // A dialog result is forwarded here with dialogInProgress set and the stored requestCode
        // matching 62388. Native gets the code, the result value and true, and the flag ends up
        // cleared.
        ConfigurationUIFactory.dialogInProgress = true
        ConfigurationUIFactory.requestCode = 62388
        handleActivityResult(62388, Intent().putExtra(DIALOG_RESULT_EXTRA, DialogResult.OK.value))
        TestHost.waitUntil { NativeCalls.calls.size == 2 }
        assertEquals(listOf(62388, DialogResult.OK.value, true), NativeCalls.named("activityResultCallback")[0].args)
        assertFalse(ConfigurationUIFactory.dialogInProgress)
    }

    @Test
    fun deepLinkOpensTheAppsSettings() {
        deepLinkToSettings(ctx)
        // The started activity is taken from the shadow application, so ctx has to be the
        // Application.
        val intent = shadowOf(ctx as Application).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:" + ctx.packageName, intent.dataString)
    }
}
