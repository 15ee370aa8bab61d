package com.sytenia.background

import android.content.Context
import com.sytenia.bgcore.util.delegate

/**
 * Preferences owned and managed by bgCore that are not exposed to ContentProviders.
 */
internal class ClientPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("com.sytenia.background.client", Context.MODE_PRIVATE)

    /**
     * Starts as true, so an empty store reads as first launch.
     */
    var firstLaunch by prefs.delegate(true)
}
