package com.sytenia.background.fitness

import android.content.Context
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.Fitness
import com.google.android.gms.fitness.RecordingClient
import com.google.android.gms.fitness.data.DataType
import com.sytenia.background.FitnessSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Makes sure all [FitnessSettings.REQUIRED_DATA_TYPES] are recorded by the Fitness recording client.
 */
class FitnessRecorder : CoroutineScope {

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Default

    /**
     * Checks if all FitnessSettings.REQUIRED_DATA_TYPES are subscribed. If not, attempts to
     * subscribe and returns true if all subscriptions were successful.
     *
     * @param context Context required by Fitness.getRecordingClient
     * @param account GoogleSignInAccount required by Fitness.getRecordingClient
     */
    suspend fun startRecordingAllFitnessData(
        context: Context?,
        account: GoogleSignInAccount?
    ): Boolean {
        // Without an account no recording client is built, so this reports false.
        if (account == null) return false

        val client = Fitness.getRecordingClient(context, account)
        // A failed listing yields null, so nothing is subscribed and false is returned.
        val currentlySubscribedTypes =
            listSubscriptions(client)?.toHashSet() ?: return false

        // Subscribing to data types that are not already subscribed.
        val subscriptions = FitnessSettings.REQUIRED_DATA_TYPES
            .filter { !currentlySubscribedTypes.contains(it) }
            .map { dataType -> async { subscribe(client, dataType) } }

        // Subscriptions run concurrently. all() stops at the first false, leaving later ones
        // running unawaited. When nothing is missing the list is empty and the result is true.
        return subscriptions.all { it.await() }
    }
}

/**
 * Subscribes to [dataType] for local recording. Returns true if the subscription succeeded.
 */
internal suspend fun subscribe(client: RecordingClient, dataType: DataType): Boolean {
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
internal suspend fun listSubscriptions(client: RecordingClient): List<DataType>? {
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
