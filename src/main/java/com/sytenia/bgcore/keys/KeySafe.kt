/*
 * Keeps one byte-array token in the key-value content provider, encrypted before it is stored. On
 * save, each part of the encrypter's result is Base64-encoded without line breaks and joined with
 * ";" into one string. On read, that string is split on ";", decoded, and the first two parts go
 * to decrypt as iv and ciphertext. The encrypter is chosen once from the SDK level, and both
 * accessors lock on the instance so a read never overlaps a write.
 */
package com.sytenia.bgcore.keys

import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import com.sytenia.bgcore.encryption.Api18Encrypter
import com.sytenia.bgcore.encryption.Api23Encrypter
import com.sytenia.bgcore.encryption.ByteArrayEncrypter
import com.sytenia.bgcore.util.ContentProviderPreferences

/** Saves the background token as an encrypted value in the content provider. */
class KeySafe(context: Context) {
    private val prefs = ContentProviderPreferences(context, "${context.packageName}.bgcore")

    private val encrypter: ByteArrayEncrypter

    init {
        // Android M (API 23) and newer get Api23Encrypter; older versions get Api18Encrypter,
        // which needs the context.
        encrypter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Api23Encrypter()
        } else {
            Api18Encrypter(context)
        }
    }

    fun getBackgroundToken() : ByteArray? = synchronized(this) {
        // The empty-string default selects the string type and marks "no token saved", which makes
        // the method return null.
        val value = prefs.getValue("bg_token", "")
        Log.d("KeySafe", "Retrieved background token ${if (value.isEmpty()) "<EMPTY>" else value}")
        if (value.isNotEmpty()) {
            // Destructuring takes parts 0 and 1 and ignores any others. A stored value with no ";"
            // gives one part, so reading the second part throws IndexOutOfBoundsException. For
            // example, "QUJD;REVG" decodes to two arrays.
            value.split(";").map {
                Base64.decode(it, Base64.NO_WRAP)
            }.let { (iv, enc) ->
                encrypter.decrypt(iv, enc)
            }
        } else {
            null
        }
    }

    fun setBackgroundToken(value: ByteArray?): Unit = synchronized(this) {
        if (value != null) {
            // The parts are written in the encrypter's order, which must match the (iv, enc) order
            // that getBackgroundToken passes to decrypt.
            encrypter.encrypt(value).toList().joinToString(";") {
                Base64.encodeToString(it, Base64.NO_WRAP)
            }.let {
                Log.d("KeySafe", "Saving background token ${it.length} bytes")
                prefs.putValue("bg_token", it)
            }
        } else {
            Log.i("KeySafe", "Deleting saved background token.")
            // After deletion, getValue falls back to "", so getBackgroundToken returns null.
            prefs.removePreference("bg_token")
        }
    }
}
