package com.valrerex.app;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * Test help: files handed to the app as another app or the document picker hands them (a content
 * uri whose provider names the file), and waiting while the app's worker threads post back.
 */
public class Harness extends ContentProvider {
    static final String AUTH = "com.valrerex.test.files";

    /** The uri another app hands in for a file; the phone's storage has 2 GB free meanwhile. */
    static Uri uri(File f) {
        Robolectric.setupContentProvider(Harness.class, AUTH);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getCacheDir(), 1 << 20, 1 << 19, 1 << 19);
        return new Uri.Builder().scheme("content").authority(AUTH).path(f.getAbsolutePath()).build();
    }

    /** Picks an entry of the import menu and hands a result back as the system picker does. */
    static String importVia(MainActivity a, int item, Intent result) {
        a.findViewById(R.id.importBtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        int before = ShadowToast.shownToastCount();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
        return toast(before);
    }

    /** Waits for the toast that ends a background job, and gives its text. */
    static String toast(int before) {
        until(() -> ShadowToast.shownToastCount() > before);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Writes a zip whose entries are given as name, then text or bytes. */
    static File zip(File f, Object... entries) throws Exception {
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
        for (int i = 0; i < entries.length; i += 2) {
            z.putNextEntry(new ZipEntry((String) entries[i]));
            Object v = entries[i + 1];
            z.write(v instanceof byte[] ? (byte[]) v : ((String) v).getBytes(StandardCharsets.UTF_8));
        }
        z.close();
        return f;
    }

    /**
     * An .xlsx whose first sheet holds the given rows, every cell a shared string but an empty one,
     * which is styled and self-closed; column widths are set, as spreadsheet programs write them.
     */
    static File xlsx(File f, String[]... rows) throws Exception {
        StringBuilder sst = new StringBuilder("<sst>"), sheet = new StringBuilder("<worksheet><cols><col min=\"1\" max=\"2\" width=\"12\"/></cols><sheetData>");
        int n = 0;
        for (String[] row : rows) {
            sheet.append("<row>");
            for (String cell : row) {
                if (cell.isEmpty()) { sheet.append("<c s=\"1\"/>"); continue; }
                sst.append("<si><t>").append(cell.replace("&", "&amp;")).append("</t></si>");
                sheet.append("<c t=\"s\"><v>").append(n++).append("</v></c>");
            }
            sheet.append("</row>");
        }
        return zip(f, "xl/sharedStrings.xml", sst + "</sst>", "xl/worksheets/sheet1.xml", sheet + "</sheetData></worksheet>");
    }

    static final String NS = "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\""
            + " xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\""
            + " xmlns:p=\"http://schemas.openxmlformats.org/presentationml/2006/main\"";
    static final String RELS = "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">";

    static String box(int x, int y, int w, int h) {
        return "<a:xfrm><a:off x=\"" + x + "\" y=\"" + y + "\"/><a:ext cx=\"" + w + "\" cy=\"" + h + "\"/></a:xfrm>";
    }

    static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, bo);
        return bo.toByteArray();
    }

    /**
     * One 16:9 slide in quarters on a light yellow background, gold at a 20% tint (FFF2CC): a red
     * shape, a text box crossed by a flat purple connector, a table with a green cell, a blue picture.
     */
    static File pptx(File f) throws Exception {
        int w = 6096000, h = 3429000;
        String cell = "<a:tc><a:txBody><a:bodyPr/><a:p><a:r><a:t>甲</a:t></a:r></a:p></a:txBody>"
                + "<a:tcPr><a:solidFill><a:srgbClr val=\"00B050\"/></a:solidFill></a:tcPr></a:tc>";
        String slide = "<p:sld " + NS + "><p:cSld><p:bg><p:bgPr><a:solidFill><a:srgbClr val=\"FFC000\"><a:tint val=\"20000\"/></a:srgbClr></a:solidFill></p:bgPr></p:bg><p:spTree>"
                + "<p:sp><p:spPr>" + box(0, 0, w, h) + "<a:prstGeom prst=\"rect\"/><a:solidFill><a:srgbClr val=\"FF0000\"/></a:solidFill></p:spPr></p:sp>"
                + "<p:sp><p:spPr>" + box(w, 0, w, h) + "</p:spPr><p:txBody><a:bodyPr/><a:p><a:r><a:rPr sz=\"4000\"/><a:t>季度汇报</a:t></a:r></a:p></p:txBody></p:sp>"
                + "<p:graphicFrame><p:xfrm><a:off x=\"0\" y=\"" + h + "\"/><a:ext cx=\"" + w + "\" cy=\"" + h + "\"/></p:xfrm><a:graphic><a:graphicData><a:tbl>"
                + "<a:tblGrid><a:gridCol w=\"" + w / 2 + "\"/><a:gridCol w=\"" + w / 2 + "\"/></a:tblGrid>"
                + "<a:tr h=\"" + h / 2 + "\">" + cell + cell + "</a:tr><a:tr h=\"" + h / 2 + "\">" + cell + cell + "</a:tr></a:tbl></a:graphicData></a:graphic></p:graphicFrame>"
                + "<p:cxnSp><p:spPr>" + box(w, 2 * h / 3, w, 0) + "<a:ln w=\"38100\"><a:solidFill><a:srgbClr val=\"7030A0\"/></a:solidFill></a:ln></p:spPr></p:cxnSp>"
                + "<p:pic><p:blipFill><a:blip r:embed=\"rId2\"/></p:blipFill><p:spPr>" + box(w, h, w, h) + "</p:spPr></p:pic>"
                + "</p:spTree></p:cSld></p:sld>";
        return zip(f,
                "ppt/presentation.xml", "<p:presentation " + NS + "><p:sldIdLst><p:sldId id=\"256\" r:id=\"rId1\"/></p:sldIdLst>"
                        + "<p:sldSz cx=\"12192000\" cy=\"6858000\"/></p:presentation>",
                "ppt/_rels/presentation.xml.rels", RELS + "<Relationship Id=\"rId1\" Type=\"slide\" Target=\"slides/slide1.xml\"/></Relationships>",
                "ppt/slides/slide1.xml", slide,
                "ppt/slides/_rels/slide1.xml.rels", RELS + "<Relationship Id=\"rId2\" Type=\"image\" Target=\"../media/image1.png\"/></Relationships>",
                "ppt/media/image1.png", png(0xFF0000FF));
    }

    /** The view as it draws itself now. */
    static Bitmap shot(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** Fails unless two colours are close, as a JPEG keeps them. */
    static void near(int want, int got) {
        int d = Math.abs(Color.red(want) - Color.red(got)) + Math.abs(Color.green(want) - Color.green(got))
                + Math.abs(Color.blue(want) - Color.blue(got));
        assertTrue(Integer.toHexString(got) + " is not near " + Integer.toHexString(want), d < 60);
    }

    /** Long-presses a home row and picks an entry of its menu, as the user does. */
    static void menu(MainActivity a, int row, int item) {
        ListView list = a.findViewById(R.id.list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Presses a dialog's positive button; its handler runs on the main looper. */
    static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; worker threads run on meanwhile. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
        fail("timed out");
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        File f = new File(u.getPath());
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{f.getName(), f.length()});
        return c;
    }
    @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(u.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
