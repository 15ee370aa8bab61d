/*
 * Drives ManagedApi through its message interface against the store in PlayStoreStandIn. Tests
 * send "Request" messages with receiveMessage, and each message ManagedApi sends out reaches the
 * receiver, which records it and answers every RedeemPurchase with a "Response" carrying the
 * redeem flag. ask pairs a request with its response by request id and waits with
 * TestHost.waitUntil, since purchases reach ManagedApi on the billing delivery thread. The store
 * is reset before each test, and dispose runs after each unless the test already disposed the api.
 */
package com.sytenia.platform.iap.googleplay

import android.app.Activity
import com.android.billingclient.api.BillingClient.SkuType.INAPP
import com.android.billingclient.api.BillingClient.SkuType.SUBS
import com.android.billingclient.api.PlayStoreStandIn
import com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
import com.sytenia.TestHost
import com.sytenia.platform.nativeutil.NativeMessageReceiver
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManagedApiTest {
    /**
     * One message sent to the managed side, with its JSON body parsed.
     */
    private class Msg(val mode: String, val name: String, val id: Int, val json: JSONObject)

    private val api = ManagedApi()
    private var disposed = false
    /**
     * Becomes the Redeemed answer; false makes the managed side refuse every purchase.
     */
    private var redeem = true
    /**
     * Copy-on-write because messages can be added from the billing delivery thread while the test
     * thread filters the list.
     */
    private val messages = CopyOnWriteArrayList<Msg>()
    private val managed = object : NativeMessageReceiver {
        override fun ReceiveNativeMessage(messageMode: String, requestName: String, requestId: Int, jsonStr: String) {
            messages += Msg(messageMode, requestName, requestId, JSONObject(jsonStr))
            // Answers from inside the callback, reusing the request id so ManagedApi can match the
            // response to its request.
            if (requestName == "RedeemPurchase") api.receiveMessage("Response", requestName, requestId, "{\"Redeemed\":$redeem}")
        }
    }

    @Before
    fun resetStore() = PlayStoreStandIn.reset()

    @After
    fun dispose() { if (!disposed) api.dispose() }

    private fun start() = api.start(managed, Robolectric.buildActivity(Activity::class.java).setup().get())

    /**
     * First "Response" carrying this id, or null while none has come.
     */
    private fun answer(id: Int) = messages.firstOrNull { it.mode == "Response" && it.id == id }?.json

    private fun ask(name: String, id: Int, json: String): JSONObject {
        api.receiveMessage("Request", name, id, json)
        TestHost.waitUntil { answer(id) != null }
        return answer(id)!!
    }

    private fun buy(id: Int, sku: String, sub: Boolean = false) =
        ask("PurchaseItem", id, """{"SkuId":"$sku","IsSubscription":$sub,"DeveloperPayload":"p"}""").getString("PurchaseResult")

    /**
     * All RedeemPurchase messages, or only those whose OrderId matches.
     */
    private fun redeems(orderId: String? = null) =
        messages.filter { it.name == "RedeemPurchase" && (orderId == null || it.json.getString("OrderId") == orderId) }

    @Test
    fun getSkuInfoAnswersCatalogueItemsAndFailsWithoutService() {
        // Prices are in micros: 1_990_000 becomes the formatted "1.99 USD" and 4_500_000 becomes
        // "4.50 EUR", as the expected strings below show.
        PlayStoreStandIn.addProduct("gems", INAPP, "Gems", "Pile", 1_990_000, "USD")
        PlayStoreStandIn.addProduct("vip", SUBS, "Vip", "Club", 4_500_000, "EUR")
        start()
        val req = """{"SkuDataList":[{"SkuId":"gems","IsSubscription":false},{"SkuId":"vip","IsSubscription":true}]}"""
        val ok = ask("GetSkuInfo", 1, req)
        assertTrue(ok.getBoolean("Succeeded"))
        val items = ok.getJSONArray("Items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        assertEquals(listOf("gems 1990000 1.99 USD false", "vip 4500000 4.50 EUR true"), items.map {
            "${it["ItemId"]} ${it["PriceE6"]} ${it["FormattedPrice"]} ${it["IsSubscription"]}" })
        PlayStoreStandIn.setServiceAvailable(false)
        // Malformed JSON must get no response at all; this is checked after request 3 has been
        // answered.
        api.receiveMessage("Request", "GetSkuInfo", 2, "{bad")
        val failed = ask("GetSkuInfo", 3, req)
        assertEquals("false 0", "${failed["Succeeded"]} ${failed.getJSONArray("Items").length()}")
        assertEquals(null, answer(2))
    }

    @Test
    fun purchaseIsCancelledUnpaidAndRedeemedAndConsumedOncePaid() {
        PlayStoreStandIn.addProduct("gems", INAPP, "Gems", "Pile", 1_990_000, "USD")
        PlayStoreStandIn.addProduct("vip", SUBS, "Vip", "Club", 4_500_000, "EUR")
        start()
        // With no approved payment the store cancels, which ManagedApi reports as USER_CANCELLED.
        assertEquals(PurchaseResult.USER_CANCELLED.value, buy(1, "gems"))
        PlayStoreStandIn.approvePayment("gems")
        // The assertions below expect that, once SUCCESS is answered, the purchase was redeemed
        // once and its token consumed, leaving nothing owned.
        assertEquals(PurchaseResult.SUCCESS.value, buy(2, "gems"))
        val redeemed = redeems().single().json
        assertEquals("gems", redeemed.getString("SkuId"))
        assertEquals(listOf(redeemed.getString("PurchaseToken")), PlayStoreStandIn.consumedTokens())
        assertTrue(PlayStoreStandIn.ownedPurchases().isEmpty())
        // A sku missing from the catalogue makes the store report ITEM_UNAVAILABLE, answered as
        // FAILURE.
        assertEquals(PurchaseResult.FAILURE.value, buy(3, "nothing"))
        PlayStoreStandIn.approvePayment("vip")
        // A subscription is acknowledged instead of consumed, so the consumed count stays at 1.
        assertEquals(PurchaseResult.SUCCESS.value, buy(4, "vip", true))
        assertEquals(listOf(redeems().last().json.getString("PurchaseToken")), PlayStoreStandIn.acknowledgedTokens())
        assertEquals(1, PlayStoreStandIn.consumedTokens().size)
    }

    @Test
    fun refusedOwnedPurchaseIsRetriedOnResumeUntilThirdFailure() {
        // This purchase is already owned when start runs, so start alone triggers the first
        // redeem; OnResume triggers each later attempt.
        PlayStoreStandIn.addOwnedPurchase("gems", INAPP, "order-1", "tok-1", PURCHASED)
        redeem = false
        start()
        for (n in 1..3) {
            if (n > 1) api.receiveMessage("Request", "OnResume", n, "{}")
            TestHost.waitUntil { redeems().size == n }
        }
        // After the third refusal order-1 is not retried: the new order's redeem arrives while
        // order-1 stays at three, and both stay owned because refused purchases are not consumed.
        PlayStoreStandIn.addOwnedPurchase("coins", INAPP, "order-2", "tok-2", PURCHASED)
        api.receiveMessage("Request", "OnResume", 4, "{}")
        TestHost.waitUntil { redeems("order-2").isNotEmpty() }
        assertEquals(3, redeems("order-1").size)
        assertEquals(2, PlayStoreStandIn.ownedPurchases().size)
    }

    @Test
    fun receiveMessageAfterDisposeFailsTheAssert() {
        start()
        api.dispose()
        disposed = true
        // The disposed flag keeps the @After method from disposing a second time.
        assertThrows(AssertionError::class.java) { api.receiveMessage("Request", "OnResume", 1, "{}") }
    }
}
