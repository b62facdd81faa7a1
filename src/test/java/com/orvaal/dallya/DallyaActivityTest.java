/*
 * Checks that starting the app loads the page and registers each plugin the page calls by service
 * name.
 */
package com.orvaal.dallya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.apache.cordova.PluginManager;
import org.apache.cordova.plugin.BluetoothPlugin;
import org.apache.cordova.plugin.InAppBillingPlugin;
import org.apache.cordova.plugin.LocalNotificationPlugin;
import org.apache.cordova.plugin.LocationPlugin;
import org.junit.Test;

public class DallyaActivityTest extends StartedAppTest {
    @Test
    public void startLoadsThePageAndRegistersThePlugins() {
        // onCreate publishes the activity here, and the plugins reach it through this field.
        assertSame(activity, DallyaActivity.eInstance);
        // The page loaded is the launch URL that onCreate hands to loadUrl.
        assertEquals(PAGE, shadowOf((WebView) webView).getLastLoadedUrl());
        PluginManager plugins = webView.getCordovaWebView().getPluginManager();
        assertTrue(plugins.getPlugin("LocalNotificationPlugin") instanceof LocalNotificationPlugin);
        assertTrue(plugins.getPlugin("InAppBillingPlugin") instanceof InAppBillingPlugin);
        assertTrue(plugins.getPlugin("LocationPlugin") instanceof LocationPlugin);
        assertTrue(plugins.getPlugin("BluetoothPlugin") instanceof BluetoothPlugin);
    }
}
