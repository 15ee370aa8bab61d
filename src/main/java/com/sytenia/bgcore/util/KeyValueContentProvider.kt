/*
 * Serves SharedPreferences through a content-provider interface, where the URI's first path
 * segment picks the value type, the second names the preferences file and the third is the key.
 * onCreate must register the URI patterns first, because update, delete and query all dispatch on
 * uriMatcher. Preferences objects are opened on first use and cached per name. Defaults registered
 * through update with the "defaults" selection live in a process-wide map that query consults when
 * a key has no stored value. Reads come back as a one-row cursor with a single "value" column.
 */
package com.sytenia.bgcore.util

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

/**
 * Exposes SharedPreferences through content URIs of the form
 * `<type>/<prefsName>/<key>`, where type is boolean, int, long, float, string or prefs.
 */
class KeyValueContentProvider : ContentProvider() {

  companion object {
    /**
     * Keyed by the preference key alone, not by the preferences name, so one default covers that
     * key in every file. A later registration replaces an earlier one.
     */
    private val defaultValues = mutableMapOf<String, Any>()
    fun <T : Any> setDefaultValue(key: String, defaultValue: T) {
      defaultValues[key] = defaultValue
    }

    const val KEY = "key"
    const val VALUE = "value"
  }

  private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
  private val prefsMap = hashMapOf<String, SharedPreferences>()

  override fun onCreate(): Boolean {
    addUriMatches()
    return true
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri {
    TODO("unused")
  }

  override fun update(
    uri: Uri,
    values: ContentValues?,
    selection: String?,
    selectionArgs: Array<out String>?,
  ): Int {
    if (values != null) {
      val key = values.getAsString(KEY)
      // The "defaults" selection registers a default value instead of writing the preference
      if (selection == "defaults") {
        when (uriMatcher.match(uri)) {
          ContentType.BOOLEAN.value -> setDefaultValue(key, values.getAsBoolean(VALUE))
          ContentType.INT.value -> setDefaultValue(key, values.getAsInteger(VALUE))
          ContentType.LONG.value -> setDefaultValue(key, values.getAsLong(VALUE))
          ContentType.FLOAT.value -> setDefaultValue(key, values.getAsFloat(VALUE))
          ContentType.STRING.value -> setDefaultValue(key, values.getAsString(VALUE))
        }
      } else {
        // For "int/settings/count", segment 1 is "settings". The edits are written with apply,
        // which updates memory at once and writes to disk asynchronously.
        val prefsEdit = getPrefs(uri.pathSegments[1]).edit()
        when (uriMatcher.match(uri)) {
          ContentType.BOOLEAN.value -> {
            val value = values.getAsBoolean(VALUE);
            prefsEdit.putBoolean(key, value);
          }

          ContentType.INT.value -> prefsEdit.putInt(key, values.getAsInteger(VALUE));
          ContentType.LONG.value -> prefsEdit.putLong(key, values.getAsLong(VALUE));
          ContentType.FLOAT.value -> prefsEdit.putFloat(key, values.getAsFloat(VALUE));
          ContentType.STRING.value -> prefsEdit.putString(key, values.getAsString(VALUE));
        }
        prefsEdit.apply();
      }
    }
    return 0
  }

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
    val prefs = getPrefs(uri.pathSegments[1])
    // The "prefs" type clears the whole file. Any other URI, including one that matches no
    // pattern, removes the key named in segment 2.
    if (uriMatcher.match(uri) == ContentType.PREFS.value) {
      prefs.edit().clear().apply()
    } else {
      prefs.edit().remove(uri.pathSegments[2]).apply()
    }
    return 0
  }

  override fun query(
    uri: Uri,
    projection: Array<out String>?,
    selection: String?,
    selectionArgs: Array<out String>?,
    sortOrder: String?,
  ): Cursor? {
    val prefs = getPrefs(uri.pathSegments[1]);
    val key = uri.pathSegments[2];
    // A registered default is used only if its runtime type fits the requested type. Otherwise the
    // fallback is false, -1, -1L, -1.0f or "".
    val defaultValue = defaultValues[key]
    return when (uriMatcher.match(uri)) {
      ContentType.BOOLEAN.value ->
        preferenceToCursor(
          if (prefs.getBoolean(key, defaultValue as? Boolean ?: false)) 1 else 0,
        )

      ContentType.INT.value ->
        preferenceToCursor(
          prefs.getInt(key, defaultValue as? Int ?: -1),
        )

      ContentType.LONG.value ->
        preferenceToCursor(
          prefs.getLong(key, defaultValue as? Long ?: -1L),
        )

      ContentType.FLOAT.value ->
        preferenceToCursor(
          prefs.getFloat(key, defaultValue as? Float ?: -1.0f),
        )

      ContentType.STRING.value ->
        preferenceToCursor(
          prefs.getString(key, defaultValue as? String ?: ""),
        )

      else -> null;
    }
  }

  /**
   * Builds a cursor with one column named by VALUE, capacity for one row, and that single row
   * filled.
   */
  private fun <T> preferenceToCursor(value: T): MatrixCursor {
    val cursor = MatrixCursor(arrayOf(VALUE), 1);
    cursor.newRow().add(value);
    return cursor;
  }

  override fun getType(uri: Uri): String {
    TODO("unused")
  }


  private fun getPrefs(prefsName: String): SharedPreferences {
    // On the first call for a name, the file is opened in MODE_PRIVATE and stored in prefsMap.
    // Later calls reuse it. The context!! call throws if the provider has no context.
    return prefsMap[prefsName] ?: run {
      context!!.getSharedPreferences(prefsName, Context.MODE_PRIVATE).apply {
        prefsMap[prefsName] = this
      }
    }
  }

  private fun addUriMatches() {
    // Without a context no pattern is registered, so every match returns NO_MATCH and query
    // returns null.
    if (context != null) {
      val builder = ContentProviderUriBuilder(context!!)
      uriMatcher.addURI(
        builder.authority,
        "boolean/*/*",
        ContentType.BOOLEAN.value,
      );
      uriMatcher.addURI(builder.authority, "int/*/*", ContentType.INT.value);
      uriMatcher.addURI(builder.authority, "long/*/*", ContentType.LONG.value);
      uriMatcher.addURI(builder.authority, "float/*/*", ContentType.FLOAT.value);
      uriMatcher.addURI(builder.authority, "string/*/*", ContentType.STRING.value);
      // This pattern also needs three segments, but delete ignores the third one.
      uriMatcher.addURI(builder.authority, "prefs/*/*", ContentType.PREFS.value);
    }
  }
}
