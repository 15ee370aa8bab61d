package com.sytenia.background.awareness

import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit

/**
 * Blocks until task completes or timeoutMs passes. It never throws: a failure, a timeout or a call
 * on the main thread is only logged.
 */
internal fun await(task: Task<*>, timeoutMs: Long) {
    try {
        Tasks.await(task, timeoutMs, TimeUnit.MILLISECONDS)
    } catch (e: Exception) {
        Log.w("TaskAwait", "Task did not complete: $e")
    }
}
