/*
 * Wraps a Google Play BillingClient so that it connects lazily and forwards purchase updates into
 * a channel. Callers suspend on lazyConnectBillingClient. It returns the client if it is ready;
 * otherwise it starts one connection job in iapScope, or joins the one already running, and then
 * checks readiness again. startConnectJobInProgress is the shared state that lets concurrent
 * callers wait on the same job. Billing callbacks are bridged into coroutines: setup results go
 * through a CompletableDeferred, and purchase updates become sends on purchaseUpdateChannel.
 */
package com.sytenia.platform.iap.googleplay

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaAssert
import com.sytenia.platform.nativeutil.NiaLogLevel

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.SendChannel

/**
 * Encapsulates the BillingClient and helper methods
 */
class BillingClientWrapper(private val iapScope: CoroutineScope, private val managedProxy: ManagedProxy, private val activity: Activity, private val purchaseUpdateChannel: SendChannel<PurchaseUpdate>) {
    /**
     * The listener is registered when the client is built, so every purchase update for this
     * client arrives through onPurchasesUpdated.
     */
    private val billingClient = BillingClient.newBuilder(activity.applicationContext)
        .setListener(::onPurchasesUpdated)
        .enablePendingPurchases()
        .build()

    /**
     * Null means the client is not connected, and callers treat it that way.
     */
    private suspend fun _tryGetConnectedBillingClient(): BillingClient? {
        return if (billingClient.isReady) {
            billingClient
        }
        else {
            null
        }
    }

    private var hasInitialized = false

    /**
     * Holds a job only while a connection attempt runs, so concurrent callers join that job
     * instead of starting more connections.
     */
    private var startConnectJobInProgress: Job? = null

    suspend fun lazyConnectBillingClient(): BillingClient? {
        val existingClient = _tryGetConnectedBillingClient()
        if (existingClient != null) {
            return existingClient
        }

        var jobReference = startConnectJobInProgress
        if (jobReference != null) {
            logIap(NiaLogLevel.VERBOSE) { "[BillingClientWrapper] Billing client requested while startConnection request already in progress.  Waiting for existing job to complete..." }
        }
        else {
            jobReference = iapScope.launch {
                NiaAssert.that(startConnectJobInProgress != null)
                logIap(NiaLogLevel.VERBOSE) { "[BillingClientWrapper] Connecting google play billing client..." }
                val startTime = System.currentTimeMillis()
                executeStartConnection()
                val endTime = System.currentTimeMillis()
                // Dividing by 1000.0 keeps fractional seconds, so 1500 ms logs as 1.5.
                val totalDurationSecs = (endTime - startTime) / 1000.0
                logIap(NiaLogLevel.VERBOSE) { "[BillingClientWrapper] start connection operation completed in $totalDurationSecs seconds" }
                NiaAssert.that(startConnectJobInProgress != null)
                startConnectJobInProgress = null
            }
            startConnectJobInProgress = jobReference
        }
        jobReference.join()

        // The Boolean from executeStartConnection is ignored here, so a failed setup shows up as a
        // null return from this readiness check.
        return _tryGetConnectedBillingClient()
    }

    private suspend fun executeStartConnection(): Boolean {
        val returnValue = CompletableDeferred<Boolean>()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val isSuccessful = billingResult.responseCode == BillingClient.BillingResponseCode.OK
                iapScope.launch {
                    if (isSuccessful) {
                        logIap(NiaLogLevel.VERBOSE) { "[BillingClientWrapper] Billing client successfully connected" }
                    } else {
                        logIap(NiaLogLevel.WARNING) { "[BillingClientWrapper] Failed to connect to billing service!  Details: ${billingResult.toDebugString()}" }
                    }
                }

                // Completing the deferred resumes the awaiting executeStartConnection; the logging
                // runs in its own coroutine and does not delay this.
                returnValue.complete(isSuccessful)
            }

            // Only logs here; reconnecting is left to the next lazyConnectBillingClient call that
            // finds the client not ready.
            override fun onBillingServiceDisconnected() {
                iapScope.launch {
                    logIap(NiaLogLevel.WARNING) { "[BillingClientWrapper] BillingStateListener disconnected!  Will lazily attempt to reconnect next time it is needed" }
                }
            }
        })

        // Wait until the setup callback reports whether the connection succeeded.
        return returnValue.await()
    }


    /**
     * Each purchase in a non-empty list is sent as its own PurchaseUpdate paired with the shared
     * billingResult. Send is a suspending call, so it runs in a launched coroutine rather than in
     * the callback itself.
     */
    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        iapScope.launch {
            if (!purchases.isNullOrEmpty()) {

                for(purchase in purchases) {
                    purchaseUpdateChannel.send(PurchaseUpdate(billingResult, purchase))
                }
            }
            else {
                // Not necessarily an error, it can happen if the user cancels the native purchase prompt.
                logIap(NiaLogLevel.VERBOSE) { "[PurchaseHandler] Received null/empty purchase update with billing result: ${billingResult.toDebugString()}.  This is expected for user cancellations" }
            }
        }
    }
}
