// Stand-in for the Google Play Billing library (billing 3.x API), used because that version is not
// served by any registry. SkuDetailsParams holds the sku type and the sku ids that
// BillingClient.querySkuDetailsAsync looks up.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SkuDetailsParams {
    private final String skuType;
    private final List<String> skusList;

    private SkuDetailsParams(String skuType, List<String> skusList) {
        this.skuType = skuType;
        this.skusList = skusList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getSkuType() {
        return skuType;
    }

    /** The requested sku ids, never null (an unset list reads as empty). */
    public List<String> getSkusList() {
        return skusList;
    }

    public static final class Builder {
        private String skuType;
        private List<String> skusList = Collections.emptyList();

        private Builder() {
        }

        public Builder setType(String skuType) {
            this.skuType = skuType;
            return this;
        }

        public Builder setSkusList(List<String> skusList) {
            this.skusList = skusList == null
                    ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(skusList));
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skuType, skusList);
        }
    }
}
