/*
 * Keeps an offline copy of a screen page and of the assets it refers to, so they can still be
 * served when the server cannot be reached. There are two stores: a built snapshot in current/,
 * described by manifest.json, and a live cache with its own index.json, filled by keep() from
 * responses the WebView served. find() looks in the live cache by exact key, then in current, then
 * in the live cache ignoring the query string. build() works through a queue seeded with the page,
 * its data.json and the seen keys, fetching or reusing each item and scanning text bodies for more
 * references. It writes everything into tmp/, swaps the directories, then prunes the live cache.
 * liveLock guards the live index, and index flushes run on one scheduled background thread.
 */
package com.pelvovan.digitalmenu;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/*
 * Snapshot offline de la pantalla.
 *
 * Mantiene una copia local de la pagina /screen/... y de los recursos que
 * usa (css, js, fuentes, imagenes, imagenes externas del data.json). Si el
 * servidor cae, se sigue sirviendo el snapshot anterior.
 *
 * Modelo de datos:
 *   files/offline/current/
 *      manifest.json        { page, saved, bytes, files: { key -> {f, m, e, n} } }
 *      <sha1(key)>          archivos tal cual venian del servidor
 *   files/offline/tmp/      construccion del siguiente snapshot
 *   files/offline/old/      snapshot anterior (para rollback)
 *   files/offline/live/     live-cache con lo que sirvio el WebView (index.json + archivos)
 *
 * build() es atomico: descarga todo en tmp/, escribe el manifest en tmp/,
 * y solo al final hace rename(current -> old, tmp -> current). Si algo
 * falla, se borra tmp y current sigue intacto.
 */
final class Snapshot {

    static final String TAG = "DMSnap";

    // Tamano maximo del snapshot: 800 MB.
    private static final long    MAX_SNAPSHOT_BYTES = 800L * 1024L * 1024L;

    /**
     * Base directory files/offline; current, tmp, old and live are its fixed subdirectories.
     */
    private final File root;
    private final File cur;
    private final File tmp;
    private final File old;
    private final File live;   // live-cache: respuestas servidas por el WebView, sobrevive builds

    /**
     * Always replaced as a whole object by load(), build() or clear(). Readers copy it into a
     * local first, so a swap during a lookup cannot mix two manifests.
     */
    private volatile JSONObject manifest;
    /**
     * Held for every read or change of liveIdx and for the dirty flag's check-and-clear, so the
     * index and the files in live/ stay consistent across threads.
     */
    private final Object   liveLock = new Object();
    private JSONObject liveIdx = new JSONObject();          // key -> {f,m,e,n,t}
    /**
     * True once liveIdx has changes that index.json does not hold yet. saveLive() clears it under
     * liveLock before writing.
     */
    private volatile boolean   liveDirty = false;
    /**
     * A single thread, so queued saveLive() runs never overlap. A run that finds nothing dirty
     * returns at once, so repeated scheduling writes only when something changed.
     */
    private final ScheduledExecutorService io =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Written by build() after the queue is drained, including builds that are later rejected
     * during validation.
     */
    volatile boolean     lastPartial = false;        // el último build terminó parcial
    // Keys que se sirvieron con éxito en este uptime; el próximo build las
    // prefetchea con sus URLs exactas.
    final Set<String>    seen = Collections.synchronizedSet(new LinkedHashSet<String>());
    /**
     * Set for the duration of build(); a call made while it is true returns false without touching
     * any directory.
     */
    volatile boolean     building = false;
    /**
     * Epoch milliseconds of the installed snapshot, copied from the manifest's saved field; 0 when
     * there is none.
     */
    volatile long        lastOk = 0;

    private volatile String pageHint = null;   // override del path pedido por el WebView

