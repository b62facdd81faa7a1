package com.orvaal.dallya;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts DallyaActivity as Android does and talks to it as the page's cordova.js does, through
 * Cordova's bridge. Robolectric plays the device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedAppTest {
    protected static final String PAGE = "https://localhost/index.html";

    protected ActivityController<DallyaActivity> controller;
    protected DallyaActivity activity;
    protected SystemWebView webView;
    private CordovaBridge bridge;
    private String secret;
    private int callbacks = 0;

    @Before
    public void startApp() throws Exception {
        controller = Robolectric.buildActivity(DallyaActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(100);
        // The WebView reports the page loaded; its cordova.js then enables the bridge, with
        // messages to the page kept until it polls.
        shadowOf((WebView) webView).getWebViewClient().onPageStarted(webView, PAGE, null);
        shadowOf((WebView) webView).getWebViewClient().onPageFinished(webView, PAGE);
        Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
        field.setAccessible(true);
        bridge = (CordovaBridge) field.get(webView.getCordovaWebView().getEngine());
        secret = bridge.promptOnJsPrompt(PAGE, "", "gap_init:0");
    }

    /**
     * The page's cordova.exec(service, action, args): runs on a bridge thread while the main thread
     * goes on, and returns the messages that the call hands back to the page.
     */
    protected List<String> exec(String service, String action, String args) throws Exception {
        return exec(service, action, args, () -> { });
    }

    /**
     * As exec, with the device doing its part on the main thread while the call waits.
     */
    protected List<String> exec(String service, String action, String args, Runnable device) throws Exception {
        String call = "gap:" + new JSONArray().put(Integer.parseInt(secret)).put(service).put(action)
                .put(service + ++callbacks);
        String[] reply = new String[1];
        Thread bridgeThread = new Thread(() -> reply[0] = bridge.promptOnJsPrompt(PAGE, args, call));
        bridgeThread.setDaemon(true);
        bridgeThread.start();
        long deadline = System.currentTimeMillis() + 30000;
        while (bridgeThread.isAlive()) {
            assertTrue(service + "." + action + " did not return", System.currentTimeMillis() < deadline);
            device.run();
            shadowOf(Looper.getMainLooper()).idle();
            bridgeThread.join(10);
        }
        return unpack(reply[0]);
    }

    /**
     * The messages that wait for the page's next poll.
     */
    protected List<String> poll() {
        return unpack(bridge.promptOnJsPrompt(PAGE, "0", "gap_poll:" + secret));
    }

    /**
     * Splits the bridge's "length message" packing into messages, such as "S01 callbackId sOK".
     */
    private static List<String> unpack(String packed) {
        List<String> messages = new ArrayList<>();
        for (int at = 0; at < packed.length() && packed.charAt(at) != '*'; ) {
            int space = packed.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(packed.substring(at, space));
            messages.add(packed.substring(space + 1, end));
            at = end;
        }
        return messages;
    }
}
