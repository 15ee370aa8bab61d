package com.sytenia.platform.iap.googleplay

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

internal object IapLog {
    const val channelName = "Iap"
}

/** One purchase as Google Play reported it, with the result it came with. */
data class PurchaseUpdate(val billingResult: BillingResult, val purchase: Purchase)

/** value is what the managed side receives. */
enum class PurchaseResult(val value: String) {
    SUCCESS("Success"),
    FAILURE("Failure"),
    USER_CANCELLED("UserCancelled"),
    PURCHASE_DEFERRED("PurchaseDeferred"),
    BILLING_UNAVAILABLE("BillingUnavailable")
}

data class BillingClientQuerySkuDetailsResults(val billingResult: BillingResult, val skuDetails: List<SkuDetails>)

data class BillingClientConsumeAsyncResults(val billingResult: BillingResult, val purchaseToken: String)
