// Stand-in for the Google Play Billing library (billing 3.x API), used because that version is not
// served by any registry. ConsumeResponseListener receives the result of BillingClient.consumeAsync
// together with the purchase token that was passed in.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
