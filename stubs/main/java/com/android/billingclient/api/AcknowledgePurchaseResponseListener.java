// Stand-in for the Google Play Billing library (billing 3.x API), used because that version is not
// served by any registry. AcknowledgePurchaseResponseListener receives the result of
// BillingClient.acknowledgePurchase.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
