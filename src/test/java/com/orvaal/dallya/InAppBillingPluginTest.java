/*
 * Checks InAppBillingPlugin against the activity's purchase and inventory flags and
 * BillingService. By default a purchase ends unbought; setSelling, setPrice and
 * setBillingAvailable steer each case.
 */
package com.orvaal.dallya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Test;

public class InAppBillingPluginTest extends StartedAppTest {
    private SharedPreferences preferences() {
        return activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
    }

    @Test
    public void subscribeToChatRunsThePurchaseFlowOnceAtATime() throws Exception {
        // The purchase ends unbought, so the answer is false and launchPurchaseFlow writes no
        // preference flag.
        assertEquals(List.of("S01 InAppBillingPlugin1 f"), exec("InAppBillingPlugin", "subscribeToChat", "[]"));
        assertFalse(preferences().contains("subscribedToChatOn"));

        activity.mPurchaseOngoing = true;
        // While a purchase is flagged as ongoing, a second subscribeToChat fails with "1" at once.
        assertEquals(List.of("F09 InAppBillingPlugin2 s1"), exec("InAppBillingPlugin", "subscribeToChat", "[]"));
        activity.mPurchaseOngoing = false;

        activity.billing.setSelling(true);
        assertEquals(List.of("S01 InAppBillingPlugin3 t"), exec("InAppBillingPlugin", "subscribeToChat", "[]"));
        // With selling on, the purchase ends owned, and the owned branch stores the time under
        // subscribedToChatOn.
        assertTrue(preferences().contains("subscribedToChatOn"));
    }

    @Test
    public void isSubscribedToChatQueriesTheInventoryUntilSubscribed() throws Exception {
        activity.billing.setPrice(CommonUtilities.getChatSku(), "$2.99");
        assertEquals(List.of("S01 InAppBillingPlugin1 {\"isSubscribed\":false,\"price\":\"$2.99\"}"),
                exec("InAppBillingPlugin", "isSubscribedToChat", "[]"));

        activity.mQueryingInventory = true;
        // A query already running makes the call fail with "1". With billing off it fails with
        // "2".
        assertEquals(List.of("F09 InAppBillingPlugin2 s1"), exec("InAppBillingPlugin", "isSubscribedToChat", "[]"));
        activity.mQueryingInventory = false;

        activity.billing.setBillingAvailable(false);
        assertEquals(List.of("F09 InAppBillingPlugin3 s2"), exec("InAppBillingPlugin", "isSubscribedToChat", "[]"));

        activity.billing.setBillingAvailable(true);
        activity.billing.setSelling(true);
        exec("InAppBillingPlugin", "subscribeToChat", "[]");
        activity.billing.setBillingAvailable(false);
        // With billing off, a fresh query would report not owned. So the true answer comes from
        // the subscription the purchase left on the activity.
        assertEquals(List.of("S01 InAppBillingPlugin5 {\"isSubscribed\":true,\"price\":\"$2.99\"}"),
                exec("InAppBillingPlugin", "isSubscribedToChat", "[]"));
    }

    @Test
    public void subscriptionRegisteredRemovesTheFlag() throws Exception {
        activity.billing.setSelling(true);
        exec("InAppBillingPlugin", "subscribeToChat", "[]");
        assertEquals(List.of("S01 InAppBillingPlugin2 sOK"), exec("InAppBillingPlugin", "subscriptionRegistered", "[]"));
        assertFalse(preferences().contains("subscribedToChatOn"));
        // subscriptionRegistered removed the flag. Unknown actions answer status 07.
        assertEquals(List.of("F07 InAppBillingPlugin3 sInvalid action"), exec("InAppBillingPlugin", "unsubscribe", "[]"));
    }
}
