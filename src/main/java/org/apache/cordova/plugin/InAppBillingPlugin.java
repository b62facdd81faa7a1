/*
 * Connects three JavaScript actions to billing state kept on the running DallyaActivity instance:
 * starting a chat subscription purchase, asking whether the user is subscribed, and clearing a
 * stored flag once the subscription is registered. The purchase and inventory paths set a busy
 * flag on the activity, start the activity's flow, and then spin on the calling thread until that
 * flag is cleared elsewhere, so the reply reflects the flow's outcome. A call that arrives while
 * its flag is still set is refused with error "1". Any exception in any branch is answered with a
 * bare ERROR.
 */
package org.apache.cordova.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.orvaal.dallya.CommonUtilities;
import com.orvaal.dallya.DallyaActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingPlugin extends CordovaPlugin {
    private static final String TAG = "InAppBillingPlugin";

    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        Log.d(TAG, "InAppBillingPlugin called");
        try {
            PluginResult result;
            if (action.equals("subscribeToChat")) {
                // launch the purchase (subscribe) flow
                Log.d(TAG, "Buy productId = " + CommonUtilities.getChatSku());
                // A purchase still marked as running refuses the new request instead of starting a
                // second flow.
                if (DallyaActivity.eInstance.mPurchaseOngoing) {
                    Log.d(TAG, "Last purchase is not finished");
                    result = new PluginResult(PluginResult.Status.ERROR, "1");
                    callbackContext.sendPluginResult(result);
                } else {
                    Log.d(TAG, "Subscription button clicked; launching purchase flow for subscribing.");
                    DallyaActivity.eInstance.mPurchaseOngoing = true;
                    DallyaActivity.eInstance.launchPurchaseFlow();
                    while (DallyaActivity.eInstance.mPurchaseOngoing) {
                        //Wait until purchase flow is finished before continuing.
                    }
                    Log.d(TAG, "Purchase flow finished. User is SUSBSCRIBED :" + DallyaActivity.eInstance.mIsSubscribed);
                    // The reply is the boolean mIsSubscribed read after the flow ends, for example
                    // OK false when the user backs out without subscribing.
                    result = new PluginResult(PluginResult.Status.OK, DallyaActivity.eInstance.mIsSubscribed);
                    callbackContext.sendPluginResult(result);
                }
            } else if (action.equals("isSubscribedToChat")) {
                Log.d(TAG, "check if subscribed to chat");
                // An already subscribed user is answered from cached state with {isSubscribed,
                // price}, without querying the inventory.
                if (DallyaActivity.eInstance.mIsSubscribed) {
                    Log.d(TAG, "User is SUSBSCRIBED :" + DallyaActivity.eInstance.mIsSubscribed);
                    JSONObject result_obj = new JSONObject();
                    result_obj.put("isSubscribed", DallyaActivity.eInstance.mIsSubscribed);
                    result_obj.put("price", DallyaActivity.eInstance.chatPrice);
                    result = new PluginResult(PluginResult.Status.OK, result_obj);
                    callbackContext.sendPluginResult(result);
                } else {
                    // The same busy-flag rule as the purchase path, applied to inventory queries.
                    if (DallyaActivity.eInstance.mQueryingInventory) {
                        Log.d(TAG, "Last query is not finished");
                        result = new PluginResult(PluginResult.Status.ERROR, "1");
                        callbackContext.sendPluginResult(result);
                    } else {
                        DallyaActivity.eInstance.mQueryingInventory = true;
                        // query to see if subscribed to chat
                        Log.d(TAG, "Querying inventory.");
                        DallyaActivity.eInstance.queryInventoryAsync();
                        while (DallyaActivity.eInstance.mQueryingInventory) {
                            //Wait until Querying inventory flow is finished before continuing
                        }
                        // Error "2" means billing turned out to be unavailable during the query;
                        // otherwise the reply has the same {isSubscribed, price} shape as the
                        // cached path.
                        if (DallyaActivity.eInstance.billingAvailable == false) {
                            Log.d(TAG, "Billing not available");
                            result = new PluginResult(PluginResult.Status.ERROR, "2");
                            callbackContext.sendPluginResult(result);
                        } else {
                            Log.d(TAG, "Inventory finished. User is SUSBSCRIBED :" + DallyaActivity.eInstance.mIsSubscribed);
                            JSONObject result_obj = new JSONObject();
                            result_obj.put("isSubscribed", DallyaActivity.eInstance.mIsSubscribed);
                            result_obj.put("price", DallyaActivity.eInstance.chatPrice);
                            result = new PluginResult(PluginResult.Status.OK, result_obj);
                            callbackContext.sendPluginResult(result);
                        }

                    }
                }
            } else if (action.equals("subscriptionRegistered")) {
                Log.d(TAG, "Subscription registered. Remove flag from local");
                SharedPreferences prefs = DallyaActivity.eInstance.getSharedPreferences(DallyaActivity.eInstance.getPackageName(), Context.MODE_PRIVATE);
                // Removes the "subscribedToChatOn" key from the private preferences file named
                // after the package; commit writes synchronously, removing an absent key changes
                // nothing, and the reply is "OK" either way.
                prefs.edit().remove("subscribedToChatOn").commit();
                result = new PluginResult(PluginResult.Status.OK, "OK");
                callbackContext.sendPluginResult(result);
            } else {
                result = new PluginResult(PluginResult.Status.INVALID_ACTION);
                callbackContext.sendPluginResult(result);
            }

        } catch (Exception e) {
            // A null DallyaActivity.eInstance, for example, raises a NullPointerException that
            // ends up here as an ERROR with no message.
            Log.d(TAG, "Plugin execution error:" + e.getMessage());
            PluginResult result = new PluginResult(PluginResult.Status.ERROR);
            callbackContext.sendPluginResult(result);
        }

        // Every action, including an unknown one, returns true; the outcome is carried only by the
        // result already sent.
        return true;
    }

}
