/*
 * Queues start, message and dispose requests onto one coroutine scope backed by a single-thread
 * executor, which owns one GooglePlayIapRoot. The start job creates and starts the root, and
 * receiveMessage jobs forward to it. Since those jobs run on that one thread, root is written and
 * read only there. dispose sets a flag and cancels the scope, after which every entry point
 * asserts and returns. receiveMessage does nothing useful until the start job has created root.
 */
package com.sytenia.platform.iap.googleplay

import android.app.Activity
import com.sytenia.platform.nativeutil.NativeMessageReceiver
import com.sytenia.platform.nativeutil.NiaAssert
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

// Logs on the IAP channel, building the message only if a handler is set and the level is enabled
internal inline fun logIap(level: NiaLogLevel, message: () -> String) {
    val channelName = IapLog.channelName
    // Inline together with this check means a disabled channel costs no lambda call and no string
    // building.
    if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
        NiaLog._logHandler?.log(channelName, level, message())
    }
}

/**
 * ManagedApi provides the interface to the internal [GooglePlayIapRoot] instance.
 */
class ManagedApi {
    /**
     * Set only by dispose and never reset. It is read on the caller's thread, not inside the
     * scope.
     */
    private var is_disposed = false

    private var root: GooglePlayIapRoot? = null

    /**
     * The handler is keyed by the CoroutineExceptionHandler key, so adding it to the scope makes
     * it the handler that launched jobs report uncaught exceptions to.
     */
    private val coroutineExceptionHandler: CoroutineExceptionHandler = ManagedApiExceptionHandler(CoroutineExceptionHandler)
    private val iapScope = CoroutineScope(
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    ) + coroutineExceptionHandler

    fun start(managedCallback: NativeMessageReceiver, activity: Activity) {
        if (is_disposed) {
            NiaAssert.fail("[ManagedApi] ManagedApi.start called after ManagedApi has been disposed")
        }

        // Still save ourselves, in case asserts have been disabled
        if (is_disposed) return

        iapScope.launch {
            logIap(NiaLogLevel.TRACE) { "[ManagedApi] Starting" }

            // Checked inside the job rather than on the caller's thread, so a second start is
            // logged and ignored after the first job has set root.
            if (root != null) {
                logIap(NiaLogLevel.ERROR) { "[ManagedApi] ManagedApi.start should only be called once" }
                return@launch
            }

            // Passing iapScope lets work the root launches there share the single thread and be
            // cancelled by dispose.
            root = GooglePlayIapRoot(iapScope, managedCallback, activity)
            root!!.start()
        }
    }

    fun dispose() {
        if (is_disposed) {
            NiaAssert.fail("[ManagedApi] Attempted to dispose ManagedApi multiple times")
        }

        // Still save ourselves, in case asserts have been disabled
        if (is_disposed) return

        // Set before cancelling so any later call returns at its guard instead of launching on a
        // cancelled scope.
        is_disposed = true

        logIap(NiaLogLevel.VERBOSE) { "[ManagedApi] Force cancelling all kotlin coroutines..." }
        // Cancels jobs still queued or suspended. A job that is running stops only at its next
        // suspension point.
        iapScope.cancel("Cancelled from ManagedApi.dispose")
    }

    fun receiveMessage(messageModeStr: String, requestName: String, requestId: Int, jsonStr: String) {
        if (is_disposed) {
            NiaAssert.fail("[ManagedApi] ManagedApi.receiveMessage called after ManagedApi has been disposed")
        }

        // Still save ourselves, in case asserts have been disabled
        if (is_disposed) return

        iapScope.launch {
            (root ?: run {
                logIap(NiaLogLevel.ERROR) { "[ManagedApi] Received call to ManagedApi.receiveMessage before ManagedApi.start" }
                return@launch
            }).receiveMessage(messageModeStr, requestName, requestId, jsonStr)
        }
    }
}
