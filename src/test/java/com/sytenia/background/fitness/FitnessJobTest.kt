/*
 * Tests the fitness job against a Fitness history client that setUp resets. Data inserted for a
 * signed-in account is read by FitnessWorker, parsed by BucketParser into AndroidFitnessSample
 * values, and sent to the native BGProcessFitnessSamples. FitnessPreferences holds lastQuery, the
 * time reads start from, and totalSteps. Tests set both first and then check how a run moves them.
 * Further tests cover a failed read, a run too soon after the last one, and scheduling of the
 * recurring work.
 */
package com.sytenia.background.fitness

import android.Manifest.permission.*
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.Scope
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataPoint
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.DataType.*
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.data.Field.*
import com.sytenia.TestHost
import com.sytenia.background.awareness.AwarenessWorker
import com.sytenia.background.fitness.AndroidFitnessSample.FitnessSampleType
import java.util.concurrent.TimeUnit.MILLISECONDS
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import nativeside.NativeCalls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalCoroutinesApi::class, kotlinx.coroutines.DelicateCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class FitnessJobTest {
    private val ctx = TestHost.context
    private val prefs by lazy { FitnessPreferences(ctx) }
    private val worker = FitnessWorker::class.java.name

    @Before
    fun setUp() {
        TestHost.start()
        Fitness.reset()
    }

    @After
    fun signOut() = TestHost.signOut()

    /**
     * Builds one point lasting one second from start, on a source with the given type and stream
     * name. Int values set an int field and all others a float field.
     */
    private fun point(type: DataType, stream: String, start: Long, field: Field, v: Number): DataPoint =
        DataPoint.builder(DataSource.Builder().setDataType(type).setStreamName(stream).build())
            .setTimeInterval(start, start + 1000, MILLISECONDS)
            .run { if (v is Int) setField(field, v) else setField(field, v.toFloat()) }.build()

    @Test
    fun recordedFitnessReachesNativeAndAwareness() {
        val account = TestHost.signIn("walker@example.com")
        TestHost.grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION, ACTIVITY_RECOGNITION)
        // The read window starts ten minutes back, so all four points, at one to four seconds
        // after t, lie inside it.
        val t = System.currentTimeMillis() - 600_000
        prefs.lastQuery = t
        prefs.totalSteps = 5
        listOf(point(TYPE_STEP_COUNT_DELTA, "estimated_steps", t + 1000, FIELD_STEPS, 120),
            point(TYPE_STEP_COUNT_DELTA, "user_input", t + 2000, FIELD_STEPS, 500),
            point(TYPE_DISTANCE_DELTA, "distance", t + 3000, FIELD_DISTANCE, 80.5f),
            point(TYPE_CALORIES_EXPENDED, "calories", t + 4000, FIELD_CALORIES, 12.5f),
        ).forEach { Fitness.getHistoryClient(ctx, account).insertData(DataSet.builder(it.dataSource).add(it).build()) }

        FitnessJobDispatcher(ctx).triggerFitnessJob()
        TestHost.runWork(worker)

        val samples = NativeCalls.named("BGProcessFitnessSamples").single().args[0] as Array<*>
        // Pairs of sample type and value. The 120 estimated steps come through, while the 500
        // user_input steps are missing. Distance 80.5 and calories 12.5 follow.
        assertEquals(listOf(1 to 120.0, 2 to 80.5, 4 to 12.5),
            samples.map { (it as AndroidFitnessSample).sampleType to it.value })
        // totalSteps grows from 5 by the 120 counted steps to 125.
        assertEquals(125, prefs.totalSteps)
        // The run also enqueues one AwarenessWorker job, and that job has to finish.
        TestHost.waitUntil { TestHost.workInfos(AwarenessWorker::class.java.name).singleOrNull()?.state?.isFinished == true }
    }

    @Test
    fun bucketParserDropsNonPositiveAndManualUnlessAccepted() {
        // One bucket of steps holds estimated points 10, 0 and -3 plus a user_input point 7. A
        // second bucket holds distance points 2.5, 0 and -1.
        val steps = listOf(10, 0, -3).map { point(TYPE_STEP_COUNT_DELTA, "estimated_steps", 0, FIELD_STEPS, it) } +
            point(TYPE_STEP_COUNT_DELTA, "user_input", 0, FIELD_STEPS, 7)
        val dist = listOf(2.5f, 0f, -1f).map { point(TYPE_DISTANCE_DELTA, "d", 0, FIELD_DISTANCE, it) }
        val buckets = listOf(steps, dist).map { pts ->
            Bucket(0, 1000, MILLISECONDS, listOf(DataSet.builder(pts[0].dataSource).apply { pts.forEach { add(it) } }.build()))
        }
        fun values(accept: Boolean, type: DataType, field: Field) =
            BucketParser(buckets, accept).validSamples(type, FitnessSampleType.STEPS, field).map { it.value }
        // Only positive values pass, and a user_input point passes only when accept is true. A
        // type missing from the buckets, such as calories here, gives an empty list.
        assertEquals(listOf(10.0), values(false, TYPE_STEP_COUNT_DELTA, FIELD_STEPS))
        assertEquals(listOf(10.0, 7.0), values(true, TYPE_STEP_COUNT_DELTA, FIELD_STEPS))
        assertEquals(listOf(2.5), values(false, TYPE_DISTANCE_DELTA, FIELD_DISTANCE))
        assertEquals(listOf<Double>(), values(false, TYPE_CALORIES_EXPENDED, FIELD_CALORIES))
    }

    @Test
    fun failedReadKeepsQueryWindow() {
        prefs.lastQuery = 1000L
        // This account carries only the email scope, so the fitness read fails.
        val noFitScopes = GoogleSignIn.getAccountForScopes(ctx, Scope("email"))
        // queryFitnessData runs in an async coroutine that is polled until it completes.
        val read = GlobalScope.async { queryFitnessData(ctx, noFitScopes) }
        TestHost.waitUntil { read.isCompleted }
        assertEquals(listOf<AndroidFitnessSample>(), read.getCompleted())
        // A failed read returns no samples and leaves lastQuery at 1000.
        assertEquals(1000L, prefs.lastQuery)
    }

    @Test
    fun runRightAfterAnotherEndsTooSoon() {
        // With lastQuery set to now, the run records one TooSoonToRetry event and sends no
        // samples.
        prefs.lastQuery = System.currentTimeMillis()
        FitnessJobDispatcher(ctx).triggerFitnessJob()
        TestHost.runWork(worker)
        assertEquals(listOf("FitnessService", "TooSoonToRetry", 1), NativeCalls.named("BGRecordEvent").single().args)
        assertTrue(NativeCalls.named("BGProcessFitnessSamples").isEmpty())
    }

    @Test
    fun scheduleOnceAndUnscheduleCancelsAndZeroesLastQuery() {
        val dispatcher = FitnessJobDispatcher(ctx)
        val recurring = "hh-fitness-job-service-recurring"
        // Scheduling twice keeps the same work id, so the second call leaves the recurring work in
        // place. Scheduling also sets lastQuery above zero.
        dispatcher.scheduleFitnessJob()
        val first = TestHost.workInfos(recurring).single().id
        dispatcher.scheduleFitnessJob()
        assertEquals(first, TestHost.workInfos(recurring).single().id)
        assertTrue(prefs.lastQuery > 0)
        // Unscheduling cancels the recurring work and resets lastQuery to 0.
        dispatcher.unscheduleFitnessJob()
        assertTrue(TestHost.workInfos(recurring).all { it.state.name == "CANCELLED" })
        assertEquals(0L, prefs.lastQuery)
    }
}
