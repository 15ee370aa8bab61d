package com.sytenia.background.sensor

import android.Manifest.permission.*
import android.content.Intent
import android.hardware.Sensor
import androidx.work.WorkInfo
import com.sytenia.TestHost
import com.sytenia.background.Defaults
import com.sytenia.background.Services
import com.sytenia.background.fitness.AndroidFitnessSample
import nativeside.NativeCalls
import org.junit.Assert.assertEquals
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

    @Before
    fun setUp() {
        TestHost.start()
        TestHost.grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION)
    }

    private fun count(steps: Float) = Robolectric.buildService(SensorListenerService::class.java).create().get()
        .onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
            .setValues(floatArrayOf(steps)).setTimestamp(0).build())

    private fun minutePasses() { prefs.lastQuery -= 60_000 }

    @Test
    fun countedStepsReachNativeAndLeaveCacheEmpty() {
        count(100f)
        minutePasses()
        count(160f)
        minutePasses()
        SensorJobDispatcher(ctx).triggerSensorJob()
        TestHost.runWork(SensorWorker::class.java.name)
        val sample = (NativeCalls.named("BGProcessFitnessSamples").single().args[0] as Array<*>).single() as AndroidFitnessSample
        assertEquals(listOf(1, 5), listOf(sample.sampleType, sample.sourceType))
        assertEquals(60.0, sample.value, 0.0)
        assertEquals("", prefs.sensorSamples)
    }

    @Test
    fun bootResetsTotalAndReschedules() {
        Defaults(ctx).configuredServices = Services.SENSOR.value
        prefs.totalSteps = 500
        prefs.isScheduled = true
        SensorBootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(0, prefs.totalSteps)
        assertEquals(listOf(WorkInfo.State.ENQUEUED),
            TestHost.workInfos("hh-sensor-job-service-recurring").map { it.state })
    }

    @Test
    fun counterBelowStoredTotalCachesNothing() {
        prefs.totalSteps = 500
        prefs.lastQuery = System.currentTimeMillis() - 120_000
        count(100f)
        assertEquals("", prefs.sensorSamples)
        assertEquals(500, prefs.totalSteps)
    }
}
