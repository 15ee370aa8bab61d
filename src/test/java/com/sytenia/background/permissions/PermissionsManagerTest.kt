/*
 * Tests PermissionsManager: which permissions each service needs, the status each permission
 * reports as grants change, and what a request starts. Sets of Permissions and Services are
 * written as sums of their values. statuses reads every Permissions value after the first, in
 * declaration order, as the comment in permissionStatusFollowsGrants lists them.
 */
package com.sytenia.background.permissions

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.app.Activity
import com.sytenia.TestHost
import com.sytenia.background.PermissionStatus
import com.sytenia.background.PermissionStatus.DENIED
import com.sytenia.background.PermissionStatus.GRANTED_ALWAYS
import com.sytenia.background.PermissionStatus.GRANTED_IN_USE
import com.sytenia.background.Permissions
import com.sytenia.background.Services
import com.sytenia.background.handleActivityResult
import nativeside.NativeCalls
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionsManagerTest {
    private val ctx = TestHost.context
    private val pm = PermissionsManager(ctx)

    /** Runs block with an account holding the fitness scopes stored as the sign-in service does. */
    private fun signedIn(block: () -> Unit) {
        TestHost.signIn()
        try { block() } finally { TestHost.signOut() }
    }

    /**
     * drop(1) skips the first Permissions value, and each raw status is converted through
     * PermissionStatus.from.
     */
    private fun statuses() = Permissions.values().drop(1).map { PermissionStatus.from(pm.permissionStatus(it.value)) }

    @Test
    fun permissionsRequiredOnSdk35() {
        // The three services after the first need every permission. The fourth needs only
        // location, activity and background location.
        val all = Permissions.values().sumOf { it.value }
        val sensor = Permissions.LOCATION.value + Permissions.ACTIVITY.value + Permissions.BACKGROUND_LOCATION.value
        assertEquals(listOf(all, all, all, sensor), Services.values().drop(1).map { pm.permissionsRequired(it.value) })
        // A zero value and the combined FITNESS plus SENSOR value both throw
        // IllegalArgumentException.
        for (bad in listOf(0L, Services.FITNESS.value + Services.SENSOR.value))
            assertThrows(IllegalArgumentException::class.java) { pm.permissionsRequired(bad) }
    }

    @Test
    fun permissionStatusFollowsGrants() {
        // order: LOCATION, FITNESS, ACTIVITY, BACKGROUND_LOCATION, PRECISE_LOCATION
        assertEquals(listOf(DENIED, DENIED, DENIED, DENIED, DENIED), statuses())
        // Fine location together with activity and background grants reports ACTIVITY,
        // BACKGROUND_LOCATION and PRECISE_LOCATION as always. LOCATION stays denied without
        // coarse, and FITNESS stays denied without a sign-in.
        TestHost.grant(ACCESS_FINE_LOCATION, ACTIVITY_RECOGNITION, ACCESS_BACKGROUND_LOCATION)
        assertEquals(listOf(DENIED, DENIED, GRANTED_ALWAYS, GRANTED_ALWAYS, GRANTED_ALWAYS), statuses())
        // With coarse granted instead of fine, LOCATION becomes granted in use and
        // PRECISE_LOCATION becomes denied. The signed-in account inside the block makes FITNESS
        // granted always.
        TestHost.grant(ACCESS_COARSE_LOCATION)
        TestHost.deny(ACCESS_FINE_LOCATION)
        signedIn { assertEquals(listOf(GRANTED_IN_USE, GRANTED_ALWAYS, GRANTED_ALWAYS, GRANTED_ALWAYS, DENIED), statuses()) }
    }

    @Test
    fun locationRequestAsksForFineAndCoarse() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A location request asks for fine and then coarse, under code 62384.
        PermissionsManager(activity).requestPermission(Permissions.LOCATION.value)
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), request.requestedPermissions)
        assertEquals(62384, request.requestCode)
    }

    @Test
    fun fitnessRequestSignsInFirst() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val shadow = shadowOf(activity)
        NativeCalls.reset()
        // With no account signed in, a fitness request first starts an activity for result with
        // code 62383.
        PermissionsManager(activity).requestPermission(Permissions.FITNESS.value)
        TestHost.waitUntil { shadow.peekNextStartedActivityForResult() != null }
        assertEquals(62383, shadow.nextStartedActivityForResult.requestCode)
        // Passing that result back reaches the native bgPermissionsRequestCallback.
        handleActivityResult(62383, null)
        TestHost.waitUntil { NativeCalls.named("bgPermissionsRequestCallback").isNotEmpty() }
        signedIn {
            // Once signed in, the same request starts an activity with code 62385 instead.
            PermissionsManager(activity).requestPermission(Permissions.FITNESS.value)
            TestHost.waitUntil { shadow.peekNextStartedActivityForResult() != null }
            assertEquals(62385, shadow.nextStartedActivityForResult.requestCode)
        }
    }
}
