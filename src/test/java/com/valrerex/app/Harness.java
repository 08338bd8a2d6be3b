package com.valrerex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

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

    /** An .xlsx whose first sheet holds the given rows, every cell a shared string. */
    static File xlsx(File f, String[]... rows) throws Exception {
        StringBuilder sst = new StringBuilder("<sst>"), sheet = new StringBuilder("<worksheet><sheetData>");
        int n = 0;
        for (String[] row : rows) {
            sheet.append("<row>");
            for (String cell : row) {
                sst.append("<si><t>").append(cell.replace("&", "&amp;")).append("</t></si>");
                sheet.append("<c t=\"s\"><v>").append(n++).append("</v></c>");
            }
            sheet.append("</row>");
        }
        return zip(f, "xl/sharedStrings.xml", sst + "</sst>", "xl/worksheets/sheet1.xml", sheet + "</sheetData></worksheet>");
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
