/*
 * Exposes five settings, read-only outside this class, each delegated to a
 * ContentProviderPreferences store named by the package name plus ".bgcore", with "" or 0 given to
 * each delegate.
 */
package com.sytenia.bgcore

import android.content.Context
import com.sytenia.bgcore.util.ContentProviderPreferences
import com.sytenia.bgcore.util.delegate

internal class Defaults(context: Context) {
  private val prefs = ContentProviderPreferences(context, context.packageName + ".bgcore")

  var hostPort: String by prefs.delegate("")
    private set

  var appVersion: Int by prefs.delegate(0)
    private set

  var authStatus: Int by prefs.delegate(0)
    private set

  var productName: String by prefs.delegate("")
    private set

  var productVersion: String by prefs.delegate("")
    private set
}
