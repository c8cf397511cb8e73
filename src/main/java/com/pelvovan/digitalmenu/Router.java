package com.pelvovan.digitalmenu;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * مسیریابی و رفتار شبکهٔ WebView.
 */
final class Router {
    final String base;
    final Snapshot snap;
    final Online online;
    final DataCb onData;

    interface Online { boolean get(); }
    interface DataCb { void got(byte[] data); }

    volatile boolean servedOffline = false;
    static final String TAG = "DMRouter";
    private static final Pattern IMG = Pattern.compile("(?i).*\\.(jpe?g|png|webp|gif)$");
    Router(String base, Snapshot snap, Online online, DataCb onData) {
        this.base = base; this.snap = snap; this.online = online; this.onData = onData;
    }

    /** درخواست‌های GET را از سرور یا از کپی آفلاین پاسخ می‌دهد؛ null یعنی WebView خودش بارگذاری کند. */
    WebResourceResponse route(Uri u, String method, boolean wantHtml) {
        try {
            if (!"GET".equalsIgnoreCase(method) || u == null) return null;
            Uri b = Uri.parse(base);
            if (u.getHost() == null) return null;
            if (!b.getHost().equals(u.getHost()) || b.getPort() != u.getPort()) {
                return external(u);
            }
            String path = u.getEncodedPath() == null ? "/" : u.getEncodedPath();
            String k = Snapshot.pq(u);
            if (path.equals("/screen-sw.js")) return resp("text/plain", "utf-8", 404, new byte[0]);
            boolean asset = path.startsWith("/static/") || path.startsWith("/uploads/");
            boolean screen = path.startsWith("/screen/");
            if (!asset && !screen) return null;
            // مسیرهای static/uploads دیده‌شده ثبت می‌شوند.
            if (asset) snap.seen.add(k);
            Object[] local = snap.find(k);
            // دارایی‌های منطبق با این الگوها در صورت وجود مستقیماً از کپی محلی داده می‌شوند.
            boolean localFirst = k.contains("?v=") || path.matches(".*-[0-9a-f]{10}\\.[A-Za-z0-9]+$");
            if (asset && local != null && localFirst) return local(local);
            boolean noCache = path.matches("");
            if (noCache) return local != null && !online.get() ? local(local) : null;
            byte[][] body = new byte[1][]; String[] typ = new String[2];
            int code = online.get() ? fetch(u.toString(), body, typ) : -1;
            boolean injectHtml = wantHtml || (path.startsWith("/screen/") && !path.endsWith(".json"));
            if (code == 200) {
                if (!noCache) snap.keep(k, body[0], typ[0], typ[1]);
                if (path.endsWith("/data.json") && onData != null) onData.got(body[0]);
                if (injectHtml) { servedOffline = false; body[0] = inject(body[0]); }
                return resp(typ[0], typ[1], 200, body[0]);
            }
            if (local != null) {
                Log.i(TAG, "offline copy for " + k + " (" + code + ")");
                if (injectHtml) { servedOffline = true; return resp("text/html", "utf-8", 200, inject(Snapshot.read((File) local[0]))); }
                return local(local);
            }
            return code > 0 ? resp(typ[0] != null ? typ[0] : "text/html",
                typ[1], code, body[0] == null ? new byte[0] : body[0]) : null;
        } catch (Throwable t) { Log.w(TAG, "route " + t); return null; }
    }

    /** تصاویر دامنه‌های دیگر را با هدر CORS می‌دهد و در کش نگه می‌دارد. */
    WebResourceResponse external(Uri u) {
        String path = u.getPath() == null ? "" : u.getPath();
        String s = u.getScheme() == null ? "" : u.getScheme();
        if (IMG.matcher(path).matches() && (s.equals("http") || s.equals("https"))) {
            String k = "ext:" + u.toString();
            byte[][] body = new byte[1][]; String[] typ = new String[2];
            int code = online.get() ? fetch(u.toString(), body, typ) : -1;
            if (code == 200) {
                snap.keep(k, body[0], typ[0], typ[1]);
                return cors(resp(typ[0], typ[1], 200, body[0]));
            }
            try {
                Object[] local = snap.find(k);
                if (local != null) return cors(local(local));
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static WebResourceResponse cors(WebResourceResponse r) {
        try {
            Map<String,String> h = new HashMap<>(r.getResponseHeaders());
            h.put("Access-Control-Allow-Origin", "*"); r.setResponseHeaders(h);
        } catch (Throwable ignored) {}
        return r;
    }

    /** استایلی برای پنهان‌کردن #offline به انتهای صفحه می‌افزاید. */
    static byte[] inject(byte[] raw) {
        try {
            String s = new String(raw, "UTF-8");
            s += "<style>#offline{display:none!important}</style>";
            return s.getBytes("UTF-8");
        } catch (Exception e) { return raw; }
    }

    private static WebResourceResponse resp(String m, String c, int code, byte[] data) {
        Map<String,String> h = new HashMap<>(); h.put("Cache-Control", "no-store");
        return new WebResourceResponse(m, c, code, code == 200 ? "OK" : "Error", h,
            new ByteArrayInputStream(data));
    }

    private static WebResourceResponse local(Object[] e) throws IOException {
        Map<String,String> h = new HashMap<>(); h.put("Cache-Control", "no-store");
        h.put("X-DM-Offline", "1");
        String cs = (String) e[2];
        return new WebResourceResponse((String) e[1], cs.isEmpty() ? null : cs, 200, "OK", h,
            new FileInputStream((File) e[0]));
    }

    /** گرفتن محتوا از سرور. */
    static int fetch(String url, byte[][] body, String[] type) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000); c.setReadTimeout(12000);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", "ExampleMenuTV/" + BuildConfig.VERSION_NAME);
            c.setRequestProperty("Cache-Control", "no-cache");
            int code = c.getResponseCode();
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            if (is != null) { byte[] b = new byte[16384]; for (int n; (n = is.read(b)) > 0;) bo.write(b, 0, n); is.close(); }
            // محتوای ناقص هرگز در کش ذخیره یا به WebView داده نمی‌شود تا فایل نیمه قرار نگیرد.
            long announced = c.getContentLength();
            if (code == 200 && announced >= 0 && bo.size() != announced) return -1;
            String ct = c.getContentType() == null ? "application/octet-stream" : c.getContentType();
            String[] parts = ct.split(";"); type[0] = parts[0].trim(); type[1] = null;
            for (String p: parts) { p = p.trim();
                if (p.toLowerCase(Locale.US).startsWith("charset=")) type[1] = p.substring(8); }
            body[0] = bo.toByteArray();
            return code;
        } catch (Throwable e) { return -1; }
        finally { if (c != null) c.disconnect(); }
    }
}
