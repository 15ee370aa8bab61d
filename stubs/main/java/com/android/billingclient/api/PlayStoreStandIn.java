// Stand-in for the Google Play Billing library (billing 3.x API), used because that version is not
// served by any registry. PlayStoreStandIn is not part of that library: it is the pretend store
// behind every BillingClient of the process (catalogue, owned purchases, payment approvals,
// consumed and acknowledged tokens, service availability), and the control class that tests and
// the example use to set that store up and to inspect it afterwards.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * For tests and the example only. Holds the static state of the pretend Play Store shared by all
 * BillingClient instances of the process. Every method is static and synchronized.
 *
 * <p>The store answers unpaid: BillingClient.launchBillingFlow grants nothing (USER_CANCELED)
 * unless {@link #approvePayment(String)} was called for that sku first, and each approval pays
 * for exactly one purchase.
 */
public final class PlayStoreStandIn {
    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final List<OwnedPurchase> owned = new ArrayList<>();
    private static final Map<String, Integer> approvedPayments = new HashMap<>();
    private static final List<String> consumedTokens = new ArrayList<>();
    private static final List<String> acknowledgedTokens = new ArrayList<>();
    private static boolean serviceAvailable = true;
    // Not cleared by reset(), so order ids and tokens stay unique for the life of the process.
    private static long purchaseCounter = 0;

    private PlayStoreStandIn() {
    }

    /**
     * Adds an item to the catalogue, or replaces the item with the same sku. The formatted price
     * is like "1.99 USD"; a {@link BillingClient.SkuType#SUBS} item gets subscriptionPeriod
     * "P1M", an in-app item none.
     */
    public static synchronized SkuDetails addProduct(String sku, String type, String title,
            String description, long priceAmountMicros, String currencyCode) {
        try {
            JSONObject json = new JSONObject();
            json.put("productId", sku);
            json.put("type", type);
            json.put("title", title);
            json.put("description", description);
            json.put("price", String.format(Locale.ROOT, "%.2f %s",
                    priceAmountMicros / 1_000_000.0, currencyCode));
            json.put("price_amount_micros", priceAmountMicros);
            json.put("price_currency_code", currencyCode);
            if (BillingClient.SkuType.SUBS.equals(type)) {
                json.put("subscriptionPeriod", "P1M");
            }
            SkuDetails details = new SkuDetails(json.toString());
            catalogue.put(sku, details);
            return details;
        } catch (JSONException e) {
            throw new IllegalStateException("Could not build sku details for " + sku, e);
        }
    }

    /**
     * Records a purchase the user already owns, as if made earlier. purchaseState is one of
     * {@link Purchase.PurchaseState}. The purchase is not acknowledged, and auto-renewing when
     * type is {@link BillingClient.SkuType#SUBS}.
     */
    public static synchronized Purchase addOwnedPurchase(String sku, String type, String orderId,
            String purchaseToken, int purchaseState) {
        Purchase purchase = newPurchase(sku, type, orderId, purchaseToken, purchaseState);
        owned.add(new OwnedPurchase(type, purchase));
        return purchase;
    }

    /** Pays for one future purchase of sku; call it once per purchase that should succeed. */
    public static synchronized void approvePayment(String sku) {
        Integer count = approvedPayments.get(sku);
        approvedPayments.put(sku, count == null ? 1 : count + 1);
    }

    /**
     * While false, startConnection reports BILLING_UNAVAILABLE, and clients that were ready
     * report isReady() false from then on (they must connect again once it is true).
     */
    public static synchronized void setServiceAvailable(boolean available) {
        serviceAvailable = available;
    }

    /** Tokens consumed so far, oldest first (a copy). */
    public static synchronized List<String> consumedTokens() {
        return new ArrayList<>(consumedTokens);
    }

    /** Tokens acknowledged so far, oldest first, each once (a copy). */
    public static synchronized List<String> acknowledgedTokens() {
        return new ArrayList<>(acknowledgedTokens);
    }

    /** Purchases the user currently owns, in the order they were added (a copy). */
    public static synchronized List<Purchase> ownedPurchases() {
        List<Purchase> result = new ArrayList<>();
        for (OwnedPurchase entry : owned) {
            result.add(entry.purchase);
        }
        return result;
    }

    /** Clears the catalogue, purchases, approvals and token records; the service is available. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        approvedPayments.clear();
        consumedTokens.clear();
        acknowledgedTokens.clear();
        serviceAvailable = true;
    }

    // ---- Used by BillingClient ----

    static synchronized boolean isServiceAvailable() {
        return serviceAvailable;
    }

    /** Catalogue items of the given type whose sku is in skus, in the order of skus. */
    static synchronized List<SkuDetails> findProducts(String type, List<String> skus) {
        List<SkuDetails> result = new ArrayList<>();
        for (String sku : skus) {
            SkuDetails details = catalogue.get(sku);
            if (details != null && details.getType().equals(type) && !result.contains(details)) {
                result.add(details);
            }
        }
        return result;
    }

    static synchronized List<Purchase> ownedPurchasesOfType(String type) {
        List<Purchase> result = new ArrayList<>();
        for (OwnedPurchase entry : owned) {
            if (entry.type.equals(type)) {
                result.add(entry.purchase);
            }
        }
        return result;
    }

    /** Removes the owned purchase with that token; false when no owned purchase has it. */
    static synchronized boolean consume(String purchaseToken) {
        for (Iterator<OwnedPurchase> it = owned.iterator(); it.hasNext(); ) {
            if (it.next().purchase.getPurchaseToken().equals(purchaseToken)) {
                it.remove();
                consumedTokens.add(purchaseToken);
                return true;
            }
        }
        return false;
    }

    /** Marks the owned purchase with that token acknowledged; false when none has it. */
    static synchronized boolean acknowledge(String purchaseToken) {
        for (OwnedPurchase entry : owned) {
            Purchase purchase = entry.purchase;
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                if (!purchase.isAcknowledged()) {
                    try {
                        JSONObject json = new JSONObject(purchase.getOriginalJson());
                        json.put("acknowledged", true);
                        entry.purchase = new Purchase(json.toString(), "");
                    } catch (JSONException e) {
                        throw new IllegalStateException("Could not acknowledge " + purchaseToken, e);
                    }
                    acknowledgedTokens.add(purchaseToken);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the checks of a purchase flow for sku and, when a payment was approved, uses the
     * approval up and adds a new PURCHASED purchase to the owned ones.
     */
    static synchronized Sale buy(String sku) {
        SkuDetails details = catalogue.get(sku);
        if (details == null) {
            return new Sale(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                    "Sku '" + sku + "' is not in the catalogue", null);
        }
        for (OwnedPurchase entry : owned) {
            if (entry.purchase.getSku().equals(sku)) {
                return new Sale(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
                        "Sku '" + sku + "' is already owned", null);
            }
        }
        Integer approvals = approvedPayments.get(sku);
        if (approvals == null || approvals <= 0) {
            return new Sale(BillingClient.BillingResponseCode.USER_CANCELED,
                    "No payment was approved for sku '" + sku + "'", null);
        }
        if (approvals == 1) {
            approvedPayments.remove(sku);
        } else {
            approvedPayments.put(sku, approvals - 1);
        }
        purchaseCounter++;
        String orderId = String.format(Locale.ROOT, "GPA.0000-%d", purchaseCounter);
        String token = "stand-in-token-" + purchaseCounter + "-" + sku;
        Purchase purchase = newPurchase(sku, details.getType(), orderId, token,
                Purchase.PurchaseState.PURCHASED);
        owned.add(new OwnedPurchase(details.getType(), purchase));
        return new Sale(BillingClient.BillingResponseCode.OK, "", purchase);
    }

    private static Purchase newPurchase(String sku, String type, String orderId,
            String purchaseToken, int purchaseState) {
        int jsonState;
        if (purchaseState == Purchase.PurchaseState.PURCHASED) {
            jsonState = Purchase.JSON_STATE_PURCHASED;
        } else if (purchaseState == Purchase.PurchaseState.PENDING) {
            jsonState = Purchase.JSON_STATE_PENDING;
        } else {
            jsonState = 1; // neither 0 nor 4, so it reads back as UNSPECIFIED_STATE
        }
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", orderId);
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", jsonState);
            json.put("purchaseToken", purchaseToken);
            json.put("autoRenewing", BillingClient.SkuType.SUBS.equals(type));
            json.put("acknowledged", false);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException("Could not build purchase for " + sku, e);
        }
    }

    private static final class OwnedPurchase {
        final String type;
        Purchase purchase;

        OwnedPurchase(String type, Purchase purchase) {
            this.type = type;
            this.purchase = purchase;
        }
    }

    /** Outcome of {@link #buy(String)}; purchase is null unless responseCode is OK. */
    static final class Sale {
        final int responseCode;
        final String debugMessage;
        final Purchase purchase;

        Sale(int responseCode, String debugMessage, Purchase purchase) {
            this.responseCode = responseCode;
            this.debugMessage = debugMessage;
            this.purchase = purchase;
        }
    }
}
