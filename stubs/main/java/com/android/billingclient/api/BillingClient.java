// Stand-in for the Google Play Billing library (billing 3.x API), used because that version is not
// served by any registry. BillingClient answers every billing call from the pretend store held by
// PlayStoreStandIn: it connects, looks up sku details, lists, consumes and acknowledges owned
// purchases, and runs purchase flows that succeed only for payments a test approved.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Talks to the pretend store in {@link PlayStoreStandIn}. Listener callbacks of startConnection,
 * querySkuDetailsAsync, consumeAsync and acknowledgePurchase run synchronously on the calling
 * thread. A purchase made by launchBillingFlow is delivered to the PurchasesUpdatedListener
 * later, on the background thread "billing-stand-in-purchases-updated" (never the main looper),
 * {@link #PURCHASE_DELIVERY_DELAY_MS} ms after launchBillingFlow was called.
 */
public class BillingClient {
    /** Delay before a purchase made by launchBillingFlow reaches the PurchasesUpdatedListener. */
    static final long PURCHASE_DELIVERY_DELAY_MS = 100;

    private static ScheduledExecutorService deliveryExecutor;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean ready;

    BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** True after a successful startConnection, until the store's service becomes unavailable. */
    public boolean isReady() {
        if (ready && !PlayStoreStandIn.isServiceAvailable()) {
            ready = false;
        }
        return ready;
    }

    public void startConnection(BillingClientStateListener listener) {
        if (PlayStoreStandIn.isServiceAvailable()) {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        } else {
            ready = false;
            listener.onBillingSetupFinished(result(BillingResponseCode.BILLING_UNAVAILABLE,
                    "Billing service is unavailable"));
        }
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!isReady()) {
            listener.onSkuDetailsResponse(disconnected(), null);
            return;
        }
        List<SkuDetails> found = PlayStoreStandIn.findProducts(params.getSkuType(),
                params.getSkusList());
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), found);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) {
            return new Purchase.PurchasesResult(disconnected(), null);
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""),
                PlayStoreStandIn.ownedPurchasesOfType(skuType));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken() == null ? "" : params.getPurchaseToken();
        if (!isReady()) {
            listener.onConsumeResponse(disconnected(), token);
        } else if (PlayStoreStandIn.consume(token)) {
            listener.onConsumeResponse(result(BillingResponseCode.OK, ""), token);
        } else {
            listener.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED,
                    "No owned purchase has this token"), token);
        }
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener) {
        String token = params.getPurchaseToken() == null ? "" : params.getPurchaseToken();
        if (!isReady()) {
            listener.onAcknowledgePurchaseResponse(disconnected());
        } else if (PlayStoreStandIn.acknowledge(token)) {
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK, ""));
        } else {
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.ITEM_NOT_OWNED,
                    "No owned purchase has this token"));
        }
    }

    /**
     * Returns OK only when the purchase was made; the purchase itself then arrives on the
     * PurchasesUpdatedListener on a background thread (see the class comment). Every other
     * outcome (SERVICE_DISCONNECTED, DEVELOPER_ERROR, ITEM_UNAVAILABLE, ITEM_ALREADY_OWNED,
     * USER_CANCELED when no payment was approved) is only returned, and nothing is delivered.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            return disconnected();
        }
        if (params == null || params.getSkuDetails() == null) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "No sku details given");
        }
        PlayStoreStandIn.Sale sale = PlayStoreStandIn.buy(params.getSkuDetails().getSku());
        if (sale.purchase != null) {
            final List<Purchase> purchases = new ArrayList<>();
            purchases.add(sale.purchase);
            final BillingResult updateResult = result(BillingResponseCode.OK, "");
            deliveryExecutor().schedule(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(updateResult, purchases);
                }
            }, PURCHASE_DELIVERY_DELAY_MS, TimeUnit.MILLISECONDS);
        }
        return result(sale.responseCode, sale.debugMessage);
    }

    private static synchronized ScheduledExecutorService deliveryExecutor() {
        if (deliveryExecutor == null) {
            deliveryExecutor = new ScheduledThreadPoolExecutor(1, runnable -> {
                Thread thread = new Thread(runnable, "billing-stand-in-purchases-updated");
                thread.setDaemon(true);
                return thread;
            });
        }
        return deliveryExecutor;
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder()
                .setResponseCode(responseCode)
                .setDebugMessage(debugMessage)
                .build();
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing client is not connected");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Accepted for API compatibility; the stand-in always allows pending purchases. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("A PurchasesUpdatedListener must be set");
            }
            return new BillingClient(listener);
        }
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }
}
