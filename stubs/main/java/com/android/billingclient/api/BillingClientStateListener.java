// Stand-in for the Google Play Billing library (billing 3.x API), used because that version is not
// served by any registry. BillingClientStateListener receives the outcome of
// BillingClient.startConnection.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
