// Stand-in for the game's native libraries: the native callbacks that only receive results.
package nativeside

import com.sytenia.background.awareness.ActivityMonitor
import com.sytenia.background.breadcrumb.SessionManager
import com.sytenia.background.debug.EventRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(ActivityMonitor::class)
class ShadowActivityMonitor {
    @Implementation
    fun updateActivities(handle: Long, activities: IntArray, confidence: IntArray) =
        NativeCalls.record("updateActivities", handle, activities.toList(), confidence.toList())
}

@Implements(SessionManager::class)
class ShadowSessionManager {
    @Implementation
    fun startSessionCallback(sessionContext: String, result: Boolean) =
        NativeCalls.record("startSessionCallback", sessionContext, result)

    @Implementation
    fun stopSessionCallback(sessionContext: String, result: Boolean) =
        NativeCalls.record("stopSessionCallback", sessionContext, result)
}

@Implements(EventRecorder::class)
class ShadowEventRecorder {
    @Implementation
    fun storeUpdated(handle: Long) = NativeCalls.record("storeUpdated", handle)
}

@Implements(className = "com.sytenia.background.configuration.ConfigurationUIFactory\$Companion")
class ShadowConfigurationUIFactoryCompanion {
    @Implementation
    fun activityResultCallback(dialogCode: Int, dialogResult: Int, success: Boolean) =
        NativeCalls.record("activityResultCallback", dialogCode, dialogResult, success)
}
