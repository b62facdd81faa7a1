/*
 * Answers the getLocation action with the latitude and longitude returned by
 * DallyaActivity.eInstance.getLocation(), as an OK result such as {"latitude": 48.85, "longitude":
 * 2.35} in degrees. A null location and any exception, including a null eInstance, both produce
 * ERROR "NotOK", so JavaScript cannot tell them apart. Any other action gets INVALID_ACTION, and
 * execute always returns true.
 */
package org.apache.cordova.plugin;

import android.location.Location;
import android.util.Log;

import com.orvaal.dallya.DallyaActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationPlugin extends CordovaPlugin {
    // Supported actions
    private static final String ACTION_GET_LOCATION = "getLocation";

    /**
     * This class declares no fields of its own, so these assignments set the cordova and webView
     * fields inherited from CordovaPlugin.
     */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.cordova = cordova;
        this.webView = webView;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d("LocationPlugin", "Action: " + action);
        PluginResult pluginResult;
        if (ACTION_GET_LOCATION.equals(action)) {
            try {
                // The location is taken from whatever the activity currently holds; no new fix is
                // requested here.
                Location location = DallyaActivity.eInstance.getLocation();
                if (location != null) {
                    JSONObject jo = new JSONObject();
                    jo.put("latitude", location.getLatitude());
                    jo.put("longitude", location.getLongitude());
                    pluginResult = new PluginResult(PluginResult.Status.OK, jo);
                } else {
                    Log.e("LocationPlugin", "location is null");
                    pluginResult = new PluginResult(PluginResult.Status.ERROR, "NotOK");
                }
            } catch (Exception e) {
                // Uses the same reply as a null location, so callers see one failure message for
                // every error.
                pluginResult = new PluginResult(PluginResult.Status.ERROR, "NotOK");
            }
        } else {
            pluginResult = new PluginResult(PluginResult.Status.INVALID_ACTION);
        }
        callbackContext.sendPluginResult(pluginResult);
        return true;
    }

    @Override
    public void onDestroy() {
        // Nothing is held that needs releasing; destroy is only logged.
        Log.d("LocationPlugin", "Destroy called");

    }
}
