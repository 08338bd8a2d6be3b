package com.valrerex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Context c = RuntimeEnvironment.getApplication();

    MainActivity home() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /** The file that the media store holds under this name in Download/演示放映, found under u. */
    File saved(Uri u, String name) {
        Cursor cur = c.getContentResolver().query(u, new String[]{MediaStore.MediaColumns.DATA},
                MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{name}, null);
        assertTrue(cur.moveToFirst());
        File f = new File(cur.getString(0));
        cur.close();
        assertTrue(f.getPath(), f.getParent().endsWith("Download/演示放映"));
        return f;
    }

    /** The uri that the share sheet was given. */
    static Uri shared(MainActivity a) {
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    static int pdfPages(File f) throws Exception {
        PDDocument d = Loader.loadPDF(f);
        int n = d.getNumberOfPages();
        d.close();
        return n;
    }

    @Test public void savingAPptxDeckCopiesItsOriginalIntoDownloads() throws Exception {
        File f = Harness.pptx(tmp.newFile("季度.pptx"));
        Store.importPptx(c, Harness.uri(f), null);
        MainActivity a = home();
        Harness.menu(a, 0, 0);
        assertEquals("已保存到 下载/演示放映/季度.pptx", Harness.toast(0));
        File saved = saved(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "季度.pptx");
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test public void sharingAPhotoDeckSavesItAsPdfAndSendsThatUri() throws Exception {
        File p1 = tmp.newFile("1.png"), p2 = tmp.newFile("2.png");
        Files.write(p1.toPath(), Harness.png(0xFFFF0000));
        Files.write(p2.toPath(), Harness.png(0xFF00FF00));
        Store.importImages(c, Arrays.asList(Harness.uri(p1), Harness.uri(p2)));
        Store.rename(c, Store.load(c).get(0), "相册: 12/16");
        MainActivity a = home();
        Harness.menu(a, 0, 1);
        assertEquals("已保存到 下载/演示放映/相册_ 12_16.pdf", Harness.toast(0));
        assertEquals(2, pdfPages(saved(shared(a), "相册_ 12_16.pdf")));
    }

    @Test public void convertingToPdfGivesOnePageASlide() throws Exception {
        MainActivity a = home();
        Harness.menu(a, 0, 3);                           // the built-in deck, its pages read from this machine
        String t = Harness.toast(0);
        assertTrue(t, t.startsWith("转换失败："));
        File txt = tmp.newFile("长文.txt");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 30; i++) sb.append("第 ").append(i).append(" 行\n");
        Files.write(txt.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        Store.importDoc(c, Harness.uri(txt));
        a = home();
        Harness.menu(a, 0, 3);
        assertEquals("已存到「下载/演示放映」：长文.pdf", Harness.toast(1));
        assertEquals(3, pdfPages(saved(shared(a), "长文.pdf")));
    }

    @Test public void convertingToPptxGivesAFileThatImportsBackWithTheSamePages() throws Exception {
        File txt = tmp.newFile("纪要.txt");
        Files.write(txt.toPath(), "一\n二\n三\n四\n五\n六\n七\n八\n九\n十\n十一\n十二\n十三\n".getBytes(StandardCharsets.UTF_8));
        Store.importDoc(c, Harness.uri(txt));
        MainActivity a = home();
        Harness.menu(a, 0, 4);
        assertEquals("已存到「下载/演示放映」：纪要.pptx", Harness.toast(0));
        assertEquals("已导入 2 页", Harness.importVia(a, 0, new Intent().setData(shared(a))));
        assertEquals("纪要", Store.load(c).get(0).name);
        assertEquals(2, Store.load(c).get(0).slides.size());
    }

    @Test public void convertingToCsvSplitsTheSpreadsheetCellsAndQuotes() throws Exception {
        File x = Harness.xlsx(tmp.newFile("账.xlsx"), new String[]{"名称", "备注"}, new String[]{"苹果", "红, 甜"}, new String[]{"梨", "说\"好\""});
        Store.importDoc(c, Harness.uri(x));
        MainActivity a = home();
        Harness.menu(a, 0, 5);
        assertEquals("已存到「下载/演示放映」：账.csv", Harness.toast(0));
        assertEquals("\uFEFF名称,备注\r\n苹果,\"红, 甜\"\r\n梨,\"说\"\"好\"\"\"\r\n",
                new String(Files.readAllBytes(saved(shared(a), "账.csv").toPath()), StandardCharsets.UTF_8));
        Harness.menu(a, 1, 5);                           // the built-in deck holds only pictures
        assertEquals("转换失败：这份文档里没有文字，不能导出表格", Harness.toast(1));
    }
}
