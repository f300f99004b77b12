/*
 * Exercises the list of earlier logins and the automatic re-login against in-process
 * IntercomServer instances. One test logs two users into two servers, replays each from the list,
 * and checks the priority mask stored with each entry. A second fills the list through
 * LastLoginHelper and checks which row's Delete button a drag reveals while the list is scrolled.
 * A third restarts the host to see whether a login is replayed without the login screen. The field
 * second holds the extra server so the @After method can stop it even when an assertion fails
 * mid-test.
 */
package com.cyvevia.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import intercom.stub.IntercomServer;
import intercom.stub.ServerConfig;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;

/** J7 previous logins, J8 auto re-login. */
public class PreviousLoginTest extends JobBase {
    private IntercomServer second;

    @After
    public void stopSecond() {
        if (second != null) second.stop();
    }

    private void waitMain(IntercomServer s, String user) {
        host.until("main screen", 15000, () -> host.top() instanceof MainActivity && s.isOnline(user));
    }

    /**
     * Returns -1 until the server has seen a keepalive from the user, so a wait for 0 or 1 cannot
     * pass on an absent keepalive.
     */
    private static int priority(IntercomServer s, String user) {
        IntercomServer.Keepalive k = s.lastKeepalive(user);
        return k == null ? -1 : k.priorityMask;
    }

    /** A tap on the label of the given row of the open previous-login list. */
    private View row(int position) {
        host.touch(R.id.last_talker_button, MotionEvent.ACTION_DOWN, -1, -1);
        ListView list = host.view(R.id.last_login_list);
        // Waits until every adapter row has a child view, so getChildAt(position) is the row at
        // that adapter position; this holds only while the whole list fits on screen.
        host.until("list rows", 5000, () -> list.getChildCount() == list.getCount() && list.getCount() > 0);
        return list.getChildAt(position).findViewById(R.id.server_name_label);
    }

    private void tap(View label) {
        // A down and an up on the same point of the label act as a tap on the row.
        host.touch(label, MotionEvent.ACTION_DOWN, 20, 10);
        host.touch(label, MotionEvent.ACTION_UP, 20, 10);
    }

    @Test
    public void listTapLogsInWithStoredMasksAndDragDeletes() throws Exception {
        ServerConfig other = config();
        other.serverName = "Second Intercom";
        second = new IntercomServer(other, 0).start();
        startServer(config());
        startApp();
        MainActivity main = login("alice", "alpha1");
        host.until("allowed masks", 8000, () -> main.allowedReceiveMask != 0);
        // hold the first listen wedge for priority listen (54): priority mask 1
        View hub = host.view(R.id.buttonTalk);
        // The touch point is set relative to the hub's width, with d at 0.36 of it, so it lands on
        // the same wedge whatever size the view is laid out at.
        float w = hub.getWidth(), d = 0.36f * w;
        host.touch(R.id.buttonTalk, MotionEvent.ACTION_DOWN, w / 2 - d * 0.8385f, w / 2 + d * 0.545f);
        // Holding for a second, rather than tapping, is what brings the server's priority mask for
        // Alice to 1.
        host.pump(1000);
        host.touch(R.id.buttonTalk, MotionEvent.ACTION_UP, w / 2 - d * 0.8385f, w / 2 + d * 0.545f);
        host.until("priority on", 5000, () -> priority(server, "alice") == 1);
        logout();
        // Bob signs in through the direct form to the second server's port, which adds a second
        // entry to the list.
        fillDirect("bob", "bravo2", "127.0.0.1", second.port());
        host.click(R.id.sign_in_button_direct);
        waitMain(second, "bob");
        logout();

        assertEquals(View.VISIBLE, host.view(R.id.last_talker_button).getVisibility());
        // Row 1 is the entry that logs Alice back into the first server, as the wait below
        // confirms.
        View first = row(1);
        assertEquals(View.VISIBLE, host.view(R.id.last_logins).getVisibility());
        tap(first);
        waitMain(server, "alice");
        // The replayed session reports priority 0 to the server, while the entry read after logout
        // still holds 1 in both its mask and the array's first element.
        host.until("stored priority 0", 5000, () -> priority(server, "alice") == 0);
        logout();
        LastLogin stored = new LastLoginHelper(host.app).GetItemAtPosition(0);
        assertEquals(1, stored.priorityMask);
        assertEquals(1, stored.priorityMaskArray[0]);
        // Bob's keepalive count is read before the replay; requiring more than one further
        // keepalive keeps the priority check from reading the last keepalive of his earlier
        // session.
        int keepalives = second.keepaliveCount("bob");
        tap(row(0));
        waitMain(second, "bob");
        host.until("stored priority 1", 5000, () -> second.keepaliveCount("bob") > keepalives + 1 && priority(second, "bob") == 1);
        logout();

        View label = row(1);
        // Dragging the label left reveals that row's Delete button, and a single down on it
        // removes the entry, leaving one row on screen and one stored item.
        dragLeft(label);
        View delete = ((View) label.getParent()).findViewById(R.id.button_delete_server);
        assertEquals(View.VISIBLE, delete.getVisibility());
        host.touch(delete, MotionEvent.ACTION_DOWN, -1, -1);
        assertEquals(1, host.<ListView>view(R.id.last_login_list).getCount());
        String prefs = PreferenceManager.getDefaultSharedPreferences(host.app).getString("lastLoginArray", "");
        assertFalse(prefs.contains("Stand-in Intercom"));
        assertEquals("Second Intercom", new LastLoginHelper(host.app).GetItemAtPosition(0).serverDescription);
    }

