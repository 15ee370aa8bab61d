/*
 * Checks how Notifier builds notifications. postNotification posts under the given id with the
 * title and text, while createNotification falls back to the app label for a null title and runs a
 * trailing builder block last.
 */
package com.sytenia.background

import android.app.Notification
import android.app.NotificationManager
import com.sytenia.TestHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifierTest {
    private val context = TestHost.context

    @Test
    fun postedNotificationCarriesTitleTextAndPaddedSortKey() {
        Notifier(context).postNotification(5, "T", "M")
        val n = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(5)
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("M", n.extras.getString(Notification.EXTRA_TEXT))
        // The sort key is the id zero-padded to ten digits, so 5 becomes 0000000005.
        assertEquals("0000000005", n.sortKey)
    }

    @Test
    fun titleDefaultsToAppLabelAndBlockOverrides() {
        val label = context.packageManager.getApplicationLabel(context.applicationInfo).toString()
        // The title is null here, so both the title and the channel id take the app label. The
        // block's sort key z replaces the padded id, which shows the block runs after the defaults
        // are set.
        val n = Notifier(context).createNotification(7, null, "m") { setSortKey("z") }
        assertEquals(label, n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(label, n.channelId)
        assertEquals("z", n.sortKey)
    }
}
