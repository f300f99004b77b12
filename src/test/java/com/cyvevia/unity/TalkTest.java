/*
 * Tests talk, channel selection and receive on the radial control, logging in through loginAs.
 * Results are checked in MainActivity's fields and images and in the stub server's keepalives and
 * audio counts, with Bob as a Peer that talks or counts received packets. The talk hub is held,
 * tapped twice to latch, or left running by continuous talk mode toggled in settings. Wedges set
 * cumulative masks, solo and priority, and the server's allowed masks cap what is sent.
 */
package com.cyvevia.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.cyvevia.lowlatency.LOWLATENCY;

import org.junit.Test;

/** J9 talk, J10 channels, J11 receive; the hit test, latch timing and allowed masks they rest on. */
public class TalkTest extends JobBase {
    static final int DOWN = MotionEvent.ACTION_DOWN, UP = MotionEvent.ACTION_UP;
    static final MainActivity.talkButtonStates NORMAL = MainActivity.talkButtonStates.normal;

    /**
     * Touches the point that wedge returns for w at 0.73, so a DOWN followed by an UP is a hold on
     * that wedge.
     */
    void hold(int w, int action) {
        float[] p = wedge(w, 0.73);
        host.touch(R.id.buttonTalk, action, p[0], p[1]);
    }

    MainActivity loginAs(String user, String password) throws Exception {
        // Starts the server only once per test and the app only when the login screen is not on
        // top, so a second login after logout reuses both.
        if (server == null) startServer(withoutCompanies(config()));
        if (!(host.top() instanceof LoginActivity)) startApp();
        MainActivity main = login(user, password);
        host.until("allowed masks", 5000, () -> main.allowedTransmitMask != 0);
        return main;
    }

    void keepaliveHas(String user, int transmit, int receive) {
        // The null check lets the wait begin before the user's first keepalive.
        host.until("masks " + transmit + "/" + receive + " in keepalive", 5000, () -> server.lastKeepalive(user) != null
                && server.lastKeepalive(user).transmitMask == transmit && server.lastKeepalive(user).receiveMask == receive);
    }

    /** Logs in and taps the talk wedge of channel 1, which selects its listen wedge too. */
    MainActivity onChannelOne() throws Exception {
        MainActivity main = loginAs("alice", "alpha1");
        tapWedge(0);
        keepaliveHas("alice", 1, 1);
        return main;
    }

    void stopsSending() {
        // A 300 ms pause lets audio already under way drain, and the count must then stay the same
        // for 600 ms.
        host.pump(300);
        int n = server.audioPacketsFrom("alice");
        host.pump(600);
        assertEquals("no more audio", n, server.audioPacketsFrom("alice"));
    }

    @Test
    public void hubTalksWhileHeldLatchesOnDoubleTapAndRunsInContinuousMode() throws Exception {
        MainActivity main = onChannelOne();
        try (Peer bob = new Peer(server.port(), "bob", "bravo2")) {
            host.touch(R.id.buttonTalk, DOWN, -1, -1);
            host.until("audio at bob", 5000, () -> bob.count(2) > 5);
            assertEquals(MainActivity.talkButtonStates.talking, main.talkButtonState);
            host.touch(R.id.buttonTalk, UP, -1, -1);
            assertEquals(NORMAL, main.talkButtonState);
            stopsSending();

            host.tap(R.id.buttonTalk, -1, -1);
            // Two taps latch talk into the voxing state, and a third tap unlatches it.
            host.tap(R.id.buttonTalk, -1, -1);
            assertEquals(MainActivity.talkButtonStates.voxing, main.talkButtonState);
            int before = bob.count(2);
            host.until("latched audio at bob", 5000, () -> bob.count(2) > before + 5);
            host.tap(R.id.buttonTalk, -1, -1);
            assertEquals(NORMAL, main.talkButtonState);
            stopsSending();

            toggleContinuousTalk();
            int talked = bob.count(2);
            host.until("continuous audio at bob", 5000, () -> bob.count(2) > talked + 20);
            // In continuous mode a tap does not stop audio, so more than 10 further packets must
            // follow it.
            host.tap(R.id.buttonTalk, -1, -1);
            int tapped = bob.count(2);
            host.until("still talking after a tap", 5000, () -> bob.count(2) > tapped + 10);
            toggleContinuousTalk();
            stopsSending();
        }
    }

    void toggleContinuousTalk() throws Exception {
        host.click(R.id.buttonSettings);
        host.until("settings", 5000, () -> host.top() instanceof SetPreferenceActivity);
        ((PreferenceFragmentCompat) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).findPreference("constantTalkMode").performClick();
        host.command("back");
        host.until("main screen", 5000, () -> host.top() instanceof MainActivity);
    }

