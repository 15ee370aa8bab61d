// Stand-in for the game's native libraries: the natives ServiceBridge.kt declares.
package nativeside

import android.content.Context
import com.sytenia.background.FitnessUpdateStatus
import com.sytenia.background.debug.EventRecorder
import com.sytenia.background.fitness.AndroidFitnessSample
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.sytenia.background.ServiceBridgeKt")
class ShadowServiceBridge {
    companion object {
        /** The status BGProcessFitnessSamples reports back; null: reported later through reportFitnessUpdate. */
        @JvmStatic
        var reportedStatus: FitnessUpdateStatus? = FitnessUpdateStatus.SUCCESS

        @JvmStatic
        @Implementation
        fun BGInitServiceBridge(context: Context) = NativeCalls.record("BGInitServiceBridge")

        @JvmStatic
        @Implementation
        fun BGInitServiceController(context: Context, shutdownAfterSettingsDownload: Boolean): Boolean {
            NativeCalls.record("BGInitServiceController", shutdownAfterSettingsDownload)
            return true
        }

        /** Takes the samples, then reports through the library's own fitnessUpdateCallback. */
        @JvmStatic
        @Implementation
        fun BGProcessFitnessSamples(samples: Array<AndroidFitnessSample>) {
            NativeCalls.record("BGProcessFitnessSamples", samples)
            reportedStatus?.let { reportFitnessUpdate(it) }
        }

        @JvmStatic
        fun reportFitnessUpdate(status: FitnessUpdateStatus) {
            Class.forName("com.sytenia.background.ServiceBridgeKt")
                .getDeclaredMethod("fitnessUpdateCallback", Int::class.javaPrimitiveType)
                .apply { isAccessible = true }
                .invoke(null, status.value)
        }

        @JvmStatic
        @Implementation
        fun BGStopServiceController() = NativeCalls.record("BGStopServiceController")

        @JvmStatic
        @Implementation
        fun BGRecordEvent(context: String, type: String, service: Int) {
            NativeCalls.record("BGRecordEvent", context, type, service)
            val json = JSONObject().put("context", context).put("type", type).put("service", service)
            EventRecorder.getInstance(RuntimeEnvironment.getApplication())
                .recordEvent(context, type, System.currentTimeMillis(), 0.0, 0.0, service, json.toString())
        }
    }
}
