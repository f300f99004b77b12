package com.cyvevia.unity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.session.MediaSession;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host under Robolectric: starts the launcher activity the manifest names and does what
 * Android does and Robolectric does not (real bound services, the app's content providers, a Wi-Fi
 * network, launching the activities the app starts and handing back their results, a main looper
 * that keeps turning in step with real time). It prints each screen it shows with its texts.
 *
 * Run from the README: mvn -B test -Dtest=AppHost [-Dhost.seconds=N] [-Dhost.server=HOST:PORT]
 * [-Dhost.do="type username_direct alice; click sign_in_button_direct"].
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final List<Intent> requests = new ArrayList<>();
    private final Map<Activity, Integer> dialogsBefore = new HashMap<>();
    private String shown = "";
    private long clock;
    boolean print = true;

    /** The README's start: runs the app until the given time passes. */
    @Test
    public void run() throws Exception {
        String server = System.getProperty("host.server", "");
        if (server.contains(":")) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("ipAddress", server.substring(0, server.lastIndexOf(':')))
                    .putString("directPort", server.substring(server.lastIndexOf(':') + 1)).commit();
        }
        start();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("host.seconds", 30);
        for (String command : System.getProperty("host.do", "").split(";")) {
            if (!command.isBlank()) tryCommand(command.trim());
        }
        // standard input is Surefire's channel from Maven, not the user's: no commands are read from it
        pump(Math.max(0, end - System.currentTimeMillis()));
        stop();
    }

    /** A user's command: one that can't be done is reported, and the app runs on. */
    private void tryCommand(String line) throws ReflectiveOperationException {
        try {
            command(line);
        } catch (RuntimeException | AssertionError | IOException e) {
            System.out.println("! " + e.getMessage());
        }
    }

    public AppHost start() {
        if (Boolean.getBoolean("host.log")) ShadowLog.stream = System.out;
        System.setProperty("robolectric.bindRealServices", "true");
        // as Android: a spinner's listener hears only a changed selection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        try {
            // the user allowed what the app asks for
            shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // a phone's back camera
        android.hardware.camera2.CameraManager camera = (android.hardware.camera2.CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        try {
            if (camera.getCameraIdList().length == 0) {
                shadowOf(camera).addCamera("0", org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics());
            }
        } catch (android.hardware.camera2.CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        // the system's sticky headset state: unplugged
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        startProviders();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Intent asked = shadowOf(app).getNextStartedActivity(); // by a component of the app before any screen showed
        launch(asked != null ? asked : launch);
        clock = System.currentTimeMillis();
        pump(0);
        return this;
    }

    /** What the manifest declares; the AAR manifests are not merged, so their init provider too. */
    private void startProviders() {
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentContentProviders(new Intent(), 0)) {
            names.add(info.providerInfo.name);
        }
        names.add("com.google.firebase.provider.FirebaseInitProvider");
        for (String name : names) {
            try {
                ProviderInfo info = new ProviderInfo();
                info.authority = app.getPackageName() + "." + name;
                info.name = name;
                info.packageName = app.getPackageName();
                Robolectric.buildContentProvider(Class.forName(name).asSubclass(ContentProvider.class)).create(info);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) stack.peek().pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.push(controller);
            dialogsBefore.put(controller.get(), ShadowDialog.getShownDialogs().size());
            controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Turns the main looper for the given real time, following the app's starts and finishes. */
    public void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
            clock = now;
            follow();
            show();
            if (millis > 0) sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Pumps until the condition holds; fails after the timeout. */
    public void until(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "\n" + shown);
            pump(50);
        }
    }

    private void follow() {
        for (boolean changed = true; changed; ) {
            changed = false;
            Activity top = top();
            if (top == null) return;
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next == null) next = shadowOf(app).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getPackageName().equals(app.getPackageName())) {
                // as Android: a new task's start of the running task's root only brings that task forward
                boolean forward = (next.intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0
                        && next.intent.getComponent().getClassName().equals(stack.getLast().get().getClass().getName());
                if (!forward) {
                    requests.add(0, next.intent);
                    launch(next.intent);
                }
                changed = true;
            } else if (top.isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                done.pause().stop().destroy();
                if (!stack.isEmpty()) {
                    Intent request = requests.isEmpty() ? null : requests.remove(0);
                    ShadowActivity finished = shadowOf(done.get());
                    if (request != null) shadowOf(top()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
                    stack.peek().resume();
                }
                changed = true;
            }
        }
    }

    /** Prints the screen when what it shows has changed. */
    private void show() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        if (top != null) {
            sb.append("== ").append(top.getClass().getSimpleName()).append('\n');
            texts(top.getWindow().getDecorView(), sb);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            sb.append("-- dialog\n");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        if (ShadowToast.getLatestToast() != null) sb.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        if (!sb.toString().equals(shown)) {
            shown = sb.toString();
            if (print) System.out.print(shown);
        }
    }

    private void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getText().length() > 0) sb.append(tv.getId() > 0 ? "  [" + name(tv.getId()) + "] " : "  ").append(tv.getText()).append('\n');
            if (tv.getError() != null) sb.append("  [").append(name(tv.getId())).append("] error: ").append(tv.getError()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    private String name(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return Integer.toString(id);
        }
    }

    public String screen() {
        return shown;
    }

    /** The newest dialog shown since the top screen opened and still showing. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= dialogsBefore.getOrDefault(top(), 0); i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    public <T extends View> T view(int id) {
        Dialog dialog = dialog();
        View v = dialog != null ? dialog.findViewById(id) : null;
        return (T) (v != null ? v : top().findViewById(id));
    }

    public void click(int id) {
        View v = view(id);
        if (v == null) throw new AssertionError("no view " + name(id) + " on " + shown);
        v.performClick();
        pump(0);
    }

    public void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        pump(0);
    }

    /** A finger on the view at (x, y) in its own coordinates, or at its centre. */
    public void touch(int id, int action, float x, float y) {
        touch((View) view(id), action, x, y);
    }

    public void touch(View v, int action, float x, float y) {
        long t = now();
        finger(v, t, t, action, x, y);
        pump(0);
    }

    /** A quick tap on the view at (x, y) in its own coordinates, or at its centre: down and up with no pause between. */
    public void tap(int id, float x, float y) {
        View v = view(id);
        long t = now();
        finger(v, t, t, MotionEvent.ACTION_DOWN, x, y);
        finger(v, t, t + 40, MotionEvent.ACTION_UP, x, y);
        pump(0);
    }

    /**
     * The app's clock brought up to real time, for a finger that touches now: the time the caller
     * spent since the last pump passes before the touch, not between it and the next one.
     */
    private long now() {
        pump(0);
        return SystemClock.uptimeMillis();
    }

    private static void finger(View v, long down, long at, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, x < 0 ? v.getWidth() / 2f : x, y < 0 ? v.getHeight() / 2f : y, 0));
    }

    /** A quick drag through the top screen from (x, y) by (dx, dy), in window coordinates. */
    public void swipe(float x, float y, float dx, float dy) {
        swipe(top(), x, y, dx, dy);
    }

    private void swipe(Window.Callback window, float x, float y, float dx, float dy) {
        long t = now();
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 25L * i, action, x + dx * i / 4, y + dy * i / 4, 0));
        }
        pump(0);
    }

    /** A tap on the view that shows the text, in the showing dialog or else on the top screen. */
    public void clickText(String text) {
        drag(text, 0);
        pump(300); // a list's click follows the finger's release
    }

    /**
     * A horizontal drag by dx from the middle of the view that shows the text, in the showing dialog
     * or else on the top screen; a showing list (the settings, a dialog's choices) is scrolled until that row is laid out.
     */
    public void drag(String text, float dx) {
        Dialog dialog = dialog();
        Window window = dialog != null ? dialog.getWindow() : top().getWindow();
        View root = window.getDecorView();
        View v = withText(root, text);
        View list = v == null ? scrolling(root) : null;
        if (list != null) {
            while (list.canScrollVertically(-1)) scrollHalf(list, -1); // to the top, then down until it shows
            for (v = withText(root, text); v == null && list.canScrollVertically(1); v = withText(root, text)) scrollHalf(list, 1);
        }
        if (v == null) throw new AssertionError("nothing showing " + text + " on " + shown);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        swipe(window.getCallback(), at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f, dx, 0);
    }

    private void scrollHalf(View list, int way) {
        if (list instanceof AbsListView) ((AbsListView) list).scrollListBy(way * list.getHeight() / 2);
        else list.scrollBy(0, way * list.getHeight() / 2);
        pump(0);
    }

    private static View scrolling(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof androidx.recyclerview.widget.RecyclerView || v instanceof AbsListView) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = scrolling(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The running instance of a service the app bound (Robolectric keeps it out of sight). */
    public <T extends Service> T service(Class<T> cls) throws ReflectiveOperationException {
        Object services = field(shadowOf(InstrumentationRegistry.getInstrumentation()), "realBoundServices");
        for (Object record : ((Map<?, ?>) field(services, "records")).values()) {
            if (cls.isInstance(field(record, "service"))) return cls.cast(field(record, "service"));
        }
        return null;
    }

    /** A headset's media key pressed and released, as the system's media session service hands it to a session. */
    public void mediaButton(MediaSession session, int keyCode) throws ReflectiveOperationException {
        Object stub = field(session, "mCbStub");
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode));
            stub.getClass().getMethod("onMediaButton", String.class, int.class, int.class, Intent.class, int.class, ResultReceiver.class)
                    .invoke(stub, "com.android.bluetooth", 0, 1002, key, 0, null);
        }
        pump(0);
    }

    private static Object field(Object o, String name) throws ReflectiveOperationException {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** Clicks a button of the showing dialog: android.R.id.button1 positive, button2 negative. */
    public void dialogButton(int which) {
        dialog().findViewById(which).performClick();
        pump(0);
    }

    public int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    /** A message from the watch, as Play services hands it to the app's listeners. */
    static MessageEvent watchMessage(String path, String data) {
        return new MessageEvent() {
            public int getRequestId() {
                return 1;
            }

            public String getPath() {
                return path;
            }

            public byte[] getData() {
                return data.getBytes(StandardCharsets.UTF_8);
            }

            public String getSourceNodeId() {
                return "watch";
            }
        };
    }

    void command(String line) throws ReflectiveOperationException, IOException {
        String[] w = line.split("\\s+", 3);
        String[] n = line.split("\\s+");
        String rest = line.substring(w[0].length()).trim();
        System.out.println("> " + line);
        switch (w[0]) {
            case "click": click(id(w[1])); break;
            case "type": type(id(w[1]), w.length > 2 ? w[2] : ""); break;
            case "press":
            case "release":
                touch(id(n[1]), w[0].equals("press") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, at(n, 2), at(n, 3));
                break;
            case "tap": tap(id(n[1]), at(n, 2), at(n, 3)); break;
            case "swipe": swipe(Float.parseFloat(n[1]), Float.parseFloat(n[2]), Float.parseFloat(n[3]), Float.parseFloat(n[4])); break;
            case "select": this.<Spinner>view(id(n[1])).setSelection(Integer.parseInt(n[2])); pump(0); break;
            case "seek": {
                View v = view(id(n[1]));
                ((SeekBar) (v instanceof SeekBar ? v : v.findViewById(R.id.seekbar))).setProgress(Integer.parseInt(n[2]));
                pump(0);
                break;
            }
            case "text": clickText(rest); break;
            case "drag": drag(rest.substring(0, rest.lastIndexOf(' ')), Float.parseFloat(n[n.length - 1])); pump(300); break;
            case "broadcast": app.sendBroadcast(new Intent(n[1])); pump(0); break;
            case "key": mediaButton((MediaSession) service(UnityService.class).mediaSessionCompat.getMediaSession(), KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); break;
            case "watch": {
                MessageEvent message = watchMessage(n[1], n.length > 2 ? n[2] : "");
                // the listener service's filter takes /start_activity; the main screen listens while it lives
                if (n[1].startsWith("/start_activity")) Robolectric.buildService(WearMessageListenerService.class).create().get().onMessageReceived(message);
                if (!stack.isEmpty() && stack.getLast().get() instanceof MainActivity) ((MainActivity) stack.getLast().get()).onMessageReceived(message);
                pump(0);
                break;
            }
            case "restart": stop(); start(); break;
            case "shot": shot(rest); break;
            case "ok": dialogButton(android.R.id.button1); break;
            case "cancel": dialogButton(android.R.id.button2); break;
            case "back": top().onBackPressed(); pump(0); break;
            case "menu": shadowOf(top()).clickMenuItem(id(w[1])); pump(0); break;
            case "wait": pump((long) (Double.parseDouble(w[1]) * 1000)); break;
            default: System.out.println("commands: click ID, type ID TEXT, press ID [X Y], release ID [X Y], tap ID [X Y], swipe X Y DX DY,"
                    + " select ID N, seek ID N, text TEXT, drag TEXT DX, broadcast ACTION, key media, watch PATH [DATA],"
                    + " ok, cancel, back, menu ID, restart, shot FILE, wait SECONDS");
        }
    }

    /** The top screen's window as a PNG (real pixels with -Drobolectric.graphicsMode=NATIVE). */
    private void shot(String file) throws IOException {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The coordinate in word i of an "ID X Y" command, -1 (the view's centre) without a point. */
    private static float at(String[] words, int i) {
        return words.length > 3 ? Float.parseFloat(words[i]) : -1;
    }

    public void stop() {
        while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        pump(0);
        shadowOf(app).clearNextStartedActivities(); // a later start() opens only what is asked for after this
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
