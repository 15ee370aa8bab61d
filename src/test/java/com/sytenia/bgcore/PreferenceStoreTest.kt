/*
 * Checks, under Robolectric, that ContentProviderPreferences keeps typed values per store name and
 * that KeySafe keeps the background token in such a store, where it is read back, cleared, and
 * rejected once altered. AndroidKeyStoreStandIn is installed before each test and removed after
 * it, so every test starts with it in place.
 */
package com.sytenia.bgcore

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.sytenia.bgcore.keys.KeySafe
import com.sytenia.bgcore.util.ContentProviderPreferences
import keystore.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceStoreTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Before
    fun installKeyStore() = AndroidKeyStoreStandIn.install()

    @After
    fun removeKeyStore() = AndroidKeyStoreStandIn.uninstall()

    @Test
    fun valuesOfEachTypeAreSharedByStoreName() {
        // Each of the five supported types is written through one instance; the chained calls rely
        // on putValue returning the preferences object.
        ContentProviderPreferences(context, "typed").putValue("b", true).putValue("i", 7)
            .putValue("l", 8L).putValue("f", 1.5f).putValue("s", "x")
        // A fresh instance with the same name reads every value back, so storage follows the name,
        // not the object; the store named "other" below sees none of them and yields the default.
        val same = ContentProviderPreferences(context, "typed")
        assertEquals(true, same.getValue("b", false))
        assertEquals(7, same.getValue<Int>("i", 0))
        assertEquals(8L, same.getValue("l", 0L))
        // A delta of 0f demands an exact float match.
        assertEquals(1.5f, same.getValue("f", 0f), 0f)
        assertEquals("x", same.getValue("s", ""))
        assertEquals(0, ContentProviderPreferences(context, "other").getValue<Int>("i", 0))
    }

    @Test
    fun removeClearDefaultsAndUnsupportedType() {
        val p = ContentProviderPreferences(context, "rm").putValue("i", 7).putValue("s", "x")
        assertEquals(5, p.getValue<Int>("unset", 5))
        p.removePreference("s")
        assertEquals("d", p.getValue("s", "d"))
        assertEquals(7, p.getValue<Int>("i", 0))
        p.clearPreferences()
        assertEquals(0, p.getValue<Int>("i", 0))
        // Double is not among the five types written above, so both putValue and getValue reject
        // it with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { p.putValue("x", 1.0) }
        assertThrows(IllegalArgumentException::class.java) { p.getValue("x", 1.0) }
    }

    @Test
    fun backgroundTokenRoundTrips() {
        KeySafe(context).setBackgroundToken(byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), KeySafe(context).getBackgroundToken())
        // Passing null clears the token, so the next read gets null.
        KeySafe(context).setBackgroundToken(null)
        assertNull(KeySafe(context).getBackgroundToken())
        KeySafe(context).setBackgroundToken(byteArrayOf(4))
        // The token lives in the store named after the package plus ".bgcore", under "bg_token",
        // as an IV and a Base64 ciphertext joined by ";".
        val store = ContentProviderPreferences(context, context.packageName + ".bgcore")
        val (iv, enc) = store.getValue("bg_token", "").split(";")
        // Adding one to the first ciphertext byte must make KeySafe return null rather than throw
        // or hand back wrong bytes.
        val altered = Base64.decode(enc, Base64.NO_WRAP).also { it[0] = (it[0] + 1).toByte() }
        store.putValue("bg_token", iv + ";" + Base64.encodeToString(altered, Base64.NO_WRAP))
        assertNull(KeySafe(context).getBackgroundToken())
    }
}
