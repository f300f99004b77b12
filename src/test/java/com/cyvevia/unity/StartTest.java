package com.cyvevia.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: the launcher opens MainActivity, the service runs in the foreground, the login screen opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppHost host = new AppHost();

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void launcherStartsServiceInForegroundAndOpensLogin() {
        host.start();
        host.until("login screen", 10000, () -> host.top() instanceof LoginActivity);
        assertEquals(View.VISIBLE, host.view(R.id.login_form).getVisibility());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(host.app.getString(R.string.notification_title), shadowOf(n).getContentTitle().toString());
        assertEquals(MainActivity.class.getName(), host.stack.getLast().get().getClass().getName());
    }
}
