// Stand-in for the Google Play Billing library (billing 3.x API), used because that version is not
// served by any registry. SkuDetailsResponseListener receives the result of
// BillingClient.querySkuDetailsAsync; the list is null when the query failed.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
