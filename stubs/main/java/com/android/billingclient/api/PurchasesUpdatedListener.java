// Stand-in for the Google Play Billing library (billing 3.x API), used because that version is not
// served by any registry. PurchasesUpdatedListener receives the purchases made through
// BillingClient.launchBillingFlow (see BillingClient for the thread it is called on).
package com.android.billingclient.api;

import java.util.List;

@FunctionalInterface
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
