/*
 * Checks that LocationPlugin answers the last known fix as latitude and longitude. With no fix, it
 * fails and asks the location manager for one update.
 */
package com.orvaal.dallya;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationPluginTest extends StartedAppTest {
    @Test
    public void getLocationAnswersTheLastFixOrAsksForASingleUpdate() throws Exception {
        ShadowLocationManager device = shadowOf(activity.getSystemService(LocationManager.class));
        assertEquals(List.of("F09 LocationPlugin1 sNotOK"), exec("LocationPlugin", "getLocation", "[]"));
        // With no fix yet, the call fails and leaves exactly one pending update request.
        assertEquals(1, device.getLocationUpdatePendingIntents().size());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(-2.25);
        device.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // Delivering the fix on the main looper ends that request, so it was for a single update.
        assertEquals(0, device.getLocationUpdatePendingIntents().size());
        // The fix's coordinates 48.5 and -2.25 come back as JSON.
        assertEquals(List.of("S01 LocationPlugin2 {\"latitude\":48.5,\"longitude\":-2.25}"),
                exec("LocationPlugin", "getLocation", "[]"));
    }
}
