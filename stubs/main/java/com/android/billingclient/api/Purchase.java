// Stand-in for the Google Play Billing library (billing 3.x API), used because that version is not
// served by any registry. Purchase is one purchase as the store reports it; like the store's own
// object it keeps the original JSON string and reads every field from it. The signature is
// accepted but neither stored nor checked.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {
    /** Value of the JSON key "purchaseState" for a completed purchase. */
    static final int JSON_STATE_PURCHASED = 0;
    /** Value of the JSON key "purchaseState" for a pending purchase. */
    static final int JSON_STATE_PENDING = 4;

    private final String originalJson;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    /**
     * One of {@link PurchaseState}: JSON 0 reads as PURCHASED, 4 as PENDING, anything else
     * (including a missing key) as UNSPECIFIED_STATE.
     */
    public int getPurchaseState() {
        if (!json.has("purchaseState")) {
            return PurchaseState.UNSPECIFIED_STATE;
        }
        switch (json.optInt("purchaseState", -1)) {
            case JSON_STATE_PURCHASED:
                return PurchaseState.PURCHASED;
            case JSON_STATE_PENDING:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", false);
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing", false);
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    /** Result of BillingClient.queryPurchases; the list is null when the query failed. */
    public static final class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
