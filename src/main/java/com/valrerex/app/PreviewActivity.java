/*
 * Shows one stored deck as a single-slide preview with page controls, and hands the current page
 * to ShowActivity for the full show. The deck position arrives as the intent's index extra and is
 * passed on unchanged. ShowActivity returns the page it ended on, which this screen then shows.
 * PageCache is reset and warmed for the deck when the screen opens and cleared only when it really
 * finishes.
 */
package com.valrerex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class PreviewActivity extends Activity {
    /**
     * Request code that links the show's result back to onActivityResult.
     */
    static final int REQ_SHOW = 21;

    private Deck deck;
    private int page = 0;
    private SlideView slide;
    private TextView pageText;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_preview);
        getWindow().setStatusBarColor(0xFFFFFFFF);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        int index = getIntent().getIntExtra("index", 0);
        List<Deck> decks = Store.load(this);
        // An index outside the stored list closes the screen at once, before any view is bound.
        if (index < 0 || index >= decks.size()) { finish(); return; }
        deck = decks.get(index);
        PageCache.clear();                  // fresh cache per deck
        PageCache.attach(this, deck);
        // Page 0 is requested before the whole-deck prefetch.
        PageCache.prefetch(deck, 0);
        PageCache.prefetchAll(deck);
        slide = findViewById(R.id.slide); slide.bindDeck(deck); slide.setFit169(true); slide.setBackdrop(0xFFF2F2F2);
        pageText = findViewById(R.id.page);
        ((TextView) findViewById(R.id.name)).setText(deck.name);

        findViewById(R.id.back).setOnClickListener(x -> finish());
        findViewById(R.id.prev).setOnClickListener(x -> go(-1));
        findViewById(R.id.next).setOnClickListener(x -> go(1));
        findViewById(R.id.play).setOnClickListener(x -> openShow());
        findViewById(R.id.full).setOnClickListener(x -> openShow());
        slide.setOnClickListener(x -> openShow());
        // A recreated screen, after a rotation say, comes back to the page it showed.
        if (b != null) page = b.getInt("page");
        render();
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putInt("page", page);
    }

    private void go(int d) {
        int np = page + d;
        // Clamps to the first and last slide; a press at either end that changes nothing skips the
        // redraw.
        if (np < 0) np = 0; if (np > deck.slides.size() - 1) np = deck.slides.size() - 1;
        if (np == page) return;
        page = np; render();
    }

    private void render() {
        PageCache.prefetch(deck, page);
        slide.show(deck.slides.get(page), page + 1, deck.slides.size(), deck.name);
        pageText.setText((page + 1) + " / " + deck.slides.size());
    }

    @Override protected void onDestroy() {
        // Only a real finish drops the cache; a recreation such as a rotation keeps it for the new
        // instance.
        if (isFinishing()) { PageCache.clear(); PageCache.detach(); }
        super.onDestroy();
    }

    private void openShow() {
        Intent it = new Intent(this, ShowActivity.class);
        it.putExtra("index", getIntent().getIntExtra("index", 0));
        it.putExtra("page", page);
        startActivityForResult(it, REQ_SHOW);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_SHOW && res == RESULT_OK && data != null) {
            page = data.getIntExtra("page", page);
            // The returned page is pulled back to the last slide before redrawing.
            if (page > deck.slides.size() - 1) page = deck.slides.size() - 1;
            render();
        }
    }
}
