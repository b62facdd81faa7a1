/*
 * Finds a location from the LocationManager's cached fixes, or starts a single coarse update when
 * no provider has one. getLastKnowLocation checks every provider in the order the manager lists
 * them and stops at the first non-null fix. If none is found, it registers singleUpdateReceiver,
 * requests one update through the PendingIntent built in the constructor, and returns null for
 * now. When the broadcast arrives, the receiver stores the location, unregisters itself and
 * removes the request. cancel undoes both the registration and the request.
 */
package org.apache.cordova.plugin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import java.util.List;

public class LastLocationFinder {
    protected static String TAG = "LastLocationFinder";

    protected Context context;
    protected LocationManager locationManager;
    protected Criteria criteria;

    protected static String SINGLE_LOCATION_UPDATE_ACTION = "com.orvaal.dallya.SINGLE_LOCATION_UPDATE_ACTION";
    protected PendingIntent singleUpatePI;

    private Location lastKnowLocation = null;

    /**
     * Unregisters before reading, so each registration handles one delivered location; the fix is
     * read from the KEY_LOCATION_CHANGED extra.
     */
    protected BroadcastReceiver singleUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            //Unregister this receiver
            context.unregisterReceiver(singleUpdateReceiver);
            String key = LocationManager.KEY_LOCATION_CHANGED;
            lastKnowLocation = (Location) intent.getExtras().get(key);
            //Remove updates from Location manager
            locationManager.removeUpdates(singleUpatePI);
        }
    };

    public LastLocationFinder(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        Intent updateIntent = new Intent(SINGLE_LOCATION_UPDATE_ACTION);
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent for every finder
        // built on this context, and removeUpdates with it withdraws requests made through it.
        singleUpatePI = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public Location getLastKnowLocation() {
        // getAllProviders includes disabled providers. If the first provider has no cached fix and
        // the second has one, the second provider's fix is returned.
        List<String> matchingProviders = locationManager.getAllProviders();
        for (String provider : matchingProviders) {
            lastKnowLocation = locationManager.getLastKnownLocation(provider);
            //stop the search and return result to caller if this location is not null
            if (lastKnowLocation != null) {
                break;
            }
        }
        //Start listener for new location
        if (lastKnowLocation == null) {
            // Reached only when no provider had a cached fix; the caller gets null now, and the
            // later update lands only in lastKnowLocation.
            IntentFilter locIntentFilter = new IntentFilter(SINGLE_LOCATION_UPDATE_ACTION);
            context.registerReceiver(singleUpdateReceiver, locIntentFilter);
            //Request single update. Receiver should remove updates after obtained the first location.
            locationManager.requestSingleUpdate(criteria, singleUpatePI);
        }
        return lastKnowLocation;
    }

    public void cancel() {
        // The field is cleared after a successful unregister. Unregistering a receiver that is not
        // registered, for example after the single update has already arrived, throws
        // IllegalArgumentException, which is caught and logged here.
        if (singleUpdateReceiver != null) {
            try {
                context.unregisterReceiver(singleUpdateReceiver);
                singleUpdateReceiver = null;
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering location receiver: " + e.getMessage(), e);
            }
        }
        // Runs even if the unregister failed, so any pending single-update request is still
        // withdrawn.
        locationManager.removeUpdates(singleUpatePI);
    }
}