    @Test
    public void wedgesSetMasksSoloAndPriority() throws Exception {
        MainActivity main = onChannelOne();
        assertEquals(R.drawable.unity_radial_talk01, image(R.id.radial_talkwedges));
        // Tapping wedges 1 and 8 gives transmit 3 and receive 7.
        tapWedge(1);
        tapWedge(8);
        keepaliveHas("alice", 3, 7);
        assertEquals(R.drawable.unity_radial_talk03, image(R.id.radial_talkwedges));
        assertEquals(R.drawable.unity_radial_listen07, image(R.id.radial_listenwedges));
        try (Peer bob = new Peer(server.port(), "bob", "bravo2")) {
            // Bob listens on mask 4 only, so the solo audio he counts comes from holding wedge 2.
            bob.receiveMask = 4;
            hold(2, DOWN);
            host.until("solo audio at bob", 5000, () -> bob.count(2) > 5);
            assertEquals(MainActivity.talkButtonStates.solo, main.talkButtonState);
            hold(2, UP);
            assertEquals(NORMAL, main.talkButtonState);
            stopsSending();
        }
        // Holding listen wedge 6 sets priority mask 1, which is kept after release and sent in the
        // keepalive without changing the masks.
        hold(6, DOWN);
        host.until("priority", 3000, () -> main.priorityMask == 1);
        hold(6, UP);
        host.until("priority in keepalive", 5000, () -> server.lastKeepalive("alice").priorityMask == 1);
        assertEquals(R.drawable.unity_radial_priority_01, image(R.id.radial_prioritylisten));
        keepaliveHas("alice", 3, 7);
    }

    @Test
    public void otherTalkerIsHeardNamedAndLit() throws Exception {
        onChannelOne();
        try (Peer bob = new Peer(server.port(), "bob", "bravo2")) {
            Thread talk = bob.talkAsync(150, 0);
            // Bob counts as heard when noise gate bit 1 is set, his name is in the last-talkers
            // line, and the channel-1 activity and gate lights are on, while the channel-2 light
            // stays off.
            host.until("bob heard", 5000, () -> (LOWLATENCY.GetNoiseGates() & 1) != 0
                    && host.screen().contains("[lastTalkers] Camera 1")
                    && host.view(R.id.activity1).getVisibility() == View.VISIBLE
                    && host.view(R.id.gate1).getVisibility() == View.VISIBLE);
            assertEquals(View.INVISIBLE, host.view(R.id.activity2).getVisibility());
            talk.join();
            host.until("LEDs off", 5000, () -> host.view(R.id.activity1).getVisibility() != View.VISIBLE
                    && host.view(R.id.gate1).getVisibility() != View.VISIBLE);
        }
    }

    @Test
    public void hitTestAndLatchTiming() throws Exception {
        MainActivity main = loginAs("alice", "alpha1");
        for (int w = 0; w < 6; w++) {
            tapWedge(w);
            // Each talk wedge w sets the first w+1 channels: w=2 gives (1<<3)-1 = 7, and w=5 gives
            // 63.
            assertEquals("talk wedge " + w, (1 << (w + 1)) - 1, main.transmitMask);
        }
        for (int w = 6; w < 12; w++) {
            tapWedge(w);
            // Each listen wedge leaves only the bits from w-5 up within 63: w=6 gives 63 & -2 =
            // 62, and w=11 gives 63 & -64 = 0.
            assertEquals("listen wedge " + w, 63 & -(1 << (w - 5)), main.receiveMask);
        }
        float[] outside = wedge(0, 0.95), between = wedge(6, 0.73), hub = wedge(3, 0.5);
        // Taps beyond the wedges, between them at hub height, and once on the hub change no mask,
        // so the keepalive still shows the 63 and 0 left by the loops.
        host.tap(R.id.buttonTalk, outside[0], outside[1]);
        host.tap(R.id.buttonTalk, between[0], host.view(R.id.buttonTalk).getHeight() / 2f);
        host.tap(R.id.buttonTalk, hub[0], hub[1]);
        keepaliveHas("alice", 63, 0);

        // After 400 ms the next hub tap does not pair with the previous one, so the state stays
        // normal; the quick tap after it then latches.
        host.pump(400);
        host.tap(R.id.buttonTalk, hub[0], hub[1]);
        assertEquals("taps 400 ms apart", NORMAL, main.talkButtonState);
        host.tap(R.id.buttonTalk, -1, -1);
        assertEquals(MainActivity.talkButtonStates.voxing, main.talkButtonState);
    }

    @Test
    public void masksSentFollowWhatIsAllowed() throws Exception {
        MainActivity main = loginAs("bob", "bravo2");
        tapWedge(0);
        tapWedge(1);
        tapWedge(2);
        tapWedge(9);
        // Bob's tapped channels are cut to transmit 3 and receive 3, and no lock message appears.
        keepaliveHas("bob", 3, 3);
        String locked = host.app.getString(R.string.channel_selection_removed);
        assertFalse(host.screen().contains(locked));

        host.click(R.id.buttonLogout);
        host.dialogButton(android.R.id.button1);
        host.until("login screen", 10000, () -> host.top() instanceof LoginActivity);
        loginAs("carol", "charlie3");
        // Carol is allowed transmit 1 and receive 15; tapping wedge 0 shows the lock message and
        // leaves her masks as they were.
        keepaliveHas("carol", 1, 15);
        tapWedge(0);
        host.until("lock dialog", 3000, () -> host.screen().contains(locked));
        keepaliveHas("carol", 1, 15);
    }
}
