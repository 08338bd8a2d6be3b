/*
 * Turns one slide of a PptxModel into an ARGB bitmap of a requested pixel width, with the height
 * following the model's aspect ratio. The static render entry builds a throwaway renderer whose
 * scale maps model units to pixels. It draws the slide background and then each shape in order,
 * and recycles its caches at the end. Shapes are drawn by type as pictures, lines, tables or
 * boxes; boxes and table cells both go through drawText, which wraps paragraphs via layout and
 * draws them with Paints cached by size, weight and colour. Pictures are read from the zip entries
 * the model names and decoded down-sampled, once per renderer.
 */
package com.valrerex.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// Renders a parsed PptxModel slide onto a bitmap.
// Coordinates arrive from the model in EMU and are scaled to the bitmap.
public class PptxRenderer {

    private final PptxModel model;
    private final ZipFile zip;
    private final float scale;     // EMU -> px
    private final int outW, outH;
    /**
     * Decoded pictures keyed by zip entry name, including null for entries that were missing or
     * failed; recycle() recycles and empties it.
     */
    private final Map<String, Bitmap> images = new HashMap<>();
    /**
     * Text Paints keyed by size|bold|color, so runs with the same style share one Paint for the
     * whole render.
     */
    private final Map<String, Paint> paints = new HashMap<>();
    /**
     * shapePaint and strokePaint are shared by all shapes; each caller sets the colour, and the
     * stroke width where it strokes, right before drawing.
     */
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private PptxRenderer(PptxModel m, ZipFile z, int width) {
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.model = m;
        this.zip = z;
        this.outW = width;
        // Example: a 12192000 x 6858000 model drawn at 1920 px gives scale = 1/6350 and outH =
        // 1080; Math.max keeps the height at least 1 px for very flat models.
        this.scale = width / (float) m.width;
        this.outH = Math.max(1, Math.round(m.height * scale));
    }

    public static Bitmap render(PptxModel m, ZipFile z, int index, int widthPx) {
        PptxRenderer r = new PptxRenderer(m, z, widthPx);
        // A fresh renderer per call means caches live for a single slide. The finally block
        // recycles the decoded pictures even if drawing throws; by then their pixels are already
        // copied into the returned bitmap. An out-of-range index throws from slides.get.
        try { return r.draw(m.slides.get(index)); } finally { r.recycle(); }
    }

    private Bitmap draw(PptxModel.Slide s) {
        Bitmap bmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(s.bg);
        // Shapes paint in list order, so later ones cover earlier ones; an exception in one shape
        // is swallowed so the rest of the slide still draws.
        for (PptxModel.Shape sh : s.shapes) {
            try { drawShape(c, sh); } catch (Exception ignored) {}
        }
        return bmp;
    }

    private void drawShape(Canvas c, PptxModel.Shape sh) {
        float x = sh.x * scale, y = sh.y * scale, w = sh.w * scale, h = sh.h * scale;
        // Boxes of zero or negative size are skipped for every type but lines, which are flat by
        // nature; tables are skipped too, even though drawTable sizes itself from its rows and cells.
        if (sh.type != 2 && (w <= 0 || h <= 0)) return;

        // shape types: 1 = picture, 2 = line, 3 = table
        if (sh.type == 1) {
            drawImage(c, sh, x, y, w, h);
            return;
        }
        if (sh.type == 2) {
            strokePaint.setColor(sh.lineColor);
            strokePaint.setStrokeWidth(Math.max(1, sh.lineW * scale));
            // A line runs along the longer side of its box from the top-left corner: a 200x3 px
            // box becomes a horizontal 200 px line at y. The stroke is kept at least 1 px wide.
            if (w >= h) c.drawLine(x, y, x + w, y, strokePaint); else c.drawLine(x, y, x, y + h, strokePaint);
            return;
        }
        if (sh.type == 3) {
            drawTable(c, sh, x, y);
            return;
        }

        // Any other type is a plain shape: fill first, then outline, then text, so the text stays
        // on top. Only the ellipse and roundRect presets change the fill shape; any other preset
        // fills a rectangle.
        if (sh.hasFill) {
            shapePaint.setColor(sh.fill);
            if ("ellipse".equals(sh.prst)) c.drawOval(new RectF(x, y, x + w, y + h), shapePaint);
            else if ("roundRect".equals(sh.prst)) {
                // The corner radius is a fixed fraction of the shorter side: a 300x120 px box gets
                // rr = 120 * 0.1667 ≈ 20 px.
                float rr = Math.min(w, h) * 0.1667f;
                c.drawRoundRect(new RectF(x, y, x + w, y + h), rr, rr, shapePaint);
            } else c.drawRect(x, y, x + w, y + h, shapePaint);
        }
        if (sh.hasLine) {
            strokePaint.setColor(sh.lineColor);
            strokePaint.setStrokeWidth(Math.max(1, sh.lineW * scale));
            // The outline is always a rectangle, even around an ellipse or rounded fill.
            c.drawRect(x, y, x + w, y + h, strokePaint);
        }
        if (sh.paras != null && !sh.paras.isEmpty()) {
            drawText(c, sh.paras, sh.padL, sh.padR, sh.padT, sh.padB, sh.anchor, x, y, w, h);
        }
    }

