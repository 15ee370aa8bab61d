/*
 * Schedules awareness work and runs it. enqueueWork packs an action or an AwarenessJobData into a
 * one-time request's input data, and doWork later rebuilds the job data from that input.
 */
package com.sytenia.background.awareness

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

/**
 * Runs one awareness action, carried in its input data, through AwarenessProcessor.
 */
class AwarenessWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        AwarenessProcessor(applicationContext, AwarenessJobData(inputData)).run()
        // Returns success once run returns, so WorkManager does not retry a finished job.
        return Result.success()
    }

    companion object {
        fun enqueueWork(context: Context, action: String) =
            enqueueWork(context, AwarenessJobData(action))

        fun enqueueWork(context: Context, jobData: AwarenessJobData) {
            val request = OneTimeWorkRequest.Builder(AwarenessWorker::class.java)
                .setInputData(jobData.toData())
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }
    }
}
