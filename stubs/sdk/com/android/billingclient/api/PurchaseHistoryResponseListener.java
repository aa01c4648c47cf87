/* Stand-in for the Play Billing library 1.x (not served here): answers unpaid. */
package com.android.billingclient.api;

import java.util.List;

/** Receives the purchase history. */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchasesList);
}
