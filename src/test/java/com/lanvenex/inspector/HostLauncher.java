/*
 * The start: does the host app's part under Robolectric. It starts the real InspectorApplication,
 * opens DetectDeviceActivity with the action given, lets the main looper run, sends the keys given
 * (up, down, left, right, ok, back, or waitN to let N seconds of playback pass) to the front
 * window, follows the activities that the plug-in starts and the results they return, and prints
 * what the screen shows; target/screen.png is its screenshot. Run by ./start, not by the tests.
 */
package com.lanvenex.inspector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tencent.qqlivetv.plugincenter.proxy.AppSettingProxy;

import localserver.LocalServer;
import nativestub.ShadowPlistAnimationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPlistAnimationView.class, qualifiers = HostLauncher.TV_SCREEN)
public class HostLauncher {
    /** The device: a landscape television screen. */
    static final String TV_SCREEN = "w960dp-h540dp-land-television-mdpi";
    /** The open activities, front last, each with the request it was started for. */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    final List<ShadowActivity.IntentForResult> requests = new ArrayList<>();
    /** What the plug-in hands back to the host when its last activity closes. */
    Integer closedResult;
    Intent closedData;

    static final Map<String, int[]> KEYS = Map.of(
            "up", new int[] {KeyEvent.KEYCODE_DPAD_UP, View.FOCUS_UP},
            "down", new int[] {KeyEvent.KEYCODE_DPAD_DOWN, View.FOCUS_DOWN},
            "left", new int[] {KeyEvent.KEYCODE_DPAD_LEFT, View.FOCUS_LEFT},
            "right", new int[] {KeyEvent.KEYCODE_DPAD_RIGHT, View.FOCUS_RIGHT},
            "back", new int[] {KeyEvent.KEYCODE_BACK, 0});

    /** The host's servers, on this machine; one for the whole run, as the host's are. */
    static LocalServer sServer;

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty("start.args", "").trim().split("\\s+");
        open(args[0].isEmpty() ? "action_default_detection" : args[0]);
        for (int i = 1; i < args.length; i++) {
            keys(args[i].toLowerCase());
        }
        print();
        for (String report : sServer.getReports()) {
            System.out.println("server got vcoin report: " + report);
        }
    }

    static LocalServer server() throws IOException {
        if (sServer == null) {
            sServer = new LocalServer();
            for (String config : new String[] {"task_config.json", "task_4k_config.json"}) {
                sServer.putConfig(config, new String(Files.readAllBytes(Paths.get("src/main/assets", config)), StandardCharsets.UTF_8));
            }
        }
        return sServer;
    }

    /** Does what the host does to open the plug-in with an action. */
    void open(String action) throws IOException {
        server();
        // The device's decoder: every video plays for 30 seconds after 0.5 s of preparing.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(30000, 500));
        // The host's settings point at the servers on this machine.
        InspectorApplication.getAppContext().getSharedPreferences(AppSettingProxy.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString("video_domain", sServer.getAddress())
                .putString("detector_task_config", "{\"url\":\"http://" + sServer.getAddress() + "/config/task_config.json\",\"retryCounts\":2}")
                .putString("detector_4k_config", "{\"url\":\"http://" + sServer.getAddress() + "/config/task_4k_config.json\",\"retryCounts\":2}")
                .putString("guid", "start-guid").putString("qua", "QV=1&PR=inspector").putString("cookie", "vuserid=start")
                .commit();
        // A TV has no touch screen: the window is out of touch mode, so buttons take focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(InspectorApplication.getAppContext(),
                DetectDeviceActivity.class.getName()).setAction(action);
        stack.add(Robolectric.buildActivity(DetectDeviceActivity.class, intent).setup());
        requests.add(null);
        settle();
    }

    /** Presses each key in turn, e.g. "ok wait20 right ok". */
    void keys(String keys) {
        for (String key : keys.split(" ")) {
            press(key);
            settle();
        }
    }

    void press(String key) {
        System.out.println("> " + key);
        if (stack.isEmpty()) {
            return;
        }
        if (key.startsWith("wait")) {
            for (int s = 0; s < Integer.parseInt(key.substring(4)); s++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                settle();
            }
            return;
        }
        // The key's code, and for an arrow the way the window moves the focus when no view takes it.
        int[] codeAndDirection = KEYS.getOrDefault(key, new int[] {KeyEvent.KEYCODE_DPAD_CENTER, 0});
        int code = codeAndDirection[0];
        int direction = codeAndDirection[1];
        Dialog dialog = ShadowDialog.getLatestDialog();
        Window window = dialog != null && dialog.isShowing() ? dialog.getWindow() : front().getWindow();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent event = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, code, 0);
            boolean handled = window.getCallback().dispatchKeyEvent(event);
            if (!handled && action == KeyEvent.ACTION_DOWN && direction != 0) {
                View focused = window.getDecorView().findFocus();
                View next = focused == null ? null : focused.focusSearch(direction);
                if (next != null) {
                    next.requestFocus(direction);
                } else if (focused == null) {
                    window.getDecorView().requestFocus(direction);
                }
            }
        }
    }

    Activity front() {
        return stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper and the plug-in's threads until the screens stop changing. */
    void settle() {
        for (int quiet = 0; quiet < 10; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (follow()) {
                quiet = 0;
            } else {
                quiet++;
                // A real pause for the plug-in's own threads (SystemClock's sleep only moves the clock).
                try {
                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    boolean follow() {
        if (stack.isEmpty()) {
            return false;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started == null) {
                continue;
            }
            stack.get(stack.size() - 1).pause().stop();
            // FLAG_ACTIVITY_CLEAR_TOP: an open instance of the class and all above it close first.
            for (int j = 0; j < stack.size() && (started.intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; j++) {
                if (stack.get(j).get().getClass().getName().equals(started.intent.getComponent().getClassName())) {
                    while (stack.size() > j) {
                        stack.remove(stack.size() - 1).destroy();
                        requests.remove(requests.size() - 1);
                    }
                }
            }
            stack.add(Robolectric.buildActivity(classOf(started.intent), started.intent).setup());
            requests.add(started.requestCode >= 0 ? started : null);
            return true;
        }
        Activity top = front();
        if (!top.isFinishing()) {
            return false;
        }
        ShadowActivity shadow = shadowOf(top);
        stack.remove(stack.size() - 1).pause().stop().destroy();
        ShadowActivity.IntentForResult request = requests.remove(requests.size() - 1);
        if (stack.isEmpty()) {
            closedResult = shadow.getResultCode();
            closedData = shadow.getResultIntent();
            System.out.println("plug-in closed with result " + closedResult + " " + closedData);
            return true;
        }
        if (request != null) {
            shadowOf(front()).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        stack.get(stack.size() - 1).start().resume();
        return true;
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    void print() throws Exception {
        if (stack.isEmpty()) {
            return;
        }
        System.out.println("screen: " + front().getClass().getName());
        for (String text : texts()) {
            System.out.println("  " + text);
        }
        View screen = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getWindow().getDecorView().draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The visible texts of the front activity, then of a showing dialog; the focused one marked. */
    List<String> texts() {
        List<String> texts = new ArrayList<>();
        collectTexts(front().getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.add("dialog:");
            collectTexts(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add((view.isFocused() ? "[focused] " : "") + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
