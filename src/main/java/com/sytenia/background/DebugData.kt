package com.sytenia.background

import android.content.Context
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.delegate

/**
 * This class contains the data entries that are owned by debug UI and not exposed
 * to other client code.
 */
internal class DebugData(private val context: Context) {
    private val TAG = "DebugData"
    /**
     * This store is kept apart from Defaults, which uses the bare package name.
     */
    private val prefs = ContentProviderPreferences(context, "${context.packageName}.debugData")

    // Manually show/hide the debug notification.
    var debugNotificationState by prefs.delegate(false)

    /**
     * Resets all debug UI state.
     */
    fun reset() {
        // Removes every entry, so debugNotificationState reads false again.
        prefs.clearPreferences()
    }
}
