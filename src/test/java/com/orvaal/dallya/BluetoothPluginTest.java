/*
 * Checks how BluetoothPlugin answers the page for adapter info, device discovery and visibility,
 * with Robolectric's shadows playing the adapter and its broadcasts. Each answer reads "S01" for
 * success, "F09" for error or "F07" for an invalid action, then the callback id, then the payload:
 * "s" for a string, "t" for true, "J" for a script for the page to run. The number in a callback
 * id counts the exec calls made so far in the test. An empty exec result means the answer is held
 * back, and poll picks it up after later broadcasts.
 */
package com.orvaal.dallya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class BluetoothPluginTest extends StartedAppTest {
    /**
     * The test sets values on this default adapter through its shadow and checks what the plugin
     * reports from it.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // Robolectric queues a broadcast on the main looper, so idling it is what delivers the
        // intent to the plugin's receivers before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Broadcasts ACTION_FOUND for a device with the given name, address and class, as the adapter
     * does during a scan.
     */
    private void found(String name, String address, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void adapterInfoActionsAnswerTheAdaptersValues() throws Exception {
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        adapter.setName("Dallya phone");
        assertEquals(List.of("S01 BluetoothPlugin1 {\"bluetoothAddress\":\"00:11:22:33:44:55\",\"bluetoothName\":\"Dallya phone\"}"),
                exec("BluetoothPlugin", "enable", "[]"));
        assertEquals(List.of("S01 BluetoothPlugin2 s00:11:22:33:44:55"), exec("BluetoothPlugin", "getAddress", "[]"));
        assertEquals(List.of("S01 BluetoothPlugin3 sDallya phone"), exec("BluetoothPlugin", "getName", "[]"));
        assertEquals(List.of("S01 BluetoothPlugin4 t"), exec("BluetoothPlugin", "isEnabled", "[]"));
        assertEquals(List.of("S01 BluetoothPlugin5 sOK"), exec("BluetoothPlugin", "disable", "[]"));
    }

    @Test
    public void withoutAnAdapterInfoActionsAnswerError() throws Exception {
        // With Bluetooth unsupported there is no default adapter, so the call fails. Only the
        // status and callback id are checked, not the error text.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertTrue(exec("BluetoothPlugin", "getAddress", "[]").get(0).startsWith("F09 BluetoothPlugin1 "));
    }

    @Test
    public void discoverDevicesSendsThePhonesFoundWhenDiscoveryFinishes() throws Exception {
        shadowOf(adapter).setEnabled(false);
        // The runnable runs on every pass of exec's wait loop. Once the plugin has switched the
        // adapter on, each pass broadcasts STATE_ON until the call returns.
        assertEquals(List.of(), exec("BluetoothPlugin", "discoverDevices", "[]", () -> {
            if (adapter.isEnabled()) {
                try {
                    // The adapter takes a moment to report that it is on.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            }
        }));
        assertTrue(adapter.isDiscovering());
        found("Phone", "AA:BB:CC:DD:EE:01", BluetoothClass.Device.PHONE_SMART);
        found("Headset", "AA:BB:CC:DD:EE:02", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Only the phone is reported, because the headset's audio class is left out. The answer
        // goes to callback 1, held back since the first exec.
        assertEquals(List.of("S01 BluetoothPlugin1 [{\"name\":\"Phone\",\"address\":\"AA:BB:CC:DD:EE:01\"}]"), poll());

        exec("BluetoothPlugin", "discoverDevices", "[]");
        // Callback 2 was the second scan, which this call stops.
        assertEquals(List.of("S01 BluetoothPlugin3 t"), exec("BluetoothPlugin", "stopDiscoverDevices", "[]"));
        assertFalse(adapter.isDiscovering());
    }

    @Test
    public void discoverDevicesAnswersError1WhenTheAdapterFailsToTurnOn() throws Exception {
        shadowOf(adapter).setEnabled(false);
        // Setting the state back to off makes isEnabled false, so the runnable broadcasts
        // STATE_OFF only once, and the plugin answers error "1".
        assertEquals(List.of("F09 BluetoothPlugin1 s1"), exec("BluetoothPlugin", "discoverDevices", "[]", () -> {
            if (adapter.isEnabled()) {
                shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
                broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
            }
        }));
    }

    @Test
    public void aSecondDiscoverDevicesIsAnsweredByItsOwnScanNotTheCancelledOne() throws Exception {
        shadowOf(adapter).setEnabled(true);
        exec("BluetoothPlugin", "discoverDevices", "[]");
        exec("BluetoothPlugin", "discoverDevices", "[]");
        // The first scan, cancelled by the second call, reports that it finished.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals(List.of(), poll());
        found("Phone", "AA:BB:CC:DD:EE:01", BluetoothClass.Device.PHONE_SMART);
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Callback 2 is the second call, the one still waiting.
        assertEquals(List.of("S01 BluetoothPlugin2 [{\"name\":\"Phone\",\"address\":\"AA:BB:CC:DD:EE:01\"}]"), poll());
    }

    @Test
    public void stateChangesAfterEnableCallTheVisibilityCallbackUntilDiscoverable() throws Exception {
        exec("BluetoothPlugin", "disable", "[]");
        // These STATE_CHANGED broadcasts carry no extra state. What is posted depends only on
        // whether enable or disable came last and on the scan mode.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertEquals(List.of(), poll());
        exec("BluetoothPlugin", "enable", "[]");
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertEquals(List.of("JcallbackBluetoothVisibility()"), poll());
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertEquals(List.of(), poll());
    }
}
