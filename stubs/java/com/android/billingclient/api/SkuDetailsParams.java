// Stand-in for Google Play billing (not served here): see BillingClient.
package com.android.billingclient.api;

import java.util.List;

/** The products BillingClient.querySkuDetailsAsync looks up. */
public class SkuDetailsParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        private Builder() {
        }

        public Builder setSkusList(List<String> skusList) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
