/*
 * Checks that processFitnessSamples hands its callback only the first status the native side
 * reports. ShadowServiceBridge.reportedStatus makes the shadowed native call report SUCCESS, so
 * the later FAILURE report must not reach the callback.
 */
package com.sytenia.background

import nativeside.NativeCalls
import nativeside.ShadowServiceBridge
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceBridgeTest {
    @Test
    fun fitnessCallbackRunsOnceWhenNativeReportsTwice() {
        // The recorded calls are reset so the count of BGProcessFitnessSamples calls starts at
        // zero.
        NativeCalls.reset()
        ShadowServiceBridge.reportedStatus = FitnessUpdateStatus.SUCCESS
        val got = mutableListOf<FitnessUpdateStatus>()
        processFitnessSamples(emptyArray()) { got += it }
        ShadowServiceBridge.reportFitnessUpdate(FitnessUpdateStatus.FAILURE)
        assertEquals(listOf(FitnessUpdateStatus.SUCCESS), got)
        assertEquals(1, NativeCalls.named("BGProcessFitnessSamples").size)
    }
}
