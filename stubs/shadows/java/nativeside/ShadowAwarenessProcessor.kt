// Stand-in for the game's native libraries: the awareness controller AwarenessProcessor drives.
// The native side owns GameData.awarenessServiceInitialized: setup sets it, reset clears it.
package nativeside

import android.content.Context
import com.sytenia.background.GameData
import com.sytenia.background.awareness.AwarenessProcessor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/**
 * Each native method of AwarenessProcessor only appends its name and arguments to NativeCalls,
 * StartAwarenessController always returns true, and only setup and reset write
 * awarenessServiceInitialized in GameData.
 */
@Implements(AwarenessProcessor::class)
class ShadowAwarenessProcessor {
    @RealObject
    lateinit var processor: AwarenessProcessor

    @Implementation
    @JvmName("ConfigureAwarenessService\$background")
    fun ConfigureAwarenessService(context: Context) = NativeCalls.record("ConfigureAwarenessService")

    @Implementation
    @JvmName("StartAwarenessController\$background")
    fun StartAwarenessController(): Boolean {
        NativeCalls.record("StartAwarenessController")
        return true
    }

    @Implementation
    fun StopAwarenessController() = NativeCalls.record("StopAwarenessController")

    @Implementation
    fun SetupAwarenessController() {
        NativeCalls.record("SetupAwarenessController")
        GameData(processor.context).awarenessServiceInitialized = true
    }

    @Implementation
    fun ResetAwarenessController() {
        NativeCalls.record("ResetAwarenessController")
        GameData(processor.context).awarenessServiceInitialized = false
    }

    @Implementation
    fun ClearAllGeofences() = NativeCalls.record("ClearAllGeofences")

    @Implementation
    fun DebugRefreshGeofences() = NativeCalls.record("DebugRefreshGeofences")

    @Implementation
    fun FitnessUpdateReceived() = NativeCalls.record("FitnessUpdateReceived")

    @Implementation
    fun LocationVisit(event: Int) = NativeCalls.record("LocationVisit", event)

    @Implementation
    @JvmName("GeofenceWakeup\$background")
    fun GeofenceWakeup(identifier: String, event: Int, latitude: Double, longitude: Double) =
        NativeCalls.record("GeofenceWakeup", identifier, event, latitude, longitude)
}
