package com.valrerex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Context c = RuntimeEnvironment.getApplication();
    HttpServer server;
    File dir;
    String base;

    @Before public void serve() throws Exception {
        dir = tmp.newFolder("cloud");
        server = CloudServer.start(0, dir);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After public void stop() { server.stop(0); }

    MainActivity home() {
        Store.setSrv(c, base);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Presses the cloud button and waits for the dialog that it ends in. */
    static AlertDialog cloud(MainActivity a) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.findViewById(R.id.cloudBtn).performClick();
        Harness.until(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks the named file in the cloud list, then an action of its dialog. */
    static void pick(MainActivity a, String name, int action) {
        ShadowAlertDialog list = shadowOf(cloud(a));
        int i = 0;
        while (!list.getItems()[i].toString().startsWith(name + "　")) i++;
        list.clickOnItem(i);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
    }

    /** Waits for a toast other than the ones that say work has started. */
    static String result(int before) {
        Harness.until(() -> ShadowToast.shownToastCount() > before && !ShadowToast.getTextOfLatestToast().endsWith("…"));
        return ShadowToast.getTextOfLatestToast();
    }

    File put(String name, byte[] data) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    @Test public void addressIsAskedFirstAndSavedTrimmedWithoutTrailingSlashes() throws Exception {
        put("a.txt", "第一行\n".getBytes("UTF-8"));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog ask = cloud(a);
        assertEquals("服务器地址", shadowOf(ask).getTitle().toString());
        ((EditText) shadowOf(ask).getView()).setText("  " + base + "//  ");
        Harness.ok(ask);
        assertEquals(base, Store.srv(c));
        Harness.until(() -> ShadowAlertDialog.getLatestAlertDialog() != ask);
        assertEquals("云端文件", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test public void listShowsSizesInKbOrSaysWhyThereIsNone() throws Exception {
        MainActivity a = home();
        a.findViewById(R.id.cloudBtn).performClick();
        assertEquals("服务器上还没有文件", result(0));
        put("a.pptx", new byte[2047]);
        put("表.xlsx", new byte[3 * 1024]);
        String[] labels = Arrays.stream(shadowOf(cloud(a)).getItems()).map(Object::toString).sorted().toArray(String[]::new);
        assertArrayEquals(new String[]{"a.pptx　1 KB", "表.xlsx　3 KB"}, labels);
        Store.setSrv(c, "http://127.0.0.1:1");
        int n = ShadowToast.shownToastCount();
        a.findViewById(R.id.cloudBtn).performClick();
        assertTrue(result(n).startsWith("连不上："));
    }

    @Test public void openImportsSlidesAndDocumentsButRefusesAnApk() throws Exception {
        Harness.pptx(new File(dir, "季度.pptx"));
        put("纪要.txt", "开会\n定方案\n".getBytes("UTF-8"));
        Harness.zip(new File(dir, "方案.docx"), "word/document.xml", "<w:document><w:body><w:p><w:r><w:t>目标</w:t></w:r></w:p></w:body></w:document>");
        put("app.apk", new byte[100]);
        MainActivity a = home();
        pick(a, "季度.pptx", 0);
        assertEquals("已导入 1 页", result(0));
        pick(a, "纪要.txt", 0);
        assertEquals("已导入 1 页", result(1));
        assertEquals(Arrays.asList("开会", "定方案"), Arrays.asList(Store.load(c).get(0).slides.get(0).bullets));
        pick(a, "方案.docx", 0);
        assertEquals("已导入 1 页", result(2));
        assertEquals(Arrays.asList("目标"), Arrays.asList(Store.load(c).get(0).slides.get(0).bullets));
        pick(a, "app.apk", 0);
        assertEquals("APK 不能放映", result(3));
        assertEquals(4, Store.load(c).size());
    }

    @Test public void forwardAndSaveLandTheFileInDownloads() throws Exception {
        byte[] data = "名称  数量\n苹果  3\n".getBytes("UTF-8");
        put("库存.txt", data);
        MainActivity a = home();
        pick(a, "库存.txt", 1);
        Harness.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(data, read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        pick(a, "库存.txt", 2);
        assertEquals("已存到 下载/演示放映", result(ShadowToast.shownToastCount()));
        Cursor cur = c.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{MediaStore.MediaColumns.DATA},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{"库存.txt"}, null);
        assertEquals(2, cur.getCount());
        while (cur.moveToNext()) assertTrue(cur.getString(0).contains("Download/演示放映/"));
        cur.close();
    }

    byte[] read(Uri u) throws Exception {
        try (java.io.InputStream in = c.getContentResolver().openInputStream(u)) { return in.readAllBytes(); }
    }

    @Test public void uploadSendsTheKeptOriginalUnderTheDecksNameOrAsksToSaveFirst() throws Exception {
        File f = Harness.pptx(tmp.newFile("季度.pptx"));
        Store.importPptx(c, Harness.uri(f), null);
        MainActivity a = home();
        Harness.menu(a, 0, 2);
        assertEquals("已上传：" + base + "/files/%E5%AD%A3%E5%BA%A6.pptx", result(0));
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(dir, "季度.pptx").toPath()));
        Harness.menu(a, 1, 2);                           // the built-in deck keeps no original
        assertEquals("这个文件没留原文件；先用「下载到手机」导出一份再传", ShadowToast.getTextOfLatestToast());
    }
}
