/*
 * End-to-end tests of MainActivity against a MenuServer on a loopback port, with
 * LoadingWebViewShadow passing the page and its resources through the app's WebViewClient. Tests
 * move the server's clock forward through offset to expire codes and to age out wrong tries. They
 * drive the keypad and the admin dialogs with key events, and they wait on real threads with until
 * while idling the main looper. Each test gets its own running server from up and down. start
 * destroys any previous activity before building a new one aimed at the server's base.
 */
package com.pelvovan.digitalmenu;

import static com.pelvovan.digitalmenu.PairScreenTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.LoadingWebViewShadow;
import standin.MenuServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadingWebViewShadow.class)
public class ServerJobsTest {
    /**
     * One-element array so the clock lambda below reads the current value; tests add minutes to it
     * to move the server's time forward.
     */
    final long[] offset = {0};
    /**
     * Port 0 lets the server pick a free port at start, and base() and port() then report that
     * port.
     */
    final MenuServer server = new MenuServer(0, () -> System.currentTimeMillis() + offset[0]);
    ActivityController<MainActivity> ctl;
    MainActivity act;

    @Before public void up() throws Exception { server.start(); }
    @After public void down() { server.stop(); }

    void start() {
        // Tears down the previous activity so that only one is running when a test restarts the
        // app.
        if (ctl != null) ctl.pause().stop().destroy();
        ctl = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("base", server.base())).setup();
        act = ctl.get();
    }
    SharedPreferences sp() { return Prefs.get(act); }
    void idle(int seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); }
    void until(BooleanSupplier c) throws Exception {
        // Polls up to 300 times, 25 ms apart (about 7.5 seconds), idling the main looper each
        // round so that callbacks posted from load and network threads run. The final assert fails
        // the test if the condition never held.
        for (int i = 0; i < 300 && !c.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25); }
        assertTrue(c.getAsBoolean());
    }
    View find(View root, String text) {
        for (TextView t : texts(root, new ArrayList<>()))
            if (t.isShown() && t.getText().toString().contains(text)) return t;
        return null;
    }
    boolean shows(String text) { return find(act.getWindow().getDecorView(), text) != null; }
    WebView web() { return LoadingWebViewShadow.in(act.getWindow().getDecorView()); }
    LoadingWebViewShadow engine() { return Shadow.extract(web()); }
    void pair(String code) throws Exception {
        // Maps each character to KEYCODE_0 plus its digit value, so the code must consist of
        // digits only.
        for (char ch : code.toCharArray()) act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0 + ch - '0'));
        find(act.getWindow().getDecorView(), "Connect").performClick();
        // Pairing counts as finished once the Connecting… label is gone, whatever the outcome.
        until(() -> !shows("Connecting\u2026"));
    }
    void loaded() throws Exception {
        // A page counts as loaded once the WebView exists and no load thread is still running. The
        // extra idle then runs the onPageFinished callback those threads posted.
        until(() -> web() != null && LoadingWebViewShadow.pending.get() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
    void pairAndShow(String screen) throws Exception { start(); pair(server.newCode(screen)); loaded(); }
    /** Lets the offline snapshot that follows a page load run to its end. */
    void snapshotSaved() throws Exception {
        // Moves the main looper 25 seconds ahead so the snapshot can run, then waits until its
        // manifest file appears in the app's files directory.
        idle(25);
        until(() -> new File(act.getFilesDir(), "offline/current/manifest.json").exists());
    }
    /**
     * Counts requests for exactly /screen/<id>, the page itself and not its data.json.
     */
    long pageLoads(String screen) { return server.requests().stream().filter(("/screen/" + screen)::equals).count(); }

    @Test public void pairing_errorsShowTheirMessage_goodCodeShowsTheMenu() throws Exception {
        start();
        // A three-digit code is refused with a length message.
        pair("123");
        assertTrue(shows("Please enter 6 digits"));
        String expired = server.newCode("s1");
        // Eleven minutes on, the fresh code is past its ten-minute expiry, so the server answers
        // expired.
        offset[0] = 11 * 60_000;
        // A six-digit code that is certainly not the one just issued.
        String wrong = expired.equals("999999") ? "999998" : "999999";
        pair(expired);
        assertTrue(shows("Code not found or expired. Make a new one in the admin."));
        // The expired code and these four wrong ones make five recorded misses. Five is not over
        // the server's limit, so the message is still not found, and the next wrong code, the
        // sixth, is refused as too many.
        for (int i = 0; i < 4; i++) pair(wrong);
        assertTrue(shows("Code not found or expired."));
        pair(wrong);
        assertTrue(shows("Too many tries. Please wait 10 minutes."));

        // All misses happened at offset 11 minutes; at 22 minutes each is more than ten minutes
        // old, so the server prunes them and a new code pairs.
        offset[0] += 11 * 60_000;
        pair(server.newCode("s1"));
        loaded();
        // The server's only bound device must be the token the app saved.
        assertEquals(java.util.List.of(sp().getString("device", "")), server.devices());
        assertEquals(server.base() + "/screen/s1", engine().getLastLoadedUrl());
        assertTrue(sp().getLong("last_sync", 0) > 0);
        WebResourceResponse ext = engine().served.get("http://localhost:" + server.port() + "/uploads/partner-logo.png");
        assertEquals("*", ext.getResponseHeaders().get("Access-Control-Allow-Origin"));
        assertTrue(server.requests().contains("/uploads/partner-logo.png"));
        // A base extra whose host only begins with the local address is not taken over the saved one.
        Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("base", "http://127.0.0.10:1")).setup();
        assertEquals(server.base(), sp().getString("base", null));
    }

    @Test public void pairing_serverDown_showsCantReach() throws Exception {
        start();
        // Stopping the server after start leaves the pairing screen up with nothing answering on
        // the port.
        server.stop();
        pair("123456");
        assertTrue(shows("Can't reach the server. Check the network and try again."));
    }

    @Test public void offline_snapshotServesThePageWithTheBadge() throws Exception {
        pairAndShow("s1");
        snapshotSaved();
        server.stop();
        start();
        loaded();
        // On this second launch with the server stopped, the page must still come back with 200
        // from the saved snapshot, and the Offline label must show.
        assertEquals(200, engine().served.get(server.base() + "/screen/s1").getStatusCode());
        assertTrue(shows("Offline"));
    }

    @Test public void offline_noCopyNoServer_waitsAndRetries() throws Exception {
        server.stop();
        // With a device and screen saved, the app goes straight to the page. With no server and no
        // kept copy, it shows a retry countdown instead of pairing.
        Prefs.get(RuntimeEnvironment.getApplication()).edit().putString("device", "dev-0123456789").putString("screen_url", "/screen/s1").commit();
        start();
        loaded();
        assertTrue(shows("Connecting to the network\u2026 retrying in 10s"));
        // After the first 10-second wait the next wait is 15 seconds, so the delay grows between
        // attempts.
        idle(10);
        loaded();
        assertTrue(shows("Connecting to the network\u2026 retrying in 15s"));
    }

    @Test public void status_savesChangesAndUnbindReturnsToPairing() throws Exception {
        pairAndShow("s1");
        String dev = sp().getString("device", null);
        server.moveDevice(dev, "s2");
        server.setOrientation("s2", "portrait");
        server.renameScreen("s2", "Patio");
        server.setPin("1234");
        server.setLatest(13, "1.1.0");
        // Three seconds of looper time must bring a status check that picks up all five changes
        // made above.
        idle(3);
        until(() -> "/screen/s2".equals(sp().getString("screen_url", "")));
        loaded();
        assertEquals(server.base() + "/screen/s2", engine().getLastLoadedUrl());
        assertEquals("portrait", sp().getString("orientation", ""));
        assertEquals("Patio", sp().getString("screen_name", ""));
        // The PIN arrives as the server's salted hash JSON, never as digits.
        assertTrue(sp().getString("pin", "").contains("\"hash\""));
        assertTrue(sp().getString("app_latest", "").contains("1.1.0"));

        // After unbinding, the app must return to pairing with the unpaired message and keep the
        // dropped token as old_device.
        server.unbind(dev, "removed");
        // Sixty seconds of looper time are allowed for the next status check to see the unbind.
        idle(60);
        until(() -> shows("This TV was unpaired in the admin. Please pair again."));
        assertEquals(dev, sp().getString("old_device", null));
    }

    /**
     * The land qualifier starts the test on a landscape display, so a portrait screen has to be
     * turned.
     */
    @Test @Config(qualifiers = "land")
    public void portrait_turnsTheStage() throws Exception {
        server.setOrientation("s1", "portrait");
        pairAndShow("s1");
        idle(1);
        // The WebView's parent is expected to be rotated by 90 degrees.
        assertEquals(90f, ((View) web().getParent()).getRotation(), 0);
    }

    /**
     * Presses the centre key, waits five seconds of looper time for the PIN dialog, and taps each
     * digit and the OK button, whose label act.T picks in the current language. It returns the
     * newest dialog: the admin menu on success, the PIN dialog otherwise.
     */
    AlertDialog admin(String pin) {
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        idle(5);
        View pinView = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        for (char ch : pin.toCharArray()) PairScreenTest.find(pinView, String.valueOf(ch)).performClick();
        PairScreenTest.find(pinView, act.T("确定", "OK")).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
    String title(AlertDialog d) { return String.valueOf(shadowOf(d).getTitle()); }

    @Test public void admin_pinMenuItemsAndUpdateHint() throws Exception {
        server.setPin("2468");
        server.setLatest(13, "1.1.0");
        pairAndShow("s1");
        AlertDialog d = admin("0000");
        assertNotNull(PairScreenTest.find(d.getWindow().getDecorView(), "Wrong PIN, try again"));
        d.dismiss();
        d = admin("2468");
        assertTrue(title(d).startsWith("Screen: Corner Cafe \u00b7 Counter"));
        assertTrue(title(d).contains("New version 1.1.0"));
        // Item 1 must reload the page, which means exactly one more request for it.
        long loads = pageLoads("s1");
        shadowOf(d).clickOnItem(1);
        loaded();
        assertEquals(loads + 1, pageLoads("s1"));
        // Item 2 steps the rotation preference; two presses from the start give 270 and then 0.
        for (int rot : new int[]{270, 0}) {
            shadowOf(admin("2468")).clickOnItem(2);
            assertEquals(rot, sp().getInt("rot", -1));
        }
        // Item 4 switches the language, so the next admin title starts with the Chinese screen
        // label; the second press switches it back.
        shadowOf(admin("2468")).clickOnItem(4);
        loaded();
        assertTrue(title(admin("2468")).startsWith("屏幕："));
        shadowOf(admin("2468")).clickOnItem(4);
        loaded();

        String dev = sp().getString("device", null);
        // Item 0 asks for confirmation. Its positive button unpairs, so the server drops the
        // device and the pairing screen returns, still showing the update hint.
        shadowOf(admin("2468")).clickOnItem(0);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> !server.bound(dev));
        assertTrue(shows("_ _ _ _ _ _"));
        assertTrue(shows("New version 1.1.0"));
    }

    @Test public void dailyReloadAt4amWhenOnline() throws Exception {
        pairAndShow("s1");
        snapshotSaved();
        long loads = pageLoads("s1");
        // Steps through 29 one-hour slices so the clock passes 4 a.m. whatever time the test
        // starts, waiting after each slice for any load it triggered.
        for (int h = 0; h < 29; h++) { idle(3600); until(() -> LoadingWebViewShadow.pending.get() == 0); }
        loaded();
        assertTrue(pageLoads("s1") > loads);
    }
}
