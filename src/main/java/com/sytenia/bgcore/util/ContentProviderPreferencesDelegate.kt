/*
 * Supplies Kotlin property delegates that read and write ContentProviderPreferences while holding
 * a lock, so several properties can share one store. When no key is given, the property's own name
 * becomes the key. The default value also fixes the stored type, so a property declared as "by
 * prefs.delegate(0)" and named count reads and writes the int key "count".
 */
package com.sytenia.bgcore.util

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

private fun <T> genericDelegate(
    lock: Any,
    key: String? = null,
    default: T,
    getter: (key: String, default: T) -> T,
    setter: (key: String, value: T) -> ContentProviderPreferences
) = object : ReadWriteProperty<Any, T> {
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        synchronized(lock) {
            return getter(key ?: property.name, default)
        }
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        synchronized(lock) {
            setter(key ?: property.name, value)
        }
    }
}

/**
 * Locks on the preferences instance itself, so accesses through every delegate made from one
 * instance are serialized. Each read goes to the provider, because nothing is cached here.
 */
fun <T : Any> ContentProviderPreferences.delegate(
    defaultValue: T,
    key: String? = null
): ReadWriteProperty<Any, T> = object : ReadWriteProperty<Any, T> {
    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        synchronized(this@delegate) {
            return this@delegate.getValue(key ?: property.name, defaultValue)
        }
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        synchronized(this@delegate) {
            this@delegate.putValue(key ?: property.name, value)
        }
    }
}
