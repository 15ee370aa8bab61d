// Stand-in for the game's native libraries: the natives Client.kt declares.
package nativeside

import android.content.Context
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.sytenia.background.ClientKt")
class ShadowClient {
    companion object {
        @JvmStatic
        @Implementation
        fun initializeClient(context: Context): Int {
            NativeCalls.record("initializeClient")
            return 0
        }

        @JvmStatic
        @Implementation
        fun bgPermissionsRequestCallback(): Int {
            NativeCalls.record("bgPermissionsRequestCallback")
            return 0
        }
    }
}
