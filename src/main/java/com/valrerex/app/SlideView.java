/*
 * Draws one slide inside a white box on a Canvas, picking one of four layouts by kind: image,
 * title cover, bulleted content, or plain text page. show() copies the slide's fields into view
 * state. For image slides it also finds the bitmap: from an offline file, the shared page cache, a
 * local path or asset, or an async remote request. onDraw then places the box and hands off to the
 * layout for that kind. The token counter and the loading, bmpPath and path fields are shared by
 * show(), the loadRemote() callbacks and drawImage(), so late results for an earlier slide are
 * dropped and an old image can stay up under a loading overlay.
 */
package com.valrerex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.InputStream;

/**
 * Renders ONE slide into a 16:9 rectangle using Canvas drawing.
 * Images are decoded on demand; remote pages go through the shared page cache.
 */
public class SlideView extends View {

    static final int TITLE = 0xFF1A1A1A;
    static final int BODY  = 0xFF3A3A3A;
    static final int GRAY  = 0xFF9A9A9A;
    static final int ACCENT= 0xFFE6522C;

    /**
     * Selects the layout in onDraw: 2 is image, 1 is cover, 3 is text page, and any other value is
     * the bulleted content layout.
     */
    private int kind = 0;
    private String title = "", sub = "", page = "", footer = "", path = "";
    private String[] bullets = new String[0];
    private int backdrop = 0xFF000000;     // colour behind the slide box
    private boolean fit169 = false;        // measure height as 16:9 of the width
    private boolean cover = false;         // crop to fill instead of fit

    private Deck deck;                     // set via bindDeck() for offline caching
    /**
     * Owned by this view and recycled before every replacement; bmpPath holds the path bmp was
     * decoded from, or is empty when there is none.
     */
    private Bitmap bmp;
    private String bmpPath = "";
    private int token = 0;                 // invalidates stale async loads
    private int tries = 0;                 // slow-network retry counter (async path)
    private int pageIndex = 0;             // 0-based, for offline file name

    private final Handler ui = new Handler(Looper.getMainLooper());
    public void bindDeck(Deck d) { this.deck = d; }

    private final RectF box = new RectF();
    private final Paint fill = new Paint();
    private final Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SlideView(Context c) { super(c); }
    public SlideView(Context c, AttributeSet a) { super(c, a); }

    public void setBackdrop(int color) { this.backdrop = color; invalidate(); }

    public void setCover(boolean cover) { this.cover = cover; invalidate(); }

