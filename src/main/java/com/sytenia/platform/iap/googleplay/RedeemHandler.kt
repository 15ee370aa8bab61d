/*
 * Redeeming takes two steps: a RedeemPurchase request goes to the managed side through
 * ManagedProxy, and only a decoded Redeemed of true leads on to the billing client. Any other
 * answer returns false and leaves the purchase neither consumed nor acknowledged. The final result
 * is true only when the acknowledge or consume call succeeds.
 */
package com.sytenia.platform.iap.googleplay

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaLogLevel
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Asks the managed side to grant a purchase, then consumes it (or acknowledges it, for a
 * subscription, which cannot be consumed).
 */
class RedeemHandler(
    private val billingClientWrapper: BillingClientWrapper,
    private val managedProxy: ManagedProxy
) {
    /**
     * The field names match the JSON keys the managed side reads, for example
     * {"SkuId":"coins_100","OrderId":...,"PurchaseToken":...}.
     */
    @Serializable
    private data class RedeemPurchaseRequest(
        val SkuId: String,
        val OrderId: String,
        val PurchaseToken: String)

    @Serializable
    private data class RedeemPurchaseResponse(
        val Redeemed: Boolean)

    /** True only when the managed side redeemed the purchase and Google Play took it back. */
    suspend fun tryRedeemAndConsumePurchase(purchase: Purchase): Boolean {
        val request = RedeemPurchaseRequest(purchase.sku, purchase.orderId, purchase.purchaseToken)
        /**
         * Suspends until a Response with the same request id reaches ManagedProxy.receiveMessage.
         */
        val responseJson = managedProxy.sendRequest("RedeemPurchase", Json.encodeToString(request))
        /**
         * An answer that does not decode counts as not redeemed; for example, {} lacks Redeemed
         * and gives false.
         */
        val redeemed = try {
            Json.decodeFromString<RedeemPurchaseResponse>(responseJson).Redeemed
        } catch (e: Exception) {
            logIap(NiaLogLevel.ERROR) { "[RedeemHandler] Undecodable redeem response: $responseJson" }
            false
        }
        if (!redeemed) {
            logIap(NiaLogLevel.WARNING) { "[RedeemHandler] Purchase of sku '${purchase.sku}' was not redeemed" }
            return false
        }

        /**
         * The managed side has already redeemed the purchase here, so false from this line means
         * redeemed but not consumed.
         */
        val billingClient = billingClientWrapper.lazyConnectBillingClient() ?: return false
        /**
         * Auto-renewing purchases are acknowledged and all others are consumed; consuming lets an
         * in-app product be bought again.
         */
        val result = if (purchase.isAutoRenewing) {
            billingClient.acknowledgePurchaseCoroutine(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build())
        } else {
            billingClient.consumeAsyncCoroutine(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()).billingResult
        }
        logIap(NiaLogLevel.VERBOSE) { "[RedeemHandler] Redeemed sku '${purchase.sku}': ${result.toDebugString()}" }
        return result.isSuccess()
    }
}
