/*
 * Posts a system notification with a message sent from JavaScript, but only while the main
 * activity is missing or in the background. execute reads the text from args[0], checks
 * DallyaActivity.eInstance, and if needed calls generateNotification, which builds a notification
 * that reopens DallyaActivity when tapped. The reply is OK "OK" whether or not a notification was
 * shown, and ERROR "NotOK" when the arguments cannot be read.
 */
package org.apache.cordova.plugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.orvaal.dallya.DallyaActivity;
import com.orvaal.dallya.R;

import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

//This is the class that implements the local notification trough Android Notification System.
public class LocalNotificationPlugin extends CordovaPlugin {
    // Supported actions
    private static final String ACTION_ADD_NOTIFICATION = "addNotification";

    /**
     * Hides the field inherited from CordovaPlugin; initialize sets both this one and the
     * inherited webView.
     */
    private CordovaInterface cordova = null;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.cordova = cordova;
        this.webView = webView;
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d("LocalNotificationPlugin", "Action: " + action);
        PluginResult pluginResult;
        if (ACTION_ADD_NOTIFICATION.equals(action)) {
            try {
                // An empty args array makes getString(0) throw JSONException, which is answered
                // with "NotOK".
                String message = args.getString(0);
                //Generate Notification only when application is on background, otherwise don't show notification,
                // since the queue refresh will be showed for the new notification.
                if (DallyaActivity.eInstance == null ||
                        !DallyaActivity.eInstance.isInForeground()) {
                    // A null eInstance also counts as "not in foreground", so a notification is
                    // still posted when no activity instance exists.
                    generateNotification(cordova.getActivity(), message);
                }
                pluginResult = new PluginResult(PluginResult.Status.OK, "OK");
            } catch (JSONException e) {
                pluginResult = new PluginResult(PluginResult.Status.ERROR, "NotOK");
            }
        } else {
            pluginResult = new PluginResult(PluginResult.Status.INVALID_ACTION);
        }
        callbackContext.sendPluginResult(pluginResult);
        return true;
    }

    /**
     * Issues a notification to inform the user that they have received pending notifications
     */
    private static void generateNotification(Context context, String msg) {
        int icon = R.drawable.ic_dallya_gcm;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        String title = context.getString(R.string.app_name);

        //Invoke main activity of the application and put flags
        Intent notificationIntent = new Intent(context, DallyaActivity.class);

        // CLEAR_TOP with SINGLE_TOP reuses a running DallyaActivity: any activities above it are
        // cleared, and the existing instance gets the intent through onNewIntent instead of a new
        // instance being created.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Auto-cancel removes the notification once it is tapped; it uses the default vibration
        // and sound and carries the time it was posted.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(msg).setAutoCancel(true).setWhen(when).setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, so all of them open the same activity intent.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The notification is then posted under an id made by casting the high 64 bits of a random
        // UUID to int, so successive calls normally get different ids and do not replace one
        // another.
        builder.setContentIntent(intent);

        // notify
        notificationManager.notify((int) UUID.randomUUID().getMostSignificantBits(), builder.build());
    }

    @Override
    public void onDestroy() {
        // Nothing is held that needs releasing; destroy is only logged.
        Log.d("LocalNotificationPlugin", "Destroy called");
    }
}