    private void drawImage(Canvas c, PptxModel.Shape sh, float x, float y, float w, float h) {
        Bitmap bmp = image(sh.image);
        if (bmp == null) return;
        Rect src;
        // crop holds left, top, right and bottom insets as fractions of the decoded picture. On a
        // 1000 px wide bitmap, crop[0] = 0.1 and crop[2] = 0.2 give l = 100 and r = 800. Fractions
        // that leave no area fall back to the whole picture.
        if (sh.crop != null) {
            int l = Math.round(sh.crop[0] * bmp.getWidth());
            int t = Math.round(sh.crop[1] * bmp.getHeight());
            int r = Math.round(bmp.getWidth() * (1 - sh.crop[2]));
            int b = Math.round(bmp.getHeight() * (1 - sh.crop[3]));
            src = new Rect(l, t, r, b);
            if (src.width() <= 0 || src.height() <= 0) src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        } else {
            src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        }
        // The picture is stretched to the shape box.
        c.drawBitmap(bmp, src, new RectF(x, y, x + w, y + h), imagePaint);
    }

    private void drawTable(Canvas c, PptxModel.Shape sh, float x, float y) {
        // The grid is walked three times so every fill lies under every border and all text lies
        // above both. In one pass, a later cell's fill would paint over half of its neighbour's
        // shared border stroke.
        float cy = y;
        for (PptxModel.Row rw : sh.rows) {
            // Row heights and cell widths come from the model: rows stack down from y and cells
            // run right from x. The shape's own w and h are not used here.
            float rh = rw.h * scale, cx = x;
            for (PptxModel.Cell cell : rw.cells) {
                float cw = cell.w * scale;
                if (cell.hasFill) { shapePaint.setColor(cell.fill); c.drawRect(cx, cy, cx + cw, cy + rh, shapePaint); }
                cx += cw;
            }
            cy += rh;
        }
        // Borders use one fixed light grey 1 px stroke, whatever the model holds.
        strokePaint.setColor(0xFFD9D9D9); strokePaint.setStrokeWidth(1);
        cy = y;
        for (PptxModel.Row rw : sh.rows) {
            float rh = rw.h * scale, cx = x;
            for (PptxModel.Cell cell : rw.cells) {
                float cw = cell.w * scale;
                c.drawRect(cx, cy, cx + cw, cy + rh, strokePaint);
                cx += cw;
            }
            cy += rh;
        }
        cy = y;
        for (PptxModel.Row rw : sh.rows) {
            float rh = rw.h * scale, cx = x;
            for (PptxModel.Cell cell : rw.cells) {
                float cw = cell.w * scale;
                if (cell.paras != null && !cell.paras.isEmpty()) {
                    c.save();
                    c.clipRect(cx, cy, cx + cw, cy + rh);
                    // Each cell's text is clipped to the cell and vertically centred (anchor 1).
                    // The fixed padding is passed in the same units as shape padding, because
                    // drawText multiplies it by scale.
                    drawText(c, cell.paras, 10f * 9144, 10f * 9144, 5f * 9144, 5f * 9144, 1, cx, cy, cw, rh);
                    c.restore();
                }
                cx += cw;
            }
            cy += rh;
        }
    }

