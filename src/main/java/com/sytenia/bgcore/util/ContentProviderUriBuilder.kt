package com.sytenia.bgcore.util

import android.content.Context
import android.net.Uri

class ContentProviderUriBuilder(context: Context) {
    val authority = "${context.packageName}.bgcore.util.KeyValueContentProvider"

    private val booleanUri = "content://$authority/boolean/"
    private val intUri = "content://$authority/int/"
    private val longUri = "content://$authority/long/"
    private val floatUri = "content://$authority/float/"
    private val stringUri = "content://$authority/string/"
    private val prefsUri = "content://$authority/prefs/"

    /**
     * The name and key are concatenated without escaping, so a "/" inside either adds path
     * segments. The branches cover every ContentType value, so a new type needs a branch here.
     */
    fun createQueryUri(prefsName: String, key: String, type: ContentType): Uri =
        when (type) {
            ContentType.BOOLEAN -> Uri.parse(booleanUri + prefsName + "/" + key)
            ContentType.INT -> Uri.parse(intUri + prefsName + "/" + key)
            ContentType.LONG -> Uri.parse(longUri + prefsName + "/" + key)
            ContentType.FLOAT -> Uri.parse(floatUri + prefsName + "/" + key)
            ContentType.STRING -> Uri.parse(stringUri + prefsName + "/" + key)
            ContentType.PREFS -> Uri.parse(prefsUri + prefsName + "/" + key)
        }
}
