/*
 * Tests the dialogs ConfigurationUIFactory opens for result from a host activity, and how their
 * results reach the native activityResultCallback as request code, result value and a flag. open
 * shows a dialog, takes the started intent and request code from the host's shadow, and builds the
 * dialog activity from that intent. report passes the dialog's result intent back with that code.
 * reset clears the static dialogInProgress before each test, because a set flag refuses new
 * dialogs.
 */
package com.sytenia.background.configuration

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import com.sytenia.TestHost
import com.sytenia.background.Permissions
import com.sytenia.background.R
import com.sytenia.bgcore.util.ContentProviderPreferences
import nativeside.NativeCalls
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigurationDialogsTest {
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun reset() {
        ConfigurationUIFactory.dialogInProgress = false
        TestHost.start()
    }

    private fun native() = NativeCalls.named("activityResultCallback").map { it.args }

    private fun <T : Activity> open(cls: Class<T>, show: () -> Unit): Pair<T, Int> {
        show()
        val started = shadowOf(host).nextStartedActivityForResult
        // The dialog activity is built from the intent the host actually started, so the title and
        // message extras reach it.
        return Robolectric.buildActivity(cls, started.intent).setup().get() to started.requestCode
    }

    /** The first text shown in the dialog's window: its header, with no window title above it. */
    private fun firstText(v: View): String? = when {
        !v.isShown -> null
        v is TextView -> v.text.toString().ifEmpty { null }
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { firstText(v.getChildAt(it)) }
        else -> null
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun report(dialog: Activity, code: Int) =
        ConfigurationUIFactory.dialogResultCallback(code, shadowOf(dialog).resultIntent)

    @Test
    fun initialDialogConfirmReachesNativeAndOverlappingShowIsRefused() {
        val (dialog, code) = open(InitialDialog::class.java) { ConfigurationUIFactory.showInitialDialog(host, "T", "M") }
        // No window title is shown, so the first visible text is the header T.
        assertEquals("T", firstText(dialog.window.decorView))
        // The message is followed by a blank line and a fixed instruction.
        assertEquals("M\n\nPlease enable it by pressing Turn it on.", text(dialog, R.id.initialMessage))

        // While the initial dialog is open, a second show starts no activity. Instead it reports
        // at once with code 62388, value 1 and false.
        ConfigurationUIFactory.showDisableDialog(host, "x", "y")
        assertNull(shadowOf(host).nextStartedActivityForResult)
        assertEquals(listOf(listOf(62388, 1, false)), native())

        // Confirm finishes the dialog with RESULT_OK. Reporting it sends 62388, 0 and true, and
        // clears dialogInProgress.
        dialog.findViewById<TextView>(R.id.initialConfirm).performClick()
        assertTrue(dialog.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).resultCode)
        report(dialog, code)
        assertEquals(listOf(listOf(62388, 1, false), listOf(62388, 0, true)), native())
        assertFalse(ConfigurationUIFactory.dialogInProgress)
    }

    @Test
    fun manualPermissionDialogShowsStepsAndCancelReportsCanceled() {
        // The product name stored in the bgcore content-provider preferences is quoted in the
        // permission message.
        ContentProviderPreferences(host, host.packageName + ".bgcore").putValue("productName", "Game")
        val (dialog, code) = open(ManualPermissionDialog::class.java) {
            ConfigurationUIFactory.showManualPermissionDialog(host, Permissions.LOCATION.value.toInt())
        }
        assertEquals("Location", firstText(dialog.window.decorView))
        assertEquals("Game needs your location to find places near you.\n\nPress Open settings and follow these steps:",
            text(dialog, R.id.permissionMessage))
        assertEquals("Open settings", text(dialog, R.id.permissionConfirm))
        // The steps are a ListView inside a fragment, and each row's description is read through
        // the adapter.
        val list = dialog.supportFragmentManager.findFragmentById(R.id.permissionInstructions)!!.requireView() as ListView
        val rows = (0 until list.adapter.count).map {
            list.adapter.getView(it, null, list).findViewById<TextView>(R.id.instructionItemDescription).text.toString()
        }
        assertEquals(listOf("Tap Permissions", "Tap Location", "Select Allow only while using the app"), rows)

        dialog.findViewById<TextView>(R.id.permissionCancel).performClick()
        // Cancel gives RESULT_CANCELED, which is reported under code 62389 as value 1 with true.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).resultCode)
        report(dialog, code)
        assertEquals(listOf(listOf(62389, 1, true)), native())
    }

    @Test
    fun finalDialogWithoutSuccessShowsFailureAndBackReportsOk() {
        ContentProviderPreferences(host, host.packageName + ".bgcore").putValue("productName", "Game")
        // With true as the second argument, the dialog shows the failure header and message
        // checked below.
        ConfigurationUIFactory.showFinalDialog(host, true)
        val code = shadowOf(host).nextStartedActivityForResult.requestCode
        val dialog = Robolectric.buildActivity(FinalDialog::class.java, Intent(host, FinalDialog::class.java)).setup().get()
        assertEquals("Background step tracking is off", text(dialog, R.id.finalHeader))
        assertEquals("Game could not turn it on. Please try again later.", text(dialog, R.id.finalMessage))

        // Back finishes the dialog, and the report below carries value 0.
        dialog.onBackPressed()
        assertTrue(dialog.isFinishing)
        // A result under a different request code is ignored, so dialogInProgress stays set.
        ConfigurationUIFactory.dialogResultCallback(code + 1, shadowOf(dialog).resultIntent)
        assertTrue(ConfigurationUIFactory.dialogInProgress)
        report(dialog, code)
        assertEquals(listOf(listOf(62390, 0, true)), native())
    }
}
