/*
 * Checks that the messaging service turns an incoming message that carries a notification block
 * into exactly one posted system notification. The message is built from a plain Bundle and handed
 * straight to onMessageReceived on a service set up by Robolectric. The test then reads
 * Robolectric's NotificationManager shadow back to check the notification's title and text.
 */
package com.veldevik.veldevik.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    @Test
    public void aMessageWithANotificationBlockPostsItsTitleAndText() {
        // RemoteMessage reads its notification from these string entries, and the title and body
        // set here are the values asserted at the end.
        Bundle bundle = new Bundle();
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.notification.title", "Payment received");
        bundle.putString("gcm.notification.body", "UGX 5,000 from Jane");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification is required, so a duplicate or a missing notification fails
        // here before the extras at index 0 are read.
        assertEquals(1, posted.size());
        assertEquals("Payment received", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("UGX 5,000 from Jane", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
