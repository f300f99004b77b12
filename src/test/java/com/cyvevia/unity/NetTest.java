/*
 * Covers the network side of login. An encrypted session fetches the user list over UDP and shows
 * the green shield, while an unencrypted one shows the red shield. Tampered packets are dropped
 * without losing the session, the server is found by its beacon, and login through a cloud login
 * server checks the company name. encrypted() sets the config flag before the server starts, and
 * expectShield ties the shield's drawable to the toast its tap shows. The cloud server is stopped
 * after each test, alongside what JobBase stops.
 */
package com.cyvevia.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import intercom.stub.CloudLoginServer;
import intercom.stub.ServerConfig;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** J3 encrypted session, J4 auto-discovery login, J5 cloud login. */
public class NetTest extends JobBase {
    private CloudLoginServer cloud;

    @After
    public void stopCloud() {
        if (cloud != null) cloud.stop();
    }

    /**
     * The shared config with encryption turned on; it must be set before startServer, because the
     * server is built from it.
     */
    private ServerConfig encrypted() throws Exception {
        ServerConfig c = config();
        c.encrypted = true;
        return c;
    }

    private MainActivity awaitMain(String user) {
        host.until("main screen", 15000, () -> host.top() instanceof MainActivity && server.isOnline(user)
                && host.<TextView>view(R.id.talkLabel1).getText().length() > 0);
        return (MainActivity) host.top();
    }

    private void expectDialog(int text) {
        String s = host.app.getString(text);
        host.until(s, 15000, () -> host.screen().contains(s));
        host.dialogButton(android.R.id.button2);
    }

    /** The shield's drawable, or 0 when hidden; a tap shows the given toast. */
    private void expectShield(int drawable, int toast) {
        View shield = host.view(R.id.encryptionButton);
        // The shield must be visible exactly when a drawable is expected; a hidden shield's
        // drawable is not checked.
        host.until("shield", 5000, () -> (shield.getVisibility() == View.VISIBLE) == (drawable != 0)
                && (drawable == 0 || shadowOf(shield.getBackground()).getCreatedFromResId() == drawable));
        // Reset so the latest toast is the tap's own; with toast 0 the tap must show none, so the
        // latest stays null.
        ShadowToast.reset();
        shield.performClick();
        assertEquals(toast == 0 ? null : host.app.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void encryptedLoginGetsUserListOverUdpAndGreenShield() throws Exception {
        startServer(encrypted());
        startApp();
        MainActivity main = login("alice", "alpha1");
        // userJSON is filled from the server's reply, and the server's request count confirms the
        // list was asked for in this session.
        host.until("user list", 15000, () -> main.userJSON.contains("\"users\""));
        assertTrue(server.userListRequests("alice") > 0);
        assertTrue(server.status().contains("encrypted"));
        expectShield(R.drawable.encryptionselectorgreen, R.string.encryption_is_on);
    }

    @Test
    public void unencryptedServerShowsRedShield() throws Exception {
        startServer(config());
        startApp();
        login("bob", "bravo2");
        expectShield(R.drawable.encryptionselectorred, R.string.encryption_is_off);
    }

    @Test
    public void tamperedPacketsAreDropped() throws Exception {
        startServer(encrypted());
        startApp();
        login("alice", "alpha1");
        // While tampering is on, the tally sent to the user must not light the program indicator
        // within 2.5 s and the screen stays up; once tampering stops, the tally appears within 5
        // s.
        server.tamper(true);
        server.tally("alice", "program");
        host.pump(2500);
        assertNotEquals(View.VISIBLE, host.view(R.id.tallyProgram).getVisibility());
        assertTrue(host.top() instanceof MainActivity);
        server.tamper(false);
        host.until("tally", 5000, () -> host.view(R.id.tallyProgram).getVisibility() == View.VISIBLE);
    }

    @Test
    public void autoFormFindsServerByItsBeacon() throws Exception {
        startApp();
        host.click(R.id.radio_auto);
        host.type(R.id.username, "alice");
        host.type(R.id.password, "alpha1");
        // another program holds the beacon port: nothing reaches the app (and no stray beacon of another run)
        try (DatagramSocket held = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 20118))) {
            host.click(R.id.sign_in_button);
            expectDialog(R.string.login_timeout);
        }
        // Started only now, so its beacon is what the second attempt finds.
        startServer(config());
        host.click(R.id.sign_in_button);
        // on a machine shared with other runs the first beacon may come from another run's stand-in: any will do
        host.until("main screen", 15000, () -> host.top() instanceof MainActivity
                && host.<TextView>view(R.id.talkLabel1).getText().length() > 0);
        // The stored entry records the login as found by discovery rather than as direct.
        assertEquals(discoveryTypes.discoveryBonjour, new LastLoginHelper(host.top()).GetItemAtPosition(0).loginType);
    }

    @Test
    public void cloudFormLogsInWithCompanyOnlyWhenItMatches() throws Exception {
        startServer(config());
        // The cloud login server is started against the running intercom server and stopped in
        // stopCloud.
        cloud = CloudLoginServer.startForTests(server);
        startApp();
        host.click(R.id.radio_cloud);
        host.type(R.id.username_cloud, "alice");
        host.type(R.id.password_cloud, "alpha1");
        host.type(R.id.companyname_cloud, "Globex");
        host.click(R.id.sign_in_button_cloud);
        // A company name that does not match is refused before any login reaches the intercom
        // server.
        expectDialog(R.string.login_error);
        assertEquals(0, server.loginCount("alice"));

        host.type(R.id.companyname_cloud, "Acme");
        host.click(R.id.sign_in_button_cloud);
        awaitMain("alice");
        // Request 1 is the second cloud request, the one with the matching company, and it must
        // have succeeded; a cloud session shows no shield.
        assertTrue(cloud.requests().get(1).ok);
        expectShield(0, 0);
    }
}
