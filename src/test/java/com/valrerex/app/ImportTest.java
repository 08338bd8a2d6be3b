package com.valrerex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Context c = RuntimeEnvironment.getApplication();

    MainActivity home() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    Deck newest() { return Store.load(c).get(0); }

    static Intent picked(File... files) {
        Intent it = new Intent().setData(Harness.uri(files[0]));
        if (files.length > 1) {
            it.setClipData(ClipData.newRawUri("", Harness.uri(files[0])));
            for (int i = 1; i < files.length; i++) it.getClipData().addItem(new ClipData.Item(Harness.uri(files[i])));
        }
        return it;
    }

    static List<String> lines(Deck d) {
        List<String> out = new ArrayList<>();
        for (Deck.Slide s : d.slides) out.addAll(Arrays.asList(s.bullets));
        return out;
    }

    @Test public void pptxFromTheMenuBecomesRenderedPagesAndKeepsTheOriginal() throws Exception {
        File f = Harness.pptx(tmp.newFile("季度.pptx"));
        assertEquals("已导入 1 页", Harness.importVia(home(), 0, picked(f)));
        Deck d = newest();
        assertEquals("季度", d.name);
        Bitmap page = BitmapFactory.decodeFile(d.slides.get(0).path);
        assertEquals(1600, page.getWidth());
        assertEquals(900, page.getHeight());
        Harness.near(0xFFFF0000, page.getPixel(400, 225));     // the shape
        Harness.near(0xFF00B050, page.getPixel(20, 470));      // a table cell
        Harness.near(0xFF0000FF, page.getPixel(1200, 675));    // the picture
        Harness.near(0xFFFFF2CC, page.getPixel(1500, 400));    // the slide's background
        Harness.near(0xFF7030A0, page.getPixel(1200, 301));    // the flat connector
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(d.src).toPath()));
    }

    @Test public void pdfFromTheMenuGivesOnePageEachAtItsOwnSize() throws Exception {
        File f = tmp.newFile("手册.pdf");
        PDDocument doc = new PDDocument();
        for (PDRectangle size : new PDRectangle[]{PDRectangle.LETTER, new PDRectangle(800, 400)}) {
            PDPage p = new PDPage(size);
            doc.addPage(p);
            PDPageContentStream cs = new PDPageContentStream(doc, p);
            cs.setNonStrokingColor(new java.awt.Color(0, 0, 255));
            cs.addRect(0, 0, size.getWidth() / 2, size.getHeight());
            cs.fill();
            cs.close();
        }
        doc.save(f);
        doc.close();
        assertEquals("已导入 2 页", Harness.importVia(home(), 1, picked(f)));
        Deck d = newest();
        assertEquals("手册", d.name);
        Bitmap p1 = BitmapFactory.decodeFile(d.slides.get(0).path), p2 = BitmapFactory.decodeFile(d.slides.get(1).path);
        assertEquals(2071, p1.getHeight());
        assertEquals(800, p2.getHeight());
        Harness.near(0xFF0000FF, p2.getPixel(400, 400));
        Harness.near(0xFFFFFFFF, p2.getPixel(1200, 400));
    }

    @Test public void documentsBecomeTextPagesFromTheMenuAndFromOtherApps() throws Exception {
        File utf8 = tmp.newFile("笔记.txt");
        Files.write(utf8.toPath(), "第一行\r\n第二行\n".getBytes("UTF-8"));
        assertEquals("已导入 1 页", Harness.importVia(home(), 2, picked(utf8)));
        assertEquals(Arrays.asList("第一行", "第二行"), lines(newest()));
        assertEquals("笔记", newest().slides.get(0).title);

        File gbk = tmp.newFile("旧稿.txt");
        Files.write(gbk.toPath(), "中文编码的旧文件\n".getBytes("GBK"));
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Harness.uri(gbk))).setup();
        assertEquals("已导入 1 页", Harness.toast(0));
        assertEquals(Arrays.asList("中文编码的旧文件"), lines(newest()));
        ac.recreate();                                     // turning the phone imports nothing again

        File docx = Harness.zip(tmp.newFile("方案.docx"), "word/document.xml",
                "<w:document><w:body><w:p><w:r><w:t>目标</w:t></w:r></w:p><w:p><w:r><w:t xml:space=\"preserve\">A &amp; </w:t></w:r>"
                        + "<w:r><w:t>B</w:t></w:r></w:p></w:body></w:document>");
        ac.newIntent(new Intent(Intent.ACTION_VIEW, Harness.uri(docx)));
        assertEquals("已导入 1 页", Harness.toast(1));
        assertEquals(Arrays.asList("目标", "A & B"), lines(newest()));

        File xlsx = Harness.xlsx(tmp.newFile("库存.xlsx"), new String[]{"名称", "数量", "单价"}, new String[]{"苹果", "", "5"});
        assertEquals("已导入 1 页", Harness.importVia(ac.get(), 2, picked(xlsx)));
        assertEquals(Arrays.asList("名称  数量  单价", "苹果    5"), lines(newest()));
        assertEquals(5, Store.load(c).size());
    }

    @Test public void photosBecomeOnePageEachSkippingUnreadableOnes() throws Exception {
        File a = tmp.newFile("a.png"), b = tmp.newFile("b.jpg"), bad = tmp.newFile("bad.jpg");
        Files.write(a.toPath(), Harness.png(0xFFFF0000));
        Files.write(b.toPath(), Harness.png(0xFF00FF00));
        Files.write(bad.toPath(), "not a picture".getBytes());
        assertEquals("已导入 2 页", Harness.importVia(home(), 3, picked(a, bad, b)));
        Deck d = newest();
        Harness.near(0xFFFF0000, BitmapFactory.decodeFile(d.slides.get(0).path).getPixel(5, 5));
        Harness.near(0xFF00FF00, BitmapFactory.decodeFile(d.slides.get(1).path).getPixel(5, 5));
    }

    @Test public void importsThatFindNothingSaySoAndAddNoDeck() throws Exception {
        MainActivity a = home();
        File notZip = tmp.newFile("旧版.pptx");
        Files.write(notZip.toPath(), "this is no zip file".getBytes());
        assertEquals("这不是有效的 .pptx（老版 .ppt 请先另存为 .pptx）", Harness.importVia(a, 0, picked(notZip)));
        assertEquals("里面没有文字", Harness.importVia(a, 2, picked(tmp.newFile("空.txt"))));
        File bad = tmp.newFile("bad.jpg");
        Files.write(bad.toPath(), "not a picture".getBytes());
        assertEquals("没有读到可用图片", Harness.importVia(a, 3, picked(bad)));
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Harness.uri(tmp.newFile("片段.mp4")), "video/mp4")).setup();
        assertEquals("不支持这种文件", Harness.toast(3));
        assertEquals(1, Store.load(c).size());
    }
}
