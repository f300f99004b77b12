/*
 * Drives the settings screen in two ways. In the first, against a logged-in app and the stub
 * server, a changed buffer size must reach the keepalive and the talk modes must take effect on
 * return to the main screen. In the second, a bare SetPreferenceActivity built by Robolectric over
 * a fake service, summaries must follow stored values and each change must post one message. The
 * field screen is set only in the second test and decides where pref looks a preference up.
 */
package com.cyvevia.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** J16: the settings screen, its summaries, a change reloading the service, continuous and single talk on return, the lock. */
public class SettingsTest extends JobBase {
    private FragmentActivity screen;

    private Preference pref(String key) {
        // With no directly built screen, the lookup goes through JobBase's preference; otherwise
        // it asks the PrefsFragment in the content view.
        return screen == null ? preference(key)
                : ((PrefsFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    private void openedBy(Runnable gesture) {
        gesture.run();
        // The wait also needs the version preference, so the fragment's preferences exist before
        // any is read.
        host.until("settings screen", 10000, () -> host.top() instanceof SetPreferenceActivity && pref("softwareVersion") != null);
    }

    private void backToMain() {
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.until("main screen", 10000, () -> host.top() instanceof MainActivity);
    }

    @Test
    public void settingsReachTheServiceAndTheMainScreen() throws Exception {
        startServer(withoutCompanies(config()));
        startApp();
        login("alice", "alpha1");
        selectTalkChannel(0);
        tapWedge(1);
        // Selecting channel 0 and tapping wedge 1 give transmit mask 3 before settings open.
        host.until("channels 1 and 2", 5000, () -> server.lastKeepalive("alice").transmitMask == 3);

        // Settings are reached three ways in turn: a swipe here, then the menu item, then the
        // settings button.
        openedBy(() -> host.swipe(5, 300, 310, 0));
        assertEquals("Version 3.0.43 (build 99)", pref("softwareVersion").getSummary().toString());
        assertEquals("140 ms", pref("audioBufferSize").getSummary().toString());
        assertEquals("Talk on the selected channels", pref("pttDefinition").getSummary().toString());
        pref("audioBufferSize").performClick();
        host.pump(0);
        ListView choices = ((AlertDialog) host.dialog()).getListView();
        // Item 7 of the choice list shows as 200 ms and reaches the service, whose keepalive then
        // carries buffer size 10.
        choices.performItemClick(null, 7, 7);
        host.pump(0);
        assertEquals("200 ms", pref("audioBufferSize").getSummary().toString());
        host.until("the service's new buffer size in the keepalive", 5000, () -> server.lastKeepalive("alice").bufferSize == 10);
        pref("singleTalkMode").performClick();
        backToMain();
        // Back on the main screen with single talk on, the transmit mask drops from 3 to 1.
        host.until("single talk keeps channel 1", 5000, () -> server.lastKeepalive("alice").transmitMask == 1);

        openedBy(() -> shadowOf(host.top()).clickMenuItem(R.id.action_settings));
        pref("constantTalkMode").performClick();
        host.click(R.id.buttonSettingsBack);
        host.until("main screen", 10000, () -> host.top() instanceof MainActivity);
        int talked = server.audioPacketsFrom("alice");
        // More than 25 new packets with no touch show continuous talk running.
        host.until("continuous talk", 5000, () -> server.audioPacketsFrom("alice") > talked + 25);

        openedBy(() -> host.click(R.id.buttonSettings));
        pref("constantTalkMode").performClick();
        backToMain();
        // Half a second lets audio stop before counting; the count must then stay still for a full
        // second.
        host.pump(500);
        int stopped = server.audioPacketsFrom("alice");
        host.pump(1000);
        assertEquals(stopped, server.audioPacketsFrom("alice"));

        logout();
        login("bob", "bravo2");
        // Bob's login leaves the settings button disabled.
        host.until("settings locked", 10000, () -> !host.view(R.id.buttonSettings).isEnabled());
    }

    @Test
    public void summariesFollowTheirPreferencesAndEachChangeSends38() {
        List<Message> sent = fakeService();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // With unusable stored values, the summary falls back to 140 ms and pttDefinition is
        // rewritten to 0, and that correction sends no message.
        prefs.edit().putString("audioBufferSize", "x").putString("pttDefinition", "9").commit();
        screen = Robolectric.buildActivity(SetPreferenceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("140 ms", pref("audioBufferSize").getSummary().toString());
        assertEquals("0", prefs.getString("pttDefinition", ""));
        assertEquals("Talk on the selected channels", pref("pttDefinition").getSummary().toString());
        assertTrue(sent.isEmpty());

        // Three separate commits give three messages, each with what 38, along with the updated
        // summaries.
        prefs.edit().putString("audioBufferSize", "3").commit();
        prefs.edit().putString("pttDefinition", "4").commit();
        prefs.edit().putBoolean("muteHeadset", true).commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("60 ms", pref("audioBufferSize").getSummary().toString());
        assertEquals("Solo talk on channel 4", pref("pttDefinition").getSummary().toString());
        assertEquals(3, sent.size());
        for (Message m : sent) assertEquals(38, m.what);
    }
}
