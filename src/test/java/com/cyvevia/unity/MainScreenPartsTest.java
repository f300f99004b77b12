/*
 * Exercises the main screen after login. It covers the LOST state when the server goes quiet, the
 * cue that then plays and its mute toggle, and the return to login. It also checks the continuous
 * retry preference, the info panel, the clock label, the one-time listen warning, the quit menu
 * item, and what a destroyed main screen stops. The server's pause and resume drive the connection
 * loss, and AudioEngine's counter of lost-connection cues shows whether the cue plays. Reflection
 * reaches the screen's private timer.
 */
package com.cyvevia.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/** J18 connection lost and recovery, J22 info panel, time label, listen warning, menu quit. */
public class MainScreenPartsTest extends JobBase {
    private String text(int id) {
        return host.<TextView>view(id).getText().toString();
    }

    /**
     * True while the main screen's middle label reads the LOST string.
     */
    private boolean lost() {
        return host.top() instanceof MainActivity && text(R.id.talkButtonMiddle).equals(host.app.getString(R.string.LOST));
    }

    /**
     * A down followed by an up on the talk button at coordinates -1, -1; in LOST mode each such
     * press toggles the cue, as the test below checks.
     */
    private void pressHub() {
        host.touch(R.id.buttonTalk, MotionEvent.ACTION_DOWN, -1, -1);
        host.touch(R.id.buttonTalk, MotionEvent.ACTION_UP, -1, -1);
    }

    @Test
    public void lostServerShowsLostModeMutesRecoversThenReturnsToLogin() throws Exception {
        startServer(config());
        startApp();
        login("alice", "alpha1");
        // A first pause and resume show that the screen leaves LOST mode by itself once the server
        // answers again.
        server.pause();
        host.until("connection lost", 5000, this::lost);
        server.resume();
        host.until("normal talk button", 5000, () -> text(R.id.talkButtonMiddle).equals(host.app.getString(R.string.TALK)));

        // The cue count taken before the second pause, so any rise belongs to this loss.
        int cues = AudioEngine.connectionLostCues();
        server.pause();
        long paused = System.currentTimeMillis();
        host.until("connection lost", 8000, this::lost);
        assertTrue(AudioEngine.connectionLostCues() > cues);
        pressHub(); // 60: the cue is muted
        int muted = AudioEngine.connectionLostCues();
        // Five seconds with no new cue prove the first press muted it; the second press must raise
        // the count again within 6 s.
        host.pump(5000);
        assertEquals(muted, AudioEngine.connectionLostCues());
        pressHub(); // 60 again: the cue comes back
        host.until("cue again", 6000, () -> AudioEngine.connectionLostCues() > muted);

        // Without recovery the app gives up and returns to login, and at least 15 s of wall-clock
        // time must have passed since the pause.
        host.until("login screen", 40000, () -> host.top() instanceof LoginActivity);
        assertTrue(System.currentTimeMillis() - paused >= 15000);
    }

    @Test
    public void continuousRetryKeepsTheSessionThroughSilence() throws Exception {
        // Set before the app starts, so the session reads it at login.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("continuousRetry", true).commit();
        startServer(config());
        startApp();
        login("alice", "alpha1");
        server.pause();
        host.until("connection lost", 5000, this::lost);
        // 16 s of silence is past the 15 s after which the other test returns to login, yet the
        // screen must still be in LOST mode.
        host.pump(16000);
        assertTrue(lost());
        int keepalives = server.keepaliveCount("alice");
        server.resume();
        // Recovery needs new keepalives at the server, and a login count of 1 shows the same
        // session went on without logging in again.
        host.until("recovered", 5000, () -> !lost() && server.keepaliveCount("alice") > keepalives);
        assertEquals(1, server.loginCount("alice"));
    }

    @Test
    public void infoPanelTimeLabelListenWarningAndQuitMenu() throws Exception {
        startServer(config());
        startApp();
        MainActivity main = login("alice", "alpha1");
        // no listen channel on a first login: the warning once, 2 s after the server is found
        String warning = host.app.getString(R.string.listen_warning);
        host.until("listen warning", 6000, () -> host.screen().contains(warning));
        host.dialogButton(android.R.id.button1);
        // Once dismissed, the warning must not come back within 3 s.
        host.pump(3000);
        assertFalse(host.screen().contains(warning));

        host.click(R.id.infoButton);
        // Waits for full alpha, the end of the fade-in, before the texts are read.
        host.until("info shown", 3000, () -> host.view(R.id.infoWindow).getVisibility() == View.VISIBLE && host.view(R.id.infoWindow).getAlpha() == 1f);
        host.pump(100);
        assertEquals("Production", text(R.id.infoChannel1));
        assertEquals("Engineering", text(R.id.infoChannel6));
        host.click(R.id.infoButton);
        host.until("info hidden", 3000, () -> host.view(R.id.infoWindow).getVisibility() != View.VISIBLE);

        // the time, refreshed by the one-second timer: it follows the clock to the next minute
        java.text.DateFormat df = android.text.format.DateFormat.getTimeFormat(host.app);
        String shown = text(R.id.timeLabel);
        // The label may hold only the start of the formatted time; the second format, 2 s earlier,
        // allows for a minute that turned just before reading.
        assertTrue(df.format(new Date()).startsWith(shown) || df.format(new Date(System.currentTimeMillis() - 2000)).startsWith(shown));
        // Waits up to 65 s so the timer's refresh crosses at least one minute boundary.
        host.until("next minute", 65000, () -> !text(R.id.timeLabel).equals(shown));
        assertTrue(df.format(new Date()).startsWith(text(R.id.timeLabel)));

        // action_quit ends the process (System.exit), which no run survives: only the menu holding it is checked
        Menu menu = new PopupMenu(main, host.view(R.id.infoButton)).getMenu();
        // A PopupMenu supplies a real Menu for onCreateOptionsMenu without opening the options
        // menu.
        main.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_quit));
    }

    @Test
    public void destroyedMainScreenStopsItsTimerAndHeadsetEvents() throws Exception {
        startApp();
        // monitorTimer is private, so reflection reads it from the newest activity on the host's
        // stack before the host stops.
        Field field = MainActivity.class.getDeclaredField("monitorTimer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(host.stack.getLast().get());
        host.stop();
        // java.util.Timer throws IllegalStateException when schedule is called after cancel, which
        // shows that stopping the host cancelled it.
        assertThrows("timer cancelled", IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000));
        // Cleared so that only broadcasts caused by this headset event are checked; none may carry
        // the app's own action prefix once the screen is gone.
        shadowOf(host.app).clearBroadcastIntents();
        sendHeadsetEvent("+XEVENT", 1);
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            assertFalse(sent.getAction(), sent.getAction().startsWith("com.cyvevia"));
        }
    }
}