    // Lay out and draw paragraphs, vertically anchored, wrapping on character boundaries.
    private void drawText(Canvas c, List<PptxModel.Para> paras, float pl, float pr, float pt, float pb,
                          int anchor, float x, float y, float w, float h) {
        // Padding shrinks the box to a text area: at scale 1/6350, padding of 91440 on each side
        // takes 28.8 px off a 600 px box, leaving tw = 571.2. An area of 1 px or less draws
        // nothing.
        float lx = x + pl * scale, ty = y + pt * scale;
        float tw = w - (pl + pr) * scale, th = h - (pt + pb) * scale;
        if (tw <= 1 || th <= 1) return;

        List<Line> lines = new ArrayList<>();
        float total = 0;
        for (PptxModel.Para p : paras) {
            // Each paragraph wraps to the text width minus its left margin, but a margin that
            // leaves under 4 px is ignored for wrapping.
            float lineW = tw - p.marL * scale;
            if (lineW < 4) lineW = tw;
            for (Line L : layout(p, lineW)) { lines.add(L); total += L.h; }
        }
        float cy;
        // anchor 1 centres the whole block and 2 aligns it to the bottom, using the summed line
        // heights; anything else starts at the top. The clamp below makes overflowing text start
        // at the top edge and run past the bottom, not above the box.
        if (anchor == 1) cy = ty + (th - total) / 2f;
        else if (anchor == 2) cy = ty + th - total;
        else cy = ty;
        if (cy < ty) cy = ty;

        for (Line L : lines) {
            float ox = lx + L.para.marL * scale;
            float avail = tw - L.para.marL * scale;
            float startX;
            // align 1 centres each line and 2 right-aligns it within the space right of the
            // paragraph margin, using the width layout measured.
            if (L.para.align == 1) startX = ox + (avail - L.w) / 2f;
            else if (L.para.align == 2) startX = ox + (avail - L.w);
            else startX = ox;
            // The baseline sits 78% of the way down the line: a 36 px line starting at cy draws
            // its glyphs on cy + 28.08.
            float baseline = cy + L.h * 0.78f;
            float cx = startX;
            for (Seg s : L.segs) {
                Paint pp = paint(s.size, s.bold, s.color);
                c.drawText(s.text, cx, baseline, pp);
                // Each segment advances the pen by its own measured width, so runs of mixed size
                // and weight sit side by side.
                cx += pp.measureText(s.text);
            }
            cy += L.h;
        }
    }

    /**
     * One stretch of text in a single style, used both for parsed runs and for the pieces drawn on
     * a line.
     */
    static class Seg { String text; float size; boolean bold; int color;
        Seg(String t, float s, boolean b, int col) { text = t; size = s; bold = b; color = col; } }
    /**
     * Holds a line's segments, its measured width and height in pixels, and the paragraph it came
     * from, which drawText needs for margin and alignment.
     */
    static class Line { List<Seg> segs = new ArrayList<>(); float w, h; PptxModel.Para para; Line(PptxModel.Para p) { para = p; } }

