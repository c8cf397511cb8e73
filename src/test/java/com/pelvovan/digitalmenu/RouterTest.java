package com.pelvovan.digitalmenu;

import static org.junit.Assert.*;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouterTest {
    @Test public void failedFetchServesOfflineCopyWith200() throws Exception {
        Snapshot snap = new Snapshot(RuntimeEnvironment.getApplication());
        snap.keep("/static/app.css", "body{}".getBytes("UTF-8"), "text/css", "utf-8");
        snap.keep("/screen/s1", "<p>menu</p>".getBytes("UTF-8"), "text/html", "utf-8");
        Router r = new Router("http://127.0.0.1:1", snap, () -> true, null);

        WebResourceResponse css = r.route(Uri.parse("http://127.0.0.1:1/static/app.css"), "GET", false);
        assertEquals(200, css.getStatusCode());
        assertEquals("body{}", new String(css.getData().readAllBytes(), "UTF-8"));

        WebResourceResponse page = r.route(Uri.parse("http://127.0.0.1:1/screen/s1"), "GET", true);
        assertEquals(200, page.getStatusCode());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").startsWith("<p>menu</p><style>#offline"));
        assertTrue(r.servedOffline);
    }
}
