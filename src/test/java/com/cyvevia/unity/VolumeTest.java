package com.cyvevia.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** J15: the volume screen opens with the service's values; each control stores or sends what it should. */
public class VolumeTest extends JobBase {
    /**
     * Set only by the direct-launch test; while it is null, the helpers read whichever activity is
     * on top of the host.
     */
    private Activity screen;

    /**
     * Each control is a block holding a seek bar and a right-hand label with shared ids, so the
     * lookup finds the block first and then the child inside it.
     */
    private SeekBar bar(int block) {
        return (screen != null ? screen : host.top()).findViewById(block).findViewById(R.id.seekbar);
    }

    private String label(int block) {
        return ((TextView) (screen != null ? screen : host.top()).findViewById(block).findViewById(R.id.right_label)).getText().toString();
    }

    /**
     * Returns the messages the action caused, run together as what(arg1,arg2), or an empty string
     * if it sent none. The main looper is idled first so messages the action posted reach the
     * recorded list.
     */
    private String sentAfter(List<Message> sent, Runnable action) {
        int before = sent.size();
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder sb = new StringBuilder();
        for (Message m : sent.subList(before, sent.size())) sb.append(m.what).append('(').append(m.arg1).append(',').append(m.arg2).append(')');
        return sb.toString();
    }

