/*
 * Tests admin controls, tally and call signals, group switching, and the per-channel PL volume
 * panel. Each test logs Alice into the stub server through the alice helper and, where needed,
 * adds Bob as a Peer that sends audio and counts what it receives. Results are read from the app's
 * views and fields and from the server's last keepalive for Alice, which carries the masks, active
 * group, volumes and virtual masks. The last two tests set features to 1 on the server config, and
 * in both the PL volume button then shows.
 */
package com.cyvevia.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import intercom.stub.IntercomServer;
import intercom.stub.ServerConfig;

import org.junit.Test;

/** J13 admin controls and signals, J14 groups, J17 PL channel volumes. */
public class SignalsTest extends JobBase {
    static final int DOWN = MotionEvent.ACTION_DOWN, UP = MotionEvent.ACTION_UP;
    static final MainActivity.talkButtonStates NORMAL = MainActivity.talkButtonStates.normal;

    boolean shown(int id) {
        return host.view(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns only once the allowed transmit mask is nonzero, so callers tap wedges after the
     * server's allowed masks have arrived.
     */
    MainActivity alice(ServerConfig config) throws Exception {
        startServer(config);
        startApp();
        MainActivity main = login("alice", "alpha1");
        host.until("allowed masks", 5000, () -> main.allowedTransmitMask != 0);
        return main;
    }

    @Test
    public void adminPagesUnlatchesAndSeesCallAndTally() throws Exception {
        MainActivity main = alice(withoutCompanies(config()));
        host.until("admin buttons", 5000, () -> shown(R.id.allPage) && shown(R.id.unlatch));
        tapWedge(0);
        try (Peer bob = new Peer(server.port(), "bob", "bravo2")) {
            host.touch(R.id.allPage, DOWN, -1, -1);
            // While the page button is held, Bob must count more than five packets of kind 2 and
            // see flag 0x40 in the last one.
            host.until("page call at bob", 5000, () -> bob.count(2) > 5 && (bob.lastFlags & 0x40) != 0);
            host.touch(R.id.allPage, UP, -1, -1);
            // Paging leaves the talk button in its normal state.
            assertEquals(NORMAL, main.talkButtonState);
            host.until("call over at bob", 5000, () -> (bob.lastFlags & 0x40) == 0);

            host.tap(R.id.buttonTalk, -1, -1);
            // Two quick taps on the hub latch talk, and unlatch followed by the dialog's positive
            // button returns it to normal.
            host.tap(R.id.buttonTalk, -1, -1);
            assertEquals(MainActivity.talkButtonStates.voxing, main.talkButtonState);
            host.click(R.id.unlatch);
            host.dialogButton(android.R.id.button1);
            host.until("unlatched", 5000, () -> main.talkButtonState == NORMAL);
            int n = server.audioPacketsFrom("alice");
            host.pump(1000);
            // Fewer than 10 new packets may arrive in the next second, which allows for audio
            // already under way.
            assertTrue(server.audioPacketsFrom("alice") < n + 10);

            // Bob talks with flag 0x40, and the call view must be animating at full alpha, then
            // reach alpha 0 once his talk thread has ended.
            Thread call = bob.talkAsync(100, 0x40);
            host.until("call blinks", 5000, () -> host.view(R.id.call).getAnimation() != null && host.view(R.id.call).getAlpha() == 1f);
            call.join();
            host.until("call over", 5000, () -> host.view(R.id.call).getAlpha() == 0f);
        }
        // The tally state the server sends for Alice picks which tally view shows, and off hides
        // both.
        server.tally("alice", "program");
        host.until("program tally", 5000, () -> shown(R.id.tallyProgram) && !shown(R.id.tallyPreview));
        server.tally("alice", "preview");
        host.until("preview tally", 5000, () -> shown(R.id.tallyPreview) && !shown(R.id.tallyProgram));
        server.tally("alice", "off");
        host.until("no tally", 5000, () -> !shown(R.id.tallyPreview) && !shown(R.id.tallyProgram));
    }

    /** groupDown and groupUp, the two image buttons the layout names by their onClick only. */
    void groupButton(int which) {
        ViewGroup main = host.top().findViewById(R.id.mainLayout);
        // Counts only image buttons without an id, in child order, so 0 picks the first of them
        // and 1 the second; n grows only for those buttons, and no match throws an AssertionError.
        for (int i = 0, n = 0; i < main.getChildCount(); i++) {
            View v = main.getChildAt(i);
            if (v instanceof ImageButton && v.getId() == View.NO_ID && n++ == which) {
                v.performClick();
                host.pump(0);
                return;
            }
        }
        throw new AssertionError("no group button " + which);
    }

    void inGroup(MainActivity main, int group, int transmit, int receive) {
        // Waits for both the keepalive's group and the app's allowed masks, since the masks change
        // along with the group.
        host.until("group " + group, 5000, () -> server.lastKeepalive("alice").activeGroup == group
                && main.allowedTransmitMask == transmit && main.allowedReceiveMask == receive);
    }

    @Test
    public void groupsSwitchBySpinnerAndButtons() throws Exception {
        MainActivity main = alice(withoutCompanies(config()));
        host.until("group spinner", 5000, () -> shown(R.id.groupSpinner));
        tapWedge(2);
        Spinner groups = host.view(R.id.groupSpinner);
        assertEquals("Control Room", groups.getSelectedItem());
        groups.setSelection(1);
        host.pump(0);
        // Group 1 allows transmit 3 and receive 63; its first label reads STG, label 3 is drawn in
        // dark grey, and the talk wedge image is 0.
        inGroup(main, 1, 3, 63);
        assertEquals("STG", host.<TextView>view(R.id.talkLabel1).getText().toString());
        assertEquals(Color.argb(255, 64, 64, 64), host.<TextView>view(R.id.talkLabel3).getCurrentTextColor());
        assertEquals(0, image(R.id.radial_talkwedges));
        // The second button moves to group 0 with masks 63 and 63, and the first moves back to
        // group 1, with the spinner following each switch.
        groupButton(1);
        inGroup(main, 0, 63, 63);
        assertEquals("Control Room", groups.getSelectedItem());
        assertEquals(R.drawable.unity_radial_talk04, image(R.id.radial_talkwedges));
        groupButton(0);
        inGroup(main, 1, 3, 63);
        assertEquals("Floor", groups.getSelectedItem());
    }

    void touch(View v, float x) {
        // Both events share the current uptime as down time and are 40 ms apart, at mid-height and
        // the given x, and are dispatched straight to the view rather than through host.touch.
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, DOWN, x, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, UP, x, v.getHeight() / 2f, 0));
        host.pump(0);
    }

