/*
 * Stand-in for Google Play's billing service, which is not rebuilt here. It answers unpaid:
 * billing is available, nothing is owned, a purchase flow ends unbought (as when the buyer backs
 * out) and a SKU has no price. Only a test's own call to setSelling, setPrice or
 * setBillingAvailable changes that; nothing in the app calls them.
 */
package com.android.vending.billing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BillingService {
    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(boolean owned);
    }

    public interface OnQueryFinishedListener {
        void onQueryFinished(boolean billingAvailable, boolean owned, String price);
    }

    private final Set<String> ownedSkus = new HashSet<>();
    private final Map<String, String> prices = new HashMap<>();
    private boolean billingAvailable = true;
    private boolean selling = false;

    /** Runs the purchase of sku and reports whether the buyer owns it once the flow ends. */
    public void launchPurchaseFlow(String sku, OnPurchaseFinishedListener listener) {
        if (billingAvailable && selling) {
            ownedSkus.add(sku);
        }
        listener.onPurchaseFinished(billingAvailable && ownedSkus.contains(sku));
    }

    public void queryInventory(String sku, OnQueryFinishedListener listener) {
        listener.onQueryFinished(billingAvailable, billingAvailable && ownedSkus.contains(sku), prices.get(sku));
    }

    public void setSelling(boolean selling) {
        this.selling = selling;
    }

    public void setPrice(String sku, String price) {
        prices.put(sku, price);
    }

    public void setBillingAvailable(boolean billingAvailable) {
        this.billingAvailable = billingAvailable;
    }
}
