package com.sytenia.platform.iap.googleplay

import com.sytenia.platform.nativeutil.NiaLogLevel
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * ManagedApiExceptionHandler is a CoroutineExceptionHandler that logs any unhandled exception
 * raised in the coroutine scope of [ManagedApi].
 */
class ManagedApiExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * Logs the stack trace without rethrowing, so an uncaught failure in a launched coroutine
     * stops here instead of reaching the thread's default handler.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        logIap(NiaLogLevel.ERROR) { "[ManagedApi] Unhandled exception occurred! Details:\n${exception.stackTraceToString()}" }
    }
}