    Snapshot(Context ctx) {
        root = new File(ctx.getFilesDir(), "offline");
        root.mkdirs();
        cur  = new File(root, "current");
        tmp  = new File(root, "tmp");
        old  = new File(root, "old");
        live = new File(root, "live");
        live.mkdirs();
        // Recuperacion de estado intermedio (crash durante rename).
        if (!cur.exists() && old.exists()) old.renameTo(cur);
        // Both present means the crash came after tmp became current but before old was removed.
        if (old.exists() && cur.exists()) rm(old);
        // tmp only ever holds an unfinished build, so it is discarded.
        if (tmp.exists()) rm(tmp);
        load();
    }

    private void load() {
        try {
            File mf = new File(cur, "manifest.json");
            if (mf.isFile()) {
                // If the manifest is missing or fails to parse, manifest stays null and has() then
                // depends only on the live cache.
                String json = new String(read(mf), "UTF-8");
                manifest = new JSONObject(json);
                lastOk = manifest.optLong("saved", 0);
            }
        } catch (Exception e) { manifest = null; }
        // Parsed separately, so a corrupt manifest does not discard the live index and a corrupt
        // index does not discard the manifest.
        try {
            File li = new File(live, "index.json");
            if (li.isFile()) liveIdx = new JSONObject(new String(read(li), "UTF-8"));
        } catch (Exception e) { liveIdx = new JSONObject(); }
    }

    /**
     * True with any installed manifest, or before the first build when the live cache holds both
     * the page and its data.json for the current page key.
     */
    boolean has() {
        return manifest != null
                || (liveHas(pageKey()) && liveHas(pageKey() + "/data.json"));
    }

    /** El WebView informa la pagina realmente pedida, para servir el
     *  snapshot de esa pagina y no la del ultimo build. */
    void setPage(String page) { this.pageHint = page; }

    /**
     * The page hint from the WebView wins over the manifest's page. With neither available, the
     * fixed key "/screen/-" is used.
     */
    private String pageKey() {
        String p = pageHint;
        if (p == null && manifest != null) p = manifest.optString("page", null);
        return p != null ? p : "/screen/-";
    }

    /** ¿está la KEY en el live-cache? Usado por has() pre-build, no filtra rutas. */
    private boolean liveHas(String key) {
        // Needs the index entry and also its backing file, since pruning or clear() can delete
        // files.
        synchronized (liveLock) {
            JSONObject e = liveIdx.optJSONObject(key);
            return e != null && new File(live, e.optString("f")).isFile();
        }
    }

    /** ¿key es contenido v-inmutable (cacheable para siempre)? */
    static boolean immutable(String key) {
        // A "?v=" anywhere counts, as does a path ending in a dash, ten lowercase hex digits and
        // an extension. For example, "/static/app-a1b2c3d4e5.css" matches but "/static/app.css"
        // does not.
        String pathOnly = key.split("\\?", 2)[0];
        return key.contains("?v=") || pathOnly.matches(".*-[0-9a-f]{10}\\.[A-Za-z0-9]+$");
    }

    /** Guarda una respuesta del WebView en el live-cache. */
    void keep(String key, byte[] body, String mime, String enc) {
        // Null or empty bodies, bodies over 60 MB, and keys that are neither "ext:" nor under
        // /screen/, /static/ or /uploads/ are ignored.
        if (key == null || body == null || body.length == 0) return;
        if (body.length > 60L * 1024L * 1024L) return;   // 60 MB cap
        if (!(key.startsWith("ext:") || okPath(key))) return;
        try {
            synchronized (liveLock) {
                JSONObject prev = liveIdx.optJSONObject(key);
                String hash = sha1(key);
                File f = new File(live, hash);
                // Inmutables e ext: nunca cambian, no re-disparar si ya los tenemos.
                if (prev != null && f.isFile() && f.length() == body.length
                    && (immutable(key) || key.startsWith("ext:"))) {
                    prev.put("t", System.currentTimeMillis()); // mtime fresh
                    return;
                }
                // Written to a .part file and then renamed, so the hashed name never points at a
                // half-written body. A length mismatch or a failed rename drops the write and
                // leaves the old entry in place.
                File tmpWrite = new File(live, hash + ".part");
                write(tmpWrite, body);
                if (tmpWrite.length() != body.length || !tmpWrite.renameTo(f)) { tmpWrite.delete(); return; }
                JSONObject e = new JSONObject();
                e.put("f", hash); e.put("m", mime != null ? mime : "application/octet-stream");
                e.put("e", enc != null ? enc : ""); e.put("n", body.length);
                e.put("t", System.currentTimeMillis());
                // Replaces any previous entry for the key; the file name is sha1(key), so the old
                // file was overwritten by the rename.
                liveIdx.put(key, e);
                liveDirty = true;
            }
            // Flush del index en background (coalesce: muchas carga inicial
            // dispara UN sólo write después de 2 s de quiet).
            io.schedule(this::saveLive, 2, TimeUnit.SECONDS);
        } catch (Throwable t) { Log.w(TAG, "keep " + t); }
    }

