/*
 * Wraps a coroutine continuation so that resume and resumeWithException are posted to a Handler on
 * the given Looper, running the wrapped continuation on that looper's thread.
 */
package com.sytenia.background

import android.os.Handler
import android.os.Looper
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class AndroidContinuation<T>(private val cont: Continuation<T>, looper: Looper) : Continuation<T> {
    private val handler = Handler(looper)

    fun resume(value: T) {
        handler.post { cont.resume(value) }
    }

    fun resumeWithException(exception: Throwable) {
        handler.post { cont.resumeWithException(exception) }
    }

    override val context: CoroutineContext
        get() = cont.context

    /**
     * Unlike the two posting methods, this runs the wrapped continuation directly on the caller's
     * thread.
     */
    override fun resumeWith(result: Result<T>) = cont.resumeWith(result)
}
