package com.sytenia.background.fitness

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.fitness.Fitness
import com.sytenia.background.FitnessSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlin.coroutines.CoroutineContext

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
            myListSubscriptions(client)?.toHashSet() ?: return false

        // Subscribing to data types that are not already subscribed.
        val subscriptions = FitnessSettings.REQUIRED_DATA_TYPES
            .filter { !currentlySubscribedTypes.contains(it) }
            .map { dataType -> async { mySubscribe(client, dataType) } }

        // Subscriptions run concurrently. all() stops at the first false, leaving later ones
        // running unawaited. When nothing is missing the list is empty and the result is true.
        return subscriptions.all { it.await() }
    }
}
