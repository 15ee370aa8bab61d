/*
 * Gates the awareness service on configuration and permissions, and hands start and shutdown
 * requests to AwarenessWorker as action strings.
 */
package com.sytenia.background.awareness

import android.content.Context
import android.util.Log
import com.sytenia.background.Defaults
import com.sytenia.background.Services
import com.sytenia.background.permissions.PermissionsManager

class AwarenessDispatcher(private val context: Context) {
    private val defaults: Defaults by lazy { Defaults(context) }

    private val permissionsManager: PermissionsManager by lazy {
        PermissionsManager(context)
    }

    val serviceAvailable: Boolean
        get() {
            // The service counts as available only when the awareness flag is configured and the
            // permission check for it also passes.
            if (defaults.configuredServiceFlags.has(Services.AWARENESS).not()) {
                return false
            }

            return permissionsManager.allPermissionsGrantedFor(Services.AWARENESS)
        }

    fun startService() {
        if (serviceAvailable) {
            AwarenessWorker.enqueueWork(context, "com.sytenia.StartAwarenessAction")
            return
        }
        Log.i("AwarenessDispatcher", "Awareness service not available")
    }

    fun shutdownService() {
        // Shutdown is not gated on serviceAvailable, so it is still queued after the flag is
        // cleared or a permission is revoked.
        AwarenessWorker.enqueueWork(context, "com.sytenia.ShutdownAwarenessAction")
    }
}
