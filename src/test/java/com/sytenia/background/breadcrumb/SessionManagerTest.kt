/*
 * Tests SessionManager against a real SessionManagerService built by Robolectric. The service is
 * bound through the shadow application, so the manager's bind returns this service's binder.
 * Sessions are created, then started and stopped by context name. The results arrive as native
 * startSessionCallback and stopSessionCallback calls, with the context as the first argument and
 * the success flag as the second.
 */
package com.sytenia.background.breadcrumb

import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import com.sytenia.TestHost
import nativeside.NativeCalls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private val app = TestHost.context as Application
    private val service = Robolectric.buildService(SessionManagerService::class.java).create().get()
    private val manager = SessionManager(app)

    @Before
    fun serveBind() {
        TestHost.start()
        // Maps the service intent to this service's binder, so that binding from the manager
        // connects to the instance the test inspects.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, SessionManagerService::class.java), ComponentName(app, SessionManagerService::class.java), service.onBind(null))
    }

    /** Starts ctx unbound; as Android would, the service gets onBind with the bound intent before the connection. */
    private fun startFirst(ctx: String): Any? {
        manager.startSession(ctx)
        // Polls up to 2000 times at 5 ms each, about ten seconds, because the start request is
        // issued from the manager's own thread.
        repeat(2000) { if (shadowOf(app).peekNextStartedService() == null) Thread.sleep(5) }
        // nextStartedService takes the intent that was peeked above, and onBind receives it as the
        // system would.
        service.onBind(shadowOf(app).nextStartedService)
        return awaitCall("startSessionCallback", ctx)
    }

    private fun awaitCall(name: String, ctx: String): Any? {
        TestHost.waitUntil { NativeCalls.named(name).any { it.args[0] == ctx } }
        // Returns the success flag of the first callback recorded for ctx.
        return NativeCalls.named(name).first { it.args[0] == ctx }.args[1]
    }

    /**
     * Counts live threads whose name starts with pool-, the prefix used by the default executor
     * thread factory.
     */
    private fun poolThreads() = Thread.getAllStackTraces().keys.count { it.name.startsWith("pool-") }

    @Test
    fun sessionRunsInForegroundAndReportsToNative() {
        val threadsBefore = poolThreads()
        assertTrue(manager.createSession(SessionInfo("walk", 60, 5, "Walking")))
        assertEquals(true, startFirst("walk"))
        assertTrue(manager.querySession("walk").sessionActive)
        val shadow = shadowOf(service)
        // The foreground notification shows the text given in SessionInfo, here Walking.
        assertEquals("Walking", shadow.lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        assertFalse(shadow.isForegroundStopped)
        manager.stopSession("walk")
        assertEquals(true, awaitCall("stopSessionCallback", "walk"))
        assertTrue(shadow.isForegroundStopped)
        assertFalse(manager.querySession("walk").sessionActive)
        // Every command runs on the manager's one thread.
        assertEquals(threadsBefore + 1, poolThreads())
    }

    @Test
    fun unknownContextFailsAndActiveSessionIsKept() {
        val info = SessionInfo("run", 60, 5, "Running")
        assertTrue(manager.createSession(info))
        // Creating the same session twice succeeds while it is idle. Once the session is active,
        // creating it again fails.
        assertTrue(manager.createSession(info))
        startFirst("run")
        assertFalse(manager.createSession(info))
        // A context that was never created fails both start and stop. It also reaches no native
        // call whose name ends in Controller.
        manager.startSession("ghost")
        assertEquals(false, awaitCall("startSessionCallback", "ghost"))
        manager.stopSession("ghost")
        assertEquals(false, awaitCall("stopSessionCallback", "ghost"))
        assertTrue(NativeCalls.calls.none { it.name.endsWith("Controller") && it.args[0] == "ghost" })
    }
}
