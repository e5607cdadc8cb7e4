/*
 * Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves:
 * only the members PurchaseController calls. It keeps one store for the process: a catalog, empty
 * until a test's own call adds a product, and the purchases owned. It answers unpaid: a billing
 * flow ends USER_CANCELED with no purchase unless a test's own call has said the next purchase is
 * paid. Listeners are answered before the call returns.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    /** The Play Billing response codes. */
    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static final Map<String, ProductDetails> catalog = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean nextPurchasePaid = false;

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** For tests only: offers a product in the catalog. */
    public static synchronized void addProduct(String productId, String title, String description,
            String formattedPrice) {
        catalog.put(productId, new ProductDetails(productId, title, description, formattedPrice));
    }

    /** For tests only: the next billing flow is paid instead of cancelled. */
    public static synchronized void setNextPurchasePaid(boolean paid) {
        nextPurchasePaid = paid;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * This connects at once and reports OK before returning, unlike Play Billing, which binds to
     * the service later; onBillingServiceDisconnected is never called here.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                if (catalog.containsKey(product.productId))
                    found.add(catalog.get(product.productId));
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    /**
     * No purchase screen is shown here. The outcome comes from setNextPurchasePaid, only the first
     * product is bought, and OK is returned even when the flow is cancelled.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            if (nextPurchasePaid) {
                nextPurchasePaid = false;
                try {
                    purchase = newPurchase(productId);
                } catch (JSONException | NoSuchAlgorithmException e) {
                    return new BillingResult(BillingResponseCode.ERROR);
                }
                owned.add(purchase);
            }
        }
        if (purchase == null)
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        else
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK),
                    Collections.singletonList(purchase));
        return new BillingResult(BillingResponseCode.OK);
    }

    /** A paid, unacknowledged purchase whose signature is the Base64 SHA-256 of its JSON. */
    private static Purchase newPurchase(String productId) throws JSONException, NoSuchAlgorithmException {
        JSONObject json = new JSONObject();
        json.put("orderId", "GPA." + UUID.randomUUID());
        json.put("productId", productId);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 0);
        json.put("purchaseToken", UUID.randomUUID().toString());
        String data = json.toString();
        // Play signs purchases with RSA using the app's key, but here the signature is a bare
        // digest, so real signature checks will reject it.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
        return new Purchase(data, Base64.encodeToString(digest, Base64.NO_WRAP));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                    code = BillingResponseCode.OK;
                }
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(code));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Iterator<Purchase> it = owned.iterator(); it.hasNext(); ) {
                if (it.next().getPurchaseToken().equals(params.purchaseToken)) {
                    it.remove();
                    code = BillingResponseCode.OK;
                }
            }
        }
        responseListener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
    }

    /**
     * This stub ignores the product type and returns every owned purchase.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> list;
        synchronized (BillingClient.class) {
            list = new ArrayList<>(owned);
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), list);
    }
}
