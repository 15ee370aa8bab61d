/*
 * Collects the user's current in-app and subscription purchases from Google Play billing and
 * forwards them to a channel as purchase updates that each carry an OK result. start registers a
 * native "OnResume" request handler and also launches one query immediately, so queries run at
 * startup and on each resume. executeQueryPurchases stops runs from overlapping with a flag.
 * executeQueryPurchasesImpl connects lazily, queries each sku type in turn and sends one combined
 * list.
 */
package com.sytenia.platform.iap.googleplay

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaLogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch

class QueryPurchaseHandler(
    private val billingClientWrapper: BillingClientWrapper,
    private val redeemHandler: RedeemHandler,
    private val iapScope: CoroutineScope,
    private val managedProxy: ManagedProxy,
    private val fullPurchaseUpdateChannel: SendChannel<List<PurchaseUpdate>>,
) {

    /**
     * Set for the whole of a query, so a resume that arrives mid-query is dropped rather than
     * queued. It is reset in finally, so an exception does not block later queries.
     */
    private var queryPurchaseInProgress = false

    /**
     * One shared result is attached to every queried purchase, because queryPurchases returns one
     * result per sku type rather than per purchase. The OK code marks each forwarded purchase as
     * successful.
     */
    private val queryPurchaseBillingResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).setDebugMessage("").build()

    fun start() {
        managedProxy.registerOneWayNativeRequestHandler(
            "OnResume",
            iapScope
        ) {
            executeQueryPurchases()
        }

        // Initial query at startup, independent of any resume event.
        iapScope.launch {
            executeQueryPurchases()
        }
    }

    /**
     * Queries past purchases and sends this data over to PurchaseHandler for further processing
     * (through the fullPurchaseUpdateChannel)
     */
    suspend fun executeQueryPurchases() {
        // Only one query purchase may run at a time
        if (queryPurchaseInProgress) {
            logIap(NiaLogLevel.VERBOSE) { "[QueryPurchaseHandler] Query purchase triggered but it is already in progress, so skipping second request" }
            return;
        }
        queryPurchaseInProgress = true;
        try {
            executeQueryPurchasesImpl();
        } finally {
            queryPurchaseInProgress = false;
        }
    }

    /**
     * Implementation of the query purchase handler; returns true when every sku type was queried without errors
     */
    suspend fun executeQueryPurchasesImpl(): Boolean {
        val billingClient = billingClientWrapper.lazyConnectBillingClient();

        if (billingClient == null) {
            logIap(NiaLogLevel.ERROR) { "[QueryPurchaseHandler] Billing client failed to connect - query purchase request skipped for now" }
            // Returns without sending anything, so this attempt produces no update at all, not
            // even an empty list.
            return false;
        }

        var hasErrors = false;

        val fullPurchaseList = mutableListOf<Purchase>();
        for (skuType in listOf(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS)) {
            logIap(NiaLogLevel.VERBOSE) { "[QueryPurchaseHandler] Executing Query Purchase for sku type '${skuType}'" }

            val startTime = System.currentTimeMillis()
            val queryPurchaseResult = billingClient.queryPurchases(skuType);
            val elapsedTime = System.currentTimeMillis() - startTime

            logIap(NiaLogLevel.VERBOSE) { "[QueryPurchaseHandler] queryPurchases operation completed in ${elapsedTime / 1000.0} seconds for sku type '${skuType}'" }

            if (!queryPurchaseResult.billingResult.isSuccess()) {
                logIap(NiaLogLevel.ERROR) { "[QueryPurchaseHandler] Error during Query Purchase for sku type '${skuType}'.  Details: ${queryPurchaseResult.billingResult.toDebugString()}" }
                hasErrors = true;
                // A failing sku type is skipped rather than aborting the run; purchases from the
                // other type are still sent, and only the return value records the failure.
                continue;
            }

            val purchasesList = queryPurchaseResult.purchasesList
            if (purchasesList.isNullOrEmpty()) {
                logIap(NiaLogLevel.VERBOSE) { "[QueryPurchaseHandler] Received zero purchases back from query purchase call for sku type '${skuType}'" }
                continue;
            }

            fullPurchaseList += purchasesList
        }

        // If there is a mix of purchases and no purchases (e.g. empty subscription in one case and one item purchased in another) then we will still send these to PurchaseHandler to process
        logIap(NiaLogLevel.VERBOSE) { "[QueryPurchaseHandler] Found ${fullPurchaseList.size} purchases in total by calling queryPurchases.  Sending to PurchaseHandler" }

        val purchaseUpdates = fullPurchaseList.map {
            PurchaseUpdate(queryPurchaseBillingResult, it)
        }
        // Sent even when the list is empty, for example with no purchases of either type, so the
        // receiver hears the outcome of every query that connected.
        fullPurchaseUpdateChannel.send(purchaseUpdates);

        // If INAPP fails and SUBS succeeds, SUBS purchases are sent and this returns false;
        // executeQueryPurchases ignores the value.
        return !hasErrors;
    }
}
