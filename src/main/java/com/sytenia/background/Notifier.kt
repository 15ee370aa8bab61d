/*
 * Builds low-importance notifications labelled with the app's label and icon. On Android O and
 * later, each build first registers a channel, and the builder uses the same label as its channel
 * id, so the two must stay equal. postNotification builds a notification and posts it under the
 * same id that sets its sort key.
 */
package com.sytenia.background

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class Notifier(private val context: Context) {

    private val TAG = "Notifier"

    private val channelName: String
        get() {
            val applicationInfo = context.applicationInfo
            return context.packageManager.getApplicationLabel(applicationInfo).toString()
        }

    private val applicationIconId: Int
        get() = context.applicationInfo.icon

    /**
     * Each read returns a new builder, so no settings carry over between notifications.
     */
    private val notificationBuilder: NotificationCompat.Builder
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(context, channelName)
        } else {
            @Suppress("DEPRECATION")
            NotificationCompat.Builder(context)
        }

    fun createNotification(
        id: Int, title: String?, message: String,
        also: (NotificationCompat.Builder.() -> Unit)? = null
    ): Notification {
        createNotificationChannel()
        // The caller's block runs last, so it can override any default set here.
        return notificationBuilder.apply {
            setSmallIcon(applicationIconId)
            setContentTitle(title ?: channelName)
            setContentText(message)
            // The id is zero-padded to ten characters, so string sorting matches numeric order for
            // non-negative ids: 7 becomes "0000000007" and sorts before 42 ("0000000042").
            setSortKey(id.toString().padStart(10, '0'))
            setGroup(channelName)
            // This vibration pattern holds only a single zero delay.
            setVibrate(longArrayOf(0))
            also?.invoke(this)
        }.build()
    }

    fun postNotification(id: Int, title: String, message: String) =
        with(NotificationManagerCompat.from(context)) {
            notify(id, createNotification(id, title, message))
        }

    /**
     * This runs on every createNotification call. Re-creating a channel with an existing id does
     * not add a second channel.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                channelName,
                channelName,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = channelName
                enableVibration(false)
            }
            val notificationManager =
                context.getSystemService(NotificationManager::class.java)
            // Uses a safe call because getSystemService can return null.
            notificationManager?.createNotificationChannel(notificationChannel)
        }
    }

}
