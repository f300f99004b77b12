/*
 * Drives the login screen through the host and the server started by JobBase. It covers a direct
 * login that reaches the main screen and is stored, and the dialogs for a wrong password, a
 * disabled user, a user already online, an unresolvable host and a server that never answers. It
 * also checks the field errors that stop the form from sending, and logout. Each refusal is
 * confirmed by waiting for the dialog's text on screen and closing it with the negative button.
 */
package com.cyvevia.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** J2 direct login, J6 refused or failed logins, J19 logout. */
public class LoginTest extends JobBase {
    /**
     * Waits up to 15 s for the string resource's text to appear anywhere on screen, then dismisses
     * the dialog with button2 so the form can be used again.
     */
    private void expectDialog(int text) {
        String s = host.app.getString(text);
        host.until(s, 15000, () -> host.screen().contains(s));
        host.dialogButton(android.R.id.button2);
    }

    @Test
    public void directLoginReachesRunningAndIsStored() throws Exception {
        startServer(config());
        startApp();
        MainActivity main = login("alice", "alpha1");
        // The labels come from the server's configuration for this user: talk wedge 1 and listen
        // wedge 6.
        assertEquals("PRD", host.<android.widget.TextView>view(R.id.talkLabel1).getText().toString());
        assertEquals("ENG", host.<android.widget.TextView>view(R.id.listenLabel6).getText().toString());
        assertTrue(host.view(R.id.searchingForServer).getVisibility() != View.VISIBLE);
        // The stored entry's port must equal the server's port, which the system chose because the
        // server was started on port 0, so the typed port was kept.
        LastLogin stored = new LastLoginHelper(main).GetItemAtPosition(0);
        assertEquals("alice", stored.userName);
        assertEquals(server.port(), stored.directPort);
    }

    @Test
    public void serverRefusalsShowTheirDialogs() throws Exception {
        startServer(config());
        startApp();
        fillDirect("alice", "wrong-pw", "127.0.0.1", server.port());
        host.click(R.id.sign_in_button_direct);
        expectDialog(R.string.login_error);

        // Only the name and password are retyped from here on; the address and port from
        // fillDirect stay in the form.
        host.type(R.id.username_direct, "dave");
        host.type(R.id.password_direct, "delta4");
        host.click(R.id.sign_in_button_direct);
        expectDialog(R.string.login_not_enabled);

        try (Peer other = new Peer(server.port(), "bob", "bravo2", new InetSocketAddress("127.0.0.2", 0))) {
            host.type(R.id.username_direct, "bob");
            host.type(R.id.password_direct, "bravo2");
            host.click(R.id.sign_in_button_direct);
            expectDialog(R.string.login_already);
        }
        assertTrue(host.top() instanceof LoginActivity);
    }

    @Test
    public void unknownHostAndSilentServerFail() throws Exception {
        startApp();
        fillDirect("alice", "alpha1", "no-such-host.invalid", 20101);
        host.click(R.id.sign_in_button_direct);
        expectDialog(R.string.login_cant_resolve);

        int silent;
        // Binding port 0 on loopback and then closing the socket yields a port that nothing
        // listens on, so the login gets no reply and times out.
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            silent = s.getLocalPort();
        }
        fillDirect("alice", "alpha1", "127.0.0.1", silent);
        host.click(R.id.sign_in_button_direct);
        expectDialog(R.string.login_timeout);
    }

    @Test
    public void shortFieldsShowErrorsAndSendNothing() throws Exception {
        startServer(config());
        startApp();
        fillDirect("alice", "abc", "127.0.0.1", server.port());
        host.click(R.id.sign_in_button_direct);
        // A three-letter password is rejected by the form itself and marked with the field's error
        // text.
        assertEquals(host.app.getString(R.string.error_invalid_password), host.<EditText>view(R.id.password_direct).getError().toString());

        host.type(R.id.username_direct, "");
        host.type(R.id.password_direct, "alpha1");
        host.click(R.id.sign_in_button_direct);
        assertEquals(host.app.getString(R.string.error_field_required), host.<EditText>view(R.id.username_direct).getError().toString());
        // After 1.5 s the server has counted no login for the user and the progress view is
        // hidden, so neither bad form was sent.
        host.pump(1500);
        assertEquals(0, server.loginCount("alice"));
        assertFalse(host.view(R.id.login_status).getVisibility() == View.VISIBLE);
    }

    @Test
    public void logoutReturnsToLogin() throws Exception {
        startServer(config());
        startApp();
        login("bob", "bravo2");
        host.click(R.id.buttonLogout);
        host.dialogButton(android.R.id.button1);
        host.until("login screen", 10000, () -> host.top() instanceof LoginActivity);
        // The keepalive count taken right after logout must not grow over the next 2.5 s, which
        // shows the session stopped sending and did not merely change screens.
        int keepalives = server.keepaliveCount("bob");
        host.pump(2500);
        assertEquals(keepalives, server.keepaliveCount("bob"));
    }
}
