package com.pelvovan.digitalmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {

    static final String TAG = "DMMain";
    static final int RED_BG = 0xFFD11D00;
    static final int INK = 0xFF111827;
    static final int INK2 = 0xFF0B1220;
    static final int RED = 0xFFFF2200;
    static final int MUTED = 0xFFCBD5E1;
    static final long OFFLINE_SHOW_MS = 60 * 1000;

    private SharedPreferences sp;
    private String base;
    private Snapshot snap;
    private Router router;

    private FrameLayout root, stage;
    private View pairView, overlay;
    private WebView web;
    private TextView codeView, pairMsg, pairNet, overlayMsg, overlayHint, offBadge;
    private Button connectBtn, firstKey;

    // 网络恢复自动重试：主页拉不到时不弹死错误页，显示“正在等待网络”盖层，自己试
    private final Handler ui = new Handler(Looper.getMainLooper());
    private boolean mainFailed = false, retrying = false, paused = false;
    private volatile boolean servedOffline = false;
    private ConnectivityManager.NetworkCallback netCb;
    private int retryN = 0;
    // 菜单数据的新鲜度：上次从服务器收到数据的时间 + 数据指纹
    private long lastNetData = 0; private String lastDataHash = "";
    private final Runnable retryRun = () -> {
        if (web != null && paired()) load();
    };
    // 网络数据到达后稍等再刷新离线快照
    private final Runnable snapLater = () -> {
        if (paired() && Net.online(this)) {
            String path = sp.getString("screen_url", null);
            new Thread(() -> {
                boolean ok = snap.build(base, path, null);
                Log.i(TAG, "snapshot " + (ok ? "saved" : "failed, old copy kept"));
                if (!ok) ui.postDelayed(this::retrySnap, 120_000); // 失败：2 分钟后再刷，旧快照继续用
            }, "snap").start();
        }
    };
    // 盖层状态：0=普通加载 1=等待网络。文案每次取当前语言现算，切语言立即生效
    private int overlayKind = 1, overlaySec = 0;

    // 每 10s 刷新“离线”角标；正在离线显示且距上次恢复处理超过 30s 时主动重试
    private final Runnable badgeLoop = new Runnable() { @Override public void run() {
        updateBadge();
        if (servedOffline && web != null && paired() && Net.online(MainActivity.this)
                && System.currentTimeMillis() - lastBack > 30_000) onNetworkBack();
        ui.postDelayed(this, 10_000);
    }};
    private long lastBack = 0;

    // 每 60s 同步后台状态（解绑、换屏、方向等）
    private final Runnable statusLoop = new Runnable() { @Override public void run() {
        String dev = sp.getString("device", null);
        if (dev != null && Net.online(MainActivity.this)) {
            new Thread(() -> {
                Net.Res r = Net.call(base + "/api/tv/status?device=" + Uri.encode(dev) + "", "GET", null);
                ui.post(() -> onStatus(dev, r));
            }, "status").start();
        }
        ui.postDelayed(this, 60 * 1000);
    }};

    // ===== 配对数字键状态 =====
    private final StringBuilder code = new StringBuilder();
    private String pairMsgText = null;
    private boolean pairing = false;

    // 长按确认/菜单键 5 秒弹出管理口令
    private final Runnable longPress = this::askPin;
    private int heldKey = 0;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        sp = Prefs.get(this);

        // 开发/测试：intent extra 可指定服务器地址（只接受本机/模拟器或正式域名下的地址）
        String ext = getIntent() == null ? null : getIntent().getStringExtra("base");
        String extHost = ext == null ? null : Uri.parse(ext).getHost();
        if (ext != null && (((ext.startsWith("http://10.0.2.2") || ext.startsWith("http://127.0.0.1"))
                && ("10.0.2.2".equals(extHost) || "127.0.0.1".equals(extHost)))
            || (ext.endsWith(".brightboard.example")
                && String.valueOf(extHost).endsWith(".brightboard.example"))))
            sp.edit().putString("base", ext).commit();

        base = sp.getString("base", "https://menu.brightboard.example");
        migrateLang();
        lang(); // 把当前语言主动写进 cookie
        snap = new Snapshot(this);
        snap.setPage(sp.getString("screen_url", null));
        router = new Router(base, snap, () -> Net.online(this), this::onNetData);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        stage = new FrameLayout(this);                  // 竖屏旋转时转的是这一层
        root.addView(stage, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        immersive();
        registerNet();
        root.addOnLayoutChangeListener((v, l, t, r, btm, ol, ot, or, ob) -> {
            if ((r - l) != (or - ol) || (btm - t) != (ob - ot)) applyRotation();
        });

        if (paired()) showMenu(); else showPair(null);
        ui.postDelayed(statusLoop, 3000);
        ui.postDelayed(badgeLoop, 10_000);
        scheduleDailyReload();
    }

    private boolean paired() {
        return sp.getString("device", null) != null && sp.getString("screen_url", null) != null;
    }

    // ================= 界面语言 =================
    // 手动选择优先，否则跟随系统；当前语言同步写进 dm_lang cookie 供网页使用
    private String cookieLang() {
        try {
            String c = CookieManager.getInstance().getCookie(base);
            if (c == null) return null;
            for (String part : c.split(";")) {
                part = part.trim();
                if (part.startsWith("dm_lang=")) {
                    String v = part.substring(8);
                    if (v.equals("zh") || v.equals("en")) return v;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }
    static String sysLang() { return "zh".equals(Locale.getDefault().getLanguage()) ? "zh" : "en"; }
    // 一次性迁移：沿用旧的语言设置和 cookie 里已有的值
    private void migrateLang() {
        if (sp.getBoolean("lang_v7", false)) return;
        String ck = cookieLang();
        SharedPreferences.Editor e = sp.edit().putBoolean("lang_v7", true);
        if ("en".equals(sp.getString("lang", null)) || "en".equals(ck))
            e.putBoolean("lang_manual", true).putString("lang", "en");
        if (ck != null) e.putString("lang_cookie", ck); // 记下当前 cookie 值，供 lang() 判断是否被外部改过
        e.commit();
    }
    // cookie 与记下的值不同 → 视为在网页端手动改过，采纳它；否则按手动选择/系统语言，并把 cookie 同步过去
    String lang() {
        String c = cookieLang(), seen = sp.getString("lang_cookie", null);
        if (c != null && seen != null && !c.equals(seen)) {
            sp.edit().putString("lang", c).putBoolean("lang_manual", true).putString("lang_cookie", c).apply();
            return c;
        }
        String l = sp.getBoolean("lang_manual", false) ? sp.getString("lang", "") : sysLang();
        if (!l.equals(c)) writeLangCookie(l);
        return l;
    }
    private boolean zh() { return "zh".equals(lang()); }
    String T(String zh, String en) { return zh() ? zh : en; }

    private void writeLangCookie(String l) {
        try {
            CookieManager cm = CookieManager.getInstance(); cm.setAcceptCookie(true);
            cm.setCookie(base, "dm_lang=" + l + "; Path=/; Max-Age=31536000");
            cm.flush();
        } catch (Throwable ignored) {}
        sp.edit().putString("lang_cookie", l).apply();
    }

    // 告诉服务器这是电视 app，并带上版本号
    private void writeAppCookie() {
        try {
            CookieManager cm = CookieManager.getInstance(); cm.setAcceptCookie(true);
            cm.setCookie(base, "dm_app=android-" + BuildConfig.VERSION_NAME + "; Path=/; Max-Age=31536000");
            cm.flush();
        } catch (Throwable ignored) {}
    }

    // 切语言先同步存盘
    void setLang(String l) {
        sp.edit().putString("lang", l).putBoolean("lang_manual", true).commit();
        writeLangCookie(l);
    }

    // 语言按钮：图标 + Language · 当前语言，盖层和配对页都有
    private Button langBtn(Runnable onChange) {
        Button b = new Button(this);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        b.setIncludeFontPadding(false);
        b.setText("Language \u00b7 " + (zh() ? "中文" : "English"));
        b.setContentDescription("Language");
        Drawable ic = getResources().getDrawable(R.drawable.ic_language);
        ic.setBounds(0, 0, dp(18), dp(18));
        b.setCompoundDrawables(ic, null, null, null);
        b.setCompoundDrawablePadding(dp(6));
        b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0);
        b.setPadding(dp(12), dp(6), dp(14), dp(6));
        b.setStateListAnimator(null); b.setElevation(0);
        StateListDrawable sld = new StateListDrawable();
        GradientDrawable gdF = new GradientDrawable();
        gdF.setCornerRadius(dp(999)); gdF.setColor(0x33FFFFFF);
        gdF.setStroke(dp(2), 0xFFFFFFFF);
        GradientDrawable gdN = new GradientDrawable();
        gdN.setCornerRadius(dp(999)); gdN.setColor(0x00000000);
        gdN.setStroke(dp(1), 0xFF374151);
        sld.addState(new int[]{android.R.attr.state_focused}, gdF);
        sld.addState(new int[]{}, gdN);
        b.setBackground(sld);
        b.setTextColor(new ColorStateList(
            new int[][]{{android.R.attr.state_focused}, {}},
            new int[]{0xFFFFFFFF, MUTED}));
        b.setFocusable(true); b.setFocusableInTouchMode(false);
        b.setTag("lang:btn"); b.setId(View.generateViewId());
        b.setOnClickListener(x -> {
            setLang(zh() ? "en" : "zh");
            onChange.run();
            // 重建界面会重建按钮，把焦点放回新的语言按钮
            View fresh = root.findViewWithTag("lang:btn");
            if (fresh != null) fresh.requestFocus();
        });
        return b;
    }
    private FrameLayout.LayoutParams cornerBottomLp() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
        lp.setMargins(0, 0, dp(24), dp(20)); return lp;
    }
    // 配对页焦点链：数字键、连接按钮、语言按钮之间的遥控器方向键走向
    static void wirePairFocus(Button[] k, Button connect, Button lang) {
        int cId = connect.getId(), lId = lang.getId();
        for (int i : new int[]{8, 9, 10}) k[i].setNextFocusDownId(cId);
        k[10].setNextFocusRightId(cId);
        for (int i : new int[]{0, 1, 2}) k[i].setNextFocusUpId(lId);
        for (int i : new int[]{2, 5, 8}) k[i].setNextFocusRightId(lId);
        // 最左列向左停在原地
        for (int i : new int[]{0, 3, 6, 9}) k[i].setNextFocusLeftId(k[i].getId());
        connect.setNextFocusUpId(k[10].getId());
        connect.setNextFocusLeftId(k[9].getId());
        connect.setNextFocusRightId(lId);
        connect.setNextFocusDownId(lId);
        lang.setNextFocusUpId(cId);
        lang.setNextFocusLeftId(cId);
        lang.setNextFocusDownId(k[0].getId());
        lang.setNextFocusRightId(lId);
    }
    private FrameLayout.LayoutParams cornerLp() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP);
        lp.setMargins(0, dp(20), dp(24), 0); return lp;
    }

    // 品牌行：程序图标 + 品牌名
    private LinearLayout brand(int mainTextPx) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int s = dp(Math.round(mainTextPx * 1.25f));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(s, s);
        lp.rightMargin = dp(14); row.addView(logo, lp);
        TextView t = txt("Brightboard ", mainTextPx, 0xFFFFFFFF, true);
        t.append(color("Menu", RED));
        row.addView(t);
        return row;
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    @Override public void onWindowFocusChanged(boolean f) { super.onWindowFocusChanged(f); if (f) immersive(); }

    // ================= 方向 =================
    private void applyOrientation() {
        int o = "portrait".equals(sp.getString("orientation", "landscape"))
            ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        try { setRequestedOrientation(o); } catch (Throwable ignored) {}
        ui.postDelayed(this::applyRotation, 600);
    }
    // 设成竖屏但画面仍是横的：把 stage 转 rot 度
    private void applyRotation() {
        if (web == null) return;
        int w = root.getWidth(), h = root.getHeight();
        if (w == 0 || h == 0) return;
        boolean phys = w > h;
        boolean portrait = "portrait".equals(sp.getString("orientation", "landscape"));
        int rot = sp.getInt("rot", 90);          // 0=关闭旋转 / 90 / 270
        if (portrait && phys && rot != 0) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(h, w);
            lp.gravity = Gravity.CENTER; stage.setLayoutParams(lp);
            stage.setRotation(rot);
        } else {
            stage.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
            stage.setRotation(0);
        }
    }

    // ================= 菜单阶段 =================
    private void showMenu() {
        removePair();
        if (web == null) {
            web = new WebView(this);
            web.setBackgroundColor(Color.BLACK);
            // WebView 不拿焦点，按键都由原生层处理
            web.setFocusable(false);
            WebSettings s = web.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setDatabaseEnabled(true);
            s.setMediaPlaybackRequiresUserGesture(false);
            s.setTextZoom(100);
            s.setCacheMode(WebSettings.LOAD_DEFAULT);
            s.setUserAgentString(s.getUserAgentString() + " BrightboardMenuTV/" + BuildConfig.VERSION_NAME);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) s.setSafeBrowsingEnabled(false);
            web.setWebChromeClient(new WebChromeClient());
            web.setWebViewClient(new Client());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try { ServiceWorkerController.getInstance().setServiceWorkerClient(new ServiceWorkerClient() {
                    @Override public WebResourceResponse shouldInterceptRequest(WebResourceRequest r) {
                        return intercept(r.getUrl(), r.getMethod(), r.isForMainFrame());
                    }
                });} catch (Throwable ignored) {}
            }
            stage.addView(web, 0, new FrameLayout.LayoutParams(-1, -1));
        }
        if (overlay == null) buildOverlay();
        if (offBadge == null) buildBadge();
        overlayKind = 0; setOverlay(true, T("\u6B63\u5728\u52A0\u8F7D\u83DC\u5355\u2026", "Loading menu\u2026"));
        applyOrientation(); // 里面有 600ms 的 applyRotation
        load();
    }

    private void load() {
        mainFailed = false;
        snap.setPage(sp.getString("screen_url", null));
        String url = base + sp.getString("screen_url", "/");
        Log.i(TAG, "load " + url + " online=" + Net.online(this) + " snap=" + snap.has());
        writeAppCookie();
        web.loadUrl(url);
    }

    private void mainFail(String why) {
        Log.w(TAG, "main fail: " + why);
        mainFailed = true;
        // 不弹死错误页：显示等待网络盖层，自己重试
        setOverlay(true, null); // null → 按当前语言显示
        scheduleRetry();
    }
    // 10s,15s,…30s 封顶
    private void scheduleRetry() {
        ui.removeCallbacks(retryRun);
        long d = Math.min(30000, 10000 + (long) retryN * 5000); retryN++;
        retrying = true; overlayKind = 1; overlaySec = (int)(d / 1000); overlayText(); // 显示重试秒数
        ui.postDelayed(retryRun, d);
    }

    // ================= 拦截：请求交给 router 处理 =================
    private WebResourceResponse intercept(Uri u, String method, boolean main) {
        WebResourceResponse r = router.route(u, method, main);
        servedOffline = router.servedOffline;
        return r;
    }

    // router 从网络拿到了菜单数据：记下同步时间；数据指纹变了或还没有快照 → 20s 后重拍快照（UI 操作切回主线程）
    private void onNetData(byte[] body) {
        lastNetData = System.currentTimeMillis();
        sp.edit().putLong("last_sync", lastNetData).apply();
        String h = Snapshot.dataHash(body);
        boolean changed = !h.equals(lastDataHash); lastDataHash = h;
        ui.post(() -> { updateBadge(); if (changed || !snap.has()) { ui.removeCallbacks(snapLater); ui.postDelayed(snapLater, 20_000); } });
    }
    private void retrySnap() { ui.post(snapLater); }

    private void overlayText() {
        if (overlayMsg == null) return;
        if (overlayKind == 0) { overlayMsg.setText(T("正在加载菜单…", "Loading menu…")); if (overlayHint != null) overlayHint.setText(""); return; }
        String c = overlaySec > 0 ? ("正在连接网络… " + overlaySec + " 秒后重试") : "正在连接网络…";
        String en = overlaySec > 0 ? ("Connecting to the network\u2026 retrying in " + overlaySec + "s") : "Connecting to the network\u2026";
        overlayMsg.setText(T(c, en));
        if (overlayHint != null) overlayHint.setText(T("网络连上后会自动显示菜单，不用操作",
            "The menu will appear automatically once the network is back"));
    }

    // 加载/等待网络盖层：底下静默重试，网一回来自己消失
    private void buildOverlay() {
        LinearLayout ov = new LinearLayout(this);
        ov.setOrientation(LinearLayout.VERTICAL); ov.setGravity(Gravity.CENTER);
        ov.setBackgroundColor(INK);
        ov.addView(brand(44));
        overlayMsg = txt("", 28, MUTED, false);
        overlayMsg.setPadding(0, dp(18), 0, 0); ov.addView(overlayMsg);
        overlayHint = txt("", 20, 0xFF94A3B8, false);
        overlayHint.setPadding(dp(40), dp(26), dp(40), 0); ov.addView(overlayHint);
        // 外包 FrameLayout 把语言按钮钉在右上角，随盖层一起显示/隐藏
        FrameLayout host = new FrameLayout(this);
        host.addView(ov, new FrameLayout.LayoutParams(-1, -1));
        host.addView(langBtn(() -> { overlayText(); refreshOverlayLang(); }), cornerLp());
        host.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        overlay = host;
        root.addView(host, new FrameLayout.LayoutParams(-1, -1));
        overlayText();
    }
    // 切了语言后重建角落的语言按钮（文案=当前语言）
    private void refreshOverlayLang() {
        if (!(overlay instanceof FrameLayout)) return;
        FrameLayout host = (FrameLayout) overlay; int last = host.getChildCount() - 1;
        boolean focused = host.getChildAt(last).hasFocus();
        host.removeViewAt(last);
        Button b = langBtn(() -> { overlayText(); refreshOverlayLang(); });
        host.addView(b, cornerLp());
        if (focused) b.requestFocus();
    }
    private void setOverlay(boolean show, String waitMsg) {
        if (overlay == null) return;
        overlay.setVisibility(show ? View.VISIBLE : View.GONE);
        if (waitMsg != null && overlayMsg != null) overlayMsg.setText(waitMsg); else overlayText();
        if (show) {
            refreshOverlayLang();
            // 盖层显示时让语言按钮拿到焦点
            View b = root.findViewWithTag("lang:btn");
            if (b != null && overlay.findFocus() == null) b.requestFocus();
        }
    }

    // 离线角标：右上角半透明小标签
    private void buildBadge() {
        offBadge = txt("Offline", 12, 0xE0FFFFFF, false);
        offBadge.setIncludeFontPadding(false);
        offBadge.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_wifi_off, 0, 0, 0);
        offBadge.setCompoundDrawablePadding(dp(4));
        GradientDrawable gd = new GradientDrawable(); gd.setColor(0x6B374151); gd.setCornerRadius(dp(6));
        offBadge.setBackground(gd);
        offBadge.setPadding(dp(6), dp(3), dp(8), dp(3));
        offBadge.setVisibility(View.GONE);
        offBadge.setContentDescription("Offline");
        root.addView(offBadge, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) offBadge.getLayoutParams();
        lp.setMargins(0, dp(10), dp(10), 0);
        offBadge.setLayoutParams(lp);
    }
    private void updateBadge() {
        if (offBadge == null) return;
        // 正在用离线内容，或距上次收到服务器数据超过 OFFLINE_SHOW_MS 时显示
        long since = Math.max(lastNetData, sp.getLong("last_sync", 0));
        boolean stale = since > 0 && System.currentTimeMillis() - since > OFFLINE_SHOW_MS;
        boolean show = web != null && overlay != null && overlay.getVisibility() != View.VISIBLE
            && (servedOffline || stale);
        offBadge.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) offBadge.bringToFront(); // 必须确保在菜单 WebView 之上
    }

    // 网络事件监听（回来则立即重试 + 立即拉后台状态）
    private void registerNet() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            netCb = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network n) { ui.postDelayed(MainActivity.this::onNetworkBack, 2500); }
                @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities c) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                        ui.post(MainActivity.this::onNetworkBack);
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) cm.registerDefaultNetworkCallback(netCb);
            else cm.registerNetworkCallback(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), netCb);
        } catch (Throwable e) { Log.w(TAG, "net cb " + e); }
    }
    private void onNetworkBack() {
        long now = System.currentTimeMillis(); if (now - lastBack < 5000) return; lastBack = now;
        Log.i(TAG, "network back");
        if (web != null && paired() && (mainFailed || retrying || servedOffline)) {
            retryN = 0; ui.removeCallbacks(retryRun); load();
        }
        ui.removeCallbacks(statusLoop); ui.postDelayed(statusLoop, 1500);
        if (pairView != null) updatePairNet();
    }

    // 后台状态：unbound → 回配对页；bound → 保存最新绑定信息
    private void onStatus(String dev, Net.Res r) {
        if (r.code != 200 || r.json == null) return;             // 请求失败 → 不动
        if (!dev.equals(sp.getString("device", null))) return;
        String state = r.json.optString("state");
        if ("unbound".equals(state)) { Log.i(TAG, "server says unbound: " + r.json.optString("reason")); unpair(T("\u8FD9\u53F0\u7535\u89C6\u5DF2\u5728\u540E\u53F0\u89E3\u7ED1\uff0C\u8BF7\u91CD\u65B0\u914D\u5BF9", "This TV was unpaired in the admin. Please pair again.")); return; }
        if ("bound".equals(state)) saveBound(r.json);
    }
    private void saveBound(JSONObject j) {
        String newPath = j.optString("screen_url", "");
        String orientation = j.optString("orientation", "landscape");
        boolean pathChanged = !newPath.isEmpty() && !newPath.equals(sp.getString("screen_url", ""));
        boolean orientationChanged = !orientation.equals(sp.getString("orientation", "landscape"));
        SharedPreferences.Editor ed = sp.edit();
        if (!newPath.isEmpty()) ed.putString("screen_url", newPath);
        ed.putString("orientation", orientation)
          .putString("screen_name", j.optString("screen_name"))
          .putString("store_name", j.optString("store_name"));
        JSONObject pin = j.optJSONObject("pin");
        if (pin != null) ed.putString("pin", pin.toString());           // 无 pin 不覆盖旧的
        JSONObject app = j.optJSONObject("app");
        ed.putString("app_latest", app != null ? app.toString() : "");  // 没有版本信息就清掉
        ed.apply();
        if (orientationChanged) applyOrientation();
        if (pathChanged && web != null) { snap.clear(); load(); }  // path 变了：旧快照作废
    }
    // 解绑：清配对 + 清快照 → 回配对页；旧设备号留着，下次配对时带上
    private void unpair(String msg) {
        String oldDev = sp.getString("device", null);
        snap.clear();
        sp.edit().remove("device").remove("screen_url").remove("last_sync")
            .putString("old_device", oldDev).apply();
        if (web != null) { stage.removeView(web); try { web.clearCache(true); web.destroy(); } catch (Throwable ignored) {} web = null; }
        setOverlay(false, null);
        if (offBadge != null) offBadge.setVisibility(View.GONE);
        showPair(msg);
    }
    // 每天凌晨 4 点联网时重载一次菜单
    private void scheduleDailyReload() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR,1); c.set(Calendar.HOUR_OF_DAY,4); c.set(Calendar.MINUTE,0);
        long delay = c.getTimeInMillis() - System.currentTimeMillis();
        ui.postDelayed(() -> { if (web != null && Net.online(this)) load(); scheduleDailyReload(); },
            Math.max(60000, delay));
    }

    // ================= 配对阶段（数字键，遥控器友好） =================
    private void removePair() { if (pairView != null) { root.removeView(pairView); pairView = null; } }

    private void showPair(String msg) {
        removePair();
        try { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); } catch (Throwable ignored) {}
        code.setLength(0); pairMsgText = msg;
        buildPair(msg, msg != null);
    }
    // 配对页按屏幕自适应（横竖屏都能操作）：大数字键盘 + 6 位码
    private void buildPair(String msg, boolean err) {
        removePair();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int rw = root.getWidth() > 0 ? root.getWidth() : dm.widthPixels;
        int rh = root.getHeight() > 0 ? root.getHeight() : dm.heightPixels;
        float dw = rw / dm.density, dh = rh / dm.density;
        boolean land = dw > dh;
        // 按键高度按可用空间算，限制在 48~76dp；键宽 = 1.3 × 键高
        float fitV = land ? (dh - 110) / 5.7f : Math.min((dh - 420) / 5.7f, (dw - 80) / 4.2f);
        int keyH = (int) Math.max(48, Math.min(76, fitV));
        int keyW = Math.round(keyH * 1.3f), gapV = Math.max(8, keyH / 7);
        int padW = keyW * 3 + gapV * 2;

        LinearLayout page = new LinearLayout(this);                            // 横屏左右排，竖屏上下排
        page.setOrientation(land ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setBackgroundColor(INK);

        LinearLayout left = new LinearLayout(this);                            // 标题 + 6位码
        left.setOrientation(LinearLayout.VERTICAL); left.setGravity(Gravity.CENTER);
        left.addView(brand(land ? 40 : 38));
        TextView sub = txt(T("输入后台「屏幕 → 显示配对码」里的 6 位码",
            "Enter the 6-digit code from Admin \u2192 Screens \u2192 Show pairing code"), 18, MUTED, false);
        sub.setPadding(dp(24), dp(8), dp(24), dp(16));
        left.addView(sub);
        codeView = txt("_ _ _ _ _ _", land ? 54 : 50, 0xFFFFFFFF, true);
        codeView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        GradientDrawable cg = new GradientDrawable(); cg.setColor(INK2); cg.setCornerRadius(dp(14));
        cg.setStroke(dp(3), 0xFF374151);
        codeView.setBackground(cg);
        codeView.setPadding(dp(28), dp(6), dp(28), dp(6));
        left.addView(codeView, new LinearLayout.LayoutParams(-2, -2));
        pairMsg = txt(msg == null ? "" : msg, 18, err ? 0xFFFCA5A5 : MUTED, false);
        pairMsg.setPadding(dp(16), dp(12), dp(16), 0);
        left.addView(pairMsg);
        pairNet = txt("", 15, 0xFF94A3B8, false); pairNet.setPadding(0, dp(8), 0, 0);
        left.addView(pairNet);                                    // 联网状态
        String hint = T("遥控器数字键也能直接输入", "Number keys on the remote work too") + "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(this))
            hint += "\n" + T("开机自动打开需要允许「显示在其他应用上层」（见安装说明）",
                "Allow “Display over other apps” for auto-start after boot");
        String upd = updateText();                               // 有新版本时附上更新提示
        TextView hintV = txt(upd != null ? hint + "\n" + upd : hint, 13, 0xFF94A3B8, false);
        hintV.setPadding(dp(16), dp(8), dp(16), 0);
        left.addView(hintV);

        LinearLayout right = new LinearLayout(this);                           // 数字键盘 + 连接
        right.setOrientation(LinearLayout.VERTICAL); right.setGravity(Gravity.CENTER_HORIZONTAL);
        GridLayout kb = new GridLayout(this); kb.setColumnCount(3); kb.setUseDefaultMargins(false);
        String[] ks = {"1","2","3","4","5","6","7","8","9","⌫","0",""};
        Button[] keys = new Button[ks.length];
        for (int i = 0; i < ks.length; i++) {
            String k = ks[i];
            View cell;
            if (k.isEmpty()) { cell = new View(this); cell.setFocusable(false); } // 空格子占位
            else { keys[i] = padKey(k, keyH, false); keys[i].setId(View.generateViewId()); cell = keys[i]; }
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(i / 3), GridLayout.spec(i % 3));
            lp.width = dp(keyW); lp.height = dp(keyH);
            int m = dp(gapV) / 2;
            lp.setMargins(i % 3 == 0 ? 0 : m, i / 3 == 0 ? 0 : m,
                          i % 3 == 2 ? 0 : m, i / 3 == ks.length / 3 - 1 ? 0 : m);
            kb.addView(cell, lp);
        }
        right.addView(kb);
        firstKey = keys[0];
        connectBtn = padKey(T("连接", "Connect"), keyH, true);              // 连接按钮；码未输满时半透明
        connectBtn.setId(View.generateViewId());
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(padW), dp(keyH));
        cp.topMargin = dp(gapV + 4); right.addView(connectBtn, cp);
        Button lang = langBtn(() -> {
            String cur = pairMsg == null ? null : pairMsg.getText().toString();
            boolean wasErr = pairMsg != null && pairMsg.getCurrentTextColor() == 0xFFFCA5A5;
            buildPair(cur != null && !cur.isEmpty() ? cur : null, wasErr);
            View fresh = root.findViewWithTag("lang:btn"); if (fresh != null) fresh.requestFocus();
        });
        wirePairFocus(keys, connectBtn, lang);

        if (land) {                                              // 横屏：标题 ↔ 键盘 左右摆
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
            LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
            left.setLayoutParams(new LinearLayout.LayoutParams(dp((int) Math.min(520, dw - padW - 120)), -2));
            row.addView(left);
            row.addView(new View(this), new LinearLayout.LayoutParams(dp(56), 1));  // 中间留 56dp 间距
            row.addView(right, rp); page.addView(row, new LinearLayout.LayoutParams(-2, -2));
        } else { // 竖屏：标题+码+提示 在上、键盘 在下
            page.addView(left, new LinearLayout.LayoutParams(-1, -2));
            LinearLayout.LayoutParams rpp = new LinearLayout.LayoutParams(-2, -2);
            rpp.topMargin = dp(24); rpp.gravity = Gravity.CENTER_HORIZONTAL; page.addView(right, rpp);
        }
        // 聚焦放大的按键不被父布局裁掉
        for (ViewGroup g : new ViewGroup[]{page, right, kb, left}) { g.setClipChildren(false); g.setClipToPadding(false); }
        if (page.getChildCount() > 0 && page.getChildAt(0) instanceof ViewGroup)
            ((ViewGroup) page.getChildAt(0)).setClipChildren(false);

        FrameLayout host = new FrameLayout(this);                // 语言按钮钉在右下角
        host.addView(page, new FrameLayout.LayoutParams(-1, -1));
        host.addView(lang, cornerBottomLp());
        pairView = host;
        root.addView(pairView, new FrameLayout.LayoutParams(-1, -1));
        renderCode();
        // 输满 6 位焦点给 Connect，否则给数字 1
        (code.length() >= 6 ? connectBtn : keys[0]).requestFocus();
        updatePairNet();
    }

    // 旋转：延 300ms 后整页重建（保留已输入的码和提示）
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (pairView != null) ui.postDelayed(() -> {
            if (pairView != null) buildPair(pairMsg == null ? null : pairMsg.getText().toString(),
                pairMsg != null && pairMsg.getCurrentTextColor() == 0xFFFCA5A5);
        }, 300);
    }

    // 配对页按键：默认深色圆角底，聚焦时填色并放大
    private Button padKey(String t, int keyH, boolean main) {
        Button b = new Button(this); b.setText(t); b.setAllCaps(false);
        b.setPadding(0, 0, 0, 0); b.setIncludeFontPadding(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(main ? 18 : 22, keyH * (main ? 0.3f : 0.42f))); // 字号随键高变化
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0);
        b.setStateListAnimator(null); b.setElevation(0);       // 去掉按钮自带的浮起动画
        StateListDrawable sl = new StateListDrawable();
        GradientDrawable dg = new GradientDrawable(); dg.setCornerRadius(dp(12)); // focus
        GradientDrawable ng = new GradientDrawable(); ng.setCornerRadius(dp(12)); // normal
        if (main) { dg.setColor(RED); dg.setStroke(dp(4),0xFFFFFFFF); ng.setColor(RED_BG); }
        else      { dg.setColor(0xFFFFFFFF); ng.setColor(0xFF1F2937); ng.setStroke(dp(1),0xFF374151); }
        sl.addState(new int[]{android.R.attr.state_focused}, dg);
        sl.addState(new int[]{android.R.attr.state_pressed}, dg);
        sl.addState(new int[]{}, ng);
        b.setBackground(sl);
        b.setFocusable(true); b.setFocusableInTouchMode(false);
        int[][] sb={{android.R.attr.state_focused},{}};
        b.setTextColor(new ColorStateList(sb, new int[]{main?0xFFFFFFFF:INK, 0xFFFFFFFF}));
        b.setOnFocusChangeListener((v, f) -> v.animate().scaleX(f?1.08f:1f).scaleY(f?1.08f:1f).setDuration(120).start());
        b.setOnClickListener(v -> { if (t.equals("⌫")) back(); else if (main) submit(); else digit(t.charAt(0)); });
        return b;
    }
    // 联网状态
    private void updatePairNet() {
        if (pairNet == null) return;
        boolean ok = Net.online(this);
        pairNet.setText(ok ? T("已联网", "Online") : T("正在连接网络…", "Connecting to the network\u2026"));
    }

    // 口令对话框的按键
    private Button key(String t) { return key(t, false); }
    private Button key(String t, boolean wide) {
        Button b = new Button(this);
        b.setText(t); b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, wide ? 20 : 28);
        b.setTextColor(0xFFFFFFFF);
        b.setMinWidth(dp(wide ? 150 : 72)); b.setMinHeight(dp(60));

        StateListDrawable sl = new StateListDrawable();
        GradientDrawable on = new GradientDrawable(); on.setColor(RED_BG); on.setCornerRadius(dp(12));
        on.setStroke(dp(4), 0xFFFFFFFF);                                            // 焦点：红底 + 白边
        GradientDrawable off = new GradientDrawable();
        off.setColor(wide ? RED_BG : 0xFF1F2937); off.setCornerRadius(dp(12));
        sl.addState(new int[]{android.R.attr.state_focused}, on);
        sl.addState(new int[]{android.R.attr.state_pressed}, on);
        sl.addState(new int[]{}, off);
        b.setBackground(sl);
        b.setFocusable(true);
        b.setOnClickListener(v -> {
            if (t.equals("⌫")) back();
            else if (wide) submit();
            else digit(t.charAt(0));
        });
        return b;
    }

    private void digit(char d) {
        if (code.length() < 6) code.append(d);
        renderCode();
        if (code.length() == 6 && connectBtn != null) connectBtn.requestFocus();
    }
    private void back() {
        if (code.length() > 0) code.setLength(code.length() - 1);
        renderCode();
    }
    private void renderCode() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 6; i++) { if (i > 0) s.append(' '); s.append(i < code.length() ? code.charAt(i) : '_'); }
        codeView.setText(s);
        // 未输满 → Connect 半透明
        if (connectBtn != null) connectBtn.setAlpha(code.length() == 6 ? 1f : 0.55f);
    }
    private void submit() {
        if (pairing) return;
        if (code.length() != 6) { pairMsg.setTextColor(0xFFFCA5A5); pairMsg.setText(T("请输入 6 位数字", "Please enter 6 digits")); return; }
        pairing = true; pairMsg.setTextColor(MUTED); pairMsg.setText(T("正在连接…", "Connecting\u2026"));
        final String c = code.toString();
        new Thread(() -> {
            JSONObject body = new JSONObject();
            try {
                body.put("code", c);
                body.put("model", Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE);
                body.put("", BuildConfig.VERSION_NAME);
                String od = sp.getString("old_device", null);
                if (od != null) body.put("old_device", od);  // 带上解绑前的设备号
            } catch (Exception ignored) {}
            Net.Res r = Net.call(base + "/api/tv/pair", "POST", body);
            ui.post(() -> {
                pairing = false;
                if (r.code == 200 && r.json != null && r.json.optString("device_token","").length() > 10) {
                    snap.clear();                           // 换配对 = 换身份：旧快照作废
                    sp.edit().putString("device", r.json.optString("device_token"))
                        .remove("old_device")
                        .putLong("last_sync", 0)
                        .commit();
                    saveBound(r.json);
                    showMenu();
                    return;
                }
                code.setLength(0); renderCode(); if (firstKey != null) firstKey.requestFocus();
                pairMsg.setTextColor(0xFFFCA5A5);
                String err = r.json == null ? "" : r.json.optString("error");
                if (r.code == -1) pairMsg.setText(T("连不上服务器，请检查网络后再试", "Can't reach the server. Check the network and try again."));
                else if ("too_many".equals(err)) pairMsg.setText(T("试的次数太多了，请 10 分钟后再试", "Too many tries. Please wait 10 minutes."));
                else pairMsg.setText(T("配对码不对或已过期，请在后台重新生成", "Code not found or expired. Make a new one in the admin."));
            });
        }, "pair").start();
    }

    // ================= 键盘事件 =================
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        int kc = e.getKeyCode();
        if (pairView != null) { // 配对阶段：数字键直接输入，不必点按钮
            if (e.getAction() == KeyEvent.ACTION_DOWN && kc >= KeyEvent.KEYCODE_0 && kc <= KeyEvent.KEYCODE_9)
            { digit((char) ('0' + (kc - KeyEvent.KEYCODE_0))); return true; }
            if (e.getAction() == KeyEvent.ACTION_DOWN && kc == KeyEvent.KEYCODE_DEL)
            { back(); return true; }
            if (kc == KeyEvent.KEYCODE_BACK) return true;
            return super.dispatchKeyEvent(e);
        }
        if (kc == KeyEvent.KEYCODE_MENU || kc == KeyEvent.KEYCODE_DPAD_CENTER
            || kc == KeyEvent.KEYCODE_ENTER) {
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
                heldKey = kc;
                ui.removeCallbacks(longPress);
                ui.postDelayed(longPress, 5000);
            } else if (e.getAction() == KeyEvent.ACTION_UP && kc == heldKey) {
                ui.removeCallbacks(longPress); heldKey = 0;
                // 短按确认键：盖层显示中且焦点在语言按钮上时，手动触发点击
                View f = getCurrentFocus();
                if (kc != KeyEvent.KEYCODE_MENU && overlay != null && overlay.getVisibility() == View.VISIBLE
                    && f != null && f.getTag() instanceof String && ((String) f.getTag()).startsWith("lang:"))
                    f.performClick();
            }
            return true;
        }
        if (kc == KeyEvent.KEYCODE_BACK) return true;            // 吞掉返回：别把电视退出到桌面
        return super.dispatchKeyEvent(e);                        // 方向键等交给焦点系统
    }


    // ================= 管理口令（长按进） =================
    private void askPin() {
        heldKey = 0;
        StringBuilder sb = new StringBuilder();
        TextView dots = txt("_ _ _ _", 40, Color.BLACK, true); dots.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        dots.setPadding(0, dp(10), 0, dp(10));
        LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView tip = txt(T("输入这家店的电视管理密码（后台 → 店铺设置）", "Enter this store's TV admin PIN (Admin \u2192 Store settings)"), 16, 0xFF374151, false);
        body.addView(tip); body.addView(dots);
        GridLayout kb = new GridLayout(this); kb.setColumnCount(6);
        AlertDialog[] dref = new AlertDialog[1];
        String[] ks = {"1","2","3","4","5","6","7","8","9","0","⌫", T("确定", "OK")};
        Button first = null;
        for (int i = 0; i < ks.length; i++) {
            String k = ks[i]; boolean main = i == 11;
            Button b = key(k, main);
            b.setOnClickListener(v -> {
                if (k.equals("⌫")) { if (sb.length() > 0) sb.setLength(sb.length() - 1); }
                else if (main) {
                    if (checkPin(sb.toString())) { dref[0].dismiss(); adminMenu(); return; }
                    sb.setLength(0); tip.setText(T("密码不对，请再试", "Wrong PIN, try again")); tip.setTextColor(0xFFB42318);
                } else if (sb.length() < 6) sb.append(k);
                StringBuilder d = new StringBuilder();
                for (int j = 0; j < Math.max(4, sb.length()); j++) { if (j > 0) d.append(' '); d.append(j < sb.length() ? '\u2022' : '_'); }
                dots.setText(d);
            });
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            if (main) lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2);
            lp.setMargins(dp(4), dp(4), dp(4), dp(4));
            kb.addView(b, lp);
            if (first == null) first = b;
        }
        body.addView(kb);
        body.setPadding(dp(16), dp(8), dp(16), dp(8));
        dref[0] = new AlertDialog.Builder(this).setTitle(T("重新配对", "Re-pair")).setView(body)
            .setNegativeButton(T("取消", "Cancel"), null).create();
        dref[0].show();
        if (first != null) first.requestFocus();
    }
    private boolean checkPin(String p) {
        if (p.length() < 4) return false;
        try {
            String s = sp.getString("pin", null);
            if (s == null) return "0000".equals(p);                       // 还没拿到 pin → 默认口令
            JSONObject j = new JSONObject(s);
            int iter = j.optInt("iter", 20000);
            return Pin.hash(p, j.getString("salt"), iter).equals(j.getString("hash"));
        } catch (Exception e) { return false; }
    }
    private void adminMenu() {
        String title = T("屏幕：", "Screen: ") + sp.getString("store_name","") + " · " + sp.getString("screen_name","") + "";
        String upd = updateText();
        if (upd != null) title += "\n" + upd;
        int rot = sp.getInt("rot", 90);
        String[] items = {T("重新配对（解绑这块屏）", "Re-pair this TV"), T("重新加载菜单", "Reload menu"),
            T("竖屏旋转方向（现在 " + (rot==0?"关闭":rot+"") + "）", "Portrait rotation (now " + (rot==0?"off":rot+"") + ")"),
            T("开机自启设置", "Auto-start permission"), zh() ? "Language: English" : "语言：中文", T("取消", "Cancel")};
        new AlertDialog.Builder(this).setTitle(title).setItems(items, (d, which) -> {
            if (which == 0) new AlertDialog.Builder(this)
                .setTitle(T("确定重新配对？", "Re-pair?"))
                .setMessage(T("这台电视会停播菜单、回到配对画面，后台这块屏会显示「未绑定」。",
                    "This TV will stop showing the menu and go back to pairing."))
                .setNegativeButton(T("取消", "Cancel"), null)
                .setPositiveButton(T("重新配对", "Re-pair"), (d2, w) -> {
                    String dev = sp.getString("device", null);          // 通知服务器，但不等返回，立刻清本地
                    if (dev != null) new Thread(() -> { try {
                        JSONObject b = new JSONObject(); b.put("device", dev);
                        Net.call(base + "/api/tv/reset", "POST", b);
                    } catch (Exception ignored) {} }).start();
                    unpair(null);
                }).show();
            else if (which == 1) { if (web != null) load(); }
            else if (which == 2) {
                int next = rot == 90 ? 270 : rot == 270 ? 0 : 90; // 90→270→0(关闭)→90
                sp.edit().putInt("rot", next).apply(); applyRotation();
            } else if (which == 3) openOverlaySettings();
            else if (which == 4) { setLang(zh() ? "en" : "zh"); overlayText(); if (web != null) load(); }
        }).show();
    }
    // 开机自启需要“显示在其他应用上层”权限：打开系统授权页；没有这个页面就提示 adb 命令
    private void openOverlaySettings() {
        try {
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
            startActivity(i);
        } catch (Throwable e) {
            new AlertDialog.Builder(this).setMessage(T(
                "这台电视没有这个设置页。请用电脑执行：", "This TV has no such settings page. From a computer, run:")
                + "\nadb shell appops set " + getPackageName() + " SYSTEM_ALERT_WINDOW allow")
                .setPositiveButton("OK", null).show();
        }
    }
    // 有新版本就返回按当前语言的更新提示，否则 null
    private String updateText() {
        try {
            String s = sp.getString("app_latest", "");
            if (s.isEmpty()) return null;
            JSONObject u = new JSONObject(s);
            if (u.optInt("versionCode", 0) <= BuildConfig.VERSION_CODE) return null;
            return T("新版本 " + u.optString("versionName") + "：用 Downloader 打开 menu.brightboard.example/app 更新",
                "New version " + u.optString("versionName") + ": open menu.brightboard.example/app in Downloader to update");
        } catch (Exception e) { return null; }
    }

    // ================= helpers =================
    private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
    private TextView txt(String s, int sp_, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp_);
        t.setTextColor(color); t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t;
    }
    private static CharSequence color(String s, int c) {
        SpannableString ss = new SpannableString(s);
        ss.setSpan(new ForegroundColorSpan(c), 0, s.length(), 0); return ss;
    }

    @Override protected void onResume() { super.onResume(); paused = false; immersive(); }
    @Override protected void onPause() { super.onPause(); paused = true; }
    @Override protected void onDestroy() {
        try { ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(netCb); } catch (Throwable ignored) {}
        if (web != null) { stage.removeView(web); try { web.destroy(); } catch (Throwable ignored) {} web = null; }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) try { ServiceWorkerController.getInstance().setServiceWorkerClient(null); } catch (Throwable ignored) {}
        ui.removeCallbacksAndMessages(null); super.onDestroy();
    }

    // ================= WebView 客户端 =================
    private class Client extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
            // 只允许本服务器的菜单页，其它跳转一律拦下
            return !url.startsWith(base + "/screen/");
        }
        @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
            return intercept(r.getUrl(), r.getMethod(), r.isForMainFrame());
        }
        @Override public void onPageFinished(WebView v, String url) {
            if (mainFailed) return;                      // 加载失败过：不解除盖层、不刷新快照
            Log.i(TAG, "page ok " + url);
            retryN = 0; retrying = false; setOverlay(false, null); updateBadge();
            ui.removeCallbacks(snapLater);
            ui.postDelayed(snapLater, 25_000); // 等页面资源加载完再拍快照
        }
        @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
            if (r.isForMainFrame()) mainFail("err " + e.getErrorCode() + " " + e.getDescription());
        }
        @Override public void onReceivedError(WebView v, int code, String desc, String u) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) mainFail("err " + code + " " + desc);
        }
        @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse resp) {
            if (r.isForMainFrame()) mainFail("http " + resp.getStatusCode());
        }
        @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
            h.cancel(); mainFail("ssl " + e.getPrimaryError());   // 证书错误一律拒绝
        }
        @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
            Log.w(TAG, "render gone, recreate");
            stage.removeView(web); try { web.destroy(); } catch (Throwable ignored) {} web = null;
            ui.postDelayed(MainActivity.this::showMenu, 1000);
            return true;                                 // 不杀进程：1 秒后重建 WebView
        }
    }
}
