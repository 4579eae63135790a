package com.android.billingclient.api;

import android.app.Activity;

/**
 * Stand-in for the store's billing service, which is not rebuilt here: no store is reached, so
 * nothing is owned and every purchase answers unpaid. Only a test's own call to setPaidForTest
 * makes it answer paid.
 */
public class BillingClient {
    private static boolean paid;

    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    public boolean isPurchased(String productId) {
        return paid;
    }

    /**
     * Answers whether the product is owned once the purchase is over.
     */
    public boolean purchase(Activity activity, String productId) {
        // Unlike Play Billing, this opens no store flow and returns the test flag, which is false
        // unless set.
        return paid;
    }
}
