package com.sytenia.background

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * A broadcast PendingIntent that Play services can fill in with its results, so it is mutable
 * where the SDK asks for a mutability flag.
 */
fun GetPendingIntentBroadcastWithFlag(context: Context, intent: Intent): PendingIntent {
    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    } else {
        PendingIntent.FLAG_UPDATE_CURRENT
    }
    return PendingIntent.getBroadcast(context, 0, intent, flags)
}
