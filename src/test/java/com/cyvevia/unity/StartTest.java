package com.cyvevia.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J1: the launcher opens MainActivity, the service runs in the foreground, the login screen opens. */
public class StartTest extends JobBase {
    @Test
    public void launcherStartsServiceInForegroundAndOpensLogin() throws Exception {
        startApp();
        assertEquals(View.VISIBLE, host.view(R.id.login_form).getVisibility());
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals(host.app.getString(R.string.notification_title), shadowOf(n).getContentTitle().toString());
        assertEquals(MainActivity.class.getName(), host.stack.getLast().get().getClass().getName());
        // the host has Play services: no error dialog at start, nor when the main screen comes back
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        startServer(withoutCompanies(config()));
        login("alice", "alpha1");
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void serviceStartsWithoutStickyHeadsetState() {
        // a phone with no headset jack and no SCO change since boot: no sticky broadcast to return
        UnityService service = Robolectric.buildService(UnityService.class).create().get();
        assertFalse(service.bluetoothHeadsetOn);
        service.onDestroy();
    }
}
