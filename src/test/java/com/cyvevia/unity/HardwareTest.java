/*
 * Drives the app through each way the hardware can start and stop talking, judged by a test
 * server's count of audio packets from the logged-in user. The first test runs the whole app under
 * the host: vendor broadcasts, the media session's play/pause key, a BlueParrott button callback
 * and a vendor headset event. Then Bluetooth PTT is switched on in the settings, and a simulated
 * BLE button's GATT notifications carry its state. The second test runs only the main screen
 * against a recording service, reading the talk messages each ALT broadcast sends per PTT
 * definition and the broadcasts each headset event turns into.
 */
package com.cyvevia.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.preference.ListPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** J20: each hardware path to talk, with the app logged in. */
public class HardwareTest extends JobBase {
    /**
     * A step that may throw checked exceptions, so reflective media keys and other test calls fit
     * one lambda type.
     */
    private interface Action {
        void run() throws Exception;
    }

    private void talksAndStops(String what, Action down, Action up) throws Exception {
        int before = server.audioPacketsFrom("alice");
        down.run();
        // More than ten new packets from alice within five seconds counts as talking, so a single
        // stray packet does not pass.
        host.until(what + " talks", 5000, () -> server.audioPacketsFrom("alice") > before + 10);
        up.run();
        // Half a second lets audio already in flight reach the server before the count is taken;
        // the next 600 ms must add none.
        host.pump(500);
        int stopped = server.audioPacketsFrom("alice");
        host.pump(600);
        assertEquals(what + " stops", stopped, server.audioPacketsFrom("alice"));
    }

    private Action broadcast(String action) {
        return () -> {
            host.app.sendBroadcast(new Intent(action));
            // Pumping runs the receivers the broadcast reached before the caller goes on.
            host.pump(0);
        };
    }

    private Action headsetEvent(String command, Object state) {
        return () -> sendHeadsetEvent(command, state);
    }

