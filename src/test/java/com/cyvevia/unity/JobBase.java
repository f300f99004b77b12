package com.cyvevia.unity;

import intercom.stub.IntercomServer;
import intercom.stub.ServerConfig;

import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** A job run through the app's host against the intercom server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobBase {
    protected final AppHost host = new AppHost();
    protected IntercomServer server;

    protected ServerConfig config() throws Exception {
        return ServerConfig.load(Paths.get("stubs/server/config.json"));
    }

    /** The configuration without companies: a direct login carries none, and the app lists only users of its own. */
    protected ServerConfig withoutCompanies(ServerConfig config) {
        for (ServerConfig.User u : config.users) u.company = null;
        return config;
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

    /** Where radial wedge w is (0-5 talk, left to right; 6-11 listen, left to right) at the given share of the radius. */
    protected float[] wedge(int w, double at) {
        double a = Math.toRadians(w < 6 ? 146.25 - 22.5 * w : 213.75 + 22.5 * (w - 6));
        float r = host.view(R.id.buttonTalk).getLayoutParams().width / 2f;
        return new float[] {(float) (r + at * r * Math.cos(a)), (float) (r - at * r * Math.sin(a))};
    }

    /** A quick tap on radial wedge w, midway along its ring. */
    protected void tapWedge(int w) {
        float[] p = wedge(w, 0.73);
        host.tap(R.id.buttonTalk, p[0], p[1]);
    }

    /** The drawable an image view shows, 0 when it is hidden. */
    protected int image(int id) {
        android.view.View v = host.view(id);
        return v.getVisibility() == android.view.View.VISIBLE
                ? org.robolectric.Shadows.shadowOf(((android.widget.ImageView) v).getDrawable()).getCreatedFromResId() : 0;
    }

    /** With no talk channel selected yet, taps the wedge until the screen shows it (the server's masks come a little after login). */
    protected void selectTalkChannel(int wedge) {
        host.until("talk channel " + (wedge + 1), 10000, () -> {
            tapWedge(wedge);
            host.pump(400);
            return host.view(R.id.radial_talkwedges).getVisibility() == android.view.View.VISIBLE;
        });
    }

    /** A preference of the settings screen on top. */
    protected androidx.preference.Preference preference(String key) {
        androidx.fragment.app.FragmentActivity a = (androidx.fragment.app.FragmentActivity) host.top();
        return ((PrefsFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
    }

    /** A vendor-specific event from the Bluetooth headset (company 85), as the headset sends it. */
    protected void sendHeadsetEvent(String command, Object state) {
        host.app.sendBroadcast(new android.content.Intent(android.bluetooth.BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT)
                .addCategory(android.bluetooth.BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + ".85")
                .putExtra(android.bluetooth.BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD, command)
                .putExtra(android.bluetooth.BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS, new Object[] {"TALK", state}));
        host.pump(0);
    }

    /** Stands a recording messenger in for UnityService, for a screen built on its own; returns what it is sent. */
    protected List<Message> fakeService() {
        List<Message> sent = new ArrayList<>();
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                sent.add(Message.obtain(msg));
            }
        });
        shadowOf(host.app).setComponentNameAndServiceForBindService(new ComponentName(host.app, UnityService.class), service.getBinder());
        return sent;
    }

    @After
    public void stopAll() {
        host.stop();
        if (server != null) server.stop();
    }
}
