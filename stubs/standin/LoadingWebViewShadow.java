/*
 * Stand-in for the WebView engine's loading, which Robolectric does not have. On loadUrl it does
 * only what a browser does with the app's WebViewClient: it passes the main-frame request and then
 * every request the page refers to (CSS, JS, images, data.json and the images those name) to
 * shouldInterceptRequest, loads from the network what that returns null for, and reports
 * onPageFinished, or onReceivedError / onReceivedHttpError for a failed main frame, on the main
 * thread. Enabled with @Config(shadows = LoadingWebViewShadow.class) in tests and the start.
 */
package standin;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class LoadingWebViewShadow extends ShadowWebView {
    /** Page loads still running, over all WebViews. */
    public static final AtomicInteger pending = new AtomicInteger();
    /**
     * Requests are found by matching this pattern in each fetched body, not by parsing HTML or
     * running scripts as WebView does. A URL built only by script code is therefore loaded only
     * when it appears quoted as an image file name.
     */
    private static final Pattern REF = Pattern.compile(
        "(?:src|href)=\"([^\"]+)\"|url\\(['\"]?([^'\")]+)['\"]?\\)|\"([^\"]+\\.(?:png|jpe?g|gif|webp))\"");

    @RealObject private WebView real;
    private final AtomicInteger generation = new AtomicInteger();
    /** What the app's client answered, per URL, for the last load. */
    public final Map<String, WebResourceResponse> served = Collections.synchronizedMap(new LinkedHashMap<>());

    /** The first WebView in a view tree, or null. */
    public static WebView in(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = in(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        int gen = generation.incrementAndGet();
        served.clear();
        pending.incrementAndGet();
        new Thread(() -> { try { load(url, gen); } finally { pending.decrementAndGet(); } }, "webview-load").start();
    }

    private void load(String url, int gen) {
        Handler main = new Handler(Looper.getMainLooper());
        WebViewClient client = getWebViewClient();
        // With no WebViewClient set, this stub fetches nothing and calls no callback, whereas
        // WebView still loads the page.
        if (client == null) return;
        WebResourceRequest mainReq = request(url, true);
        Object[] page = fetch(client, mainReq);
        if (gen != generation.get()) return;
        if (page == null) {
            main.post(() -> client.onReceivedError(real, mainReq, error()));
            return;
        }
        if ((int) page[0] >= 400) {
            WebResourceResponse r = new WebResourceResponse("text/html", "utf-8", (int) page[0], "Error",
                Collections.emptyMap(), new ByteArrayInputStream((byte[]) page[1]));
            main.post(() -> client.onReceivedHttpError(real, mainReq, r));
            return;
        }
        Set<String> seen = new LinkedHashSet<>(Collections.singleton(url));
        ArrayDeque<String> queue = new ArrayDeque<>();
        refs(url, (byte[]) page[1], seen, queue);
        while (!queue.isEmpty() && gen == generation.get()) {
            String next = queue.poll();
            Object[] got = fetch(client, request(next, false));
            if (got != null && (int) got[0] < 400) refs(next, (byte[]) got[1], seen, queue);
        }
        if (gen == generation.get()) main.post(() -> client.onPageFinished(real, url));
    }

    private static void refs(String from, byte[] body, Set<String> seen, ArrayDeque<String> queue) {
        Matcher m = REF.matcher(new String(body, StandardCharsets.UTF_8));
        while (m.find()) {
            String ref = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3).replace("\\/", "/");
            try {
                String abs = URI.create(from).resolve(ref).toString();
                if (abs.startsWith("http") && seen.add(abs)) queue.add(abs);
            } catch (IllegalArgumentException ignored) {}
        }
    }

    /** {status, body} from the client or the network; null on a network error. */
    private Object[] fetch(WebViewClient client, WebResourceRequest req) {
        String url = req.getUrl().toString();
        try {
            WebResourceResponse r = client.shouldInterceptRequest(real, req);
            if (r != null) {
                served.put(url, r);
                InputStream in = r.getData();
                return new Object[]{r.getStatusCode(), in == null ? new byte[0] : in.readAllBytes()};
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000); c.setReadTimeout(5000);
            int code = c.getResponseCode();
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] b = in == null ? new byte[0] : in.readAllBytes();
            c.disconnect();
            return new Object[]{code, b};
        } catch (Exception e) {
            return null;
        }
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            // Every request here reports no redirect, GET and empty headers, whereas WebView
            // passes the headers it actually sends.
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            // Any network failure, a timeout included, is reported as ERROR_CONNECT here, whereas
            // WebView gives a code for the cause, such as ERROR_TIMEOUT or ERROR_HOST_LOOKUP.
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        };
    }
}
