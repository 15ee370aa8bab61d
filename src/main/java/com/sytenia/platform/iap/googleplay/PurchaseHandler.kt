package com.sytenia.platform.iap.googleplay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.sytenia.platform.nativeutil.ManagedProxy
import com.sytenia.platform.nativeutil.NiaAssert
import com.sytenia.platform.nativeutil.NiaLogLevel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable

/**
 * Handles PurchaseItem requests from native code and the stream of purchase updates from Google
 * Play. A user purchase waits on userPurchaseInProgress until a matching update, or a full list
 * without its sku, resolves it. All other updates are treated as spontaneous and redeemed
 * directly.
 */
internal class PurchaseHandler(private val iapScope: CoroutineScope,
                      private val activity: Activity,
                      private val billingClientWrapper: BillingClientWrapper,
                      private val skuInfoProvider: SkuInfoProvider,
                      private val redeemHandler: RedeemHandler,
                      private val managedProxy: ManagedProxy,
                      private val fullPurchaseUpdateChannel: ReceiveChannel<List<PurchaseUpdate>>,
                      private val purchaseUpdateChannel: Channel<PurchaseUpdate>,
                      private val queryPurchaseHandler: QueryPurchaseHandler)
{
    // Request sent from native code when initiating a purchase on GooglePlay
    @Serializable
    private data class PurchaseItemRequest(
        val SkuId: String,
        val IsSubscription: Boolean,
        val DeveloperPayload: String)

    /**
     * PurchaseResult holds the string value of the PurchaseResult, which is what native code
     * receives.
     */
    @Serializable
    private data class PurchaseItemResponse(
        val PurchaseResult: String)

    fun start() {
        /**
         * Each PurchaseItem request is decoded into PurchaseItemRequest and answered with the
         * PurchaseItemResponse from handlePurchaseItemRequest.
         */
        managedProxy.registerTwoWayNativeRequestHandler<PurchaseItemRequest, PurchaseItemResponse>(
            "PurchaseItem", iapScope, this::handlePurchaseItemRequest
        )

        // This co-routine processes the purchase updates one at a time
        iapScope.launch { monitorPurchaseUpdates() }

        // This co-routine watches for full purchase update lists and forwards each update
        iapScope.launch { monitorFullPurchaseUpdates() }
    }

    /**
     * Runs for as long as iapScope is active. The cancellation check runs before forwarding, so a
     * list that contains the pending sku leaves the user purchase to be resolved by its forwarded
     * update.
     */
    private suspend fun monitorFullPurchaseUpdates() {
        while(true) {
            val currentActivePurchases = fullPurchaseUpdateChannel.receive()

            val foundSpontaneousPurchaseOfCurrentUserPurchaseInProgress: Boolean
            // With no user purchase in progress, the list is only forwarded and nothing is
            // cancelled.
            userPurchaseInProgress?.let { purchaseInfo ->
                foundSpontaneousPurchaseOfCurrentUserPurchaseInProgress =
                    currentActivePurchases.any { it.purchase.sku == purchaseInfo.skuId }

                if (!foundSpontaneousPurchaseOfCurrentUserPurchaseInProgress) {
                    // The full list of purchases does not contain the sku of the user purchase in
                    // progress, so the purchase is assumed to have been cancelled.
                    userPurchaseInProgress = null

                    logIap(NiaLogLevel.VERBOSE) {
                        "Received full purchase update but " +
                                "could not find the current user-initiated purchase in progress!" +
                                "   Assuming that the purchase was cancelled."
                    }
                    // userPurchaseInProgress is cleared above before this completes, because the
                    // coroutine awaiting this completable asserts that the field is null once it
                    // resumes.
                    purchaseInfo.completable.complete(PurchaseResult.USER_CANCELLED)
                }
            }

            // Forward each update to the purchase update channel
            currentActivePurchases.forEach { purchaseUpdateChannel.send(it) }
        }
    }

    private suspend fun monitorPurchaseUpdates() {
        while(true) {
            val purchaseUpdateWithResult = purchaseUpdateChannel.receive()
            val (billingResult, purchase) = purchaseUpdateWithResult

            // logIap checks the level first, so the message string is only built when verbose
            // logging is on.
            logIap(NiaLogLevel.VERBOSE) {
                "[PurchaseHandler] Received new purchase update. Billing Result: ${billingResult.toDebugString()}, Purchase Sku: ${purchase.sku}, Purchase State: ${purchase.purchaseStateStr}"
            }

            // null means this order has not been seen since this handler started.
            var currentOrderState = orderHistory[purchase.orderId]

            // Every new order is recorded in the order history.  Updates for orders that are
            // already handled or in progress are skipped, and failed orders are retried until
            // they have failed MAX_RETRY_ATTEMPTS times.

            if (currentOrderState == null) {
                // Add the new purchase and order status to the current session order history and process it
                currentOrderState = OrderInfo(purchase.orderId, OrderState.PROCESSING)
                orderHistory[purchase.orderId] = currentOrderState

                logIap(NiaLogLevel.VERBOSE) {
                    "[PurchaseHandler] Received new purchase update for sku '${purchase.sku}' " +
                            "(order ${purchase.orderId}).  Processing it."
                }
            } else if (currentOrderState.currentState == OrderState.HANDLED) {
                // Skip if the order was already processed
                logIap(NiaLogLevel.VERBOSE) {
                    "[PurchaseHandler] Purchase update for sku '${purchase.sku}' " +
                            "(order ${purchase.orderId}) was already handled previously. Skipping"
                }
                continue
            } else if (currentOrderState.currentState == OrderState.PROCESSING) {
                // Skip if this order is already being processed.  Updates are handled in series,
                // so this is not expected to happen.
                NiaAssert.fail("[PurchaseHandler] Purchase update for sku '${purchase.sku}' " +
                        "(order ${purchase.orderId}) is already in progress.  Skipping")
                // The state stays PROCESSING, owned by the run already handling the order.
                continue
            } else if (currentOrderState.errorCount >= MAX_RETRY_ATTEMPTS) {
                // Skip if the order has already failed the maximum number of times
                logIap(NiaLogLevel.VERBOSE) {
                    "[PurchaseHandler] Purchase update for sku '${purchase.sku}' " +
                            "(order ${purchase.orderId}) has already been retried the maximum number of times (${MAX_RETRY_ATTEMPTS}).  Skipping"
                }
                continue
            } else if (currentOrderState.currentState == OrderState.FAILED) {
                // Retry a failed order
                currentOrderState.currentState = OrderState.PROCESSING
                logIap(NiaLogLevel.VERBOSE) {
                    "[PurchaseHandler] Another purchase update for sku '${purchase.sku}' " +
                            "(order ${purchase.orderId}) which failed previously.  Trying again for attempt " +
                            "${currentOrderState.errorCount + 1} / ${MAX_RETRY_ATTEMPTS}"
                }
            } else if (currentOrderState.currentState == OrderState.PENDING) {
                currentOrderState.currentState = OrderState.PROCESSING
                logIap(NiaLogLevel.VERBOSE) {
                    "[PurchaseHandler] Another purchase update for sku '${purchase.sku}' " +
                            "(order ${purchase.orderId}).  Processing it again"
                }
            } else {
                // Reached only if an OrderState value is added without a branch here. FAILED and
                // PENDING orders over the retry limit are caught earlier.
                NiaAssert.fail("[PurchaseHandler] Unknown order state '${currentOrderState.currentState}'")
                continue
            }

            // Handle the purchase update
            val newState = handlePurchaseUpdate(billingResult, purchase)

            // Log the result of the handling
            logIap(NiaLogLevel.VERBOSE) {
                "[PurchaseHandler] Purchase update for sku '${purchase.sku}' " +
                        "(order ${purchase.orderId}) completed with order state: $newState"
            }

            // Every handler returns PENDING, FAILED or HANDLED, so the order always leaves
            // PROCESSING below.
            NiaAssert.that(newState != OrderState.PROCESSING)

            // Count failed attempts so the order is retried at most MAX_RETRY_ATTEMPTS times
            if (newState == OrderState.FAILED) {
                // Only FAILED outcomes count; PENDING does not. With MAX_RETRY_ATTEMPTS = 3, the
                // first failure makes errorCount 1, the second makes it 2 and the third makes it
                // 3. After that every further update for the order is skipped, so an order gets at
                // most three failed attempts.
                currentOrderState.errorCount += 1
            }
            currentOrderState.currentState = newState
        }
    }

    private var userPurchaseInProgress: UserPurchaseInfo? = null

    private data class UserPurchaseInfo(
        val skuId: String,
        val completable: CompletableDeferred<PurchaseResult> = CompletableDeferred())

    private val uiThreadHandler = Handler(Looper.getMainLooper())
    private val userPurchaseMutex = Mutex()
    /**
     * Keyed by orderId and kept in memory for the lifetime of this handler. Only
     * monitorPurchaseUpdates reads or writes it, and that coroutine handles one update at a time.
     */
    private val orderHistory = mutableMapOf<String, OrderInfo>()
    /**
     * Number of FAILED outcomes after which an order's updates are skipped.
     */
    private val MAX_RETRY_ATTEMPTS = 3

    // Handles purchase requests sent from native code; only one purchase runs at a time
    private suspend fun handlePurchaseItemRequest(request: PurchaseItemRequest) : PurchaseItemResponse {
        // This only decides whether to log; the waiting itself happens in withLock below.
        if (userPurchaseMutex.isLocked) {
            logIap(NiaLogLevel.VERBOSE) {
                "[PurchaseHandler] Waiting for previous purchase operation to complete before executing new request for sku '${request.SkuId}'"
            }
        }
        userPurchaseMutex.withLock {
            // Get the result for the purchase request
            val result = handlePurchaseItemRequestImpl(request)

            // Send the purchase result back as a string
            return PurchaseItemResponse(result.value)
        }
    }

    private suspend fun handlePurchaseItemRequestImpl(request: PurchaseItemRequest): PurchaseResult {
        logIap(NiaLogLevel.VERBOSE) {
            "[PurchaseHandler] Received purchase request for sku '${request.SkuId}'"
        }
        // Lazy connect to google play - check if the BillingClient is ready, if not then try to reconnect
        (billingClientWrapper.lazyConnectBillingClient())?.let { billingClient ->
            // Fetch the purchase or subscription details. SkuDetails will be used to purchase the item or subscription
            skuInfoProvider.tryGetSkuDetails(billingClient, request.SkuId, request.IsSubscription)?.let {
                skuDetails ->
                logIap(NiaLogLevel.VERBOSE) {
                    "[PurchaseHandler] Launching user purchase flow for sku '${request.SkuId}'..."
                }
                val initialTime = System.currentTimeMillis()
                val flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .setObfuscatedAccountId(request.DeveloperPayload)
                    .build()
                // launchBillingFlow only reports whether the flow was shown. The purchase itself
                // arrives later as a purchase update.
                val requestPopupResult = showUserPurchasePopup(billingClient, flowParams)
                // Measures only the time taken to show the flow, not the user's purchase.
                val elapsedTime = System.currentTimeMillis() - initialTime
                logIap(NiaLogLevel.VERBOSE) {
                    "[PurchaseHandler] User purchase operation completed in ${elapsedTime / 1000.0} seconds for sku: ${request.SkuId}"
                }
                logIap(NiaLogLevel.VERBOSE) {
                    "[PurchaseHandler] Received result from user purchase flow for sku '${request.SkuId}': ${requestPopupResult.toDebugString()}"
                }

            when (requestPopupResult.responseCode) {
                    // Purchase request was cancelled by user
                    BillingClient.BillingResponseCode.USER_CANCELED -> return PurchaseResult.USER_CANCELLED
                    // Purchase request was *not* cancelled.  Wait for the full result to come back in through the purchase update mechanism
                    BillingClient.BillingResponseCode.OK -> {
                        // Create a new UserPurchaseInfo and mark it as in progress
                        val newUserPurchase = UserPurchaseInfo(request.SkuId)
                        // Holds because handlePurchaseItemRequest runs this under
                        // userPurchaseMutex, and a previous request only returns after its
                        // in-progress entry was cleared.
                        NiaAssert.that(userPurchaseInProgress == null)
                        userPurchaseInProgress = newUserPurchase

                        // Wait for the purchase update which will complete the purchase info completable
                        logIap(NiaLogLevel.VERBOSE) {
                            "[PurchaseHandler] Now waiting for purchase update event for user purchase of sku '${request.SkuId}'"
                        }
                        // Completed in one of two ways. handleUserPurchaseUpdate completes it when
                        // an update for this sku arrives. monitorFullPurchaseUpdates completes it
                        // with USER_CANCELLED when a full list lacks this sku. The mutex stays
                        // held for the whole wait, so later purchase requests queue behind it.
                        val updatePurchaseResult = newUserPurchase.completable.await()

                        // Verify that the current user initiated purchase is now "handled"
                        NiaAssert.that(userPurchaseInProgress == null)

                        return updatePurchaseResult
                    }
                    else -> return PurchaseResult.FAILURE
                }
            } ?: run {
                logIap(NiaLogLevel.ERROR) {
                    "[PurchaseHandler] Failed to look up sku details for given sku '${request.SkuId}'"
                }
                return PurchaseResult.FAILURE
            }
        } ?: run {
            logIap(NiaLogLevel.ERROR) {
                "[PurchaseHandler] Failed to connect to google billing service"
            }
            return PurchaseResult.BILLING_UNAVAILABLE
        }
    }

    suspend fun showUserPurchasePopup(billingClient: BillingClient, params: BillingFlowParams) : BillingResult {
        val billingResultCompletable = CompletableDeferred<BillingResult>()
        // launchBillingFlow runs on the main looper with the activity. The caller suspends on the
        // completable instead of blocking its thread.
        uiThreadHandler.post {
            // Launch the billing flow from the UI thread with the current activity
            val billingResult = billingClient.launchBillingFlow(activity, params)
            billingResultCompletable.complete(billingResult)
        }
        return billingResultCompletable.await()
    }

    private suspend fun processUserPurchase(billingResult: BillingResult, purchase: Purchase?): PurchaseResult {
        // Determine PurchaseResult to return
        if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            return PurchaseResult.USER_CANCELLED
        } else if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            // Response codes are checked before the null test, so a cancel or failure code never
            // looks at the purchase.
            return PurchaseResult.FAILURE
        } else if (purchase == null) {
            // A success response code is expected to come with a purchase
            logIap(NiaLogLevel.ERROR) {
                "[PurchaseHandler] Received null purchase value and yet also received success response code"
            }
            return PurchaseResult.FAILURE
        }

        logIap(NiaLogLevel.VERBOSE) {
            "[PurchaseHandler] Purchase of sku '${purchase.sku}' returned with purchase state '${purchase.purchaseStateStr}'"
        }
        // A pending purchase is reported as deferred
        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            // Maps to OrderState.PENDING in handleUserPurchaseUpdate, so the order is processed
            // again on a later update.
            return PurchaseResult.PURCHASE_DEFERRED
        } else if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            return PurchaseResult.FAILURE
        }

        val redeemSuccess = redeemHandler.tryRedeemAndConsumePurchase(purchase)
        return if (redeemSuccess) {
            PurchaseResult.SUCCESS
        } else {
            PurchaseResult.FAILURE
        }
    }

    private suspend fun handleUserPurchaseUpdate(purchaseInfo: UserPurchaseInfo,
                                                 billingResult: BillingResult,
                                                 purchase: Purchase?) : OrderState
    {
        logIap(NiaLogLevel.VERBOSE) {
            "[PurchaseHandler] Received billing result for user initiated purchase of sku '${purchaseInfo.skuId}': ${billingResult.toDebugString()}"
        }

        // A user initiated purchase update ends up in one of the following states:
        // - purchase is "handled"  (redeemed successfully)
        // - purchase is "pending"  (will be handled later)
        // - purchase had failed    (might optionally be re-notified later)

        val purchaseResult = processUserPurchase(billingResult, purchase)

        // Complete the value in the completable to wake up the
        // coroutine that is waiting for the popup notification.
        purchaseInfo.completable.complete(purchaseResult)

        return when (purchaseResult) {
            // USER_CANCELLED and SUCCESS both become HANDLED, so a cancelled user purchase is
            // never retried. Only FAILURE leaves the order open for retries.
            PurchaseResult.PURCHASE_DEFERRED -> OrderState.PENDING
            PurchaseResult.FAILURE -> OrderState.FAILED
            else -> OrderState.HANDLED
        }
    }

    private suspend fun handlePurchaseUpdate(billingResult: BillingResult, purchase: Purchase) : OrderState {
        // Determine if the given purchase update was for a user initiated purchase or a spontaneous purchase
        userPurchaseInProgress?.let {
            // Get purchase info sku before the purchase in progress is set to null below
            val purchaseSku = it.skuId

            // Check if the purchase sku is same as the one found in the purchase update callback
            if (purchaseSku == purchase.sku) {
                // Clear the user purchase in progress
                userPurchaseInProgress = null

                // userPurchaseInProgress is already cleared here because handleUserPurchaseUpdate
                // completes the completable, and the awaiting request asserts the field is null
                // after it resumes. Matching is by sku alone, so any update for that sku while a
                // user purchase waits is taken as its result.
                return handleUserPurchaseUpdate(it, billingResult, purchase)
            }
        }
        // If the purchase sku is not same as userPurchaseInProgress sku, it means this was a spontaneous purchase
        return handleSpontaneousPurchaseUpdate(billingResult, purchase)
    }

    private suspend fun handleSpontaneousPurchaseUpdate(
        billingResult: BillingResult,
        purchase: Purchase) : OrderState
    {
        logIap(NiaLogLevel.VERBOSE) {
            "[PurchaseHandler] Received spontaneous purchase update for sku '${purchase.sku}'.  Billing Result: ${billingResult.toDebugString()}"
        }

        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            logIap(NiaLogLevel.ERROR) {
                "[PurchaseHandler] Expected spontaneous purchase to have billing response code of OK but instead found: ${billingResult.responseCodeStr}"
            }
            // A non-OK result counts as a failed attempt and adds to the order's error count.
            return OrderState.FAILED
        }

        // Handle the spontaneous purchase update
        if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
            // Spontaneous purchase is pending - ignore it and hope it updates later
            logIap(NiaLogLevel.VERBOSE) {
                "[PurchaseHandler] Received PENDING status for purchase of sku '${purchase.sku}'.  Ignoring purchase update."
            }
            // PENDING does not add to the error count, so a later update for this order is
            // processed again.
            return OrderState.PENDING
        } else if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            // Nothing can be done with a purchase in an unexpected state
            logIap(NiaLogLevel.ERROR) {
                "[PurchaseHandler] Unexpected purchase state (${purchase.purchaseStateStr}) for spontaneous purchase of sku '${purchase.sku}'.  Ignoring purchase update."
            }
            // Reported as HANDLED rather than FAILED, so an order in an unexpected state is
            // dropped instead of retried.
            return OrderState.HANDLED
        }

        // Spontaneous purchase completed successfully!  Redeem the purchase as necessary
        val redeemSuccess = redeemHandler.tryRedeemAndConsumePurchase(purchase)
        return if (redeemSuccess) {
            OrderState.HANDLED
        }
        else {
            // Mark the order as failed so that a later update for it can be retried
            OrderState.FAILED
        }
    }

    private enum class OrderState {
        PROCESSING,  // worker has claimed ownership of this order
        PENDING,    // order placed and pending confirmation
        HANDLED,    // order successfully completed            // don't process this order anymore
        FAILED,      // order placed but not confirmed          // retried while the error count is below the maximum
    }

    /**
     * errorCount counts FAILED outcomes only and is compared with MAX_RETRY_ATTEMPTS.
     */
    private data class OrderInfo(
        val orderId: String,
        var currentState: OrderState,
        var errorCount: Int = 0)
}
