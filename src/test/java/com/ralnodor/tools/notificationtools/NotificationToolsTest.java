/*
 * Checks under Robolectric what NotificationTools posts to the shadow NotificationManager. Lock
 * notifications are ongoing, never auto-cancel and may carry a progress bar; unlock notifications
 * auto-cancel and open an activity named relative to the app package; cancelNotification removes a
 * single id. Each notification is looked up by the id passed in.
 */
package com.ralnodor.tools.notificationtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class NotificationToolsTest {

    private static final int ICON = android.R.drawable.stat_notify_chat;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow sees every notify and cancel made through the application's NotificationManager.
     */
    private final NotificationTools tools = NotificationTools.getInstance(context);
    private final ShadowNotificationManager posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void lockNotificationIsOngoingWithOptionalProgress() {
        tools.SendLockNotification(context, 1, "ticker", "Plain", ICON, "no bar");
        // The longer overload adds a progress flag, a max and a current value; 120 and 30 make a
        // bar a quarter full.
        tools.SendLockNotification(context, 2, "ticker", "Loading", "a quarter", ICON, true, 120, 30);

        Notification plain = posted.getNotification(1);
        assertEquals("Plain", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("no bar", plain.extras.getString(Notification.EXTRA_TEXT));
        // Without the progress arguments no bar is set, so max reads 0.
        assertEquals(0, plain.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        Notification loading = posted.getNotification(2);
        assertEquals(120, loading.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(30, loading.extras.getInt(Notification.EXTRA_PROGRESS));
        for (Notification notification : new Notification[]{plain, loading}) {
            assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            assertEquals(0, notification.flags & Notification.FLAG_AUTO_CANCEL);
        }
    }

    @Test
    public void unlockNotificationAutoCancelsAndOpensTheNamedActivity() {
        HashMap<String, String> extras = new HashMap<>();
        extras.put("orderId", "17");
        // The class name is given without the package; the test expects it prefixed with the app
        // package and a dot, and the map copied into string extras.
        tools.SendUnLockNotification(context, 3, false, false, "ticker", "Order", "shipped", ICON, "ui.OrderActivity", extras);
        tools.SendUnLockNotification(context, 4, "ticker", "News", "read me", ICON);

        Notification order = posted.getNotification(3);
        assertTrue((order.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent opens = shadowOf(order.contentIntent).getSavedIntent();
        assertEquals(context.getPackageName() + ".ui.OrderActivity", opens.getComponent().getClassName());
        assertEquals("17", opens.getStringExtra("orderId"));
        Intent plain = shadowOf(posted.getNotification(4).contentIntent).getSavedIntent();
        // The short overload's intent has no component and no extras.
        assertNull(plain.getComponent());
        assertNull(plain.getExtras());
    }

    @Test
    public void cancelNotificationRemovesOnlyThatAppId() {
        tools.SendLockNotification(context, 5, "ticker", "First", ICON, "stays");
        tools.SendUnLockNotification(context, 6, "ticker", "Second", "goes", ICON);
        // One lock and one unlock notification are posted, and only id 6 goes, so cancel works by
        // id and not by kind.
        tools.cancelNotification(6);

        assertNull(posted.getNotification(6));
        assertNotNull(posted.getNotification(5));
    }
}
