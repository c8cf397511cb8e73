/*
 * Robolectric test of the pairing screen of a fresh, unpaired MainActivity, plus the view-tree
 * helpers that the other tests reuse to find widgets by their exact visible text.
 */
package com.pelvovan.digitalmenu;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PairScreenTest {

    /**
     * Depth-first walk that adds every TextView to out in tree order, Buttons included since they
     * extend TextView. It returns out so callers can pass a new list inline.
     */
    static List<TextView> texts(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static TextView find(MainActivity a, String text) { return find(a.getWindow().getDecorView(), text); }
    static TextView find(View root, String text) {
        // Returns the first exact match in tree order, or null when none matches; callers assert
        // that the result is not null.
        for (TextView t : texts(root, new ArrayList<>()))
            if (t.getText().toString().equals(text)) return t;
        return null;
    }

    @Test public void startsUnpairedOnPairingScreen_digitsFillAndBackspaceRemoves() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(find(a, "_ _ _ _ _ _"));
        assertNotNull(find(a, "Connect"));
        for (String k : new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"})
            assertTrue(k, find(a, k) instanceof Button);
        Button back = (Button) find(a, "\u232b");
        assertNotNull(back);

        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        // The six-slot code display fills from the left as digit keys arrive, and the back button
        // clears only the last digit.
        assertNotNull(find(a, "4 2 _ _ _ _"));
        back.performClick();
        assertNotNull(find(a, "4 _ _ _ _ _"));
    }
}
