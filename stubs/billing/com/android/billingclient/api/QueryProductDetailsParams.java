/*
 * Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves:
 * only the members PurchaseController calls. See BillingClient for how it answers.
 */
package com.android.billingclient.api;

import java.util.List;

public class QueryProductDetailsParams {
    List<Product> productList;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final QueryProductDetailsParams params = new QueryProductDetailsParams();

        public Builder setProductList(List<Product> productList) {
            params.productList = productList;
            return this;
        }

        public QueryProductDetailsParams build() {
            return params;
        }
    }

    public static class Product {
        String productId;
        /**
         * The productType set here is ignored, since the stub's query matches products by
         * productId alone.
         */
        String productType;

        public static Builder newBuilder() {
            return new Builder();
        }

        public static class Builder {
            private final Product params = new Product();

            public Builder setProductId(String productId) {
                params.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                params.productType = productType;
                return this;
            }

            /**
             * This builds with no checks, unlike Play Billing, which rejects a missing id or type.
             */
            public Product build() {
                return params;
            }
        }
    }
}
