/*
 * Provides typed preference reads and writes on top of a content provider, keyed by a preferences
 * name and a key. The Kotlin type of the default or value picks a ContentType, and
 * ContentProviderUriBuilder turns that type, the name and the key into the content URI. Reads
 * first send the default through an update marked with the "defaults" selection, then query the
 * VALUE column. Writes send a plain update, and deletes go through the resolver's delete.
 */
package com.sytenia.bgcore.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri

class ContentProviderPreferences(
        private val context: Context,
        private val preferencesName: String) {

    private val uriBuilder = ContentProviderUriBuilder(context)

    /**
     * Only Boolean, Int, Long, Float and String are supported. Any other type throws
     * IllegalArgumentException in mapToContentType before the provider is contacted. A null cursor
     * or an empty cursor returns defaultValue unchanged.
     */
    fun  <T : Any> getValue(key: String, defaultValue: T): T {

        val contentType = mapToContentType(defaultValue)
        val uri = uriBuilder.createQueryUri(preferencesName, key, contentType)
        // need to update content provider so that we have default value:
        setDefaultValueForKey(uri, key, defaultValue, contentType)

        val cursor = context.contentResolver.query(uri, null, null, null, null, null)
        if (cursor != null && cursor.moveToFirst()) {
            // Throws IllegalArgumentException if the provider's cursor has no VALUE column.
            val columnIndex = cursor.getColumnIndexOrThrow(KeyValueContentProvider.VALUE)

            val value = when (contentType) {
                // Booleans are stored as integers. Only 1 reads as true, and any other number
                // reads as false.
                ContentType.BOOLEAN -> cursor.getInt(columnIndex) == 1
                ContentType.INT -> cursor.getInt(columnIndex)
                ContentType.LONG -> cursor.getLong(columnIndex)
                ContentType.FLOAT -> cursor.getFloat(columnIndex)
                ContentType.STRING -> cursor.getString(columnIndex)
                else -> throw IllegalArgumentException()
            }
            cursor.close()

            // The cursor getter was chosen from the default's runtime type, so the value has the
            // same type as T for every supported type.
            @Suppress("UNCHECKED_CAST")
            return value as T
        } else {
            cursor?.close()
            return defaultValue
        }
    }

    private fun  <T> setDefaultValueForKey(uri: Uri, key: String, defaultValue: T, contentType: ContentType) {
        val defaultValues = ContentValues()
        defaultValues.put(KeyValueContentProvider.KEY, key)
        when (contentType) {
            ContentType.BOOLEAN -> defaultValues.put(KeyValueContentProvider.VALUE, defaultValue as Boolean)
            ContentType.INT -> defaultValues.put(KeyValueContentProvider.VALUE, defaultValue as Int)
            ContentType.LONG -> defaultValues.put(KeyValueContentProvider.VALUE, defaultValue as Long)
            ContentType.FLOAT -> defaultValues.put(KeyValueContentProvider.VALUE, defaultValue as Float)
            ContentType.STRING -> defaultValues.put(KeyValueContentProvider.VALUE, defaultValue as String)
            else -> throw IllegalArgumentException()
        }

        // The "defaults" selection is the only thing that sets this update apart from putValue's
        // update, which passes a null selection.
        context.contentResolver.update(uri, defaultValues, "defaults", null)
    }

    private fun mapToContentType(defaultValue: Any) = when (defaultValue) {
        is Boolean -> ContentType.BOOLEAN
        is Int -> ContentType.INT
        is Long -> ContentType.LONG
        is Float -> ContentType.FLOAT
        is String -> ContentType.STRING
        else -> throw IllegalArgumentException()
    }

    /**
     * Returns this so that several puts can be chained.
     */
    fun <T : Any> putValue(key: String, value: T): ContentProviderPreferences {
        val type = mapToContentType(value)
        val uri = uriBuilder.createQueryUri(preferencesName, key, type)
        val values = ContentValues()
        values.put(KeyValueContentProvider.KEY, key)
        when (type) {
            ContentType.BOOLEAN -> values.put(KeyValueContentProvider.VALUE, value as Boolean)
            ContentType.INT -> values.put(KeyValueContentProvider.VALUE, value as Int)
            ContentType.LONG -> values.put(KeyValueContentProvider.VALUE, value as Long)
            ContentType.FLOAT -> values.put(KeyValueContentProvider.VALUE, value as Float)
            ContentType.STRING -> values.put(KeyValueContentProvider.VALUE, value as String)
            else -> throw IllegalArgumentException()
        }
        context.contentResolver.update(uri, values, null, null)
        return this
    }

    fun removePreference(key: String) {
        // The int-typed path is used whatever type the key holds.
        val uri = uriBuilder.createQueryUri(preferencesName, key, ContentType.INT)
        context.contentResolver.delete(uri, null, null)
    }

    fun clearPreferences() {
        // Targets the prefs path with the fixed key "prefs" rather than any single key.
        val uri = uriBuilder.createQueryUri(preferencesName, "prefs", ContentType.PREFS)
        context.contentResolver.delete(uri, null, null)
    }

}
