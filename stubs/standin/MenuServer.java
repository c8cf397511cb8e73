/*
 * Stand-in for the store's menu server, which cannot be had here. It speaks the protocol the app
 * calls (pairing, status, reset, the screen page, its data.json, /static and /uploads files) on
 * 127.0.0.1 and computes every answer from its own state. What a store's admin does is plain Java
 * calls here, or commands from stdin / the command line when it runs alone.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MenuServer {
    static final long TEN_MINUTES = 10 * 60 * 1000;

    static final class Screen {
        final String id; String name, orientation = "landscape"; final List<String[]> items = new ArrayList<>();
        Screen(String id, String name) { this.id = id; this.name = name; }
    }

    private final LongSupplier clock;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Screen> screens = new LinkedHashMap<>();
    private final Map<String, Long> codes = new LinkedHashMap<>();         // code -> expiry
    private final Map<String, String> codeScreen = new LinkedHashMap<>();  // code -> screen id
    private final Map<String, String> devices = new LinkedHashMap<>();     // token -> screen id
    private final Map<String, String> unbound = new LinkedHashMap<>();     // token -> reason
    private final List<Long> wrongTries = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private String store = "Corner Cafe";
    private JSONObject pin, app;
    private volatile HttpServer http;
    private int port;

    public MenuServer(int port, LongSupplier clock) {
        this.port = port; this.clock = clock;
        addScreen("s1", "Counter", "Flat white 3.50", "Croissant 2.80");
        addScreen("s2", "Window", "Iced tea 3.00", "Bagel 3.20");
    }

    public synchronized void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 100);
        port = http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() { HttpServer h = http; http = null; if (h != null) h.stop(0); }
    public int port() { return port; }
    public String base() { return "http://127.0.0.1:" + port; }

    // ---- what a store's admin does ----
    public synchronized void addScreen(String id, String name, String... items) {
        Screen s = new Screen(id, name);
        for (String it : items) { int sp = it.lastIndexOf(' '); s.items.add(new String[]{it.substring(0, sp), it.substring(sp + 1)}); }
        screens.put(id, s);
    }
    public synchronized String newCode(String screen) {
        if (!screens.containsKey(screen)) throw new IllegalArgumentException("no screen " + screen);
        String c;
        do c = String.format("%06d", random.nextInt(1_000_000)); while (codes.containsKey(c));
        codes.put(c, clock.getAsLong() + TEN_MINUTES); codeScreen.put(c, screen);
        return c;
    }
    public synchronized void setPin(String p) throws Exception {
        byte[] salt = new byte[8]; random.nextBytes(salt);
        String s = hex(salt); int iter = 1000;
        pin = new JSONObject().put("salt", s).put("iter", iter).put("hash", hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(new PBEKeySpec(p.toCharArray(), s.getBytes(StandardCharsets.UTF_8), iter, 256)).getEncoded()));
    }
    public synchronized void setOrientation(String screen, String o) { screens.get(screen).orientation = o; }
    public synchronized void renameScreen(String screen, String name) { screens.get(screen).name = name; }
    public synchronized void setStore(String name) { store = name; }
    public synchronized void moveDevice(String token, String screen) {
        if (!devices.containsKey(token) || !screens.containsKey(screen)) throw new IllegalArgumentException("no device or screen");
        devices.put(token, screen);
    }
    public synchronized void setLatest(int versionCode, String versionName) throws Exception {
        app = new JSONObject().put("versionCode", versionCode).put("versionName", versionName);
    }
    public synchronized void unbind(String token, String reason) { if (devices.remove(token) != null) unbound.put(token, reason); }
    public synchronized List<String> devices() { return new ArrayList<>(devices.keySet()); }
    public synchronized boolean bound(String token) { return devices.containsKey(token); }
    /** Paths of the requests served so far, in order. */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    /** One admin command line, as typed on stdin; returns what to print. */
    public String command(String line) throws Exception {
        String[] a = line.trim().split("\\s+");
        switch (a[0]) {
            case "code": return "pairing code " + newCode(a.length > 1 ? a[1] : "s1");
            case "pin": setPin(a[1]); return "pin set";
            case "orientation": setOrientation(a[1], a[2]); return "ok";
            case "rename": renameScreen(a[1], line.trim().split("\\s+", 3)[2]); return "ok";
            case "store": setStore(line.trim().split("\\s+", 2)[1]); return "ok";
            case "move": moveDevice(a[1], a[2]); return "ok";
            case "latest": setLatest(Integer.parseInt(a[1]), a[2]); return "ok";
            case "unbind": unbind(a[1], a.length > 2 ? a[2] : "unbound_in_admin"); return "ok";
            case "devices": return "devices " + devices();
            default: return "commands: code [screen] | pin NNNN | orientation SCREEN landscape|portrait | rename SCREEN NAME"
                + " | store NAME | move TOKEN SCREEN | latest CODE NAME | unbind TOKEN [REASON] | devices";
        }
    }

    // ---- the protocol ----
    private void handle(HttpExchange x) throws IOException {
        int code = 200; String type = "application/json"; byte[] body;
        try {
            String path = x.getRequestURI().getPath();
            synchronized (this) { requests.add(path); }
            Screen s = path.matches("/screen/[^/]+(/data.json)?") ? screen(path.split("/")[2]) : null;
            if (path.equals("/api/tv/pair") && x.getRequestMethod().equals("POST")) {
                JSONObject r = pair(read(x)); code = r.optInt("status", 200); r.remove("status"); body = bytes(r.toString());
            } else if (path.equals("/api/tv/status")) {
                String q = x.getRequestURI().getQuery(), dev = q != null && q.startsWith("device=") ? q.substring(7) : "";
                body = bytes(status(dev).toString());
            } else if (path.equals("/api/tv/reset") && x.getRequestMethod().equals("POST")) {
                unbind(read(x).optString("device"), "reset_on_tv"); body = bytes("{\"ok\":true}");
            } else if (s != null) {
                if (path.endsWith("/data.json")) body = bytes(data(s).toString());
                else { type = "text/html; charset=utf-8"; body = bytes(page(s)); }
            } else if (path.equals("/static/menu.css")) {
                type = "text/css"; body = bytes("body{background:#111 url(/uploads/bg.png);color:#fff}#offline{color:#f55}\n");
            } else if (path.equals("/static/menu.js")) {
                type = "application/javascript";
                body = bytes("fetch(document.querySelector('link[rel=preload]').href).then(r=>r.json()).then(d=>{"
                    + "items.innerHTML=d.items.map(i=>`<li><img src=\"${i.image}\">${i.name} ${i.price}</li>`).join('')});\n");
            } else if (path.matches("/uploads/[\\w.-]+\\.png")) {
                type = "image/png"; body = png(path.hashCode());
            } else { code = 404; type = "text/plain"; body = bytes("not found"); }
        } catch (Exception e) { code = 500; type = "text/plain"; body = bytes(String.valueOf(e)); }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body); x.close();
    }

    private synchronized JSONObject pair(JSONObject req) throws Exception {
        long now = clock.getAsLong();
        for (Iterator<Long> i = wrongTries.iterator(); i.hasNext();) if (i.next() < now - TEN_MINUTES) i.remove();
        if (wrongTries.size() > 5) return new JSONObject().put("status", 429).put("error", "too_many");
        String c = req.optString("code");
        Long expiry = codes.get(c);
        if (expiry == null || expiry < now) {
            wrongTries.add(now);
            if (wrongTries.size() > 5) return new JSONObject().put("status", 429).put("error", "too_many");
            return new JSONObject().put("status", expiry == null ? 404 : 410).put("error", expiry == null ? "not_found" : "expired");
        }
        codes.remove(c);
        String old = req.optString("old_device", null);
        if (old != null) devices.remove(old);
        byte[] t = new byte[24]; random.nextBytes(t);
        String token = hex(t);
        devices.put(token, codeScreen.remove(c)); unbound.remove(token);
        return fields(token).put("device_token", token);
    }

    private synchronized JSONObject status(String token) throws Exception {
        if (!devices.containsKey(token))
            return new JSONObject().put("state", "unbound").put("reason", unbound.getOrDefault(token, "unknown_device"));
        return fields(token).put("state", "bound");
    }

    private JSONObject fields(String token) throws Exception {
        Screen s = screens.get(devices.get(token));
        JSONObject j = new JSONObject().put("screen_url", "/screen/" + s.id).put("orientation", s.orientation)
            .put("screen_name", s.name).put("store_name", store);
        if (pin != null) j.put("pin", pin);
        if (app != null) j.put("app", app);
        return j;
    }

    private synchronized Screen screen(String id) { return screens.get(id); }

    private String page(Screen s) {
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + s.name + "</title>\n"
            + "<link rel=\"stylesheet\" href=\"/static/menu.css\">\n"
            + "<link rel=\"preload\" as=\"fetch\" href=\"/screen/" + s.id + "/data.json\">\n"
            + "<script src=\"/static/menu.js\" defer></script></head>\n"
            + "<body><div id=\"offline\">Offline</div><h1>" + store + " \u00b7 " + s.name + "</h1><ul id=\"items\"></ul></body></html>\n";
    }

    private synchronized JSONObject data(Screen s) throws Exception {
        JSONArray items = new JSONArray();
        for (int i = 0; i < s.items.size(); i++)
            items.put(new JSONObject().put("name", s.items.get(i)[0]).put("price", s.items.get(i)[1])
                .put("image", "/uploads/" + s.id + "-" + (i + 1) + ".png"));
        items.put(new JSONObject().put("name", "Our roaster").put("price", "")
            .put("image", "http://localhost:" + port + "/uploads/partner-logo.png"));
        return new JSONObject().put("screen", s.name).put("store", store).put("items", items);
    }

    // ---- helpers ----
    private static JSONObject read(HttpExchange x) throws Exception {
        return new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }
    private static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }
    static String hex(byte[] b) { StringBuilder sb = new StringBuilder(); for (byte v : b) sb.append(String.format("%02x", v & 0xff)); return sb.toString(); }
    /** A small solid PNG whose colour follows the path. */
    private static byte[] png(int seed) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics(); g.setColor(new Color(seed & 0xffffff)); g.fillRect(0, 0, 16, 16); g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Runs alone: java standin.MenuServer [port] [command…], then admin commands from stdin. */
    public static void main(String[] args) throws Exception {
        MenuServer s = new MenuServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, System::currentTimeMillis);
        s.start();
        System.out.println("menu server on " + s.base());
        if (args.length > 1) System.out.println(s.command(String.join(" ", java.util.Arrays.copyOfRange(args, 1, args.length))));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
            try { if (!line.isBlank()) System.out.println(s.command(line)); }
            catch (Exception e) { System.out.println("error: " + e.getMessage()); }
        }
        s.stop();
    }
}
