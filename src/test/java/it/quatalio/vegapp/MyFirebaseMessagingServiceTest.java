/*
 * Checks how MyFirebaseMessagingService handles a new push token and incoming messages. A new
 * token is saved to preferences and read back through the service's own getter. A message with a
 * notification part is shown on the FCM channel with a tap intent for MainActivity, while a
 * data-only message, or any message when the notification permission is denied, shows nothing.
 */
package it.quatalio.vegapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import it.quatalio.vegapp.utils.Constants;
import it.quatalio.vegapp.utils.SPHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private MyFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // setupService runs onCreate, giving the service a context for preferences and the
        // notification manager.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void newTokenIsStored() {
        service.onNewToken("token-2");
        assertEquals("token-2", SPHelper.getValue(service, "fcmToken", ""));
        assertEquals("token-2", MyFirebaseMessagingService.getStoredToken(service));
    }

    @Test
    public void notificationMessageIsShownAndOpensMainActivity() {
        // POST_NOTIFICATIONS is granted first; the third test shows that without it nothing is
        // posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message("Nuovo ordine", "Ordine 42 confermato"));

        // 101 is the id the service posts under; a null here means nothing was shown.
        Notification shown = notifications.getNotification(101);
        assertEquals(Constants.FCM_CHANNEL, shown.getChannelId());
        assertEquals("Nuovo ordine", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ordine 42 confermato", shown.extras.getString(Notification.EXTRA_TEXT));
        // The content intent is a PendingIntent whose saved intent targets MainActivity, so
        // tapping the notification opens the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void dataOnlyMessageOrMissingPermissionShowsNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Bundle data = new Bundle();
        data.putString("ordine", "42");
        // A message with only data keys has no title or body, and nothing is shown for it.
        service.onMessageReceived(new RemoteMessage(data));
        assertTrue(notifications.getAllNotifications().isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(message("Nuovo ordine", "Ordine 42 confermato"));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    /**
     * Puts title and body under a nested "notification" bundle, the shape these tests use for a
     * notification message as opposed to a data-only one.
     */
    private static RemoteMessage message(String title, String body) {
        Bundle notification = new Bundle();
        notification.putString("title", title);
        notification.putString("body", body);
        Bundle bundle = new Bundle();
        bundle.putBundle("notification", notification);
        return new RemoteMessage(bundle);
    }
}
