/*
 * Checks LocalNotificationPlugin's addNotification, which posts only when the activity is not in
 * the foreground, and its answers for a missing text or an unknown action.
 */
package com.orvaal.dallya;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

public class LocalNotificationPluginTest extends StartedAppTest {
    @Test
    public void addNotificationPostsOnlyWhenTheAppIsNotInTheForeground() throws Exception {
        ShadowNotificationManager notifications = shadowOf(activity.getSystemService(NotificationManager.class));
        assertEquals(List.of("S01 LocalNotificationPlugin1 sOK"),
                exec("LocalNotificationPlugin", "addNotification", "[\"New message\"]"));
        // setup left the activity resumed, so isInForeground is true. The call still answers OK,
        // but nothing is posted.
        assertEquals(0, notifications.size());

        // Pausing runs onPause, which clears the foreground flag.
        controller.pause();
        assertEquals(List.of("S01 LocalNotificationPlugin2 sOK"),
                exec("LocalNotificationPlugin", "addNotification", "[\"New message\"]"));
        exec("LocalNotificationPlugin", "addNotification", "[\"Another\"]");
        // Two texts give two notifications, so the second does not replace the first.
        assertEquals(2, notifications.size());
        // The manager keeps no order; the notification is picked by its text.
        Notification notification = notifications.getAllNotifications().stream()
                .filter(posted -> "New message".equals(posted.extras.getString(Notification.EXTRA_TEXT)))
                .findFirst().get();
        assertEquals("Dallya", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_dallya_gcm, notification.getSmallIcon().getResId());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping the notification opens DallyaActivity.
        assertEquals(DallyaActivity.class.getName(), tap.getComponent().getClassName());

        assertEquals(List.of("F09 LocalNotificationPlugin4 sNotOK"),
                exec("LocalNotificationPlugin", "addNotification", "[]"));
        assertEquals(List.of("F07 LocalNotificationPlugin5 sInvalid action"),
                exec("LocalNotificationPlugin", "remove", "[]"));
        // Neither failing call posted anything, so the count is still 2.
        assertEquals(2, notifications.size());
    }
}
