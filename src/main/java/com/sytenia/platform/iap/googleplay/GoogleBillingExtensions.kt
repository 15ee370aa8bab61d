/*
 * Turns three callback-based BillingClient calls into suspend functions and turns BillingResult
 * and Purchase codes into readable text. Each wrapper makes a CompletableDeferred and passes a
 * listener that completes it with the callback's arguments. It then suspends in await until the
 * billing library calls back. The string helpers match known constants and fall back to
 * "<Unknown>", so callers can log any code without checking it first.
 */
package com.sytenia.platform.iap.googleplay

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import kotlinx.coroutines.CompletableDeferred

// Extension methods for ease of integration with the BillingClient API.

// querySkuDetailsAsync with coroutines API
suspend fun BillingClient.querySkuDetailsAsyncCoroutine(
    params: SkuDetailsParams
): BillingClientQuerySkuDetailsResults {
    // The deferred is the only link between the listener and this coroutine: the listener
    // completes it on whatever thread the library calls back on, and the await below resumes the
    // caller with that value.
    val continuation = CompletableDeferred<BillingClientQuerySkuDetailsResults>()

    querySkuDetailsAsync(params, object : SkuDetailsResponseListener {
        override fun onSkuDetailsResponse(
            billingResult: BillingResult,
            skuDetails: MutableList<SkuDetails>?
        ) {
            // If skuDetails is null, return empty list instead.
            continuation.complete(
                BillingClientQuerySkuDetailsResults(
                    billingResult, skuDetails ?: emptyList()
                )
            )
        }
    })
    // Suspends until the listener fires. If the caller is cancelled first, await throws
    // CancellationException. Nothing here cancels the billing request, so the later callback
    // completes a deferred that nobody reads.
    return continuation.await()
}

suspend fun BillingClient.consumeAsyncCoroutine(
    params: ConsumeParams
): BillingClientConsumeAsyncResults {
    val continuation = CompletableDeferred<BillingClientConsumeAsyncResults>()
    consumeAsync(params, object : ConsumeResponseListener {
        override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
            // The purchase token is handed back exactly as the callback gave it, so callers can
            // match the result to the purchase they asked to consume.
            continuation.complete(BillingClientConsumeAsyncResults(billingResult, purchaseToken))
        }
    })
    return continuation.await()
}

suspend fun BillingClient.acknowledgePurchaseCoroutine(
    params: AcknowledgePurchaseParams
): BillingResult {
    // Same pattern as the wrappers above, but the callback carries only a BillingResult, so that
    // result is returned directly with no wrapper type.
    val continuation = CompletableDeferred<BillingResult>()
    acknowledgePurchase(params, object : AcknowledgePurchaseResponseListener {
        override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
            continuation.complete(billingResult)
        }
    })
    return continuation.await()
}

/**
 * For example, a result with code USER_CANCELED gives "Response Code: 'USER_CANCELED', Debug
 * Message: '...'", with the library's debug message between the last quotes.
 */
fun BillingResult.toDebugString() = "Response Code: '$responseCodeStr', Debug Message: '$debugMessage'"

/**
 * Only OK counts as success. Codes such as ITEM_ALREADY_OWNED return false, so callers that accept
 * them must check responseCode themselves.
 */
fun BillingResult.isSuccess(): Boolean = responseCode == BillingClient.BillingResponseCode.OK

/**
 * Each BillingResponseCode maps to its name, and any other code gives "<Unknown>", so this never
 * throws.
 */
val BillingResult.responseCodeStr: String
    get() = when (responseCode) {
        BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> "SERVICE_TIMEOUT"
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
        BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
        BillingClient.BillingResponseCode.OK -> "OK"
        BillingClient.BillingResponseCode.USER_CANCELED -> "USER_CANCELED"
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "BILLING_UNAVAILABLE"
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "ITEM_UNAVAILABLE"
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
        BillingClient.BillingResponseCode.ERROR -> "ERROR"
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "ITEM_ALREADY_OWNED"
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "ITEM_NOT_OWNED"
        else -> "<Unknown>"
    }

/**
 * Each PurchaseState maps to its name. Any other value gives "<Unknown>".
 */
val Purchase.purchaseStateStr: String
    get() = when (purchaseState) {
        // Compared as Int constants, so a raw state the library adds later reaches the else branch
        // rather than failing.
        Purchase.PurchaseState.PURCHASED -> "PURCHASED"
        Purchase.PurchaseState.PENDING -> "PENDING"
        Purchase.PurchaseState.UNSPECIFIED_STATE -> "UNSPECIFIED_STATE"
        else -> "<Unknown>"
    }
