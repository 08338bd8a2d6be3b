/*
 * Runs the full-screen show for one deck, starting at the page passed in and returning the page it
 * stopped on as the activity result. Taps, the next and prev buttons and the volume keys move
 * through slides. Going past the last slide reveals the done control instead, and one more tap
 * ends the show. A control bar reappears on each page change and hides itself 2.5 s later through
 * a main-looper handler. A display listener and a long press both flip the shared projecting flag,
 * which drives SlideView's cover mode.
 */
package com.valrerex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

// Fullscreen slide show; switches to cover mode when a presentation display is attached.
public class ShowActivity extends Activity {

    private Deck deck;
    private int page = 0;
    private SlideView slide;
    private LinearLayout bar;
    private TextView done;

    /**
     * Carries both the bar timer and the display callbacks; onDestroy clears it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable hideBar = () -> bar.setVisibility(View.GONE);

    private DisplayManager dm;
    /**
     * checkProjection compares the presence of a presentation display against this flag. So if
     * cover was turned on by a long press with no display attached, adding a display changes
     * nothing, while removing one turns cover off.
     */
    private boolean projecting = false;
    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        public void onDisplayAdded(int id) { checkProjection(); }
        public void onDisplayRemoved(int id) { checkProjection(); }
        public void onDisplayChanged(int id) {}
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_show);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        List<Deck> decks = Store.load(this);
        int index = getIntent().getIntExtra("index", 0);
        if (index < 0 || index >= decks.size()) { finish(); return; }
        deck = decks.get(index);
        // A page past the end is pulled back to the last slide, one before the start to the first.
        page = getIntent().getIntExtra("page", 0);
        if (b != null) page = b.getInt("page");    // recreated, after a rotation say: the page shown
        if (page > deck.slides.size() - 1) page = deck.slides.size() - 1;
        if (page < 0) page = 0;

        slide = findViewById(R.id.slide);
        slide.bindDeck(deck);
        slide.setBackdrop(0xFF000000);        // black backdrop
        PageCache.attach(this, deck);
        PageCache.prefetch(deck, page);
        bar = findViewById(R.id.bar);
        done = findViewById(R.id.done);

        slide.setOnClickListener(x -> tap());
        slide.setOnLongClickListener(x -> { toggleCover(); return true; });
        done.setOnClickListener(x -> finishShow());
        findViewById(R.id.prev).setOnClickListener(x -> move(-1));
        findViewById(R.id.next).setOnClickListener(x -> nextPage());
        findViewById(R.id.end).setOnClickListener(x -> finishShow());
        slide.setOnContextClickListener(v -> { finishShow(); return true; });

        dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        // Display callbacks arrive on the main-looper handler, so checkProjection touches views on
        // the UI thread. The direct call below covers a display already attached at launch.
        if (dm != null) dm.registerDisplayListener(displayListener, handler);
        checkProjection();

        render();
        tick();
    }

    // Turns cover mode on or off when a presentation display appears or goes away.
    private void checkProjection() {
        if (dm == null || slide == null) return;
        boolean has = dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length > 0;
        if (has == projecting) return;
        projecting = has;
        slide.setCover(projecting);
        if (projecting) {
            // Entering cover mode here locks sensor landscape and hides the system bars; leaving
            // it through this path changes neither.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            immersive();
        }
    }

    private void toggleCover() {
        projecting = !projecting;
        slide.setCover(projecting);
        // A manual toggle requests landscape only when switching cover mode off, and shows a short
        // toast naming the new mode.
        if (!projecting) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        Toast.makeText(this, projecting ? "铺满画面" : "完整画面", Toast.LENGTH_SHORT).show();
    }

    private void render() {
        PageCache.prefetch(deck, page);
        slide.show(deck.slides.get(page), page + 1, deck.slides.size(), deck.name);
        // done is hidden whenever the page is not the last, so stepping back from the end removes
        // it. On the last page it stays as nextPage left it.
        if (page < deck.slides.size() - 1) { done.setVisibility(View.GONE); }
    }

    private void tap() {
        // Once done is showing, a tap ends the show instead of advancing.
        if (done.getVisibility() == View.VISIBLE) { finishShow(); return; }
        nextPage();
    }

    private void nextPage() {
        // On the last page, advancing does not wrap: it reveals done, hides the bar and cancels
        // its pending hide.
        if (page < deck.slides.size() - 1) { page++; render(); tick(); }
        else { done.setVisibility(View.VISIBLE); bar.setVisibility(View.GONE); handler.removeCallbacks(hideBar); }
    }

    private void move(int d) {
        int np = page + d; if (np < 0) np = 0; if (np > deck.slides.size() - 1) np = deck.slides.size() - 1;
        page = np; render(); tick();
    }

    /**
     * Removing the pending hide before posting restarts the 2500 ms timer, so the bar stays up
     * until 2.5 s after the last of several quick page turns.
     */
    private void tick() { bar.setVisibility(View.VISIBLE); handler.removeCallbacks(hideBar); handler.postDelayed(hideBar, 2500); }

    private void finishShow() {
        if (isFinishing()) return;
        // The page goes back so PreviewActivity can resume there.
        Intent data = new Intent(); data.putExtra("page", page);
        setResult(RESULT_OK, data); finish(); // one-shot: never finish twice
    }

    @Override public boolean onKeyDown(int key, KeyEvent e) {
        if (key == KeyEvent.KEYCODE_VOLUME_DOWN) { nextPage(); return true; }  // volume keys turn pages
        if (key == KeyEvent.KEYCODE_VOLUME_UP) { move(-1); return true; }
        return super.onKeyDown(key, e);
    }
    @Override public void onBackPressed() { finishShow(); }

    // A secondary (right) mouse button press ends the show.
    @Override public boolean onGenericMotionEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_BUTTON_PRESS
                && (e.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0) {
            finishShow();
            return true;
        }
        return super.onGenericMotionEvent(e);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("page", page);
    }

    @Override protected void onDestroy() {
        if (dm != null) dm.unregisterDisplayListener(displayListener);
        // Drops any pending hideBar so it cannot run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    @Override public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        // Regaining focus reapplies the immersive flags, whether or not cover mode is on.
        if (focus) immersive();
    }
}
