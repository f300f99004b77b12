/*
 * Checks that the watch listener service starts MainActivity as a new task for the start path and
 * for no other path. It then feeds watch messages to a logged-in MainActivity and reads their
 * effect in alice's keepalives and audio counts.
 */
package com.cyvevia.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J21: the watch starts the app through the listener service; the watch's messages change talk and masks. */
public class WearTest extends JobBase {
    /**
     * Hands a made-up watch message straight to the top activity, which must be MainActivity, then
     * pumps once so the work it posts runs.
     */
    private void watchSays(String path, String data) {
        ((MainActivity) host.top()).onMessageReceived(AppHost.watchMessage(path, data));
        host.pump(0);
    }

    @Test
    public void watchStartsTheAppAndDrivesTalkAndMasks() throws Exception {
        WearMessageListenerService listener = Robolectric.buildService(WearMessageListenerService.class).create().get();
        // An unknown path starts no activity.
        listener.onMessageReceived(AppHost.watchMessage("/other", ""));
        assertNull(shadowOf(host.app).peekNextStartedActivity());
        listener.onMessageReceived(AppHost.watchMessage("/START_ACTIVITY", ""));
        Intent started = shadowOf(host.app).peekNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        startServer(config());
        startApp();
        // startApp is expected to open the app with the very intent the listener started.
        assertEquals("the app opened with the watch's request", started, host.stack.getLast().get().getIntent());
        login("alice", "alpha1");
        // The data 0302 is expected to show up in the keepalive as rx 0x02 tx 0x03.
        watchSays("/button_state", "0302");
        host.until("the watch's masks in the keepalive", 5000,
                () -> String.valueOf(server.lastKeepalive("alice")).contains("rx 0x02 tx 0x03"));
        watchSays("/talk_button_state", "02");
        host.until("talking from the watch", 5000, () -> server.audioPacketsFrom("alice") > 10);
        // 01 stops talking; after a pause the packet count must stay level.
        watchSays("/talk_button_state", "01");
        host.pump(500);
        int stopped = server.audioPacketsFrom("alice");
        host.pump(600);
        assertEquals(stopped, server.audioPacketsFrom("alice"));
        // the watch asks for the button state; the answer goes to the connected nodes, which this host has none of
        watchSays("/start_activity", "");
        watchSays("/button_state", "03");
        host.pump(1200);
        // The later mask message, 03, sets the transmit mask to 3.
        assertEquals(3, server.lastKeepalive("alice").transmitMask);
    }
}
