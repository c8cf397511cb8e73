package com.pelvovan.digitalmenu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** ارتباط HTTP مشترک — بدون وابستگی به WebView. */
final class Net {
    static final class Res {
        int code = -1;
        /** نوع خطای اتصال (نام کلاس استثنا). */
        String err;
        JSONObject json;
    }

    static boolean online(Context x) {
        try {
            ConnectivityManager cm = (ConnectivityManager) x.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Throwable t) { return true; }
    }

    static Res call(String url, String method, JSONObject body) {
        Res res = new Res();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "ExampleMenuTV/" + BuildConfig.VERSION_NAME);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                OutputStream os = c.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();
            }
            res.code = c.getResponseCode();
            InputStream is = res.code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (is != null) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = is.read(b)) > 0 && bo.size() < 65536; ) bo.write(b, 0, n);
                is.close();
                String s = bo.toString("UTF-8").trim();
                if (s.startsWith("{")) res.json = new JSONObject(s);
            }
        } catch (Throwable t) {
            res.code = -1;
            res.err = t.getClass().getSimpleName();
        } finally {
            if (c != null) c.disconnect();
        }
        return res;
    }
}
