package com.sytenia.background.awareness

import android.content.Context
import android.content.SharedPreferences
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.delegate
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The awareness store, named packageName + ".awareness". The content provider writes the same
 * SharedPreferences file, so listeners on prefs see writes made through either.
 */
class AwarenessPreferences(context: Context) {
    private val name = "${context.packageName}.awareness"

    val prefs: SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    private val store = ContentProviderPreferences(context, name)

    // The latest activity recognition result: confidence by activity type. Null removes it.
    var recentActivity: Map<Int, Int>?
        get() = prefs.getString(RECENT_ACTIVITY_KEY, null)?.let { Json.decodeFromString<Map<Int, Int>>(it) }
        set(value) {
            prefs.edit().apply {
                if (value == null) remove(RECENT_ACTIVITY_KEY)
                else putString(RECENT_ACTIVITY_KEY, Json.encodeToString(value))
            }.apply()
        }

    // When the last visit was processed.
    var lastVisitTimeMs by store.delegate(0L)

    // Visits closer than this to the last one are skipped.
    var minTimeBetweenVisitsMs by store.delegate(DEFAULT_MIN_TIME_BETWEEN_VISITS_MS)

    // Whether the playground build was selected.
    var playgroundBuild by store.delegate(false)

    companion object {
        const val RECENT_ACTIVITY_KEY = "recentActivity"
        // 30 minutes.
        private const val DEFAULT_MIN_TIME_BETWEEN_VISITS_MS = 30 * 60 * 1000L
    }
}
