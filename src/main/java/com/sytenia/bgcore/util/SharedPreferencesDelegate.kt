/*
 * Provides a property delegate that reads and writes one SharedPreferences entry, named key or,
 * when key is null, the property's name. The type of defaultValue picks the getter, and the type
 * of the assigned value picks the putter. Writes go through apply, so they reach disk
 * asynchronously.
 */
package com.sytenia.bgcore.util

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Like ContentProviderPreferences.delegate, for a plain SharedPreferences that is not exposed to
 * other processes.
 */
fun <T : Any> SharedPreferences.delegate(
    defaultValue: T,
    key: String? = null
): ReadWriteProperty<Any, T> = object : ReadWriteProperty<Any, T> {
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        val name = key ?: property.name
        // Only Boolean, Int, Long, Float and String defaults can be read; any other type throws
        // IllegalArgumentException on every read.
        @Suppress("UNCHECKED_CAST")
        return when (defaultValue) {
            is Boolean -> getBoolean(name, defaultValue)
            is Int -> getInt(name, defaultValue)
            is Long -> getLong(name, defaultValue)
            is Float -> getFloat(name, defaultValue)
            is String -> getString(name, defaultValue)
            else -> throw IllegalArgumentException()
        } as T
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        val name = key ?: property.name
        edit().apply {
            when (value) {
                is Boolean -> putBoolean(name, value)
                is Int -> putInt(name, value)
                is Long -> putLong(name, value)
                is Float -> putFloat(name, value)
                is String -> putString(name, value)
                else -> throw IllegalArgumentException()
            }
        }.apply()
    }
}
