package com.cyvevia.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import intercom.stub.IntercomServer;

import org.robolectric.Robolectric;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** J12: the users screen, private talk both ways, talking back to the last private caller, paging. */
public class UsersTest extends JobBase {
    /**
     * Looks for a row whose name label equals user, scanning only the rows the list has laid out
     * on the activity now on top. It returns null when that activity has no user list or no
     * laid-out row matches, which is what the wait for dave's row polls on.
     */
    private View row(String user) {
        ListView list = host.top().findViewById(R.id.userListView);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            if (user.equals(text(r, R.id.user_name_label))) return r;
        }
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void usersScreenTalksPrivatelyAndPages() throws Exception {
        startServer(withoutCompanies(config()));
        try (Peer bob = new Peer(server.port(), "bob", "bravo2", new InetSocketAddress("127.0.0.2", 0))) {
            // Stored before the app starts, so bob's private message later on is expected to
            // vibrate.
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("privateMessageVibrate", true).commit();
            startApp();
            login("alice", "alpha1");
            host.click(R.id.buttonUsers);
            // Only dave's row is waited for; the assertions below also read bob's and carol's
            // rows.
            host.until("users listed", 10000, () -> host.top() instanceof UserActivity && row("dave") != null);
            assertEquals("Camera 1", text(row("bob"), R.id.user_description_label));
            assertEquals("TALK", text(row("bob"), R.id.buttonTalkPage));
            assertEquals("Stage Manager (offline)", text(row("carol"), R.id.user_description_label));
            assertEquals("N/A", text(row("carol"), R.id.buttonTalkPage));
            assertEquals("PAGE", text(row("dave"), R.id.buttonTalkPage));

            View talk = row("bob").findViewById(R.id.buttonTalkPage);
            // The button is held with raw touch events rather than a click, since private audio
            // flows between ACTION_DOWN and ACTION_UP.
            host.touch(talk, MotionEvent.ACTION_DOWN, -1, -1);
            host.until("private audio at bob", 10000, () -> bob.count(5) > 5);
            host.touch(talk, MotionEvent.ACTION_UP, -1, -1);
            // The first pause lets packets already in flight land; the count taken after it must
            // not grow over the next second.
            host.pump(600);
            int sent = server.privatePacketsTo("bob");
            host.pump(1000);
            assertEquals("released: no more private audio", sent, server.privatePacketsTo("bob"));

            host.touch(row("dave").findViewById(R.id.buttonTalkPage), MotionEvent.ACTION_DOWN, -1, -1);
            host.touch(row("dave").findViewById(R.id.buttonTalkPage), MotionEvent.ACTION_UP, -1, -1);
            host.until("page dialog", 5000, () -> host.screen().contains("dave is offline. Send a page?"));
            // button1 is the dialog's positive button, which sends the page.
            host.dialogButton(android.R.id.button1);
            assertTrue(IntercomServer.await(() -> !server.pages().isEmpty(), 10000));
            assertEquals("page to dave from alice", server.pages().get(0).toString());

            host.click(R.id.buttonUsersBack);
            host.until("main screen", 5000, () -> host.top() instanceof MainActivity);
            // bob talks privately to alice; join waits until he stops, and only then is his
            // description looked for among the last talkers.
            Thread talker = bob.talkingTo("alice", 100);
            host.until("private message from bob", 10000, () -> "bob".equals(text(host.top().getWindow().getDecorView(), R.id.userLabel))
                    && host.view(R.id.callWaiting).getVisibility() == View.VISIBLE);
            Vibrator vibrator = (Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE);
            // The vibration for the private message is expected to be a three-entry pattern.
            assertEquals(3, shadowOf(vibrator).getPattern().length);
            talker.join();
            host.until("bob among the last talkers", 10000, () -> text(host.top().getWindow().getDecorView(), R.id.lastTalkers).contains("Camera 1"));

            int before = server.privatePacketsTo("bob");
            // Holding the last-talkers label talks back to the last private caller, so more than
            // five further private packets must reach bob.
            host.touch(R.id.lastTalkers, MotionEvent.ACTION_DOWN, -1, -1);
            host.until("talk back to bob", 10000, () -> server.privatePacketsTo("bob") > before + 5);
            host.touch(R.id.lastTalkers, MotionEvent.ACTION_UP, -1, -1);
        }
    }

    @Test
    public void rowsFollowPresenceTitlePagingAndSenders() throws Exception {
        ArrayList<RemoteUser> users = new ArrayList<>(List.of(new RemoteUser("ann", "", (byte) 1, 1, 0, false, 5),
                new RemoteUser("ben", null, (byte) 1, 0, 0, false, 6), new RemoteUser("cy", "Tech", (byte) 1, 0, 0, true, 7)));
        // Stored in upper case while the row is named ben; the call-waiting mark is expected on
        // ben's row alone, so the match ignores case.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("lastCaller", "BEN").commit();
        fakeService();
        Bundle extras = new Bundle();
        extras.putSerializable("userArray", users);
        UserActivity screen = Robolectric.buildActivity(UserActivity.class, new Intent(host.app, UserActivity.class).putExtras(extras)).setup().get();
        ListView list = screen.findViewById(R.id.userListView);
        // Without a measure and layout pass the list creates no child rows, and getChildAt would
        // return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Each row holds name, description, button text and button enabled. ann is online with an
        // empty description; ben has a null description and is offline, so he gets N/A and a
        // disabled button; cy is offline but keeps an enabled PAGE button.
        String[][] expect = {{"ann", "", "TALK", "true"}, {"ben", "(offline)", "N/A", "false"}, {"cy", "Tech (offline)", "PAGE", "true"}};
        for (int i = 0; i < expect.length; i++) {
            View r = list.getChildAt(i);
            assertEquals(expect[i][0], text(r, R.id.user_name_label));
            assertEquals(expect[i][1], text(r, R.id.user_description_label));
            assertEquals(expect[i][2], text(r, R.id.buttonTalkPage));
            assertEquals(Boolean.parseBoolean(expect[i][3]), r.findViewById(R.id.buttonTalkPage).isEnabled());
            assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, r.findViewById(R.id.userCallWaiting).getVisibility());
        }

        // Message 43 with arg1 1 carries a comma-separated list of names. Idling the main looper
        // delivers it, and the second layout rebinds the rows before their colours are read.
        Message sending = Message.obtain(null, 43, 1, 0);
        sending.getData().putString("user", "cy,ANN");
        screen.mMessenger.send(sending);
        shadowOf(screen.getMainLooper()).idle();
        list.layout(0, 0, 1000, 2000);
        // ann, named as ANN in the message, turns blue, while ben, who is not named, stays black.
        assertEquals(Color.BLUE, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        assertEquals(Color.BLACK, ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
        screen.onPause();
        // Pausing stores the message's last name, ANN, exactly as written, over the stored BEN.
        assertEquals("ANN", PreferenceManager.getDefaultSharedPreferences(host.app).getString("lastCaller", ""));
    }
}
