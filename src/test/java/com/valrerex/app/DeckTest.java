package com.valrerex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeckTest {
    final Context c = RuntimeEnvironment.getApplication();

    /** Stores a three-page text deck behind b1, so it sits at index 1. */
    void threePages() {
        List<Deck> all = new ArrayList<>();
        all.add(Store.build("t1", "周报", "我", "12-01", new String[]{"!周报|第一周", "进度|完成 A", "计划|做 B"}));
        Store.save(c, all);
    }

    PreviewActivity preview() {
        threePages();
        return Robolectric.buildActivity(PreviewActivity.class, new Intent(c, PreviewActivity.class).putExtra("index", 1)).setup().get();
    }

    String label(Activity a) { return ((TextView) a.findViewById(R.id.page)).getText().toString(); }

    @Test public void previewTurnsPagesAndStopsAtBothEnds() {
        PreviewActivity p = preview();
        assertEquals("周报", ((TextView) p.findViewById(R.id.name)).getText().toString());
        assertEquals("1 / 3", label(p));
        p.findViewById(R.id.prev).performClick();
        assertEquals("1 / 3", label(p));
        for (int i = 0; i < 3; i++) p.findViewById(R.id.next).performClick();
        assertEquals("3 / 3", label(p));
        p.findViewById(R.id.prev).performClick();
        assertEquals("2 / 3", label(p));
    }

    @Test public void showStartsAtPreviewedPageEndsAfterDoneAndReturnsThePage() {
        PreviewActivity p = preview();
        p.findViewById(R.id.next).performClick();
        p.findViewById(R.id.play).performClick();
        Intent it = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(ShowActivity.class.getName(), it.getComponent().getClassName());
        ShowActivity s = Robolectric.buildActivity(ShowActivity.class, it).setup().get();
        View done = s.findViewById(R.id.done), slide = s.findViewById(R.id.slide);
        s.findViewById(R.id.next).performClick();        // page 3 of 3
        assertEquals(View.GONE, done.getVisibility());
        slide.performClick();                              // past the end: done shows
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.bar).getVisibility());
        assertFalse(s.isFinishing());
        slide.performClick();                              // one more tap ends
        assertTrue(s.isFinishing());
        ShadowActivity ss = shadowOf(s);
        assertEquals(Activity.RESULT_OK, ss.getResultCode());
        shadowOf(p).receiveResult(it, ss.getResultCode(), ss.getResultIntent());
        assertEquals("3 / 3", label(p));
    }

    /** The colour at the top middle of the show: black outside a letterboxed slide, white in cover. */
    static int top(ShowActivity s) {
        View v = s.findViewById(R.id.slide);
        return Harness.shot(v).getPixel(v.getWidth() / 2, 2);
    }

    @Test public void showTurnsPagesWithVolumeKeysAndCoversOnLongPressOrASecondDisplay() {
        threePages();
        Intent it = new Intent(c, ShowActivity.class).putExtra("index", 1).putExtra("page", 0);
        ShowActivity s = Robolectric.buildActivity(ShowActivity.class, it).setup().get();
        for (int key : new int[]{KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP})
            s.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        assertEquals(0xFF000000, top(s));
        s.findViewById(R.id.slide).performLongClick();
        assertEquals("铺满画面", ShadowToast.getTextOfLatestToast());
        assertEquals(0xFFFFFFFF, top(s));
        s.findViewById(R.id.slide).performLongClick();
        assertEquals("完整画面", ShadowToast.getTextOfLatestToast());
        int id = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        shadowOf(s.getSystemService(DisplayManager.class).getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0xFFFFFFFF, top(s));
        s.findViewById(R.id.end).performClick();
        assertEquals(1, shadowOf(s).getResultIntent().getIntExtra("page", -1));
    }

    MainActivity home() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    @Test public void renameIgnoresBlankInput() {
        threePages();
        MainActivity a = home();
        Harness.menu(a, 1, 6);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("   ");
        Harness.ok(d);
        assertEquals("周报", Store.load(c).get(1).name);
        Harness.menu(a, 1, 6);
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(" 月报 ");
        Harness.ok(d);
        assertEquals("月报", Store.load(c).get(1).name);
        assertEquals("月报", ((Deck) ((ListView) a.findViewById(R.id.list)).getItemAtPosition(1)).name);
    }

    @Test public void deleteRemovesDeckAndItsFilesWhileBuiltInComesBack() throws Exception {
        File page = new File(c.getFilesDir(), "s_x1_0.jpg"), src = new File(c.getFilesDir(), "o_x1.pptx");
        File off = new File(c.getFilesDir(), "offline/x1/0.jpg");
        off.getParentFile().mkdirs();
        for (File f : new File[]{page, src, off}) assertTrue(f.createNewFile());
        Deck d = new Deck(); d.id = "x1"; d.name = "图"; d.src = src.getPath();
        Deck.Slide s = new Deck.Slide(); s.kind = 2; s.path = page.getPath(); d.slides.add(s);
        List<Deck> all = new ArrayList<>(); all.add(d);
        Store.save(c, all);
        MainActivity a = home();
        Harness.menu(a, 1, 7);
        Harness.ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("最近文档 · 1 个", ((TextView) a.findViewById(R.id.sub)).getText().toString());
        assertFalse(page.exists() || src.exists() || off.getParentFile().exists());
        Harness.menu(a, 0, 7);                                      // b1 too: it is seeded again
        Harness.ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Store.BIN_ID, Store.load(c).get(0).id);
        assertEquals("最近文档 · 1 个", ((TextView) a.findViewById(R.id.sub)).getText().toString());
    }
}
