@file:JvmName("FitnessRecorderKt")

package com.sytenia.background.fitness

import android.util.Log
import com.google.android.gms.fitness.RecordingClient
import com.google.android.gms.fitness.data.DataType
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Subscribes to [dataType] for local recording. Returns true if the subscription succeeded.
 */
internal suspend fun mySubscribe(client: RecordingClient, dataType: DataType): Boolean {
    // Only one of the two listeners fires, so this resumes once. A failure becomes false instead
    // of an exception.
    return suspendCoroutine { cont ->
        client.subscribe(dataType)
            .addOnSuccessListener {
                Log.i("BgModeFitRecorder", "Successfully subscribed to $dataType!")
                cont.resume(true)
            }
            .addOnFailureListener {
                Log.e("BgModeFitRecorder", "Failed to subscribe to $dataType: $it.")
                cont.resume(false)
            }
    }
}

/**
 * Returns the data types of the active subscriptions or null if any errors occur.
 */
internal suspend fun myListSubscriptions(client: RecordingClient): List<DataType>? {
    return suspendCoroutine { cont ->
        client.listSubscriptions()
            .addOnSuccessListener { subs ->
                Log.i("BgModeFitRecorder", "Successfully listed subscriptions!")
                // Null subscriptions and null data types are dropped.
                cont.resume(subs.mapNotNull { it?.dataType })
            }
            .addOnFailureListener {
                Log.e("BgModeFitRecorder", "Failed to list subscriptions: $it.")
                // This gives null, not an empty list, so callers can tell a failure from having no
                // subscriptions.
                cont.resume(null)
            }
    }
}
