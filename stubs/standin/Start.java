/*
 * The start: runs the TV's part of the app here, from a plain java command (see README). It starts
 * the menu server stand-in (MenuServer) on 127.0.0.1 and prints a new pairing code, then runs
 * MainActivity under Robolectric with the WebView loading stand-in (LoadingWebViewShadow) and the
 * `base` extra pointing at that server. It reads remote-control keys and admin commands from stdin,
 * one per line, and prints what the screen shows after each.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import com.pelvovan.digitalmenu.MainActivity;

public class Start {
    static final String HELP = "keys: 0-9 (digits) | ok | del | up | down | left | right | menu | back | hold"
        + " | wait N | stop-server | start-server | quit; server: ";
    static final Map<String, Integer> KEYS = Map.of("ok", KeyEvent.KEYCODE_DPAD_CENTER, "del", KeyEvent.KEYCODE_DEL,
        "up", KeyEvent.KEYCODE_DPAD_UP, "down", KeyEvent.KEYCODE_DPAD_DOWN, "left", KeyEvent.KEYCODE_DPAD_LEFT,
        "right", KeyEvent.KEYCODE_DPAD_RIGHT, "menu", KeyEvent.KEYCODE_MENU, "back", KeyEvent.KEYCODE_BACK);

    public static void main(String[] args) {
        for (Failure f : JUnitCore.runClasses(Tv.class).getFailures()) System.err.println(f.getTrace());
        System.exit(0);
    }

    /** Robolectric runs the app only inside a test runner; this one reads stdin until quit. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = LoadingWebViewShadow.class)
    public static class Tv {
        MenuServer server = new MenuServer(0, System::currentTimeMillis);
        Activity act;

        @Test public void run() throws Exception {
            server.start();
            System.out.println("menu server on " + server.base() + ", " + server.command("code s1"));
            act = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("base", server.base())).setup().get();
            settle(20);
            print();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
                if (line.isBlank()) continue;
                System.out.println("> " + line.trim());
                try { String out = step(line.trim()); if (!out.isEmpty()) System.out.println(out); } catch (Exception e) { System.out.println("error: " + e); }
                print();
            }
            server.stop();
        }

        String step(String line) throws Exception {
            String[] a = line.split("\\s+");
            if (line.matches("[0-9]+")) {
                for (char c : line.toCharArray()) press(KeyEvent.KEYCODE_0 + c - '0');
            } else if (KEYS.containsKey(line)) {
                press(KEYS.get(line));
            } else if (line.equals("hold")) {
                key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
                pass(5);
                key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER);
                settle(20);
            } else if (a[0].equals("wait") && a.length == 2) {
                pass(Integer.parseInt(a[1]));
            } else if (line.equals("stop-server")) {
                server.stop();
                return "server stopped";
            } else if (line.equals("start-server")) {
                server.start();
                return "server on " + server.base();
            } else {
                String out = server.command(line);
                return out.startsWith("commands:") ? HELP + out.substring(10) : out;
            }
            return "";
        }

        /** Lets seconds of the app's time pass, one at a time, with the network work they start. */
        void pass(int seconds) throws Exception {
            for (int i = 0; i < seconds; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                settle(2);
            }
        }

        /** Runs the main looper for at least min × 25 ms and while page loads run, so the app's threads finish. */
        void settle(int min) throws Exception {
            for (int i = 0; i < 600 && (i < min || LoadingWebViewShadow.pending.get() > 0); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        AlertDialog dialog() {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() ? d : null;
        }

        /** One press: down and up to the window on top; arrows it leaves unhandled move the focus. */
        void press(int code) throws Exception {
            boolean handled = key(KeyEvent.ACTION_DOWN, code);
            key(KeyEvent.ACTION_UP, code);
            int dir = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            View f = window().getDecorView().findFocus();
            if (!handled && dir != 0 && f != null) {
                View next = f.focusSearch(dir);
                if (next != null) next.requestFocus(dir);
            }
            settle(20);
        }

        boolean key(int action, int code) {
            KeyEvent e = new KeyEvent(action, code);
            AlertDialog d = dialog();
            return d != null ? d.dispatchKeyEvent(e) : act.dispatchKeyEvent(e);
        }

        Window window() { AlertDialog d = dialog(); return d != null ? d.getWindow() : act.getWindow(); }

        void print() throws Exception {
            System.out.println("screen: " + String.join(" | ", texts(act.getWindow().getDecorView(), new ArrayList<>())));
            View f = window().getDecorView().findFocus();
            Object sel = f instanceof AbsListView ? ((AbsListView) f).getSelectedItem() : null;
            System.out.println("focus: " + (sel != null ? sel : f instanceof TextView ? ((TextView) f).getText()
                : f == null ? "none" : f.getClass().getSimpleName()));
            AlertDialog d = dialog();
            if (d != null) {
                List<Object> items = new ArrayList<>();
                if (d.getListView() != null) for (int i = 0; i < d.getListView().getCount(); i++) items.add(d.getListView().getItemAtPosition(i));
                List<String> texts = texts(d.getWindow().getDecorView(), new ArrayList<>());
                CharSequence title = shadowOf(d).getTitle();
                if (title != null) texts.remove(title.toString());
                System.out.println("dialog: " + title + (items.isEmpty() ? "" : " items " + items) + (texts.isEmpty() ? "" : " | " + String.join(" | ", texts)));
            }
            WebView web = LoadingWebViewShadow.in(act.getWindow().getDecorView());
            System.out.println("web: " + (web == null ? "none" : ((LoadingWebViewShadow) Shadow.extract(web)).getLastLoadedUrl()
                + ", overlay " + (shown("overlay") ? "shown" : "hidden") + ", offline badge " + (shown("offBadge") ? "shown" : "hidden")));
        }

        boolean shown(String field) throws Exception {
            Field f = MainActivity.class.getDeclaredField(field);
            f.setAccessible(true);
            View v = (View) f.get(act);
            return v != null && v.isShown();
        }

        static List<String> texts(View v, List<String> out) {
            if (!v.isShown() || v instanceof AbsListView) return out;
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString().replace('\n', ' '));
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
            return out;
        }
    }
}
