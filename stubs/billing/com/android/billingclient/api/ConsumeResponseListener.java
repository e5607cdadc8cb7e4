/*
 * Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves:
 * only the members PurchaseController calls. See BillingClient for how it answers.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