    /**
     * Flattens the paragraph into styled segments, then breaks them into lines on character
     * boundaries. The optional bullet takes the first run's style, or size 18 black regular when
     * there are no runs. Splitting on "\n" with limit -1 keeps trailing empty pieces, so "a\n"
     * still yields one forced break, marked by a null entry.
     */
    private List<Line> layout(PptxModel.Para p, float maxW) {
        List<Seg> runs = new ArrayList<>();
        float defSize = p.runs.isEmpty() ? 18f : p.runs.get(0).size;
        boolean defBold = !p.runs.isEmpty() && p.runs.get(0).bold;
        int defColor = p.runs.isEmpty() ? 0xFF000000 : p.runs.get(0).color;
        if (p.bullet != null) runs.add(new Seg(p.bullet + " ", defSize, defBold, defColor));
        for (PptxModel.Run r : p.runs) {
            String[] parts = r.text.split("\n", -1);
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) runs.add(null); // marker -> forced line break
                if (!parts[i].isEmpty()) runs.add(new Seg(parts[i], r.size, r.bold, r.color));
            }
        }
        List<Line> lines = new ArrayList<>();
        Line cur = new Line(p);
        float x = 0, lh = 0;
        for (Seg s : runs) {
            if (s == null) {
                cur.w = x;
                if (lh == 0) lh = 18f;
                // Line height is the largest run size on the line times paragraph spacing,
                // converted like text sizes. Size 18 with spacing 1.0 at scale 1/6350 gives 18 *
                // 12700 / 6350 = 36 px. An empty line from back-to-back breaks uses 18.
                cur.h = lh * p.spacing * 12700f * scale;
                lines.add(cur); cur = new Line(p); x = 0; lh = 0;
                continue;
            }
            Paint pp = paint(s.size, s.bold, s.color);
            for (int i = 0; i < s.text.length(); i++) {
                String ch = s.text.substring(i, i + 1);
                float cw = pp.measureText(ch);
                // A character that would cross maxW starts a new line only when the current line
                // already holds something. So every line takes at least one character, even if one
                // glyph is wider than maxW.
                if (x + cw > maxW && !cur.segs.isEmpty()) {
                    cur.w = x; cur.h = lh * p.spacing * 12700f * scale;
                    lines.add(cur); cur = new Line(p); x = 0; lh = 0;
                }
                // Consecutive characters with the same size, weight and colour join the last
                // segment, so a line needs few drawText calls.
                if (cur.segs.isEmpty() || cur.segs.get(cur.segs.size() - 1).size != s.size
                        || cur.segs.get(cur.segs.size() - 1).bold != s.bold
                        || cur.segs.get(cur.segs.size() - 1).color != s.color) {
                    cur.segs.add(new Seg(ch, s.size, s.bold, s.color));
                } else {
                    cur.segs.get(cur.segs.size() - 1).text += ch;
                }
                x += cw;
                if (s.size > lh) lh = s.size;
            }
        }
        // The last line is always added, so a paragraph with no text still yields one line of
        // default height.
        cur.w = x; cur.h = (lh == 0 ? 18f : lh) * p.spacing * 12700f * scale;
        lines.add(cur);
        return lines;
    }

    private Paint paint(float size, boolean bold, int color) {
        // The key joins the three style values. The text size converts the model size to pixels
        // with 12700 * scale, e.g. 24 at scale 1/6350 gives 48 px.
        String key = size + "|" + bold + "|" + color;
        Paint pp = paints.get(key);
        if (pp == null) {
            pp = new Paint(Paint.ANTI_ALIAS_FLAG);
            pp.setTextSize(size * 12700f * scale);
            pp.setColor(color);
            pp.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            paints.put(key, pp);
        }
        return pp;
    }

    private Bitmap image(String target) {
        if (target == null || target.isEmpty()) return null;
        // containsKey instead of a null check, so a cached null for a missing or undecodable entry
        // returns at once.
        if (images.containsKey(target)) return images.get(target);
        Bitmap bmp = null;
        try {
            ZipEntry e = zip.getEntry(target);
            if (e != null) {
                InputStream is = zip.getInputStream(e);
                byte[] b;
                try { b = readAll(is); } finally { is.close(); }
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                // The first decode only reads dimensions. The sample size then doubles until both
                // sides fit within 1400 px: 4000x3000 needs s = 4 to reach 1000x750.
                BitmapFactory.decodeByteArray(b, 0, b.length, o);
                int max = 1400, s = 1;
                while (o.outWidth / s > max || o.outHeight / s > max) s *= 2;
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = s;
                bmp = BitmapFactory.decodeByteArray(b, 0, b.length, o2);
            }
        } catch (Exception ignored) {}
        images.put(target, bmp); // cache misses too, so failed entries aren't retried
        return bmp;
    }

    private static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[16384]; int n;
        while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    private void recycle() {
        // Called once per render after drawing; cached nulls are skipped.
        for (Bitmap b : images.values()) if (b != null && !b.isRecycled()) b.recycle();
        images.clear(); paints.clear();
    }
}
