/*
 * Checks that EventRecorder stores events, reads them back and notifies observers. The top-level
 * recordEvent helper stores context, type and service number as JSON. The recorder's full method
 * stores the given JSON string unchanged and keeps its timestamp.
 */
package com.sytenia.background.debug

import com.sytenia.TestHost
import com.sytenia.background.Services
import com.sytenia.background.recordEvent
import nativeside.NativeCalls
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventRecorderTest {
    @Test
    fun recordedEventsReadBackAndNotifyHandles() {
        TestHost.start()
        val recorder = EventRecorder.getInstance(TestHost.context)
        // The recorder is a shared instance, so it is cleared first to make the count start at
        // zero.
        recorder.clearEventRecords()
        recorder.addObserver(42L)
        recordEvent("Fit", "A", Services.FITNESS)
        // The arguments include a timestamp of 9,000,000,000,000 ms and the coordinates 1.0 and
        // 2.0. Only the JSON payload comes back from getEventRecordsJson.
        recorder.recordEvent("Sensor", "B", 9_000_000_000_000L, 1.0, 2.0, 8, "{\"b\":1}")
        assertEquals(2, recorder.count())
        assertArrayEquals(arrayOf("{\"context\":\"Fit\",\"type\":\"A\",\"service\":1}", "{\"b\":1}"),
            recorder.getEventRecordsJson())
        assertEquals(9_000_000_000_000L, recorder.getTimestamp())
        // Observer handle 42 is told of the change through the native storeUpdated call, which the
        // test has to wait for.
        TestHost.waitUntil {
            NativeCalls.named("storeUpdated").any { it.args[0] == 42L }
        }
        recorder.clearEventRecords()
        assertEquals(0, recorder.count())
    }
}
