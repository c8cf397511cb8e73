/*
 * Robolectric tests of the pairing screen's language toggle and of the PIN check in front of the
 * admin dialog. start builds MainActivity with BASE as its base extra. enterPin saves a paired
 * device in Prefs, presses the centre key, taps the PIN dialog's digit buttons and then OK, and
 * returns the newest dialog. opensAdmin counts a PIN as accepted only when that dialog's title
 * names the saved store and screen.
 */
package com.pelvovan.digitalmenu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LanguagePinTest {
    /**
     * Used both as the cookie URL and as the base extra; no test here needs anything to answer on
     * it.
     */
    static final String BASE = "http://127.0.0.1:1";

    static MainActivity start() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("base", BASE);
        return Robolectric.buildActivity(MainActivity.class, i).setup().get();
    }

    @Test public void languageButtonSwitchesLabelsAndCookie_pageCookieIsAdopted() {
        MainActivity a = start();
        assertNotNull(PairScreenTest.find(a, "Connect"));
        // The chosen language is kept in the dm_lang cookie for the base: en at first, then zh
        // after one press.
        assertTrue(CookieManager.getInstance().getCookie(BASE).contains("dm_lang=en"));
        PairScreenTest.find(a, "Language \u00b7 English").performClick();
        assertNotNull(PairScreenTest.find(a, "\u8fde\u63a5"));
        assertNotNull(PairScreenTest.find(a, "Language \u00b7 \u4e2d\u6587"));
        assertTrue(CookieManager.getInstance().getCookie(BASE).contains("dm_lang=zh"));

        // A language cookie set from outside must be adopted. A fresh activity then shows English
        // and the saved lang preference becomes en, even though the first activity last chose zh.
        CookieManager.getInstance().setCookie(BASE, "dm_lang=en");
        assertNotNull(PairScreenTest.find(start(), "Connect"));
        assertEquals("en", Prefs.get(a).getString("lang", null));
    }

    static AlertDialog enterPin(String pin) {
        Prefs.get(RuntimeEnvironment.getApplication()).edit().putString("device", "dev-1")
            .putString("screen_url", "/screen/s1").putString("store_name", "Cafe").putString("screen_name", "Bar").commit();
        MainActivity a = start();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        // Advances the main looper five seconds so that delayed work started by the key press,
        // such as showing the PIN dialog, gets to run.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // split("") gives one string per character. For "1234=" that is 1, 2, 3, 4 and =, and the
        // trailing = stands for the OK button, so every digit is typed before OK is pressed.
        for (String k : (pin + "=").split(""))
            for (TextView t : PairScreenTest.texts(d.getWindow().getDecorView(), new ArrayList<>()))
                if (t instanceof Button && t.getText().toString().equals(k.equals("=") ? "OK" : k)) t.performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static boolean opensAdmin(String pin) {
        AlertDialog d = enterPin(pin);
        // The title check tells the admin menu apart from the PIN dialog, which may still be the
        // newest dialog after a refused PIN.
        return d.isShowing() && String.valueOf(shadowOf(d).getTitle()).equals("Screen: Cafe \u00b7 Bar");
    }

    @Test public void holdOkAsksPin_defaultIs0000BeforeAnyPinSaved() {
        assertFalse(opensAdmin("1234"));
        // After a wrong PIN, the newest dialog must contain the retry message.
        assertNotNull(PairScreenTest.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
            new ArrayList<>()).stream().filter(t -> t.getText().toString().equals("Wrong PIN, try again")).findAny().orElse(null));
        assertTrue(opensAdmin("0000"));
    }

    @Test public void savedPbkdf2PinIsAcceptedAndOthersRefused() throws Exception {
        // Builds the stored form the app is expected to verify: PBKDF2-HMAC-SHA256 of 2468, salt
        // s4lt as UTF-8 bytes, 1000 iterations, a 256-bit key written as lowercase hex, and salt,
        // hash and iter put together in one JSON string.
        byte[] h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(new PBEKeySpec("2468".toCharArray(), "s4lt".getBytes("UTF-8"), 1000, 256)).getEncoded();
        StringBuilder hex = new StringBuilder();
        for (byte b : h) hex.append(String.format("%02x", b));
        Prefs.get(RuntimeEnvironment.getApplication()).edit().putString("pin",
            new JSONObject().put("salt", "s4lt").put("hash", hex).put("iter", 1000).toString()).commit();
        // Once a hashed pin is saved, the default 0000 no longer opens admin.
        assertFalse(opensAdmin("0000"));
        assertTrue(opensAdmin("2468"));
    }
}
