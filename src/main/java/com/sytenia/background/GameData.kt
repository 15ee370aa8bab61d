/*
 * Keeps persistent flags, timestamps and status strings for background work in a preferences store
 * named after the package plus ".gameData", each exposed as a delegated property whose argument
 * sets its value type. It also builds the path of a database file inside the app's private
 * "database" directory.
 */
package com.sytenia.background

import android.content.Context
import android.util.Log
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.delegate
import java.io.File

class GameData(private val context: Context) {
    private val TAG = "GameData"
    private val prefs = ContentProviderPreferences(context, "${context.packageName}.gameData")
    private val DATABASE_FILE = "792FB30D-3C11-4B1B-81F9-9402DDA5FAF7"

    /**
     * Clears every key in this store at once.
     */
    fun reset() = prefs.clearPreferences()

    var sendingFitnessUpdate by prefs.delegate("")

    var receivedFitnessUpdate by prefs.delegate("")

    var awarenessServiceInitialized by prefs.delegate(false)

    var lastClusterRefreshDateMs by prefs.delegate(0L)

    var geofenceUpdateTimestampMs by prefs.delegate(0L)

    val databasePath: String
        get() {
            // getDir creates the directory when it is missing, so the returned path always has an
            // existing parent.
            val directory: File = context.getDir("database", Context.MODE_PRIVATE)
            val path = "${directory.absolutePath}${File.separatorChar}$DATABASE_FILE"
            // Logs the path again on every read of this property.
            Log.d(TAG, "Database path:$path")
            return path
        }
}
