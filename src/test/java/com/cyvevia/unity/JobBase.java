package com.cyvevia.unity;

import intercom.stub.IntercomServer;
import intercom.stub.ServerConfig;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

/** A job run through the app's host against the intercom server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobBase {
    protected final AppHost host = new AppHost();
    protected IntercomServer server;

    protected ServerConfig config() throws Exception {
        return ServerConfig.load(Paths.get("stubs/server/config.json"));
    }

    protected IntercomServer startServer(ServerConfig config) throws Exception {
        server = new IntercomServer(config, 0).start();
        return server;
    }

    /** Starts the app and waits for its login screen. */
    protected void startApp() {
        host.start();
        host.until("login screen", 10000, () -> host.top() instanceof LoginActivity);
    }

    /** The direct form, as a user fills it in: name, password, this machine's address and the port. */
    protected void fillDirect(String user, String password, String address, int port) {
        host.click(R.id.radio_direct);
        host.type(R.id.username_direct, user);
        host.type(R.id.password_direct, password);
        host.click(R.id.settings_button_direct);
        host.type(R.id.address_settings, address);
        host.type(R.id.port_settings, Integer.toString(port));
        host.click(R.id.back_button_settings);
    }

    /** Logs in by the direct form and waits for the main screen with the server's labels. */
    protected MainActivity login(String user, String password) {
        fillDirect(user, password, "127.0.0.1", server.port());
        host.click(R.id.sign_in_button_direct);
        host.until("main screen", 15000, () -> host.top() instanceof MainActivity && server.isOnline(user)
                && host.<android.widget.TextView>view(R.id.talkLabel1).getText().length() > 0);
        return (MainActivity) host.top();
    }

    /** Logs out through buttonLogout and its dialog and waits for the login screen. */
    protected void logout() {
        host.click(R.id.buttonLogout);
        host.dialogButton(android.R.id.button1);
        host.until("login screen", 10000, () -> host.top() instanceof LoginActivity);
    }

    @After
    public void stopAll() {
        host.stop();
        if (server != null) server.stop();
    }
}
