/*
 * Robolectric tests of the awareness service: start and shutdown, geofence and visit broadcasts,
 * and activity recognition. Each is checked through the native calls recorded in NativeCalls.
 * setUp grants every location and activity permission, signs in and configures AWARENESS alone,
 * and signOut undoes the sign-in after each test. Most tests enqueue or trigger AwarenessWorker
 * work and then drain it, so work that other work enqueues also runs before the asserts.
 */
package com.sytenia.background.awareness

import android.Manifest.permission.*
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import com.google.android.gms.common.internal.safeparcel.SafeParcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer.serializeToBytes
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.Geofence
import com.sytenia.TestHost
import com.sytenia.background.Defaults
import com.sytenia.background.GameData
import com.sytenia.background.Services
import nativeside.NativeCalls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AwarenessTest {
    private val ctx = TestHost.context
    private val tag = AwarenessWorker::class.java.name

    @Before
    fun setUp() {
        TestHost.start()
        TestHost.grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION)
        TestHost.signIn()
        Defaults(ctx).configuredServices = Services.AWARENESS.value
    }

    @After
    fun signOut() = TestHost.signOut()

    /**
     * Runs pending work under the worker's class-name tag in a loop. The loop stops only once
     * every work info under that tag is finished, which also covers jobs enqueued by earlier jobs.
     */
    private fun drain() = TestHost.waitUntil { TestHost.runWork(tag); TestHost.workInfos(tag).all { it.state.isFinished } }

    private fun run(action: String) {
        AwarenessWorker.enqueueWork(ctx, action)
        drain()
    }

    private fun calls(name: String) = NativeCalls.named(name).map { it.args }

    @Test
    fun startSetsUpOnceAndShutdownClears() {
        AwarenessDispatcher(ctx).startService()
        drain()
        assertEquals(1, calls("SetupAwarenessController").size)
        assertTrue(GameData(ctx).awarenessServiceInitialized)
        // Once the service is initialized, a second startService sets up nothing new, and the
        // controller call count stays at 1.
        AwarenessDispatcher(ctx).startService()
        drain()
        assertEquals(1, calls("SetupAwarenessController").size)
        // Shutdown clears all geofences exactly once and resets awarenessServiceInitialized to
        // false.
        AwarenessDispatcher(ctx).shutdownService()
        drain()
        assertEquals(1, calls("ClearAllGeofences").size)
        assertFalse(GameData(ctx).awarenessServiceInitialized)
    }

    /**
     * Builds an intent carrying a geofence transition under the extra key that the Play services
     * geofencing event reads.
     */
    private fun geofencing(transition: Int) = Intent().putExtra("com.google.android.location.intent.extra.transition", transition)

    @Test
    fun geofenceBroadcastWakesEachGeofence() {
        // Each geofence is serialized to bytes, the form in which the geofence list extra carries
        // it.
        val ids = listOf("a", "b").map {
            serializeToBytes(Geofence.Builder().setRequestId(it).setCircularRegion(1.0, 2.0, 50f)
                .setExpirationDuration(-1).setTransitionTypes(1).build() as SafeParcelable)
        }
        val at = Location("gps").apply { latitude = 48.5; longitude = 9.25 }
        GeofenceTransitionReceiver().onReceive(ctx, geofencing(1)
            .putExtra("com.google.android.location.intent.extra.geofence_list", ArrayList(ids))
            .putExtra("com.google.android.location.intent.extra.triggering_location", at))
        drain()
        // There is one GeofenceWakeup per request id, with arguments id, transition, latitude and
        // longitude. So a and b each come with 1, 48.5 and 9.25.
        assertEquals(listOf(listOf("a", 1, 48.5, 9.25), listOf("b", 1, 48.5, 9.25)), calls("GeofenceWakeup"))
    }

    @Test
    fun faultyTransitionsAreDropped() {
        // Each case breaks one field of an otherwise complete transition-2 job: an error code of
        // 1000, transition 3, a missing transition, or a missing latitude. None of them may wake a
        // geofence.
        val cases = listOf<AwarenessJobData.() -> Unit>({ geofenceErrorCode = 1000 }, { geofenceTransition = 3 },
            { geofenceTransition = null }, { triggerLatitude = null })
        for (change in cases) {
            AwarenessWorker.enqueueWork(ctx, AwarenessJobData("com.sytenia.GeofenceTransition").apply {
                geofenceTransition = 2; triggerLatitude = 1.0; triggerLongitude = 2.0; geofenceIds = arrayListOf("a")
                // change runs after the defaults are set, so it overrides them.
                change()
            })
            drain()
        }
        assertEquals(emptyList<Any>(), calls("GeofenceWakeup"))
    }

    @Test
    fun visitInsideQuietTimeIsSkipped() {
        // The first visit reports LocationVisit with argument 0. A second visit straight after
        // falls in the quiet time and is skipped, so the count stays at 1.
        run("com.sytenia.VisitAction")
        assertEquals(listOf(listOf(0)), calls("LocationVisit"))
        run("com.sytenia.VisitAction")
        assertEquals(1, calls("LocationVisit").size)
    }

    @Test
    fun dwellOnVisitFenceRunsVisit() {
        ctx.registerReceiver(VisitDwellFenceReceiver(), IntentFilter("fence"))
        // Neither transition 1 nor transition 4 with an error code enqueues any work.
        ctx.sendBroadcast(geofencing(1).setAction("fence"))
        ctx.sendBroadcast(geofencing(4).setAction("fence").putExtra("gms_error_code", 1000))
        TestHost.waitUntil { true }
        assertEquals(emptyList<Any>(), TestHost.workInfos(tag))
        // Only a transition-4 broadcast without an error code enqueues the visit job.
        ctx.sendBroadcast(geofencing(4).setAction("fence"))
        TestHost.waitUntil { TestHost.workInfos(tag).isNotEmpty() }
        drain()
        assertEquals(listOf(listOf(0)), calls("LocationVisit"))
    }

    /**
     * Delivers an ActivityRecognitionResult with both times set to 1, under the extra key the
     * receiver reads.
     */
    private fun recognise(vararg activities: DetectedActivity) = ActivityMonitorReceiver().onReceive(ctx,
        Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
            ActivityRecognitionResult(activities.toList(), 1L, 1L)))

    @Test
    fun recognisedActivitiesReachNativeUntilStopped() {
        val monitor = ActivityMonitor(ctx)
        // The handle 7 passed to start comes back as the first argument of every updateActivities
        // call.
        monitor.start(7)
        recognise(DetectedActivity(DetectedActivity.WALKING, 80), DetectedActivity(DetectedActivity.STILL, 20))
        TestHost.waitUntil { calls("updateActivities").isNotEmpty() }
        // The arguments are the handle, the activity types as their integer constants, and the
        // confidences. WALKING and STILL give 7 and 3, with 80 and 20.
        assertEquals(listOf(listOf(7L, listOf(7, 3), listOf(80, 20))), calls("updateActivities"))
        // After stop, a further recognition result produces no new native call.
        monitor.stop()
        recognise(DetectedActivity(DetectedActivity.RUNNING, 90))
        TestHost.waitUntil { true }
        assertEquals(1, calls("updateActivities").size)
    }
}
