/*
 * Exposes the device's Bluetooth adapter to JavaScript through Cordova actions: it reports the
 * adapter's address and name, and runs a device scan whose results come back later. execute
 * answers most actions at once. discoverDevices instead stores its callback id and replies
 * NO_RESULT with the callback kept open. The inner receiver adds each matching found device to a
 * shared JSONArray, and on the discovery-finished broadcast processDiscoveredDevices sends that
 * list to the stored id. initialize must register the receiver before a scan is requested, because
 * the adapter state broadcast also ends the wait in discoverDevices when the adapter must be
 * switched on first.
 */
package org.apache.cordova.plugin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothPlugin extends CordovaPlugin {
    // Supported actions
    private static final String ACTION_ENABLE = "enable";
    private static final String ACTION_DISABLE = "disable";
    private static final String ACTION_ISENABLED = "isEnabled";
    private static final String ACTION_GETADDRESS = "getAddress";
    private static final String ACTION_GETNAME = "getName";
    private static final String ACTION_DISCOVERDEVICES = "discoverDevices";
    private static final String ACTION_STOP_DISCOVERDEVICES = "stopDiscoverDevices";
    private BluetoothAdapter m_bluetoothAdapter = null;
    private BPBroadcastReceiver m_bpBroadcastReceiver = null;
    /**
     * m_stateChanging is cleared only in onActivityResult for request code 1.
     * m_enablingForDiscovery is cleared by the receiver once the adapter reports enabled, or off
     * again when enabling fails, and right away when enable() is refused. m_disabling is cleared
     * once the adapter reports disabled.
     */
    private boolean m_stateChanging = false;
    private volatile boolean m_enablingForDiscovery = false;
    private boolean m_disabling = false;
    /**
     * Set when discoverDevices cancels a running scan, so that the DISCOVERY_FINISHED broadcast of
     * that scan is skipped and does not answer the new call.
     */
    private volatile boolean m_cancelledDiscovery = false;
    /**
     * Callback id of the discoverDevices call still waiting for its device list;
     * processDiscoveredDevices treats null as "nobody is waiting" and resets it after answering.
     */
    private String discoveryServicesCallbackId = null;
    /**
     * Set by enable and cleared by disable; while true, each adapter state broadcast can call
     * callbackBluetoothVisibility() in the page.
     */
    private boolean enabledByApplication = false;
    /**
     * Matching devices of the current scan as {name, address} objects; replaced by an empty array
     * whenever discoverDevices starts a scan, so earlier results are not sent again.
     */
    private JSONArray m_discoveredDevices = null;

    private CordovaInterface cordova = null;
    private CordovaWebView webView = null;

    public BluetoothPlugin() {
        m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // One receiver instance serves all three intent filters, so the single unregister in
        // onDestroy removes all of them.
        m_bpBroadcastReceiver = new BPBroadcastReceiver();
    }

    /**
     * Registers for discovery finished, device found and adapter state changed; without these
     * registrations a discoverDevices call is never answered.
     */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.cordova = cordova;
        this.webView = webView;

        //Register broadcast receiver
        cordova.getActivity().registerReceiver(m_bpBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        cordova.getActivity().registerReceiver(m_bpBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        cordova.getActivity().registerReceiver(m_bpBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d("BluetoothPlugin", "Action: " + action);
        // Each branch leaves exactly one PluginResult here, sent once after the if chain; execute
        // returns true for every action and answers unknown ones with INVALID_ACTION.
        PluginResult result;

        if (ACTION_ENABLE.equals(action)) {
            try {
                // Turns on the visibility callback in the receiver's state-change branch.
                enabledByApplication = true;
                JSONObject jo = new JSONObject();
                // The reply is an object such as {"bluetoothAddress": <adapter address>,
                // "bluetoothName": <adapter name>}.
                jo.put("bluetoothAddress", m_bluetoothAdapter.getAddress());
                jo.put("bluetoothName", m_bluetoothAdapter.getName());
                result = new PluginResult(PluginResult.Status.OK, jo);
            } catch (Exception e) {
                Log.e("BluetoothPlugin", "Error enabling bluetooth. Error message:" + e.getMessage());
                result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            }
        } else if (ACTION_ISENABLED.equals(action)) {
            result = new PluginResult(PluginResult.Status.OK, true);
        } else if (ACTION_DISABLE.equals(action)) {
            try {
                // Stops the visibility callback in the receiver.
                enabledByApplication = false;
                result = new PluginResult(PluginResult.Status.OK);
            } catch (Exception e) {
                Log.e("BluetoothPlugin", "Error disabling bluetooth. Error message:" + e.getMessage());
                result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            }
        } else if (ACTION_GETADDRESS.equals(action)) {
            try {
                result = new PluginResult(PluginResult.Status.OK, m_bluetoothAdapter.getAddress());
            } catch (Exception e) {
                Log.e("BluetoothPlugin", "Error getting device address. Error message:" + e.getMessage());
                result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            }
        } else if (ACTION_GETNAME.equals(action)) {
            try {
                result = new PluginResult(PluginResult.Status.OK, m_bluetoothAdapter.getName());
            } catch (Exception e) {
                Log.e("BluetoothPlugin", "Error getting device name. Error message:" + e.getMessage());
                result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
            }
        } else if (ACTION_DISCOVERDEVICES.equals(action)) {
            try {
                //Discovery is not available if Bluetooth is not enabled
                if (!m_bluetoothAdapter.isEnabled()) {
                    // The flag is set before enable() so that a state broadcast arriving during
                    // the call still clears it. This thread then spins until the receiver sees the
                    // adapter enabled or off again, unless enable() is refused.
                    m_enablingForDiscovery = true;
                    // enable() returns false when the request cannot start; dropping the flag lets
                    // the spin below end at once, and the next check then reports error "1".
                    if (!m_bluetoothAdapter.enable()) {
                        m_enablingForDiscovery = false;
                    }
                    while (m_enablingForDiscovery) {
                    }
                }

                //Start Discovery on Bluetooth adaptor
                if (!m_bluetoothAdapter.isEnabled()) {
                    // Error "1" means the adapter is still not enabled after the attempt to switch
                    // it on.
                    result = new PluginResult(PluginResult.Status.ERROR, "1");
                } else {
                    m_discoveredDevices = new JSONArray();
                    // Bluetooth discovery cancelled first
                    if (m_bluetoothAdapter.isDiscovering()) {
                        // m_cancelledDiscovery is true only if the cancel was accepted, and only
                        // then is the old scan's finished broadcast skipped. For example, when a
                        // scan runs and the cancel succeeds, the first finished broadcast is
                        // ignored and the second one, from the scan started below, answers this
                        // call.
                        m_cancelledDiscovery = m_bluetoothAdapter.cancelDiscovery();
                    }

                    //Start Discover
                    Log.i("BluetoothPlugin", "Discovering devices...");
                    m_bluetoothAdapter.startDiscovery();

                    //Keep reference of callback to send back list of devices after finish
                    discoveryServicesCallbackId = callbackContext.getCallbackId();
                    // NO_RESULT with keepCallback leaves the JavaScript callback open, so
                    // processDiscoveredDevices can answer it later through the stored id.
                    result = new PluginResult(PluginResult.Status.NO_RESULT);
                    //Super important to set keepCallback
                    result.setKeepCallback(true);
                }
            } catch (Exception e) {
                Log.d("BluetoothPlugin", "DiscoveredDevices error:" + e.getMessage());
                // Any exception in the discover path, such as one thrown by an adapter call,
                // produces an ERROR with no message.
                result = new PluginResult(PluginResult.Status.ERROR);
            }
        } else if (ACTION_STOP_DISCOVERDEVICES.equals(action)) {
            // Starts as true so that a stop with no scan running answers OK true. Stopping does
            // not clear discoveryServicesCallbackId, so the finished broadcast that follows a
            // cancel still answers a pending discoverDevices call with the devices found so far.
            boolean cancelled = true;
            try {
                //Stop discovering the devices
                Log.d("BluetoothPlugin", "Stop Discovering Bluetooth Devices...");
                if (m_bluetoothAdapter.isDiscovering()) {
                    Log.i("BluetoothPlugin", "Stop discovery...");
                    cancelled = m_bluetoothAdapter.cancelDiscovery();
                }
                Log.d("BluetoothPlugin", "Stop Discovering devices returning result:" + cancelled);
                result = new PluginResult(PluginResult.Status.OK, cancelled);
            } catch (Exception e) {
                Log.d("BluetoothPlugin", "Stop Discovering devices error:" + e.getMessage());
                result = new PluginResult(PluginResult.Status.ERROR);
            }
        } else {
            result = new PluginResult(PluginResult.Status.INVALID_ACTION);
        }

        callbackContext.sendPluginResult(result);
        return true;
    }

    /**
     * Sends the collected list once and clears the callback id, so a later finished broadcast with
     * nobody waiting sends nothing and returns null.
     */
    private PluginResult processDiscoveredDevices() {
        final PluginResult result;
        if (discoveryServicesCallbackId != null) {
            Log.d("BluetoothPlugin", "DiscoveredDevices: " + m_discoveredDevices.length());
            result = new PluginResult(PluginResult.Status.OK, m_discoveredDevices);
            webView.sendPluginResult(result, discoveryServicesCallbackId);
            result.setKeepCallback(false);
            discoveryServicesCallbackId = null;
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled; every other activity result is ignored.
        if (requestCode == 1) {
            m_stateChanging = false;
        }
    }

    @Override
    public void onDestroy() {
        Log.d("BluetoothPlugin", "Destroy called");
        // The field is cleared only after a successful unregister, so a second onDestroy skips the
        // call, while a failed unregister leaves the receiver in place for a later attempt.
        if (m_bpBroadcastReceiver != null) {
            try {
                cordova.getActivity().unregisterReceiver(m_bpBroadcastReceiver);
                m_bpBroadcastReceiver = null;
            } catch (Exception e) {
                Log.e("BluetoothPlugin", "Error unregistering bluetooth receiver: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Updates the plugin's shared fields from broadcasts while discoverDevices may be reading them
     * on the thread that runs execute; this is why the flags it clears for that loop are volatile.
     */
    private class BPBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice bdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                try {
                    //Obtain the bluetooth device class
                    int deviceClass = bdevice.getBluetoothClass().getDeviceClass();
                    //Filter palm-size PDAs, handheld PDAs and smartphones only
                    if (deviceClass == BluetoothClass.Device.COMPUTER_PALM_SIZE_PC_PDA ||
                            deviceClass == BluetoothClass.Device.COMPUTER_HANDHELD_PC_PDA ||
                            deviceClass == BluetoothClass.Device.PHONE_SMART) {
                        Log.d("BluetoothPlugin", "Found device class: " + deviceClass + ", deviceName:" + bdevice.getName() + ", deviceAddress:" + bdevice.getAddress());
                        JSONObject jo = new JSONObject();
                        jo.put("name", bdevice.getName());
                        jo.put("address", bdevice.getAddress());
                        // Covers a found broadcast that arrives before any discoverDevices call
                        // has created the list, such as one from a scan started outside this
                        // plugin.
                        if (m_discoveredDevices == null) {
                            m_discoveredDevices = new JSONArray();
                        }
                        m_discoveredDevices.put(jo);
                    }
                } catch (JSONException jsone) {
                    Log.e("BluetoothPlugin", "Error creating json for device found. Error message:" + jsone.getMessage());
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {

            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // A skipped finished broadcast clears the flag, so exactly one broadcast is
                // swallowed for each accepted cancel.
                if (m_cancelledDiscovery) {
                    m_cancelledDiscovery = false;
                } else {
                    processDiscoveredDevices();
                }
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // Runs on every state broadcast, including intermediate ones, because only the
                // adapter's current state is checked.
                if (!m_bluetoothAdapter.isEnabled()) {
                    m_disabling = false;
                }
                // Intermediate states such as turning on leave the flag set, so the discover loop
                // keeps waiting until the adapter is fully on or fully off.
                if (m_bluetoothAdapter.isEnabled() || m_bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                    m_enablingForDiscovery = false;
                }
                if (enabledByApplication) {
                    // The page is called only when the adapter is not both connectable and
                    // discoverable.
                    if (m_bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
                        try {
                            webView.sendJavascript("callbackBluetoothVisibility()");
                        } catch (Exception e) {
                            Log.e("BluetoothPlugin", e.getMessage());
                        }
                    }
                }
            }
        }
    }
}