    @Test
    public void plChannelVolumesOnAProtectServer() throws Exception {
        ServerConfig config = withoutCompanies(config());
        config.features = 1;
        MainActivity main = alice(config);
        host.until("PL volume button", 5000, () -> shown(R.id.plVolumeButton));
        tapWedge(0);
        // After tapping wedge 0, the keepalive must be type 8 and carry volumes, with 2 as the
        // first virtual transmit and receive byte.
        host.until("type 8 keepalive with the virtual masks", 5000, () -> server.lastKeepalive("alice").type == 8
                && server.lastKeepalive("alice").volumes != null && server.lastKeepalive("alice").virtualTransmit[0] == 2
                && server.lastKeepalive("alice").virtualReceive[0] == 2);

        host.click(R.id.plVolumeButton);
        host.until("PL panel", 5000, () -> shown(R.id.plChannelVolumes) && host.view(R.id.plChannelVolumes).getAlpha() == 1f);
        ListView list = host.view(R.id.plVolumeListView);
        host.until("PL rows", 5000, () -> list.getChildCount() > 0);
        View prd = list.getChildAt(0);
        assertEquals("PRD", ((TextView) prd.findViewById(R.id.channelAbbreviation)).getText().toString());
        // Persistent talk and listen are turned on for the first row, PRD, and a touch near the
        // slider's right end gives a level above 32, which the keepalive's second volume entry
        // must carry once the panel is closed.
        touch(prd.findViewById(R.id.persistentTalk), 5);
        touch(prd.findViewById(R.id.persistentListen), 5);
        SeekBar volume = prd.findViewById(R.id.seekbar);
        touch(volume, volume.getWidth() * 0.9f);
        int level = volume.getProgress();
        assertTrue(level > 32);
        host.click(R.id.plVolumeButton);
        host.until("volume in keepalive", 5000, () -> server.lastKeepalive("alice").volumes[1] == level);

        try (Peer bob = new Peer(server.port(), "bob", "bravo2")) {
            host.touch(R.id.buttonTalk, DOWN, -1, -1);
            // Holding the hub now reaches Bob as packets of kind 9.
            host.until("type 9 audio at bob", 5000, () -> bob.count(9) > 5);
            host.touch(R.id.buttonTalk, UP, -1, -1);
        }
        host.<Spinner>view(R.id.groupSpinner).setSelection(1);
        host.pump(0);
        // Switching to group 1 keeps the persistent channel, with transmit and receive masks both
        // 2.
        host.until("the persistent channel in the other group", 5000, () -> server.lastKeepalive("alice").activeGroup == 1
                && server.lastKeepalive("alice").transmitMask == 2 && server.lastKeepalive("alice").receiveMask == 2);
    }

    @Test
    public void persistentTalkOutsideTheGroupLightsTheOtherGate() throws Exception {
        ServerConfig config = withoutCompanies(config());
        config.features = 1;
        ServerConfig.Channel talkback = new ServerConfig.Channel();
        talkback.number = 7; // virtual channel 7: bit 0x80 of the masks' first byte
        talkback.abbrev = "TKB";
        config.channels.add(talkback);
        // Putting 7 in group 0's first channel slot means that tapping wedge 0 and marking it
        // persistent carries channel 7 into group 1.
        config.groups.get(0).channels[0] = 7;
        alice(config);
        host.until("PL volume button", 5000, () -> shown(R.id.plVolumeButton));
        tapWedge(0);
        host.click(R.id.plVolumeButton);
        ListView list = host.view(R.id.plVolumeListView);
        host.until("PL rows", 5000, () -> host.view(R.id.plChannelVolumes).getAlpha() == 1f && list.getChildCount() > 0);
        touch(list.getChildAt(0).findViewById(R.id.persistentTalk), 5);
        touch(list.getChildAt(0).findViewById(R.id.persistentListen), 5);
        host.click(R.id.plVolumeButton);
        host.<Spinner>view(R.id.groupSpinner).setSelection(1);
        host.pump(0);
        host.until("group 1 keeping channel 7", 5000, () -> server.lastKeepalive("alice").activeGroup == 1
                && server.lastKeepalive("alice").virtualTransmit[0] == (byte) 0x80);
        try (Peer bob = new Peer(server.port(), "bob", "bravo2")) {
            Thread talk = bob.talkAsync(150, 0);
            // Bob talks on a channel outside the active group, and the othergate view must show
            // while he does.
            host.until("other gate", 5000, () -> shown(R.id.othergate));
            talk.join();
        }
    }
}
