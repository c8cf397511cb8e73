/*
 * Tests how Router chooses between a Snapshot's kept copy and the server. The first test uses a
 * base where fetching fails and expects each kept path to come back with status 200. That includes
 * an outside image kept under an ext: key, and the main page, which also gets an offline badge.
 * The second test runs a MenuServer and expects a kept versioned asset to be served without any
 * request. The same path without the query must still go to the server.
 */
package com.pelvovan.digitalmenu;

import static org.junit.Assert.*;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MenuServer;

@RunWith(RobolectricTestRunner.class)
public class RouterTest {
    @Test public void failedFetchServesOfflineCopyWith200() throws Exception {
        Snapshot snap = new Snapshot(RuntimeEnvironment.getApplication());
        snap.keep("/static/app.css", "body{}".getBytes("UTF-8"), "text/css", "utf-8");
        snap.keep("/screen/s1", "<p>menu</p>".getBytes("UTF-8"), "text/html", "utf-8");
        Router r = new Router("http://127.0.0.1:1", snap, () -> true, null);

        WebResourceResponse css = r.route(Uri.parse("http://127.0.0.1:1/static/app.css"), "GET", false);
        assertEquals(200, css.getStatusCode());
        assertEquals("body{}", body(css));

        // The true flag marks the main-frame request. Its body gets an #offline style appended and
        // servedOffline is set, while the CSS route above, passed false, came back unchanged.
        WebResourceResponse page = r.route(Uri.parse("http://127.0.0.1:1/screen/s1"), "GET", true);
        assertEquals(200, page.getStatusCode());
        assertTrue(body(page).startsWith("<p>menu</p><style>#offline"));
        assertTrue(r.servedOffline);

        // A resource on another host is looked up under ext: followed by its full URL.
        snap.keep("ext:http://localhost:1/logo.png", new byte[]{1, 2}, "image/png", "");
        assertEquals(200, r.route(Uri.parse("http://localhost:1/logo.png"), "GET", false).getStatusCode());
    }

    static String body(WebResourceResponse w) throws Exception { return new String(w.getData().readAllBytes(), "UTF-8"); }

    @Test public void online_versionedAssetFromTheCopy_plainAssetFromTheServer() throws Exception {
        MenuServer server = new MenuServer(0, System::currentTimeMillis);
        server.start();
        try {
            Snapshot snap = new Snapshot(RuntimeEnvironment.getApplication());
            snap.keep("/static/menu.css?v=1", "kept".getBytes("UTF-8"), "text/css", "utf-8");
            snap.keep("/static/menu.css", "kept".getBytes("UTF-8"), "text/css", "utf-8");
            Router r = new Router(server.base(), snap, () -> true, null);
            assertEquals("kept", body(r.route(Uri.parse(server.base() + "/static/menu.css?v=1"), "GET", false)));
            // No request reached the server for the ?v=1 path, so a versioned asset is taken from
            // the copy even while online.
            assertTrue(server.requests().isEmpty());
            assertTrue(body(r.route(Uri.parse(server.base() + "/static/menu.css"), "GET", false)).startsWith("body{"));
            assertEquals(java.util.List.of("/static/menu.css"), server.requests());
        } finally { server.stop(); }
    }
}