    private void dragLeft(View label) {
        // Starts at x 300 and moves left in two steps, first 50 and then 100 pixels, staying at y
        // 10.
        host.touch(label, MotionEvent.ACTION_DOWN, 300, 10);
        host.touch(label, MotionEvent.ACTION_MOVE, 250, 10);
        host.touch(label, MotionEvent.ACTION_MOVE, 150, 10);
    }

    /** The rows on screen whose Delete button shows. */
    private static String deletesShown(ListView list) {
        // Collects adapter positions, not child indexes, by adding getFirstVisiblePosition; with
        // row 18 at the top and child 1 showing Delete, the result is "19 ".
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.button_delete_server).getVisibility() == View.VISIBLE) {
                rows.append(list.getFirstVisiblePosition() + i).append(' ');
            }
        }
        return rows.toString();
    }

    @Test
    public void dragOnScrolledListShowsDeleteOnTheDraggedRowOnly() {
        LastLoginHelper helper = new LastLoginHelper(host.app);
        // Thirty entries make the list longer than the screen, so setSelection(20) scrolls it and
        // child indexes stop matching adapter positions.
        for (int i = 0; i < 30; i++) {
            helper.NewPossibleServerEntry("Intercom " + i, "alice", "alpha1", "", "127.0.0.1", "", 20101, 20101,
                    discoveryTypes.discoveryDirect, new UnitySettings(), 0);
        }
        startApp();
        host.touch(R.id.last_talker_button, MotionEvent.ACTION_DOWN, -1, -1);
        ListView list = host.view(R.id.last_login_list);
        list.setSelection(20);
        // A first visible position above 1 makes child 1 a different adapter row than it is at the
        // top.
        host.until("scrolled list", 5000, () -> list.getFirstVisiblePosition() > 1 && list.getChildCount() > 2);
        int first = list.getFirstVisiblePosition();
        dragLeft(list.getChildAt(1).findViewById(R.id.server_name_label));
        assertEquals((first + 1) + " ", deletesShown(list));

        list.setSelection(0);
        host.until("list at the top", 5000, () -> list.getFirstVisiblePosition() == 0);
        dragLeft(list.getChildAt(1).findViewById(R.id.server_name_label));
        // After scrolling to the top and dragging child 1, only adapter row 1 reports Delete among
        // the visible rows.
        assertEquals("1 ", deletesShown(list));
        list.setSelection(first);
        host.until("scrolled back", 5000, () -> list.getFirstVisiblePosition() == first);
        // Scrolled back to the earlier position, no visible row shows Delete, so the recycled row
        // views carry neither drag's state there.
        assertEquals("", deletesShown(list));
    }

    @Test
    public void restartWithinEightHoursLogsInWithoutLoginScreen() throws Exception {
        startServer(config());
        startApp();
        login("alice", "alpha1");
        host.stop();
        host.start();
        boolean[] loginShown = {false};
        host.until("logged in again", 20000, () -> {
            // The flag is or-ed on every poll, so a LoginActivity that appears only briefly during
            // the wait is still caught.
            loginShown[0] |= host.top() instanceof LoginActivity;
            return server.loginCount("alice") == 2 && host.top() instanceof MainActivity;
        });
        assertFalse(loginShown[0]);

        // the last login 9 hours ago: the login screen
        host.stop();
        // With the host stopped, the serialized UnitySettings file is read, its lastLogin moved
        // back 9 hours, and the file written back in place.
        File file = new File(host.app.getFilesDir(), "unitysettings");
        UnitySettings settings;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            settings = (UnitySettings) in.readObject();
        }
        settings.lastLogin.add(Calendar.HOUR, -9);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(settings);
        }
        startApp();
        host.pump(2000);
        // Two seconds later the count is still 2, so no login was replayed from the nine-hour-old
        // entry.
        assertEquals(2, server.loginCount("alice"));
    }
}