    /** Flush durable del índice live. */
    void saveLive() {
        try {
            String js;
            // The index is serialized under the lock, but the disk write happens outside it, so
            // keep() is not blocked by I/O.
            synchronized (liveLock) { if (!liveDirty) return; liveDirty = false; js = liveIdx.toString(); }
            File tmpIdx = new File(live, "index.json.part");
            write(tmpIdx, js.getBytes("UTF-8"));
            // The rename replaces index.json in one step, so load() sees either the old or the new
            // index.
            tmpIdx.renameTo(new File(live, "index.json"));
        } catch (Throwable t) { Log.w(TAG, "saveLive " + t); }
    }

    /** Devuelve un File + mime + enc si existe, o null. */
    private Object[] liveFind(String key, boolean softMatch) {
        // With softMatch, a missing key is matched by path alone, taking the first key in index
        // order whose path without query is equal. ext: keys are never soft-matched because the
        // whole URL identifies them. The result is {File, mime, enc}, with enc "" when none was
        // stored.
        synchronized (liveLock) {
            JSONObject e = liveIdx.optJSONObject(key);
            if (e == null && softMatch && !key.startsWith("ext:")) {
                // Fallback: ignorar query string. /uploads/x?v=3 matchea /uploads/x.
                String base = key.split("\\?", 2)[0];
                Iterator<String> it = liveIdx.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    if (k.split("\\?", 2)[0].equals(base)) { e = liveIdx.optJSONObject(k); break; }
                }
            }
            if (e == null) return null;
            File f = new File(live, e.optString("f"));
            return f.isFile() ? new Object[]{ f,
                    e.optString("m", "application/octet-stream"),
                    e.optString("e", "") } : null;
        }
    }

    /**
     * 0 when no snapshot is installed; pagePath() likewise returns null.
     */
    long     savedAt() { return manifest != null ? manifest.optLong("saved", 0) : 0; }
    String   pagePath() { return manifest != null ? manifest.optString("page", null) : null; }

    /** Devuelve {File, mime, enc} o null. Orden:
     *   1. live-cache exacto (última versión servida por el WebView)
     *   2. snapshot current (builds anteriores)
     *   3. live-cache soft-match (ignora ?query)
     */
    Object[] find(String key) {
        // The live cache wins because it holds what the WebView served most recently.
        // Query-insensitive live matches come last so a snapshot copy of the exact URL is
        // preferred.
        Object[] fromLive = liveFind(key, false);
        if (fromLive != null) return fromLive;
        Object[] fromCur = findCur(key);
        if (fromCur != null) return fromCur;
        return liveFind(key, true);   // soft-match último recurso
    }

    private Object[] findCur(String key) {
        // Local copy so the whole lookup uses one manifest even if build() swaps it meanwhile.
        JSONObject manifest = this.manifest;
        if (manifest == null) return null;
        JSONObject files = manifest.optJSONObject("files");
        if (files == null) return null;
        JSONObject f = files.optJSONObject(key);
        // Unlike liveFind, the query-less fallback is always applied here. For example,
        // "/uploads/x.png?v=3" finds an entry stored as "/uploads/x.png?v=2".
        if (f == null) {
            String base = key.split("\\?", 2)[0];
            Iterator<String> it = files.keys();
            while (it.hasNext()) {
                String k = it.next();
                if (k.split("\\?", 2)[0].equals(base)) { f = files.optJSONObject(k); break; }
            }
        }
        if (f == null) return null;
        File file = new File(cur, f.optString("f"));
        if (!file.isFile()) return null;
        return new Object[]{ file, f.optString("m", "application/octet-stream"),
                                     f.optString("e", "") };
    }

    /**
     * Removes every snapshot directory and the whole live cache. live/ is recreated inside the
     * lock so a concurrent keep() never sees the index and the directory out of step.
     */
    void clear() {
        manifest = null; lastOk = 0;
        seen.clear();
        rm(cur); rm(tmp); rm(old);
        synchronized (liveLock) {
            liveIdx = new JSONObject(); liveDirty = false;
            rm(live); live.mkdirs();
        }
    }

    /** URL-key: path + query codificados, tal como llegan. */
    static String pq(Uri u) {
        // Example: a Uri for "/static/a.css?v=2" gives "/static/a.css?v=2", and one without a
        // query gives the bare encoded path.
        String q = u.getEncodedQuery();
        return u.getEncodedPath() + (q != null ? "?" + q : "");
    }

    /**
     * Construye un snapshot nuevo. Atomico: si algo falla (red, parse, pagina
     * faltante) NO toca current. Devuelve true si el nuevo snapshot quedo
     * instalado.
     */
    synchronized boolean build(String origin, String page, byte[] dataJson) {
        // Since the method is synchronized, calls are serialized; the flag also lets other threads
        // see that a build is running.
        if (building) return false;
        building = true;
        long t0 = System.currentTimeMillis();
        try {
            rm(tmp); tmp.mkdirs();
            JSONObject files = new JSONObject();           // pq -> {f, m, e, n}
            // Insertion-ordered set: items are taken oldest first and a key queued twice collapses
            // into one entry.
            Set<String> queue = new LinkedHashSet<>();

            // La página y su data.json siempre entran; además, todo lo que
            // se sirvió con éxito en este uptime.
            queue.add(page);
            queue.add(page + "/data.json");
            // Iterating a synchronizedSet needs its own lock, or a concurrent add from another
            // thread could break the copy.
            synchronized (seen) { queue.addAll(seen); }

            Set<String> dedup = new LinkedHashSet<>();
            long totalBytes = 0;
            boolean partial = false;   // algún item no-crítico falló sin copia local -> saltado
            int consecFails = 0;       // circuit-breaker: 3 fallos de red seguidos => servidor caído

            while (!queue.isEmpty()) {
                // First element in insertion order; removed before processing so references found
                // later can be queued again only if not yet in dedup.
                String pq = queue.iterator().next();
                queue.remove(pq);
                boolean isExt = pq.startsWith("ext:");
                if (dedup.contains(pq)) continue;
                // Keys outside the allowed prefixes, such as resolved references into other paths,
                // are dropped here.
                if (!isExt && !okPath(pq)) continue;
                dedup.add(pq);

                byte[][] bodyHolder = new byte[1][];
                String[] metaHolder = new String[2]; // [0]=mime, [1]=enc
                // The page, its data.json and any .js or .css path are critical: a failure on them
                // aborts the build instead of leaving a gap.
                boolean critical = pq.equals(page)
                        || pq.equals(page + "/data.json")
                        || (pq.split("\\?",2)[0].matches(".*\\.(js|css)$"));
                // When dataJson is given, its bytes are stored as the data.json body with JSON
                // mime and utf-8, and nothing is fetched for that key.
                if (pq.equals(page + "/data.json") && dataJson != null) {
                    // data.json recibido directamente: se usa tal cual.
                    bodyHolder[0] = dataJson;
                    metaHolder[0] = "application/json";
                    metaHolder[1] = "utf-8";
                } else {
                    // Copia local solo fuera de /screen/ y, si el item es crítico,
                    // solo si es inmutable.
                    Object[] cached = null;
                    // A local copy replaces the download only outside /screen/, only for critical
                    // items that are immutable, and only when the exact key already sits in the
                    // live cache or the current manifest.
                    if (!pq.startsWith("/screen/") && (!critical || immutable(pq))
                            && hasExactCopy(pq)) cached = find(pq);
                    // Zero-length local files are not trusted and fall through to a download.
                    if (cached != null && ((File) cached[0]).length() > 0) {
                        bodyHolder[0] = read((File) cached[0]);
                        metaHolder[0] = (String) cached[1];
                        // Stored encodings use "" for none; here that becomes null to match what
                        // fetch() reports.
                        metaHolder[1] = ((String) cached[2]).isEmpty() ? null : (String) cached[2];
                    } else {
                        // "ext:" keys drop their four-character prefix to give the absolute URL;
                        // other keys are appended to origin.
                        int code = fetch(isExt ? pq.substring(4) : (origin + pq), bodyHolder, metaHolder);
                        // A missing item is left out of the manifest without marking the build
                        // partial or touching the failure counter.
                        if (code == 404 || code == 410) {
                            // El item no existe en el servidor: se salta sin abortar.
                            Log.i(TAG, "skip 404 " + pq);
                            continue;
                        }
                        if (code != 200) {
                            // Only network failures (-1) count toward the breaker, and other
                            // non-200 codes leave the count unchanged. For example -1, 500, -1, -1
                            // reaches 3 and aborts.
                            if (code == -1) consecFails++;   // caída de red/DNS, no un 404
                            // Item crítico o 3 fallos de red seguidos: abortar
                            // conservando el snapshot anterior.
                            if (critical || consecFails >= 3) {
                                Log.w(TAG, "fail " + code + " " + pq + " -> keep old version");
                                rm(tmp);
                                return false;
                            }
                            // Item no-critico -> usar copia local o saltar (queda partial).
                            Object[] alt = find(pq);
                            if (alt == null) {
                                Log.w(TAG, "skip " + code + " " + pq + " (partial)");
                                partial = true;
                                continue;          // <-- saltar en vez de abortar
                            }
                            bodyHolder[0] = read((File) alt[0]);
                            metaHolder[0] = (String) alt[1];
                            metaHolder[1] = ((String) alt[2]).isEmpty() ? null : (String) alt[2];
                        } else {
                            // Any successful download resets the breaker, so only consecutive
                            // network failures abort.
                            consecFails = 0;
                        }
                        // Only fresh downloads are fed back into the live cache; reused or
                        // fallback copies are not written again.
                        if (code == 200) keep(pq, bodyHolder[0], metaHolder[0], metaHolder[1]);
                    }
                }
                totalBytes += bodyHolder[0].length;
                // The cap applies to the running sum, so the build aborts as soon as the next item
                // would exceed 800 MB.
                if (totalBytes > MAX_SNAPSHOT_BYTES) {
                    Log.w(TAG, "too big");
                    rm(tmp); return false;
                }
                // The same sha1(key) naming as the live cache, so one key always maps to one file
                // name.
                String h = sha1(pq);
                write(new File(tmp, h), bodyHolder[0]);
                // A short write would leave a truncated asset in the snapshot, so the whole build
                // is dropped.
                if (new File(tmp, h).length() != bodyHolder[0].length) {
                    rm(tmp); return false;
                }
                JSONObject entry = new JSONObject();
                entry.put("f", h);
                entry.put("m", metaHolder[0]);
                entry.put("e", metaHolder[1] == null ? "" : metaHolder[1]);
                entry.put("n", bodyHolder[0].length);
                files.put(pq, entry);

                // Si es texto (css/js/json/html), extraer referencias y agregarlas a la cola.
                String mime = metaHolder[0] != null ? metaHolder[0] : "";
                String txt = null;
                // Text is detected by substrings of the mime type; other bodies are stored but not
                // scanned.
                if (mime.contains("css") || mime.contains("javascript")
                        || mime.contains("json") || mime.contains("html")) {
                    txt = new String(bodyHolder[0], "UTF-8");
                }
                if (txt != null) {
                    for (String ref : refs(txt, pq)) {
                        // Already processed keys are skipped; already queued ones collapse because
                        // queue is a set.
                        if (!dedup.contains(ref)) queue.add(ref);
                    }
                    // El JSON puede referenciar imágenes por URLs externas.
                    // Se prefetchan aparte para que sobrevivan una caída de red.
                    if (mime.contains("json")) {
                        // Only JSON bodies are scanned for external image URLs, which then go
                        // through the same loop as "ext:" keys.
                        for (String ext : extImages(txt)) {
                            if (!dedup.contains(ext)) queue.add(ext);
                        }
                    }
                }
            }

            lastPartial = partial;
            // Validar que exista el data.json y que sea JSON valido.
            if (dataJson == null
                && (files.opt(page + "/data.json") == null)) {
                rm(tmp); return false;
            }
            try {
                // The stored data.json must parse as a JSON object. If the entry is missing,
                // getJSONObject throws and the same catch rejects the build.
                byte[] dj = read(new File(tmp, files.getJSONObject(page + "/data.json").getString("f")));
                new JSONObject(new String(dj, "UTF-8"));
            } catch (Exception e) { rm(tmp); return false; }

            JSONObject man = new JSONObject();
            man.put("page", page);
            man.put("saved", System.currentTimeMillis());
            man.put("files", files);
            man.put("bytes", totalBytes);
            write(new File(tmp, "manifest.json"), man.toString().getBytes("UTF-8"));

            // Instala atomico
            if (cur.exists() && !cur.renameTo(old)) { rm(tmp); return false; }
            if (!tmp.renameTo(cur)) {
                // If tmp cannot take current's place, the previous snapshot is moved back.
                if (old.exists()) old.renameTo(cur);
                return false;
            }
            rm(old);
            // The manifest is published only after the directory swap, so readers never resolve
            // files from a manifest whose directory is not current yet.
            manifest = man;
            lastOk = man.optLong("saved");
            // Uses the build's start time as "now", so the 60-minute cutoff is measured from when
            // the build began.
            pruneLive(files, t0);
            Log.i(TAG, "ok"
                + (lastPartial ? " (partial)" : "")
                + " files=" + files.length()
                + " bytes=" + totalBytes
                + " ms=" + (System.currentTimeMillis() - t0));
            return true;

        } catch (Throwable t) {
            Log.w(TAG, "build error " + t);
            rm(tmp);
            return false;
        } finally {
            building = false;
        }
    }

    /** ¿key ya está en live-cache o current (para atajo en build)? */
    private boolean hasExactCopy(String key) {
        // True when the exact key has a live entry with an existing file, or is listed in the
        // current manifest; the manifest check does not test the file on disk.
        return liveFind(key, false) != null || findCurExact(key);
    }
    private boolean findCurExact(String key) {
        JSONObject manifest = this.manifest;
        if (manifest == null) return false;
        JSONObject files = manifest.optJSONObject("files");
        return files != null && files.has(key);
    }

    /** GC: borra live entries que no están en el manifest nuevo, son viejos
     *  (>60 min sin servir) y no son /screen. */
    private void pruneLive(JSONObject manifestFiles, long now) {
        // An entry is kept if the new manifest lists it, its key starts with /screen/, or it was
        // served within 60 minutes. For example, t = now minus 61 minutes is dropped. Entries
        // without t read as 0 and are dropped.
        try {
            synchronized (liveLock) {
                List<String> drop = new ArrayList<>();
                Iterator<String> it = liveIdx.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    JSONObject e = liveIdx.optJSONObject(k);
                    if (manifestFiles.has(k)) continue;
                    if (k.startsWith("/screen/")) continue;
                    if (e == null || e.optLong("t") < now - 60L * 60L * 1000L) drop.add(k);
                }
                for (String k : drop) {
                    JSONObject e = liveIdx.optJSONObject(k);
                    if (e != null) new File(live, e.optString("f")).delete();
                    liveIdx.remove(k);
                }
                if (!drop.isEmpty()) liveDirty = true;
            }
            // Queued even when nothing was dropped; it returns early unless the index is dirty. It runs
            // on io, so it never overlaps a flush that keep() scheduled.
            io.execute(this::saveLive);
        } catch (Throwable t) { Log.w(TAG, "prune " + t); }
    }

    // ---- URL extraction ----
    private static final Pattern EXT_IMG = Pattern.compile(
        "(https?://[^\"'\\s<>()]+\\.(?:jpe?g|png|webp|gif)(?:\\?[^\"'\\s<>()]*)?)",
        Pattern.CASE_INSENSITIVE);

    /** Extrae URLs de imagenes externas (http) embebidas en el data.json.
     *  Devuelve claves con prefijo "ext:" para distinguirlas de paths
     *  "/"+... y diferenciarlas en fetch() (se downloadean via url absoluta). */
    static Set<String> extImages(String json) {
        Set<String> out = new LinkedHashSet<>();
        Matcher m = EXT_IMG.matcher(json);
        while (m.find()) {
            String u = m.group(1).replace("\\/", "/");
            // Se descartan plantillas con ${...}.
            if (u.contains("${")) continue;
            out.add("ext:" + u);
        }
        return out;
    }

    /**
     * CSS url(...) values with or without quotes; the captured group excludes the quotes.
     */
    private static final Pattern URLS = Pattern.compile(
            "url\\(\\s*['\"]?([^'\")\\s]+)['\"]?\\s*\\)");
    /**
     * Absolute /uploads/ or /static/ paths that follow a quote or opening parenthesis, as they
     * appear in HTML, JS or JSON text.
     */
    private static final Pattern ABS  = Pattern.compile(
            "[\"'(](/(?:uploads|static)/[^\"'()\\s<>\\\\]+)");

    private static boolean okPath(String p) {
        if (p == null || !p.startsWith("/")) return false;
        // Only these three prefixes are allowed into the live cache and the snapshot.
        return p.startsWith("/screen/") || p.startsWith("/static/") || p.startsWith("/uploads/");
    }

    static Set<String> refs(String text, String selfPq) {
        Set<String> out = new LinkedHashSet<>();
        Matcher m1 = URLS.matcher(text);
        while (m1.find()) {
            String r = m1.group(1);
            // data:, absolute http(s) and fragment references are left out; external images come
            // only from extImages() on JSON bodies.
            if (r.startsWith("data:") || r.startsWith("http") || r.startsWith("#")) continue;
            // Relative references are resolved against the directory of the referring key. For
            // example, "../img/a.png" in "/static/css/site.css?v=2" becomes "/static/img/a.png".
            if (!r.startsWith("/")) {
                String self = selfPq.split("\\?", 2)[0];
                int idx = self.lastIndexOf('/');
                String dir = idx >= 0 ? self.substring(0, idx + 1) : "/";
                r = norm(dir + r);
            }
            out.add(r);
        }
        // These matches are taken as they are, without normalizing, apart from skipping template
        // placeholders.
        Matcher m2 = ABS.matcher(text);
        while (m2.find()) {
            String r = m2.group(1);
            if (r.contains("${")) continue;
            out.add(r);
        }
        return out;
    }

    /**
     * Rebuilds an absolute path from its segments: "." and empty segments vanish, and ".." pops
     * one segment, so "/a/./b/../c" becomes "/a/c". ".." at the root is ignored.
     */
    private static String norm(String p) {
        String[] in = p.split("/");
        ArrayList<String> st = new ArrayList<>();
        for (String seg : in) {
            if (seg.equals("..")) { if (!st.isEmpty()) st.remove(st.size() - 1); }
            else if (seg.equals(".") || seg.isEmpty()) continue;
            else st.add(seg);
        }
        StringBuilder b = new StringBuilder();
        for (String s : st) { b.append('/').append(s); }
        return b.toString();
    }

    // ---- Network ----
    /** Descarga url a bodyOut/metaOut. Devuelve el codigo http (200/404/502),
     *  o -1 si hubo un error de red/IO (caída). NO lanza. */
    private static int fetch(String url, byte[][] bodyOut, String[] metaOut) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // 10 s to connect and 20 s per read; caches are off so each build sees the server's
            // current bytes.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", "SampleMenuTV/" + BuildConfig.VERSION_NAME + " snapshot");
            int code = conn.getResponseCode();
            // Non-200 codes are returned without reading the body, leaving both outputs untouched.
            if (code != 200) return code;
            long cl = conn.getContentLength();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            in.close();
            byte[] body = bo.toByteArray();
            // getContentLength() is -1 when the length is unknown, which skips the check; a known
            // length that differs is reported as a network failure.
            if (cl >= 0 && body.length != cl) return -1;   // respuesta truncada -> error de red (no guardar basura)
            String ct = conn.getContentType();
            if (ct == null) ct = "application/octet-stream";
            // For example, "text/css; charset=utf-8" gives mime "text/css" and encoding "utf-8".
            // Without a charset parameter the encoding stays null.
            String[] parts = ct.split(";");
            metaOut[0] = parts[0].trim();
            metaOut[1] = null;
            for (String p : parts) {
                p = p.trim();
                if (p.toLowerCase().startsWith("charset=")) metaOut[1] = p.substring(8);
            }
            bodyOut[0] = body;
            return 200;
        } catch (Throwable t) {
            // Any exception, including a malformed URL, is reported as -1, which build() counts
            // toward its network-failure breaker.
            return -1;          // timeout / DNS / conexion rechazada = caida del server
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    // ---- Helpers ----
    static byte[] read(File f) throws IOException {
        try (FileInputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) > 0) bo.write(b, 0, n);
            return bo.toByteArray();
        }
    }
    private static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
            // Forces the bytes to storage before the caller renames or trusts the file, so a power
            // loss cannot leave a renamed but empty file.
            out.getFD().sync();
        }
    }
    static String dataHash(byte[] data) {
        try {
            // Numeric server_time and generated_at fields are removed before hashing, so two
            // data.json bodies differing only in those values hash the same. If that fails, the
            // length as a string is hashed instead.
            String d = new String(data, "UTF-8").replaceAll(
                "\"(?:server_time|generated_at)\"\\s*:\\s*[0-9.eE+-]+", "");
            return sha1(d);
        } catch (Exception e) {
            return sha1(String.valueOf(data.length));
        }
    }
    /**
     * Returns 40 lowercase hex characters. If SHA-1 or UTF-8 is unavailable, it falls back to the
     * decimal String.hashCode().
     */
    static String sha1(String s) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-1");
            StringBuilder b = new StringBuilder();
            for (byte c : d.digest(s.getBytes("UTF-8"))) b.append(String.format("%02x", c & 0xff));
            return b.toString();
        } catch (Exception e) { return String.valueOf(s.hashCode()); }
    }
    /**
     * Deletes depth-first, because a directory can only be removed once empty. Missing paths are
     * ignored, and failed deletes are not reported.
     */
    static void rm(File f) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) rm(k);
        f.delete();
    }
}
