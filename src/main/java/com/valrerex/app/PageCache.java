/*
 * Keeps up to 26 slide payloads in memory and downloads missing ones on a three-thread pool.
 * Callers read synchronously with get or getBlocking, or register a callback with request. enqueue
 * starts at most one download per key, tracked in the loading set, and runs every waiting callback
 * when that download ends, whether or not it succeeded. clear bumps a generation counter so
 * downloads started before it cannot refill the cache. attach must run first for downloads to be
 * written offline, because saveOne and prefetchAll read the attached context and deck.
 */
package com.valrerex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// LRU cache of slide bytes + a background fetcher. Prefetches N slides around the current index.
public class PageCache {
    /**
     * Once the map holds more than this many entries, removeEldestEntry evicts one, so at most 26
     * remain.
     */
    private static final int MAX_PAGES = 26;
    private static Context appContext;
    private static Deck currentDeck;
    /**
     * The third constructor argument turns on access order, so each get marks an entry as recently
     * used and eviction drops the least recently touched payload.
     */
    private static final LinkedHashMap<String, byte[]> cache =
            new LinkedHashMap<String, byte[]>(32, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, byte[]> e) {
                    return size() > MAX_PAGES;
                }
            };
    /**
     * Keys whose download is in flight; enqueue checks this set so a key is never downloaded by
     * two pool tasks at once.
     */
    private static final Set<String> loading = new HashSet<>();
    /**
     * Callbacks registered by request, keyed by slide key and removed together when that key's
     * download finishes.
     */
    private static final Map<String, List<Runnable>> waiters = new HashMap<>();
    private static final ExecutorService pool = Executors.newFixedThreadPool(3);
    private static final ExecutorService singleThread = Executors.newSingleThreadExecutor();
    /**
     * Captured by each download task at enqueue time; a mismatch on completion means clear ran in
     * between and the result is not cached.
     */
    private static int generation = 0;

    static void attach(Context ctx, Deck deck) {
        appContext = ctx.getApplicationContext();
        currentDeck = deck;
    }
    static void detach() { appContext = null; currentDeck = null; }

    static synchronized byte[] get(String key) { return cache.get(key); }

    /**
     * Checks the cache under the class lock, then downloads on the calling thread without holding
     * the lock, so the caller blocks for up to the network timeouts. It neither marks the key in
     * loading nor saves offline, so a concurrent enqueue of the same key may download it again.
     */
    static byte[] getBlocking(String key) {
        synchronized (PageCache.class) {
            byte[] h = cache.get(key);
            if (h != null) return h;
        }
        byte[] d = fetch(key);
        if (d != null) synchronized (PageCache.class) { cache.put(key, d); }
        return d;
    }

    /**
     * Waiters are dropped, so callbacks registered before the clear never run; tasks still in
     * flight see a changed generation and skip the cache write.
     */
    static synchronized void clear() {
        generation++;
        cache.clear();
        loading.clear();
        waiters.clear();
    }

    /**
     * Picks a window of about 20 slides around idx and enqueues it nearest-first. With n=100 and
     * idx=50 the window is 40..60, queued as 50, 51, 49, 52, 48 and so on. With idx=3 it is 0..19,
     * queued as 3, 4, 2, 5, 1, 6, 0, 7, 8 up to 19.
     */
    static void prefetch(Deck deck, int idx) {
        if (deck == null || deck.slides.isEmpty()) return;
        int n = deck.slides.size();
        // Clamps an out-of-range index to the first or last slide, so the window is always inside
        // the deck.
        if (idx < 0) idx = 0;
        if (idx > n - 1) idx = n - 1;
        int lo, hi;
        if (idx < 10) { lo = 0; hi = Math.min(n - 1, 19); }
        else if (idx >= n - 10) { lo = Math.max(0, n - 20); hi = n - 1; }
        else { lo = idx - 10; hi = idx + 10; }

        List<Integer> order = new ArrayList<>();
        order.add(idx);
        // Offsets up to 20 are enough because the window is at most 20 slides wide on either side
        // of idx.
        for (int d = 1; d <= 20; d++) {
            int p = idx + d;
            if (p >= lo && p <= hi) order.add(p);
            int m = idx - d;
            if (m >= lo && m <= hi) order.add(m);
        }
        for (int i : order) {
            Deck.Slide s = deck.slides.get(i);
            // Only slides with kind 2 and a non-null path are queued, using the path as the cache
            // key.
            if (s.kind == 2 && s.path != null) enqueue(s.path);
        }
    }

    /**
     * The cache check and the waiter registration share one locked block, so a download finishing
     * in between cannot miss the callback. A cached key runs the callback at once on the caller's
     * thread; otherwise it runs later on a pool thread and must check get again, since it also
     * fires after a failed download.
     */
    static void request(String key, Runnable cb) {
        boolean have;
        synchronized (PageCache.class) {
            have = cache.containsKey(key);
            if (!have) waiters.computeIfAbsent(key, k -> new ArrayList<>()).add(cb);
        }
        if (have) cb.run(); else enqueue(key);
    }

    private static void enqueue(String key) {
        int g;
        synchronized (PageCache.class) {
            if (cache.containsKey(key) || loading.contains(key)) return;
            loading.add(key);
            // Read under the same lock as loading, so the task compares against the generation in
            // force when it was queued.
            g = generation;
        }
        pool.execute(() -> {
            byte[] data = fetch(key);
            List<Runnable> ws = new ArrayList<>();
            synchronized (PageCache.class) {
                // A stale task leaves the loading mark and waiters alone, as they belong to a
                // download of the same key queued since the clear. A failed result is not cached,
                // but its waiters still run, and a stale result is still saved offline below.
                if (g == generation) {
                    loading.remove(key);
                    if (data != null) cache.put(key, data);
                    List<Runnable> w = waiters.remove(key);
                    if (w != null) ws.addAll(w);
                }
            }
            // Saving and callbacks run outside the lock so slow disk writes or callback work do
            // not block other cache users.
            if (data != null) saveOne(key, data);
            for (Runnable r : ws) r.run();
        });
    }

    /**
     * Persists only keys of the form bin:N, passing N as the page number. It uses whatever deck is
     * attached at save time, and it swallows any exception, including a non-numeric suffix.
     */
    private static void saveOne(String key, byte[] data) {
        Context ctx = appContext;
        Deck deck = currentDeck;
        if (ctx == null || deck == null || !key.startsWith("bin:")) return;
        try { Store.saveOffline(ctx, deck, Integer.parseInt(key.substring(4)), data); }
        catch (Exception ignored) {}
    }

    /**
     * Runs on a single-thread executor, so successive calls queue behind each other. The loop
     * stops when none or a deck with another id is attached (a copy of the same deck, as the show
     * loads, goes on) or the sleep is interrupted. Pages whose offline file already exceeds 2000
     * bytes are skipped, and results go only to offline storage, never to the memory cache.
     */
    static void prefetchAll(Deck deck) {
        if (deck == null) return;
        singleThread.execute(() -> {
            Context ctx = appContext;
            if (ctx == null) return;
            for (int i = 0; i < deck.slides.size(); i++) {
                Deck cur = currentDeck;
                if (cur == null || !cur.id.equals(deck.id)) return;
                Deck.Slide s = deck.slides.get(i);
                if (s.kind != 2 || s.path == null) continue;
                File out = Store.offlineFile(ctx, deck, i);
                if (out.exists() && out.length() > 2000) continue;
                byte[] data = fetch(s.path);
                if (data != null) saveOne(s.path, data);
                // 60ms pause between downloaded pages
                try { Thread.sleep(60); } catch (InterruptedException e) { return; }
            }
        });
    }

    // decode to bitmap, downsized to display-ish size (avoid huge pixel decodes)
    static Bitmap decode(byte[] data) {
        // The first pass reads only the dimensions. The sample size doubles while the halved width
        // still reaches 1920. A 7680-pixel-wide image gets sample 4 and decodes 1920 wide; a
        // 3000-wide image keeps sample 1. Null data or any decoding exception returns null.
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opt);
            int sample = 1;
            int maxW = 1920;
            while (opt.outWidth / (sample * 2) >= maxW) sample *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, o2);
        } catch (Exception e) { return null; }
    }

    /**
     * A bin:N key becomes a byte range from Store.pageRange, used as start and length, and is read
     * from the primary host, then the mirror on failure. Any other key is treated as a URL; if it
     * is on the CDN host and fails, the same path is retried on the mirror host.
     */
    private static byte[] fetch(String key) {
        if (key.startsWith("bin:")) {
            int n;
            try { n = Integer.parseInt(key.substring(4)); } catch (Exception e) { return null; }
            int[] r = Store.pageRange(n);
            if (r == null) return null;
            byte[] d = range(Store.BIN_URL, r[0], r[1]);
            if (d == null) d = range(Store.BIN_URL2, r[0], r[1]);
            return d;
        }
        byte[] d = download(key);
        if (d == null && key.contains("cdn.jsdelivr.net")) {
            String alt = key.replace("https://cdn.jsdelivr.net/gh/example-user/static-dl@main/",
                    "https://pages.example/static-dl/");
            d = download(alt);
        }
        return d;
    }

    /**
     * Accepts only status 200 and buffers the whole body in memory. Any exception, including an
     * invalid URL or a timeout, yields null, and the connection is always disconnected.
     */
    private static byte[] download(String url) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(20000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "slideshow-android");
            int code = c.getResponseCode();
            if (code != 200) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = c.getInputStream();
            byte[] buf = new byte[16384];
            int r;
            while ((r = in.read(buf)) > 0) out.write(buf, 0, r);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Requests an inclusive byte range, so start=1000 with len=500 sends bytes=1000-1499. It
     * returns exactly len bytes or null.
     */
    private static byte[] range(String url, int start, int len) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(20000);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", "slideshow-android");
            c.setRequestProperty("Range",
                    "bytes=" + start + "-" + (start + len - 1));
            int code = c.getResponseCode();
            if (code != 200 && code != 206) return null;
            InputStream in = c.getInputStream();
            // A 200 reply means the server ignored Range and sent the whole file, so the first
            // start bytes are read and thrown away by hand.
            if (code == 200) {
                long skip = start;
                byte[] sb = new byte[8192];
                while (skip > 0) {
                    int n = in.read(sb, 0, (int) Math.min(sb.length, skip));
                    if (n < 0) break;
                    skip -= n;
                }
                // The body ended before reaching the offset, so the requested page is not present.
                if (skip > 0) { in.close(); return null; }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int total = 0, r;
            // Each read is capped at len-total, so the loop never takes bytes past the page even
            // when the full file is streaming.
            while (total < len && (r = in.read(buf, 0, Math.min(buf.length, len - total))) > 0) {
                out.write(buf, 0, r);
                total += r;
            }
            in.close();
            // A short body returns null, so a truncated page is never cached or saved.
            return total == len ? out.toByteArray() : null;
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) c.disconnect();
        }
    }
}
