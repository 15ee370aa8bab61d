// The host's part, played under Robolectric: what the game's app does to start this library.
// Run it with: mvn -B -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
package example

import android.Manifest.permission
import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PlayStoreStandIn
import com.sytenia.TestHost
import com.sytenia.background.Services
import com.sytenia.background.initializeBackgroundService
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.platform.iap.googleplay.ManagedApi
import com.sytenia.platform.nativeutil.NativeMessageReceiver
import keystore.AndroidKeyStoreStandIn
import nativeside.NativeCalls
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val context = TestHost.context
        // Sets up the test WorkManager with synchronous executors and resets NativeCalls. It has
        // to come before initializeBackgroundService so that the work scheduled there lands where
        // runWork's test driver can reach it.
        TestHost.start()
        AndroidKeyStoreStandIn.install()

        // The native side stores the configured services in the library's preference store.
        val services = Services.FITNESS.value or Services.AWARENESS.value or Services.SENSOR.value
        // Stored before initializeBackgroundService runs, under the key configuredServices; the
        // value is the three service values combined with or.
        ContentProviderPreferences(context, context.packageName).putValue("configuredServices", services)
        // Granted through Robolectric's shadow application, so the library's permission checks see
        // these four permissions as granted.
        TestHost.grant(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION,
            permission.ACCESS_BACKGROUND_LOCATION, permission.ACTIVITY_RECOGNITION)
        TestHost.signIn()  // the player signed in to Google with the Fit scopes

        initializeBackgroundService(context)
        // Builds each worker's class name. For example, SensorWorker loses its suffix, becomes
        // sensor and gives com.sytenia.background.sensor.SensorWorker; these names then serve as
        // work tags.
        val workers = listOf("SensorWorker", "FitnessWorker", "AwarenessWorker").map {
            "com.sytenia.background.${it.removeSuffix("Worker").lowercase()}.$it"
        }
        // For each tag, marks the enqueued work's constraints and delay as met, then idles the
        // main looper until none of that work is running.
        workers.forEach { TestHost.runWork(it) }
        println("Work that start-up scheduled and ran:")
        // Prints only the tags that start with hh-, and shortens each tag to the text after its
        // last dot.
        workers.forEach { tag ->
            TestHost.workInfos(tag).forEach { println("  ${tag.substringAfterLast('.')}: ${it.state} ${it.tags.filter { t -> t.startsWith("hh-") }}") }
        }

        PlayStoreStandIn.addProduct("coins_100", BillingClient.SkuType.INAPP, "100 coins", "A bag of coins", 990_000, "EUR")
        PlayStoreStandIn.addProduct("pass_monthly", BillingClient.SkuType.SUBS, "Monthly pass", "A pass", 4_990_000, "EUR")
        // Stays null until the GetSkuInfo response arrives; waitUntil below polls it.
        var response: String? = null
        val managed = object : NativeMessageReceiver {
            override fun ReceiveNativeMessage(messageMode: String, requestName: String, requestId: Int, jsonStr: String) {
                println("Managed side received $messageMode $requestName #$requestId: $jsonStr")
                if (requestName == "GetSkuInfo") response = jsonStr
            }
        }
        val api = ManagedApi()
        // setup() takes a plain Activity from creation to resumed, so the billing code gets a live
        // activity.
        api.start(managed, Robolectric.buildActivity(Activity::class.java).setup().get())
        api.receiveMessage("Request", "GetSkuInfo", 1,
            """{"SkuDataList":[{"SkuId":"coins_100","IsSubscription":false},{"SkuId":"pass_monthly","IsSubscription":true}]}""")
        // Gives up after 10000 counted milliseconds with an IllegalStateException.
        TestHost.waitUntil { response != null }
        api.dispose()

        println("Native calls:")
        NativeCalls.calls.forEach { println("  $it") }
        TestHost.signOut()
        AndroidKeyStoreStandIn.uninstall()
    }
}
