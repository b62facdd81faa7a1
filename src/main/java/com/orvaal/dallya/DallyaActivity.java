package com.orvaal.dallya;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.android.vending.billing.BillingService;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.plugin.LastLocationFinder;

/**
 * The app's main activity: Cordova hosts the page in it, and the plugins reach its state through
 * eInstance, which is null while the activity is not running.
 */
public class DallyaActivity extends CordovaActivity {
    public static DallyaActivity eInstance = null;

    // InAppBillingPlugin spins on the bridge thread until a flow clears these two flags.
    public volatile boolean mPurchaseOngoing = false;
    public volatile boolean mQueryingInventory = false;
    public boolean mIsSubscribed = false;
    public boolean billingAvailable = false;
    public String chatPrice = null;

    BillingService billing;
    private LastLocationFinder lastLocationFinder;
    private volatile boolean inForeground = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eInstance = this;
        billing = new BillingService();
        lastLocationFinder = new LastLocationFinder(this);
        loadUrl(launchUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    protected void onPause() {
        inForeground = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        lastLocationFinder.cancel();
        eInstance = null;
        super.onDestroy();
    }

    public boolean isInForeground() {
        return inForeground;
    }

    public Location getLocation() {
        return lastLocationFinder.getLastKnowLocation();
    }

    /**
     * Buys the chat subscription. A bought subscription is flagged in the preferences until the
     * page reports it registered.
     */
    public void launchPurchaseFlow() {
        runOnUiThread(() -> billing.launchPurchaseFlow(CommonUtilities.getChatSku(), owned -> {
            mIsSubscribed = owned;
            if (owned) {
                getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit()
                        .putLong("subscribedToChatOn", System.currentTimeMillis()).commit();
            }
            mPurchaseOngoing = false;
        }));
    }

    public void queryInventoryAsync() {
        runOnUiThread(() -> billing.queryInventory(CommonUtilities.getChatSku(), (available, owned, price) -> {
            billingAvailable = available;
            mIsSubscribed = owned;
            chatPrice = price;
            mQueryingInventory = false;
        }));
    }
}