    /** The Bluetooth stack's notification of the button's state, to the callback the app registered. */
    private Action buttonState(BluetoothGatt gatt, BluetoothGattCharacteristic state, int value) {
        return () -> {
            // One byte holds the state: the test sends 1 for pressed and 0 for released.
            state.setValue(new byte[] {(byte) value});
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, state);
            host.pump(0);
        };
    }

    @Test
    public void everyHardwareButtonTalks() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The button is bonded and the adapter enabled before the app starts; the GATT client
        // awaited later is looked for on this same device.
        BluetoothDevice button = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(button).setName("PTT-Z");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of(button));
        startServer(config());
        try (Peer bob = new Peer(server.port(), "bob", "bravo2", new InetSocketAddress("127.0.0.2", 0))) {
            bob.receiveMask = 2;
            startApp();
            MainActivity main = login("alice", "alpha1");
            selectTalkChannel(0);
            talksAndStops("vendor PTT", broadcast("android.intent.action.PTT.down"), broadcast("android.intent.action.PTT.up"));
            UnityService service = host.service(UnityService.class);
            // The same key both starts and stops talk, so one action serves as both down and up.
            Action playPause = () -> host.mediaButton((android.media.session.MediaSession) service.mediaSessionCompat.getMediaSession(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
            talksAndStops("headset media key", playPause, playPause);
            talksAndStops("BlueParrott button", () -> main.onButtonDown(1), () -> main.onButtonUp(1));
            talksAndStops("vendor headset event", headsetEvent("+XEVENT", 1), headsetEvent("+XEVENT", 0));
            // Bob's count for 2 must still be zero after the four paths above, all run with the
            // first talk channel selected.
            assertEquals("channel 1 only so far", 0, bob.count(2));

            host.click(R.id.buttonSettings);
            // Waits for both the settings screen and its preference list, since the preference is
            // clicked right after.
            host.until("settings", 10000, () -> host.top() instanceof SetPreferenceActivity && preference("bluetoothPTT") != null);
            preference("bluetoothPTT").performClick();
            ((ListPreference) preference("pttDefinition")).setValue("2");
            // Back leaves the settings; the app must then open a GATT client on the bonded button,
            // which the next wait looks for.
            host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            host.until("BLE button connecting", 10000, () -> !shadowOf(button).getBluetoothGatts().isEmpty());
            BluetoothGatt gatt = shadowOf(button).getBluetoothGatts().get(0);
            BluetoothGattService gattService = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic state = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            // 00002902 is the standard Client Characteristic Configuration descriptor, through
            // which notifications are switched on.
            state.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            gattService.addCharacteristic(state);
            shadowOf(gatt).addDiscoverableService(gattService);
            // Lets the app's request for notifications on the state characteristic succeed.
            shadowOf(gatt).allowCharacteristicNotification(state);
            // The connection comes up only after the service is in place, so the app's discovery
            // finds it.
            shadowOf(button).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            talksAndStops("BLE button", buttonState(gatt, state, 1), buttonState(gatt, state, 0));
            // With PTT definition 2 set in the settings, this talk must reach bob's channel 2.
            assertTrue("ALT talks on channel 2 alone", bob.count(2) > 10);

            // The same media key as before, now with Bluetooth PTT on: the packet count must not
            // move within a second.
            int before = server.audioPacketsFrom("alice");
            playPause.run();
            host.pump(1000);
            assertEquals("media key ignored with Bluetooth PTT on", before, server.audioPacketsFrom("alice"));

            shadowOf(button).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
            // The disconnect must close the client the app opened.
            assertTrue("the button's client closed when it goes away", shadowOf(gatt).isClosed());
        }
    }

    /** The main screen alone, the service played by a recorder that has reported the server found; returns what ALT down and up send. */
    private String altTalk(String pttDefinition, Action alsoWhileShowing) throws Exception {
        // Messages the screen sends to the service collect in sent, in order; the first carries
        // the reply messenger.
        List<Message> sent = fakeService();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("pttDefinition", pttDefinition).commit();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // The reply goes to the messenger the screen's first message carried; sent is then cleared
        // so only ALT's messages are traced.
        sent.get(0).replyTo.send(Message.obtain(null, 9));
        shadowOf(Looper.getMainLooper()).idle();
        sent.clear();
        broadcast("com.cyvevia.unity.ALT_DOWN").run();
        broadcast("com.cyvevia.unity.ALT_UP").run();
        StringBuilder talk = new StringBuilder();
        // Each message 30 or 32 is written as what(arg2), so definition 1 yields 30(1)32(0).
        for (Message m : sent) if (m.what == 30 || m.what == 32) talk.append(m.what).append('(').append(m.arg2).append(')');
        // Runs before the screen is destroyed, while it is still set up.
        alsoWhileShowing.run();
        screen.pause().stop().destroy();
        return talk.toString();
    }

    @Test
    public void altButtonTalksOnThePttDefinitionChannelAndHeadsetEventsMap() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.POST_NOTIFICATIONS);
        List<String> mapped = new ArrayList<>();
        assertEquals("30(0)32(0)", altTalk("0", () -> {
            for (Action event : new Action[] {headsetEvent("+XEVENT", 1), headsetEvent("+XEVENT", 0), headsetEvent("+XEVENT", 2),
                    headsetEvent("+XEVENT", "1"), headsetEvent("+OTHER", 1)}) {
                // Clearing first leaves only this event's broadcasts, and | marks where each event
                // ends.
                shadowOf(host.app).clearBroadcastIntents();
                event.run();
                for (Intent i : shadowOf(host.app).getBroadcastIntents()) if (i.getAction().startsWith("com.cyvevia")) mapped.add(i.getAction());
                mapped.add("|");
            }
        }));
        // Only +XEVENT with the integer 1 or 0 maps, to PTT_DOWN and PTT_UP; 2, the string "1" and
        // another command map to nothing.
        assertEquals(List.of("com.cyvevia.unity.PTT_DOWN", "|", "com.cyvevia.unity.PTT_UP", "|", "|", "|", "|"), mapped);
        assertEquals("30(1)32(0)", altTalk("1", () -> { }));
        // Definition 6 sends 32, not 6, as arg2 of the down message.
        assertEquals("30(32)32(0)", altTalk("6", () -> { }));
    }
}
