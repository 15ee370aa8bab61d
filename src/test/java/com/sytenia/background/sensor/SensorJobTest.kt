/*
 * Tests the step-counter path. SensorListenerService turns counter readings into cached samples in
 * SensorPreferences. SensorWorker sends those samples to the native BGProcessFitnessSamples and
 * clears the cache once native reports back. SensorBootReceiver resets the total and reschedules
 * the work. count feeds one step-counter event to a freshly created service, and minutePasses
 * moves lastQuery back by one minute.
 */
package com.sytenia.background.sensor

import android.Manifest.permission.*
import android.content.Intent
import android.hardware.Sensor
import androidx.work.WorkInfo
import com.sytenia.TestHost
import com.sytenia.background.Defaults
import com.sytenia.background.FitnessUpdateStatus
import com.sytenia.background.Services
import com.sytenia.background.fitness.AndroidFitnessSample
import kotlinx.serialization.json.Json
import nativeside.NativeCalls
import nativeside.ShadowServiceBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SensorJobTest {
    private val ctx = TestHost.context
    private val prefs by lazy { SensorPreferences(ctx) }
    private val worker = SensorWorker::class.java.name

    @Before
    fun setUp() {
        TestHost.start()
        TestHost.grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION)
    }

    /**
     * Each reading goes to a new service instance, so everything carried between readings has to
     * live in SensorPreferences.
     */
    private fun count(steps: Float) = Robolectric.buildService(SensorListenerService::class.java).create().get()
        .onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
            .setValues(floatArrayOf(steps)).setTimestamp(0).build())

    private fun minutePasses() { prefs.lastQuery -= 60_000 }

    @Test
    fun countedStepsReachNativeAndLeaveCacheEmpty() {
        // Readings of 100 and then 160, a minute apart, leave one cached sample of 60 steps, as
        // the asserts below show.
        count(100f)
        minutePasses()
        count(160f)
        minutePasses()
        // A null reportedStatus keeps the shadowed native call from reporting, so the worker stays
        // running.
        ShadowServiceBridge.reportedStatus = null
        try {
            SensorJobDispatcher(ctx).triggerSensorJob()
            // Runs the work until the samples have reached native.
            TestHost.runWork(worker) { NativeCalls.named("BGProcessFitnessSamples").isNotEmpty() }
            Thread.sleep(300)
            // The job waits for the native side's report, and the samples stay until it comes.
            assertEquals(WorkInfo.State.RUNNING, TestHost.workInfos(worker).single().state)
            assertNotEquals("", prefs.sensorSamples)
            ShadowServiceBridge.reportFitnessUpdate(FitnessUpdateStatus.SUCCESS)
            TestHost.waitUntil { TestHost.workInfos(worker).single().state == WorkInfo.State.SUCCEEDED }
        } finally {
            // Restores the default status even if an assert above fails.
            ShadowServiceBridge.reportedStatus = FitnessUpdateStatus.SUCCESS
        }
        val sample = (NativeCalls.named("BGProcessFitnessSamples").single().args[0] as Array<*>).single() as AndroidFitnessSample
        assertEquals(listOf(1, 5), listOf(sample.sampleType, sample.sourceType))
        assertEquals(60.0, sample.value, 0.0)
        assertEquals("", prefs.sensorSamples)
    }

    @Test
    fun bootResetsTotalAndReschedules() {
        Defaults(ctx).configuredServices = Services.SENSOR.value
        // On boot, totalSteps drops from 500 to 0. With SENSOR configured and isScheduled set, the
        // recurring sensor work is enqueued again.
        prefs.totalSteps = 500
        prefs.isScheduled = true
        SensorBootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(0, prefs.totalSteps)
        assertEquals(listOf(WorkInfo.State.ENQUEUED),
            TestHost.workInfos("hh-sensor-job-service-recurring").map { it.state })
    }

    @Test
    fun counterBelowStoredTotalCountsFromZero() {
        // A reading of 100 that is below the stored total of 500 counts from zero. The cached
        // sample is 100, and the total becomes 100.
        prefs.totalSteps = 500
        prefs.lastQuery = System.currentTimeMillis() - 120_000
        count(100f)
        val sample = Json.decodeFromString<Array<AndroidFitnessSample>>(prefs.sensorSamples).single()
        assertEquals(100.0, sample.value, 0.0)
        assertEquals(100, prefs.totalSteps)
    }
}
