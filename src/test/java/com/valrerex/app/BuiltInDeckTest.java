package com.valrerex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.BinHost;

@RunWith(RobolectricTestRunner.class)
public class BuiltInDeckTest {
    final Context c = RuntimeEnvironment.getApplication();
    final File page1 = new File(c.getFilesDir(), "offline/b1/0.jpg");

    @After public void pointBack() { Store.BIN_URL = Store.BIN_URL2 = System.getProperty("bin.url"); }

    /** Starts the page host stand-in on a free port and points the built-in deck at it. */
    static HttpServer host() throws Exception {
        HttpServer host = BinHost.start(0);
        Store.BIN_URL = Store.BIN_URL2 = "http://127.0.0.1:" + host.getAddress().getPort() + "/slideshow-1.2.0.apk";
        return host;
    }

    ActivityController<PreviewActivity> open() {
        return Robolectric.buildActivity(PreviewActivity.class, new Intent(c, PreviewActivity.class).putExtra("index", 0)).setup();
    }

    /** A pixel near the top left of the slide as the preview draws it. */
    static int drawn(PreviewActivity p) {
        SlideView v = p.findViewById(R.id.slide);
        return Harness.shot(v).getPixel(v.getWidth() / 10, v.getHeight() / 10);
    }

    @Test public void pagesComeFromTheHostAndStayOffline() throws Exception {
        HttpServer host = host();
        ActivityController<PreviewActivity> p = open();
        p.get().findViewById(R.id.play).performClick();     // the show opens at once and ends
        ActivityController<ShowActivity> show = Robolectric.buildActivity(ShowActivity.class,
                shadowOf(p.get()).getNextStartedActivityForResult().intent).setup();
        show.get().findViewById(R.id.end).performClick();
        show.pause().stop().destroy();
        Harness.until(() -> page1.length() > 2000 && drawn(p.get()) != 0xFFFFFFFF);
        Harness.until(() -> page1.getParentFile().list((d, n) -> n.endsWith(".jpg")).length == 82);
        Bitmap saved = BitmapFactory.decodeFile(page1.getPath());
        int want = saved.getPixel(saved.getWidth() / 10, saved.getHeight() / 10);
        Harness.near(want, drawn(p.get()));
        host.stop(0);
        p.get().finish();
        p.pause().stop().destroy();
        Harness.near(want, drawn(open().get()));
    }

    @Test public void convertingToPdfReadsEveryPageFromTheHost() throws Exception {
        HttpServer host = host();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.menu(a, 0, 3);
        assertEquals("已存到「下载/演示放映」：电解共享水站.pdf", Harness.toast(0));
        try (java.io.InputStream in = c.getContentResolver().openInputStream(ExportTest.shared(a));
             PDDocument pdf = Loader.loadPDF(in.readAllBytes())) {
            assertEquals(82, pdf.getNumberOfPages());
        }
        host.stop(0);
    }

    /**
     * Leaving the preview clears the cache while page 1 downloads; opening it again asks anew. The
     * old download ends first, and the new request is still answered with the page.
     */
    @Test public void aDownloadFromBeforeAClearLeavesTheNewRequestItsWaiter() throws Exception {
        CountDownLatch secondAsked = new CountDownLatch(1), firstSent = new CountDownLatch(1);
        AtomicInteger asked = new AtomicInteger();
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.setExecutor(Executors.newCachedThreadPool());
        gate.createContext("/", x -> {
            boolean first = asked.incrementAndGet() == 1;
            try {
                if (first) secondAsked.await();
                else { secondAsked.countDown(); firstSent.await(); Thread.sleep(300); }
            } catch (InterruptedException e) { return; }
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(x.getRequestHeaders().getFirst("Range"));
            m.find();
            int len = Integer.parseInt(m.group(2)) - Integer.parseInt(m.group(1)) + 1;
            x.sendResponseHeaders(206, len);
            x.getResponseBody().write(new byte[len]);
            x.close();
            if (first) firstSent.countDown();
        });
        gate.start();
        Store.BIN_URL = Store.BIN_URL2 = "http://127.0.0.1:" + gate.getAddress().getPort() + "/slideshow-1.2.0.apk";
        PageCache.clear();
        PageCache.detach();                                 // no deck: nothing is saved offline
        PageCache.request("bin:0", () -> {});
        Harness.until(() -> asked.get() == 1);
        PageCache.clear();
        AtomicReference<byte[]> got = new AtomicReference<>();
        CountDownLatch ran = new CountDownLatch(1);
        PageCache.request("bin:0", () -> { got.set(PageCache.get("bin:0")); ran.countDown(); });
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        Harness.until(() -> PageCache.get("bin:0") != null);     // the new download has ended too
        assertArrayEquals(new byte[Store.pageRange(0)[1]], got.get());
        gate.stop(0);
    }

    @Test public void withNothingListeningThePageStaysLoading() {
        PreviewActivity p = open().get();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try { Thread.sleep(50); } catch (InterruptedException e) { break; }
        }
        assertEquals(0xFFFFFFFF, drawn(p));
        assertFalse(page1.exists());
        assertFalse(p.isFinishing());
        assertTrue(Store.BIN_URL.startsWith("http://127.0.0.1:"));
    }
}
