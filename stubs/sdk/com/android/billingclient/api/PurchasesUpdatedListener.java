/* Stand-in for the Play Billing library 1.x (not served here): answers unpaid. */
package com.android.billingclient.api;

import java.util.List;

/** Told the outcome of a billing flow. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