    /**
     * The light counts as open only when its drawable is a bitmap with the same pixels as
     * gate_led_open.
     */
    private boolean gateOpen() {
        ImageView gate = host.top().findViewById(R.id.noise_gate).findViewById(R.id.gateIndicator);
        return gate.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) gate.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(host.app.getResources(), R.drawable.gate_led_open));
    }

    @Test
    public void volumeControlsStoreSendAndReopenWithTheServiceValues() throws Exception {
        startServer(config());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        prefs.edit().putBoolean("echoCancel", false).commit();
        try (Peer bob = new Peer(server.port(), "bob", "bravo2", new InetSocketAddress("127.0.0.2", 0))) {
            startApp();
            login("alice", "alpha1");
            selectTalkChannel(0);
            // The broadcast starts talking, so the screen opens while alice's audio is flowing.
            host.app.sendBroadcast(new Intent("com.cyvevia.unity.PTT_DOWN"));
            host.until("talking", 10000, () -> server.audioPacketsFrom("alice") > 0);
            host.swipe(5, 460, 0, -360);
            // Waits until the mic label has text, besides the activity change, before any label is
            // read.
            host.until("volume screen", 10000, () -> host.top() instanceof VolumeActivity && !label(R.id.mic_level).isEmpty());
            assertTrue(bar(R.id.noise_gate).isEnabled());
            assertEquals("0 dB", label(R.id.mic_level));
            assertEquals("Off", label(R.id.noise_gate));
            // Moved while talking; after reopening, the gate label is expected to read -67 dB.
            bar(R.id.noise_gate).setProgress(5);
            host.app.sendBroadcast(new Intent("com.cyvevia.unity.PTT_UP"));

            bar(R.id.pf_level).setProgress(20);
            bar(R.id.mic_level).setProgress(36);
            // Moving the connection-lost bar plays its cue once as a test, so the counter must
            // pass the value taken here. Position 27 is stored as 22.
            int cues = AudioEngine.connectionLostCues();
            bar(R.id.connection_lost_volume).setProgress(27);
            assertEquals(22, prefs.getInt("connectionLostVolume", 0));
            host.until("the connection-lost cue played as a test", 5000, () -> AudioEngine.connectionLostCues() > cues);
            // pf_level at 20 reaches the keepalive as programVolume 10 and reads -10 dB after
            // reopening.
            host.until("program volume -10 dB in the keepalive", 5000, () -> server.lastKeepalive("alice").programVolume == 10);

            bar(R.id.priority_ducking).setProgress(8);
            bar(R.id.direct_ducking).setProgress(3);
            bar(R.id.pf_ducking).setProgress(4);
            // Priority ducking shows a dB label and reaches the keepalive as 8, while direct and
            // program-feed ducking are stored as their raw positions, 3 and 4.
            assertEquals("-6 dB", label(R.id.priority_ducking));
            assertEquals(3, prefs.getInt("directTalkDucking", 0));
            assertEquals(4, prefs.getInt("programFeedDucking", 0));
            host.until("priority ducking in the keepalive", 5000, () -> server.lastKeepalive("alice").priorityDuck == 8);

            host.clickText("OTHER AUDIO");
            assertEquals(View.VISIBLE, host.view(R.id.other_audio).getVisibility());
            assertEquals(View.INVISIBLE, host.view(R.id.audio_ducking).getVisibility());
            assertEquals("Preview", host.<Spinner>view(R.id.pf_spinner).getAdapter().getItem(1));
            // Item 1, Preview, is stored as pfNumber 2; pump(0) lets the selection reach its
            // listener before the switch is clicked.
            host.<Spinner>view(R.id.pf_spinner).setSelection(1);
            host.pump(0);
            host.click(R.id.split_pf_switch);
            bar(R.id.pf_position).setProgress(3);
            bar(R.id.sidetone_level).setProgress(25);
            bar(R.id.audio_boost).setProgress(6);
            assertEquals("2", prefs.getString("pfNumber", ""));
            assertTrue(prefs.getBoolean("splitProgramFeed", false));
            // pf_position 3 reads L79, sidetone 25 is stored as 5, and audio boost 6 is stored as
            // 63.
            assertEquals("L79", label(R.id.pf_position));
            assertEquals(5, prefs.getInt("sidetoneLeveldB", 0));
            assertEquals(63, prefs.getInt("audioBoost", 0));
            // Feed 2 with split on is expected to reach the keepalive as pfByte 0x81.
            host.until("feed 2, split, in the keepalive", 5000, () -> server.lastKeepalive("alice").pfByte == 0x81);

            // bob talking to alice lights the gate; after join, the gate must go dark again.
            Thread talker = bob.talkingTo("alice", 50);
            host.until("gate open", 5000, this::gateOpen);
            talker.join();
            host.until("gate closed", 5000, () -> !gateOpen());
            host.clickText("AUDIO DUCKING");
            assertEquals(View.VISIBLE, host.view(R.id.audio_ducking).getVisibility());

            // A downward swipe from the top closes the screen. Reopening it through the button
            // must show the values set above, with mic 36 reading +6 dB and connection-lost 27
            // reading -3 dB.
            host.swipe(5, 20, 0, 400);
            host.until("main screen", 5000, () -> host.top() instanceof MainActivity);
            host.click(R.id.buttonVolume);
            host.until("volume screen again", 10000, () -> host.top() instanceof VolumeActivity && "+6 dB".equals(label(R.id.mic_level)));
            assertEquals("-10 dB", label(R.id.pf_level));
            assertEquals("-67 dB", label(R.id.noise_gate));
            assertEquals("-3 dB", label(R.id.connection_lost_volume));
            host.click(R.id.buttonVolumeBack);
            host.until("main screen", 5000, () -> host.top() instanceof MainActivity);
        }
    }

    @Test
    public void slidersConvertBetweenDecibelsMultipliersAndThresholds() throws Exception {
        // fakeService returns the list of messages the screen sends to the service.
        List<Message> sent = fakeService();
        // A stored boost of 2 is expected to read +8 dB once the screen opens.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt("audioBoost", 2).commit();
        Bundle extras = new Bundle();
        extras.putSerializable("pfArray", new ArrayList<PFLabel>());
        screen = Robolectric.buildActivity(VolumeActivity.class, new Intent(host.app, VolumeActivity.class).putExtras(extras)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Setup sends message 55 and then 14; the test answers 14 through its replyTo with its own
        // status values.
        assertEquals(55, sent.get(0).what);
        assertEquals(14, sent.get(1).what);
        Message status = Message.obtain(null, 14);
        // programVolume 3 reads -22 dB, mic -5 reads -5 dB, threshold 120 reads -67 dB and
        // connection-lost 0 reads Off.
        status.getData().putByte("programVolume", (byte) 3);
        status.getData().putInt("micVolumedB", -5);
        status.getData().putInt("noiseGateThreshold", 120);
        status.getData().putInt("connectionLostVolume", 0);
        sent.get(1).replyTo.send(status);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-22 dB", label(R.id.pf_level));
        assertEquals("-5 dB", label(R.id.mic_level));
        assertEquals("-67 dB", label(R.id.noise_gate));
        assertEquals("Off", label(R.id.connection_lost_volume));
        assertEquals("+8 dB", label(R.id.audio_boost));
        // With these status values the gate bar is expected to be disabled.
        assertFalse(bar(R.id.noise_gate).isEnabled());

        // Position 1 sends nothing; 40 sends 101 and 0 sends 0 with the label Off. Both carry -5
        // as arg2, the mic value from the status reply.
        assertEquals("", sentAfter(sent, () -> bar(R.id.pf_level).setProgress(1)));
        assertEquals("34(101,-5)", sentAfter(sent, () -> bar(R.id.pf_level).setProgress(40)));
        assertEquals("34(0,-5)", sentAfter(sent, () -> bar(R.id.pf_level).setProgress(0)));
        assertEquals("Off", label(R.id.pf_level));
        // Connection-lost position 2 sends 1 and reads -28 dB; position 33 sends 45 and reads +3
        // dB.
        assertEquals("58(1,0)", sentAfter(sent, () -> bar(R.id.connection_lost_volume).setProgress(2)));
        assertEquals("-28 dB", label(R.id.connection_lost_volume));
        assertEquals("58(45,0)", sentAfter(sent, () -> bar(R.id.connection_lost_volume).setProgress(33)));
        assertEquals("+3 dB", label(R.id.connection_lost_volume));
        // Gate position 21 sends 4095 and reads -51 dB; position 0 sends 0.
        assertEquals("49(4095,0)", sentAfter(sent, () -> bar(R.id.noise_gate).setProgress(21)));
        assertEquals("-51 dB", label(R.id.noise_gate));
        assertEquals("49(0,0)", sentAfter(sent, () -> bar(R.id.noise_gate).setProgress(0)));
        // At its lowest position, program-feed ducking reads minus infinity rather than a number.
        bar(R.id.pf_ducking).setProgress(0);
        assertEquals("-∞ dB", label(R.id.pf_ducking));
    }
}