    public void setFit169(boolean fit) { this.fit169 = fit; requestLayout(); }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Width-driven measuring ignores the height spec: an available width of 1600 gives a
        // height of 900. A width size of 0 falls back to default measuring.
        if (fit169) {
            int avail = View.MeasureSpec.getSize(wSpec);
            if (avail > 0) {
                setMeasuredDimension(avail, Math.round(avail * 9f / 16f));
                return;
            }
        }
        super.onMeasure(wSpec, hSpec);
    }

    /** Bind slide data + page info; starts an async image load if needed. */
    public void show(Deck.Slide s, int pageNo, int total, String footer) {
        this.kind = s.kind;
        this.title = s.title; this.sub = s.sub;
        this.bullets = s.bullets == null ? new String[0] : s.bullets;
        // For page 3 of 10 the label is "3 / 10" and pageIndex is 2, which keys the offline file.
        this.page = pageNo + " / " + total;
        this.footer = footer;
        this.pageIndex = pageNo - 1;
        if (kind == 2) {
            // Re-showing the same path does no work when the bitmap already matches or a fetch is
            // pending, so paging back and forth does not refetch.
            boolean pathChanged = !path.equals(s.path);
            if (!pathChanged && (bmpPath.equals(s.path) || loading)) {
                invalidate();           // same image already shown/loading
            } else {
                // Bumping the token makes any pending remote callback for the previous request
                // return early. tries resets only on a new path, so re-showing a failing path
                // keeps its retry count.
                token++;
                if (pathChanged) tries = 0;
                path = s.path;
                // Only http and bin: paths go through the offline file, cache and network route;
                // every other path, including asset:, is decoded locally.
                if (path.startsWith("http") || path.startsWith("bin:")) {
                    // Offline file first, then the shared page cache, else load remotely.
                    File off = (deck == null) ? null
                            : Store.offlineFile(getContext(), deck, pageIndex);
                    // The cache is only consulted when no usable offline file exists.
                    byte[] bytes = (off != null && off.length() > 2000)
                            ? null : PageCache.get(path);
                    // Offline files of 2000 bytes or less are ignored, so the code falls through
                    // to the cache bytes fetched above.
                    if (off != null && off.length() > 2000) {
                        if (bmp != null) bmp.recycle();
                        bmp = decode(off.getAbsolutePath());
                        bmpPath = path; loading = false; invalidate();
                    } else if (bytes != null) {
                        if (bmp != null) bmp.recycle();
                        bmp = PageCache.decode(bytes);
                        bmpPath = path; loading = false; invalidate();
                    } else {
                        // loading is set before the request so drawImage can show the placeholder,
                        // or the overlay over a previous image.
                        loading = true; invalidate();     // shows "加载中…"
                        loadRemote(path, token);
                    }
                } else {
                    if (bmp != null) bmp.recycle();
                    bmp = decode(path);
                    bmpPath = path; loading = false; invalidate();
                }
            }
        } else {
            // Non-image slides release the bitmap and clear path, so a later image slide always
            // counts as a changed path, and bump the token, so a pending remote callback is dropped.
            if (bmp != null) { bmp.recycle(); bmp = null; }
            bmpPath = ""; loading = false;
            path = ""; token++;
            invalidate();
        }
    }

    /**
     * True while a remote fetch or retry is pending; show() reads it to avoid duplicate requests
     * and drawImage reads it for the overlay.
     */
    private boolean loading = false;

    private void loadRemote(final String url, final int t) {
        // The completion is reposted to the main looper, so all field changes and invalidate()
        // happen on the UI thread whichever thread calls back.
        PageCache.request(url, new Runnable() { public void run() {
            ui.post(new Runnable() { public void run() {
                if (t != token) return;                 // slide changed meanwhile
                // The result is read back from the cache rather than passed in; a missing or
                // undecodable entry counts as a failure.
                byte[] bytes = PageCache.get(url);
                Bitmap b = (bytes == null) ? null : PageCache.decode(bytes);
                if (b != null) {
                    if (bmp != null) bmp.recycle();
                    bmp = b; bmpPath = url;
                    // Bytes are stored offline only after they decode, under the pageIndex current
                    // when the callback runs.
                    if (bytes != null && deck != null)
                        Store.saveOffline(getContext(), deck, pageIndex, bytes);
                } else {
                    // Slow network: retry a couple of times after a short delay
                    // before giving up to the blank placeholder.
                    if (tries < 2) {
                        // At most two retries, each 1200 ms later, for three attempts in total;
                        // the delayed retry checks the token again, so a slide change cancels it.
                        tries++;
                        loading = true;
                        ui.postDelayed(new Runnable() { public void run() {
                            if (t == token) loadRemote(url, t);
                        }}, 1200);
                        invalidate();
                        return;
                    }
                    // Only blank if we've not already painted this URL; otherwise
                    // keep the image already shown.
                    if (!bmpPath.equals(url)) {
                        if (bmp != null) bmp.recycle();
                        bmp = null; tries = 0;
                    }
                }
                // Reached on success or on final failure, ending the loading state.
                loading = false;
                invalidate();
            }});
        }});
    }

    private Bitmap decode(String p) {
        try {
            // "asset:" paths decode from the bundled asset.
            if (p.startsWith("asset:")) return decodeAsset(p.substring(6));

            // Two-pass decode: read the bounds first, then pick a power-of-two sample size. A 5000
            // px wide image gives 2500 ≥ 1920 so s becomes 2, then 1250 stops the loop, so it
            // decodes 2500 wide; 3839 px gives 1919 and stays at s = 1.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(p, o);
            int s = 1;
            while (o.outWidth / (s * 2) >= 1920) s *= 2;   // cap to ~1080p
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = s;
            return BitmapFactory.decodeFile(p, o2);
        } catch (Exception e) { return null; }
    }

    /** Decode a bundled asset. */
    private Bitmap decodeAsset(String name) {
        try {
            // The asset is opened twice because the bounds pass uses up the first stream; sampling
            // follows the same rule as decode().
            InputStream in = getContext().getAssets().open(name);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, o);
            in.close();
            int s = 1;
            while (o.outWidth / (s * 2) >= 1920) s *= 2;
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = s;
            in = getContext().getAssets().open(name);
            Bitmap b = BitmapFactory.decodeStream(in, null, o2);
            in.close();
            return b;
        } catch (Exception e) { return null; }
    }

    @Override
    protected void onDraw(Canvas c) {
        float W = getWidth(), H = getHeight();
        c.drawColor(backdrop);                  // surrounding area

        // Cover: the slide box fills the whole view.
        if (cover) {
            box.set(0, 0, W, H);
        } else {
            // Fit the whole 16:9 slide, letterboxed.
            float bh = W * 9f / 16f, bw = W;
            // Letterbox example: a 1000×500 view gives bh = 562.5 > 500, so bw = 888.9, bh = 500,
            // l = 55.6 and t0 = 0.
            if (bh > H) { bw = H * 16f / 9f; bh = H; }
            float l = (W - bw) / 2f, t0 = (H - bh) / 2f;
            box.set(l, t0, l + bw, t0 + bh);
        }
        fill.setStyle(Paint.Style.FILL);
        fill.setColor(0xFFFFFFFF);              // white slide itself
        c.drawRect(box, fill);

        // The clip keeps a cover-cropped image and any overflowing text inside the box. restore()
        // comes before the border so the stroke is not clipped.
        c.save();
        c.clipRect(box);
        if (kind == 2) drawImage(c);
        else if (kind == 1) drawCover(c);
        else if (kind == 3) drawTextPage(c);
        else drawContent(c);
        c.restore();

        fill.setStyle(Paint.Style.STROKE); fill.setStrokeWidth(1);
        fill.setColor(0x1A000000); c.drawRect(box, fill);
    }

    private void drawImage(Canvas c) {
        if (bmp == null) {
            tp.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            tp.setTextAlign(Paint.Align.CENTER);
            tp.setColor(0xFFB0B0B0);
            tp.setTextSize(box.height() * 0.04f);
            c.drawText("加载中…", box.centerX(), box.centerY(), tp);
            return;
        }
        // Cover scales by the larger ratio and fit by the smaller. For a 1600×900 box and an
        // 800×800 bitmap, fit gives 1.125 (900×900, centred) and cover gives 2 (1600×1600,
        // clipped).
        float sx = cover ? Math.max(box.width()/bmp.getWidth(), box.height()/bmp.getHeight())
                         : Math.min(box.width()/bmp.getWidth(), box.height()/bmp.getHeight());
        float dw = bmp.getWidth()*sx, dh = bmp.getHeight()*sx;
        RectF dst = new RectF(box.centerX()-dw/2, box.centerY()-dh/2,
                              box.centerX()+dw/2, box.centerY()+dh/2);
        c.drawBitmap(bmp, null, dst, null);
        // Overlay (not a solid swap) if a different image is loading and the
        // old one is still up.
        if (loading && !bmpPath.equals(path)) {
            tp.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            tp.setTextAlign(Paint.Align.RIGHT);
            tp.setColor(0x99FFFFFF);
            tp.setTextSize(box.height() * 0.03f);
            c.drawText("加载中…", box.right - box.height()*0.03f,
                       box.top + box.height()*0.06f, tp);
        }
    }

    private void drawCover(Canvas c) {
        // Every position and size is a fraction of the box, so the layout scales with the view.
        float W = box.width(), H = box.height(), cx = box.centerX();
        fill.setColor(ACCENT);  // short orange rule
        c.drawRect(cx - W*0.055f, box.top + H*0.285f,
                   cx + W*0.055f, box.top + H*0.285f + H*0.008f, fill);

        tp.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setColor(TITLE);
        tp.setTextSize(H * 0.082f);
        float y = box.top + H*0.395f, line = H*0.105f;
        // wrap big title
        int pos = 0, lines = 0;
        // The title wraps at 78% of the box width, to at most two lines, and the rest is not
        // drawn. breakText returning 0 ends the loop so it cannot spin.
        while (pos < title.length() && lines < 2) {
            int n = tp.breakText(title, pos, title.length(), true, W*0.78f, null);
            if (n <= 0) break;
            c.drawText(title.substring(pos, pos+n), cx, y, tp);
            pos += n; y += line; lines++;
        }
        tp.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        tp.setColor(0xFF757575);
        tp.setTextSize(H * 0.0355f);
        // The subtitle is one centred, unwrapped line.
        c.drawText(sub, cx, box.top + H*0.665f, tp);

        tp.setColor(GRAY); tp.setTextSize(H * 0.026f);
        // The alignment is still CENTER, so the page label is centred on this x rather than
        // right-aligned.
        c.drawText(page, box.right - W*0.075f, box.bottom - H*0.055f, tp);
    }

    private void drawContent(Canvas c) {
        float W = box.width(), H = box.height(), pad = W*0.075f;

        // header accent + title
        fill.setColor(ACCENT);
        c.drawRect(box.left+pad, box.top+H*0.072f,
                   box.left+pad+W*0.046f, box.top+H*0.072f+H*0.009f, fill);

        tp.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tp.setTextAlign(Paint.Align.LEFT);
        tp.setColor(TITLE);
        tp.setTextSize(H * 0.062f);
        float y = box.top + H*0.180f, line = H*0.078f;
        int pos = 0, lines = 0;
        while (pos < title.length() && lines < 2) {
            int n = tp.breakText(title, pos, title.length(), true, W-pad*2, null);
            if (n <= 0) break;
            c.drawText(title.substring(pos, pos+n), box.left+pad, y, tp);
            pos += n; y += line; lines++;
        }
        // The rule sits at least 21.2% down and moves down when the title wraps. With H = 900, one
        // line gives max(190.8, 182.7) = 190.8 and two lines give 252.9, measured from the box
        // top.
        float ruleY = Math.max(box.top+H*0.212f, y - H*0.055f);
        fill.setColor(0xFFE5E5E5);
        c.drawRect(box.left+pad, ruleY, box.right-pad, ruleY+1.5f, fill);

        // bullets
        tp.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        tp.setColor(BODY);
        tp.setTextSize(H * 0.045f);
        float by = ruleY + H*0.075f, step = H*0.064f;
        float textW = W - pad*2 - W*0.032f;
        for (String b : bullets) {
            // Bullets stop once the baseline passes 7.5% above the bottom. Each bullet wraps to at
            // most two lines, with a 2% gap after it.
            if (by > box.bottom - H*0.075f) break;
            fill.setColor(ACCENT);
            // A small accent square sits at the text's cap height as the bullet marker.
            c.drawRect(box.left+pad, by-H*0.026f, box.left+pad+H*0.011f,
                       by-H*0.015f, fill);
            int p = 0, ln = 0;
            while (p < b.length() && ln < 2) {
                int n = tp.breakText(b, p, b.length(), true, textW, null);
                if (n <= 0) break;
                c.drawText(b.substring(p, p+n), box.left+pad+W*0.032f, by, tp);
                p += n; by += step; ln++;
                if (by > box.bottom - H*0.075f) break;
            }
            by += H*0.020f;
        }

        // footer
        tp.setColor(0xFFB0B0B0); tp.setTextSize(H * 0.024f);
        // Footer on the left and page label on the right share one baseline.
        tp.setTextAlign(Paint.Align.LEFT);
        c.drawText(footer, box.left+pad, box.bottom - H*0.045f, tp);
        tp.setTextAlign(Paint.Align.RIGHT);
        c.drawText(page, box.right-pad, box.bottom - H*0.045f, tp);
    }

    /** Plain text page: each bullet is drawn as one unwrapped line of text. */
    private void drawTextPage(Canvas c) {
        float W = box.width(), H = box.height();
        // With a 1600×900 box, W·0.055 = 88 beats H·0.045 = 40.5, so pad = 88.
        float pad = Math.max(W * 0.055f, H * 0.045f);   // border neither too big nor too small
        float top = box.top + H * (title.isEmpty() ? 0.075f : 0.125f);
        float bot = box.bottom - H * 0.06f;

        if (!title.isEmpty()) {
            tp.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            tp.setTextSize(H * 0.045f);
            tp.setTextAlign(Paint.Align.LEFT);
            tp.setColor(TITLE);
            c.drawText(title, box.left + pad, box.top + H * 0.070f, tp);
        }

        // Spread the lines over at least six rows; longer texts get smaller rows.
        int need = Math.max(6, bullets.length);
        float step = (bot - top) / need;
        float cap = H * 0.072f;                 // don't let lines get too tall
        if (step > cap) step = cap;
        tp.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        tp.setTextSize(step * 0.74f);
        tp.setTextAlign(Paint.Align.LEFT);
        tp.setColor(BODY);
        // never run the glyphs off the slide on wide pages
        {
            float tw = box.width() - 2 * pad;
            float widest = 0f;
            for (String b : bullets) if (b != null) widest = Math.max(widest, tp.measureText(b));
            // Text shrinks in proportion, so the widest line exactly fills the width between the
            // pads.
            if (widest > tw && widest > 0f) tp.setTextSize(tp.getTextSize() * tw / widest);
        }

        float y = top + step * 0.82f;
        for (String b : bullets) {
            // Lines stop once the baseline passes bot, and in any case within 5% of the box
            // bottom.
            if (y > bot && bullets.length <= need) break;
            if (y > box.bottom - H * 0.05f) break;
            // A null bullet still takes up its row as an empty line.
            String s = b == null ? "" : b;
            c.drawText(s, box.left + pad, y, tp);
            y += step;
        }

        tp.setColor(0xFFB0B0B0); tp.setTextSize(H * 0.022f);
        tp.setTextAlign(Paint.Align.RIGHT);
        // The page label is right-aligned inside the padding, just above the bottom edge.
        c.drawText(page, box.right - pad, box.bottom - H * 0.028f, tp);
    }
}
