// Stand-in for the game's native libraries: the breadcrumb session controllers of
// SessionManagerService. A started session stays active for its durationS.
package nativeside

import android.content.Context
import android.os.SystemClock
import com.sytenia.background.breadcrumb.SessionInfo
import com.sytenia.background.breadcrumb.SessionManagerService
import com.sytenia.background.breadcrumb.SessionState
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowService

@Implements(SessionManagerService::class)
class ShadowSessionManagerService : ShadowService() {
    @RealObject
    lateinit var service: SessionManagerService

    private val sessions = mutableMapOf<String, SessionInfo>()
    // Session context to the uptime (ms) its session ends.
    private val activeUntil = mutableMapOf<String, Long>()

    @Implementation
    fun initializeSessionService(context: Context) = NativeCalls.record("initializeSessionService")

    @Implementation
    fun deleteNativeSessionService() = NativeCalls.record("deleteNativeSessionService")

    @Implementation
    fun createSessionController(sessionInfo: SessionInfo): Boolean {
        NativeCalls.record("createSessionController", sessionInfo)
        sessions[sessionInfo.context] = sessionInfo
        return true
    }

    @Implementation
    fun startSessionController(sessionContext: String) {
        NativeCalls.record("startSessionController", sessionContext)
        val info = sessions[sessionContext] ?: return service.startCallback(false)
        activeUntil[sessionContext] = SystemClock.uptimeMillis() + info.durationS * 1000
        service.startCallback(true)
    }

    @Implementation
    fun stopSessionController(sessionContext: String) {
        NativeCalls.record("stopSessionController", sessionContext)
        activeUntil.remove(sessionContext)
        if (activeUntil.keys.none { isActive(it) }) service.activeSessionsEnded()
        service.stopCallback(true)
    }

    @Implementation
    fun querySessionController(sessionContext: String): SessionState {
        val remainingMs = (activeUntil[sessionContext] ?: 0L) - SystemClock.uptimeMillis()
        return SessionState(maxOf(remainingMs, 0L) / 1000, isActive(sessionContext))
    }

    private fun isActive(sessionContext: String) =
        (activeUntil[sessionContext] ?: 0L) > SystemClock.uptimeMillis()
}
