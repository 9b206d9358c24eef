/*
 * Checks how MyFirebaseMessagingService turns an FCM RemoteMessage into a system notification. A
 * static foreground flag decides whether one is posted. Both notification-style and data-only
 * payloads end up on the "fcm_default_channel" channel, opening MainActivity with the message data
 * as extras. The @After hook resets the flag, because its static value would otherwise carry into
 * the next test.
 */
package com.ixvabex.island;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Creating the service is expected to create the high-importance notification channel checked
     * below.
     */
    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    private final NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void background() {
        MyFirebaseMessagingService.setAppInForeground(false);
    }

    /**
     * Builds the raw bundle FCM would deliver. "gcm.n.e" marks a notification message carrying
     * gcm.notification.* fields; otherwise title and body travel as plain data keys. The extra
     * "gift" key checks that data reaches the tap intent.
     */
    private static RemoteMessage message(boolean notification, String title, String body) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "1234567890");
        bundle.putString("gift", "42");
        if (notification) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.notification.title", title);
            bundle.putString("gcm.notification.body", body);
        } else {
            bundle.putString("title", title);
            bundle.putString("body", body);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void showsNotificationOnlyInBackground() {
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("fcm_default_channel").getImportance());
        MyFirebaseMessagingService.setAppInForeground(true);
        service.onMessageReceived(message(true, "Harvest", "Your crops are ready"));
        // While the app is in the foreground, nothing is posted.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        MyFirebaseMessagingService.setAppInForeground(false);
        service.onMessageReceived(message(true, "Harvest", "Your crops are ready"));
        Notification shown = shadowOf(manager).getNotification(0);
        assertEquals("fcm_default_channel", shown.getChannelId());
        assertEquals("Harvest", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crops are ready", shown.extras.getString(Notification.EXTRA_TEXT));
        // The content intent carries the message's data keys and targets MainActivity.
        assertEquals("42", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("gift"));
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void showsDataOnlyMessageWithAppNameFallback() {
        // A null title in a data-only message falls back to the app's name.
        service.onMessageReceived(message(false, null, "A visitor came"));
        Notification shown = shadowOf(manager).getNotification(0);
        assertNotNull(shown);
        assertEquals("小岛", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A visitor came", shown.extras.getString(Notification.EXTRA_TEXT));
    }
}
