/*
 * Answers "GetSkuInfo" requests from the managed layer with store listing data from the Google
 * Play Billing library, and also offers a direct single-SKU lookup for Kotlin callers. start()
 * registers a handler on the shared ManagedProxy handler map. That handler decodes the JSON
 * request, then on iapScope connects the billing client, queries details and sends a JSON response
 * back under the same request id. Both paths share tryGetSkuDetailsMap. It splits SKUs by type,
 * runs the in-app and subscription queries concurrently, and merges the results into one map keyed
 * by SKU id.
 */
package com.sytenia.platform.iap.googleplay

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaAssert
import com.sytenia.platform.nativeutil.NiaLog
import com.sytenia.platform.nativeutil.NiaLogLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// Logs only when a handler is installed and the level is enabled for the channel
private inline fun niaLog(channelName: String, level: NiaLogLevel, message: () -> String) {
    // The message lambda is inlined and only invoked after both checks pass, so the string is
    // never built for disabled levels.
    if (NiaLog._logHandler != null && NiaLog.isLevelEnabled(channelName, level)) {
        NiaLog._logHandler?.log(channelName, level, message())
    }
}

internal class SkuInfoProvider(
    private val iapScope: CoroutineScope,
    private val billingClientWrapper: BillingClientWrapper,
    private val managedProxy: ManagedProxy,
) {
    fun start() {
        val requestName = "GetSkuInfo"
        // start() must run at most once per ManagedProxy, because the handler map holds one entry
        // per request name.
        NiaAssert.that(!managedProxy._nativeRequestHandlerMap.containsKey(requestName))
        managedProxy._nativeRequestHandlerMap[requestName] =
            ManagedProxy.NativeRequestHandlerInfo(true) { requestId: Int, jsonStr: String ->
                val request = try {
                    // Decoding into a nullable type lets a literal JSON null decode to null, which
                    // then takes the same path as a decode failure.
                    Json.decodeFromString<GetSkuInfoRequest?>(jsonStr)
                } catch (e: Exception) {
                    niaLog(NiaLog.defaultChannelName, NiaLogLevel.ERROR) {
                        "Failed to decode given json.  Details: $e\nGiven json:\n$jsonStr"
                    }
                    null
                }
                // When request is null, nothing is launched, so no response is sent for this
                // requestId.
                if (request != null) {
                    // The handler returns right away, and the response arrives later from this
                    // coroutine on iapScope.
                    iapScope.launch {
                        val response = handleGetSkuInfoRequest(request)
                        val responseJson = Json.encodeToString(response)
                        niaLog(NiaLog.defaultChannelName, NiaLogLevel.TRACE) {
                            "Sending native response to managed layer for request id '$requestId' with contents: $responseJson"
                        }
                        // The response is tagged with the incoming requestId so the managed side
                        // can pair it with its request.
                        managedProxy.managedCallback.ReceiveNativeMessage(
                            ManagedProxy.MessageModes.Response.toString(),
                            requestName,
                            requestId,
                            responseJson
                        )
                    }
                }
            }
    }

    // nice and simple bridge function for callers not using the Skuinfo request/response json protocol
    suspend fun tryGetSkuDetails(
        billingClient: BillingClient,
        skuId: String,
        isSubscription: Boolean
    ): SkuDetails? {
        // Unlike handleGetSkuInfoRequest, this takes an already connected BillingClient and does
        // not connect one itself.
        val startTimeMillis = System.currentTimeMillis()
        val skuDataList = listOf(
            SkuData(
                skuId,
                isSubscription
            )
        )
        val skuDetailsMap = tryGetSkuDetailsMap(billingClient, skuDataList)
        val elapsedTimeMillis = System.currentTimeMillis() - startTimeMillis
        niaLog(IapLog.channelName, NiaLogLevel.VERBOSE) {
            "[SkuInfoProvider] Request for sku details completed in ${elapsedTimeMillis / 1000.0} seconds for sku $skuId"
        }

        // Anything other than exactly one entry is treated as not found. For example, a SKU the
        // store does not return gives an empty map and so null.
        if (skuDetailsMap == null || skuDetailsMap.count() != 1) {
            return null
        }

        return skuDetailsMap.entries.first().value
    }

    private suspend fun tryGetSkuDetailsMap(
        billingClient: BillingClient,
        skuDataList: List<SkuData>
    ): Map<String, SkuDetails>? {
        val subSkuIds = mutableListOf<String>()
        val nonSubSkuIds = mutableListOf<String>()
        // Each SKU goes into exactly one list, chosen by the IsSubscription flag from the caller.
        skuDataList.forEach {
            if (it.IsSubscription) {
                subSkuIds.add(it.SkuId)
            } else {
                nonSubSkuIds.add(it.SkuId)
            }
        }

        // fire nonSubSkus and subSkus requests
        val nonSubSkuDetailsResultsDeferred = iapScope.async {
            // Both queries are issued even when their SKU list is empty.
            querySkuDetails(billingClient, nonSubSkuIds, BillingClient.SkuType.INAPP)
        }
        val subSkuDetailsResultsDeferred = iapScope.async {
            querySkuDetails(billingClient, subSkuIds, BillingClient.SkuType.SUBS)
        }

        //Handle the results
        val nonSubSkuDetailsResults = nonSubSkuDetailsResultsDeferred.await()
        // The in-app result is checked first, so if it fails, null is returned before the
        // subscription result is examined.
        if (!nonSubSkuDetailsResults.billingResult.isSuccess()) {
            niaLog(IapLog.channelName, NiaLogLevel.ERROR) {
                "[SkuInfoProvider] Failure when looking up non sub skus.  Details: ${nonSubSkuDetailsResults.billingResult.toDebugString()}"
            }
            return null
        }

        val subSkuDetailsResults = subSkuDetailsResultsDeferred.await()
        if (!subSkuDetailsResults.billingResult.isSuccess()) {
            niaLog(IapLog.channelName, NiaLogLevel.ERROR) {
                "[SkuInfoProvider] Failure when looking up subscription skus.  Details: ${subSkuDetailsResults.billingResult.toDebugString()}"
            }
            return null
        }

        val skuDetailsList = nonSubSkuDetailsResults.skuDetails + subSkuDetailsResults.skuDetails
        niaLog(IapLog.channelName, NiaLogLevel.VERBOSE) {
            "[SkuInfoProvider] Successfully retrieved vendor information for ${skuDetailsList.count()} skus: ${
                skuDetailsList.map { it.sku }.joinToString(",")
            }"
        }

        // associateBy keeps the last entry per key. Subscription details come after in-app ones,
        // so an id returned by both queries maps to its subscription details.
        return skuDetailsList.associateBy { it.sku }
    }

    private suspend fun querySkuDetails(
        billingClient: BillingClient,
        skuIds: List<String>,
        skuType: String,
    ): BillingClientQuerySkuDetailsResults {
        niaLog(IapLog.channelName, NiaLogLevel.VERBOSE) {
            "[SkuInfoProvider] Looking up sku info for ${skuIds.count()} skus of type '$skuType': $skuIds"
        }

        // The elapsed time is logged in seconds. For example, 1250 ms prints as 1.25.
        val startQueryTimeMillis = System.currentTimeMillis()
        val params = SkuDetailsParams.newBuilder()
            .setType(skuType)
            .setSkusList(skuIds)
            .build()

        val skuDetailsResult = billingClient.querySkuDetailsAsyncCoroutine(
            params
        )
        val elapsedQueryTimeMillis = System.currentTimeMillis() - startQueryTimeMillis
        niaLog(IapLog.channelName, NiaLogLevel.VERBOSE) {
            "[SkuInfoProvider] Query sku details operation (sku type '$skuType') completed in ${elapsedQueryTimeMillis / 1000.0}"
        }

        return skuDetailsResult
    }

    private suspend fun handleGetSkuInfoRequest(request: GetSkuInfoRequest): GetSkuInfoResponse {
        niaLog(IapLog.channelName, NiaLogLevel.VERBOSE) { "[SkuInfoProvider] Looking up sku info for requested skus" }
        // The connection is attempted per request through lazyConnectBillingClient rather than in
        // start().
        val billingClient = billingClientWrapper.lazyConnectBillingClient()
        if (billingClient == null) {
            niaLog(IapLog.channelName, NiaLogLevel.ERROR) {
                "[SkuInfoProvider] Unable to look up sku info because billing client failed to connect"
            }
            // A connection failure and a query failure both produce Succeeded = false with an
            // empty Items list.
            return GetSkuInfoResponse(
                Succeeded = false,
                Items = listOf()
            )
        }

        val skuDetailsMap = tryGetSkuDetailsMap(billingClient, request.SkuDataList)
        if (skuDetailsMap == null) {
            niaLog(IapLog.channelName, NiaLogLevel.ERROR) {
                "[SkuInfoProvider] Failed to obtain sku details for requested skus"
            }
            return GetSkuInfoResponse(
                Succeeded = false,
                Items = listOf()
            )
        }

        // Items follow the map's values, so duplicate SKU ids in the request yield only one item
        // each.
        val items = skuDetailsMap.values.map { skuDetails ->
            PurchasableItemDetails(
                ItemId = skuDetails.sku,
                Title = skuDetails.title,
                Description = skuDetails.description,
                PriceE6 = skuDetails.priceAmountMicros.toString(),
                FormattedPrice = skuDetails.price,
                CurrencyCode = skuDetails.priceCurrencyCode,
                IsSubscription = skuDetails.type == BillingClient.SkuType.SUBS,
                SubscriptionPeriod = skuDetails.subscriptionPeriod
            )
        }
        // The positional arguments follow the declared order, Items then Succeeded.
        return GetSkuInfoResponse(items, true)
    }

    /**
     * kotlinx.serialization uses property names as JSON keys, so these PascalCase names are the
     * wire format the managed layer must match.
     */
    @Serializable
    private data class GetSkuInfoRequest(
        val SkuDataList: List<SkuData>
    )

    @Serializable
    private data class SkuData(
        val SkuId: String,
        val IsSubscription: Boolean
    )

    @Serializable
    private data class GetSkuInfoResponse(
        val Items: List<PurchasableItemDetails>,
        val Succeeded: Boolean
    )

    /**
     * Every field is non-null, so encoding assumes the SkuDetails getters used above return
     * values.
     */
    @Serializable
    private data class PurchasableItemDetails(
        val ItemId: String,
        val Title: String,
        val Description: String,
        val PriceE6: String,
        val FormattedPrice: String,
        val CurrencyCode: String,
        val IsSubscription: Boolean,
        val SubscriptionPeriod: String
    )
}
