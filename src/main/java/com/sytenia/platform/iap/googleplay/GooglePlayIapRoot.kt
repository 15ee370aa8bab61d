/*
 * Wires the purchase pipeline around one ManagedProxy, which carries messages to and from the
 * managed side, and one BillingClientWrapper; every handler is built with that same proxy.
 * purchaseUpdateChannel is shared by the wrapper and PurchaseHandler, and
 * fullPurchaseUpdateChannel by QueryPurchaseHandler and PurchaseHandler. Incoming messages enter
 * through receiveMessage and go to the proxy, which routes each one by its name or id.
 */
package com.sytenia.platform.iap.googleplay

import android.app.Activity
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NativeMessageReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * Builds the purchase handlers around one ManagedProxy and one billing client.
 */
internal class GooglePlayIapRoot(iapScope: CoroutineScope, managedCallback: NativeMessageReceiver, activity: Activity) {
    private val managedProxy = ManagedProxy(managedCallback)
    /**
     * Both channels are UNLIMITED, so sending never suspends and updates queue until they are
     * read.
     */
    private val purchaseUpdateChannel = Channel<PurchaseUpdate>(Channel.UNLIMITED)
    private val fullPurchaseUpdateChannel = Channel<List<PurchaseUpdate>>(Channel.UNLIMITED)
    private val billingClientWrapper = BillingClientWrapper(iapScope, managedProxy, activity, purchaseUpdateChannel)
    private val skuInfoProvider = SkuInfoProvider(iapScope, billingClientWrapper, managedProxy)
    private val redeemHandler = RedeemHandler(billingClientWrapper, managedProxy)
    private val queryPurchaseHandler =
        QueryPurchaseHandler(billingClientWrapper, redeemHandler, iapScope, managedProxy, fullPurchaseUpdateChannel)
    private val purchaseHandler = PurchaseHandler(
        iapScope, activity, billingClientWrapper, skuInfoProvider, redeemHandler, managedProxy,
        fullPurchaseUpdateChannel, purchaseUpdateChannel, queryPurchaseHandler
    )

    fun start() {
        skuInfoProvider.start()
        purchaseHandler.start()
        queryPurchaseHandler.start()
    }

    fun receiveMessage(messageModeStr: String, requestName: String, requestId: Int, jsonStr: String) =
        managedProxy.receiveMessage(messageModeStr, requestName, requestId, jsonStr)
}
