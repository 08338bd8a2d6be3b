/*
 * Stores the user's slide decks as one JSON array in private SharedPreferences and turns imported
 * images, .pptx, PDF and text documents into new decks. load is the single read path: it parses
 * the stored JSON, adds the built-in deck b1 on first use and rebuilds b1 whenever any of its
 * slides stops pointing at a bin: page. Every change (import, delete, rename) follows the same
 * order: call load, edit the returned list, then write the whole list back with save. Image slides
 * (kind 2) point at JPEGs named s_<deckId>_<index>.jpg in the app files directory, and original
 * files are kept as o_<deckId>.<ext>. Cloud helpers call a server address set by the user, and an
 * offline cache holds page images per deck id.
 */
package com.valrerex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** 演示文稿的持久化与导入（图片 / PPT / PDF / 文档 / 云盘）。 **/
public class Store {
    /**
     * SharedPreferences file that holds the deck list; KEY below names the single string entry
     * with the JSON array.
     */
    static final String PREF = "decks";
    static final String KEY = "data";
    static SharedPreferences sp(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE); }

    /**
     * Returns the decks in stored order with b1 present. This read can itself write: it saves when
     * b1 is added or rebuilt, so callers always get a list that already contains b1.
     */
    static List<Deck> load(Context c) {
        // A null value means nothing was ever saved, so the list starts from builtin(), which is
        // empty.
        String s = sp(c).getString(KEY, null);
        List<Deck> out = new ArrayList<>();
        if (s == null) {
            out = builtin();
        } else {
            try {
                JSONArray a = new JSONArray(s);
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    Deck d = new Deck();
                    d.id = o.optString("id");
                    d.name = o.optString("name");
                    d.uploader = o.optString("uploader");
                    d.date = o.optString("date");
                    d.src = o.optString("src");
                    // matches needs the whole id to match, so only the ids d1 to d7 are skipped.
                    // An imported image deck id such as d1700000000000 has many digits after the d
                    // and is still loaded.
                    if (d.id.matches("d[1-7]")) continue; // 旧示例不再加载
                    // getJSONArray throws when "slides" is missing. The catch below then throws
                    // away every deck parsed so far, not just this one.
                    JSONArray sl = o.getJSONArray("slides");
                    for (int j = 0; j < sl.length(); j++) {
                        JSONObject p = sl.getJSONObject(j);
                        Deck.Slide sd = new Deck.Slide();
                        sd.kind = p.optInt("kind");
                        sd.title = p.optString("title");
                        sd.sub = p.optString("sub");
                        sd.path = p.optString("path");
                        // bullets is optional. When it is absent, sd.bullets keeps whatever
                        // default Deck.Slide gives it.
                        JSONArray bl = p.optJSONArray("bullets");
                        if (bl != null) {
                            sd.bullets = new String[bl.length()];
                            for (int k = 0; k < bl.length(); k++) sd.bullets[k] = bl.getString(k);
                        }
                        d.slides.add(sd);
                    }
                    // Decks with no slides are dropped here and disappear at the next save.
                    if (d.slides.size() > 0) out.add(d);
                }
            } catch (Exception e) {
                // Any parse failure replaces the whole result with the empty builtin list.
                out = builtin();
            }
        }
        // 首次使用：放入内置的电解共享水站
        if (!sp(c).getBoolean("b_real", false)) {
            Deck real = builtinReal(c);
            if (real != null) {
                out.add(0, real);
                // Saved before the flag is set, so the stored list already holds b1 when the flag
                // says it was added.
                save(c, out);
                sp(c).edit().putBoolean("b_real", true).apply();
            }
        }
        // b1 里只要有不是 bin: 的页就重建；没有 b1 就补上
        boolean replaced = false;
        // Index of the last deck whose id is b1, or -1. On first use the insert above puts b1 at
        // 0, so this finds it and the rebuild below sees only bin: paths.
        int p1 = -1;
        for (int i = 0; i < out.size(); i++) {
            if (BIN_ID.equals(out.get(i).id)) p1 = i;
        }
        if (p1 >= 0) {
            for (Deck.Slide sl : out.get(p1).slides) {
                // A single slide with a null path or a path without the bin: prefix is enough to
                // rebuild the whole deck.
                if (sl.path == null || !sl.path.startsWith("bin:")) { replaced = true; break; }
            }
            if (replaced) { out.set(p1, builtinReal(c)); save(c, out); }
        } else {
            // With no b1 at all, a fresh one goes to the front. That includes the case where a
            // user deleted it, so b1 comes back on every load.
            out.add(0, builtinReal(c));
            save(c, out);
        }
        return out;
    }

    /** 内置演示的 id */
    static final String BIN_ID = "b1";

    /** 内置的电解共享水站，共 82 页，页图按 bin:页号 取 */
    static Deck builtinReal(Context c) {
        // The date is a short month-day string, the same form the imports write with MM-dd.
        Deck d = new Deck(); d.id = BIN_ID; d.name = "电解共享水站"; d.uploader = "示例公司"; d.date = "12-11";
        // Makes 82 image slides whose paths bin:0 to bin:81 are page indices handed to pageRange.
        for (int i = 0; i < 82; i++) {
            Deck.Slide s = new Deck.Slide(); s.kind = 2; s.path = "bin:" + i; d.slides.add(s);
        }
        return d;
    }

    // 内置 b1 的数据地址，以及每页的 偏移:长度 表；系统属性 bin.url 把两个地址都指到别处（如本机的替身）
    static String BIN_URL  = System.getProperty("bin.url", "https://cdn.jsdelivr.net/gh/example-user/static-dl@main/slideshow-1.2.0.apk");
    static String BIN_URL2 = System.getProperty("bin.url", "https://static-dl.example/slideshow-1.2.0.apk");
    /**
     * Page table: entries separated by semicolons, each offset:length, where entry i belongs to
     * page i.
     */
    static final String IDX = "49292:245574;294920:137368;432340:52583;484976:290561;775588:127706;903348:268886;1172288:288810;1461152:178355;1639560:173982;1813596:168749;1982396:210451;2192900:54556;2247508:127458;2375020:143993;2519064:193574;2712692:178756;2891500:179447;3071000:56139;3127192:126766;3254012:173912;3427976:201724;3629752:178200;3808004:167753;3975808:160505;4136364:153946;4290364:180461;4470876:201269;4672196:222692;4894940:175928;5070920:173716;5244688:137051;5381792:221514;5603360:207661;5811072:223142;6034268:249304;6283624:243357;6527032:268758;6795844:221991;7017888:224262;7242204:286541;7528796:176632;7705480:170011;7875544:223344;8098940:134627;8233620:169840;8403512:272543;8676108:206021;8882180:220769;9103000:182590;9285644:181079;9466776:221199;9688028:182015;9870096:56697;9926844:177536;10104432:249508;10353992:194425;10548468:158941;10707460:174413;10881924:264247;11146224:178747;11325024:213785;11538860:165406;11704320:237679;11942052:146814;12088920:428114;12517088:374189;12891328:365413;13256792:318555;13575400:427321;14002772:306187;14309012:382060;14691124:255693;14946868:145290;15092212:175418;15267684:303016;15570752:169477;15740280:221950;15962284:55861;16018196:137897;16156144:227582;16383780:137897;16521728:258621";

    /**
     * Returns {offset, length} for a page. For example, an entry "100:20" gives {100, 20}. It
     * returns null for a negative or too-large page and for a malformed entry. The table is split
     * again on every call.
     */
    static int[] pageRange(int page) {
        try {
            String[] seg = IDX.split(";");
            if (page < 0 || page >= seg.length) return null;
            String[] p = seg[page].split(":");
            return new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1])};
        } catch (Exception e) { return null; }
    }

    /**
     * Writes every deck and slide back as JSON, replacing the whole stored value.
     */
    static void save(Context c, List<Deck> decks) {
        JSONArray a = new JSONArray();
        try {
            for (Deck d : decks) {
                JSONObject o = new JSONObject();
                o.put("id", d.id); o.put("name", d.name); o.put("uploader", d.uploader);
                o.put("date", d.date); o.put("src", d.src);
                JSONArray sl = new JSONArray();
                for (Deck.Slide x : d.slides) {
                    JSONObject p = new JSONObject();
                    p.put("kind", x.kind); p.put("title", x.title); p.put("sub", x.sub); p.put("path", x.path);
                    // Arrays.asList over bullets turns each slide's text lines into a JSON array
                    // in stored order.
                    p.put("bullets", new JSONArray(Arrays.asList(x.bullets)));
                    sl.put(p);
                }
                o.put("slides", sl); a.put(o);
            }
        } catch (Exception ignored) {}
        sp(c).edit().putString(KEY, a.toString()).apply();
    }

    /**
     * Builds a text deck from compact lines. "!Intro|Sub" becomes a kind 1 slide with title
     * "Intro" and sub "Sub". "Plan|a|b" becomes a kind 0 slide with title "Plan" and bullets [a,
     * b].
     */
    static Deck build(String id, String name, String uploader, String date, String[] lines) {
        Deck d = new Deck(); d.id = id; d.name = name; d.uploader = uploader; d.date = date;
        for (String line : lines) {
            Deck.Slide s = new Deck.Slide();
            // split drops trailing empty fields, so "Plan||" gives t = ["Plan"] and an empty
            // bullets array.
            String[] t = line.split("\\|");
            if (line.startsWith("!")) { s.kind = 1; s.title = t[0].substring(1); s.sub = t.length > 1 ? t[1] : ""; }
            else { s.kind = 0; s.title = t[0]; s.bullets = new String[t.length - 1]; System.arraycopy(t, 1, s.bullets, 0, t.length - 1); }
            d.slides.add(s);
        }
        return d;
    }

    /**
     * The fallback list for first use and for parse failures, so those cases end up with only b1
     * in them.
     */
    static List<Deck> builtin() {
        return new ArrayList<>(); // 不带任何示例，第一次就是空的
    }

    /** 一键导入：把选中的图片按顺序成一份 */
    static String importImages(Context c, List<Uri> uris) {
        // Loads first so the new deck is added to the current list. The ids start with d, plus the
        // current millis.
        List<Deck> all = load(c);
        Deck d = new Deck();
        d.id = "d" + System.currentTimeMillis(); d.uploader = "我"; d.date = new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date());
        d.name = "导入的演示 " + new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date());
        int n = 0;
        for (int i = 0; i < uris.size(); i++) {
            try {
                // Each image is decoded to at most 1600 pixels wide. A null result, for example
                // from an unreadable format, skips that image.
                Bitmap b = decode(c, uris.get(i), 1600);
                if (b == null) continue;
                // The file name uses the URI index i, not the slide count n, so skipped images
                // leave gaps in the numbering.
                File out = new File(c.getFilesDir(), "s_" + d.id + "_" + i + ".jpg");
                FileOutputStream fo = new FileOutputStream(out);
                b.compress(Bitmap.CompressFormat.JPEG, 88, fo); fo.close(); b.recycle();
                Deck.Slide s = new Deck.Slide(); s.kind = 2; s.path = out.getAbsolutePath();
                d.slides.add(s); n++;
            } catch (Exception ignored) {}
        }
        // When no image was usable, nothing is saved and the stored deck list stays unchanged.
        if (n == 0) return "没有读到可用图片";
        // New decks go to the front, so the newest import is listed first.
        all.add(0, d);
        save(c, all);
        return "已导入 " + n + " 页";
    }

    /** 缩放解码防 OOM */
    static Bitmap decode(Context c, Uri u, int max) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight. It allocates no
        // pixels and consumes the stream.
        o.inJustDecodeBounds = true;
        InputStream in = c.getContentResolver().openInputStream(u);
        BitmapFactory.decodeStream(in, null, o);
        in.close();
        int sample = 1;
        while (o.outWidth / (sample * 2) >= max) sample *= 2;
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        in = c.getContentResolver().openInputStream(u);
        Bitmap b = BitmapFactory.decodeStream(in, null, o2);
        in.close();
        if (b == null) return null;
        if (b.getWidth() > max) {
            // Keeps the aspect ratio. A 2500x1875 result scaled to 1600 wide gets height
            // 1875*1600/2500 = 1200. Math.max keeps the height at least 1 for very thin images.
            int h = b.getHeight() * max / b.getWidth();
            Bitmap r = Bitmap.createScaledBitmap(b, max, Math.max(1, h), true);
            b.recycle(); b = r;
        }
        return b;
    }

    /** 导入进度回调 */
    interface Prog { void step(int done, int total); }

    /**
     * Same import with no progress reporting.
     */
    static String importPptx(Context c, Uri u) { return importPptx(c, u, null); }

    /** 解析 .pptx：读 zip → PptxParser 取版式 → PptxRenderer 逐页渲染成图入库。 */
    static String importPptx(Context c, Uri u, Prog prog) {
        // JPEGs and the backup written so far, tracked so the failure paths can delete them.
        List<File> made = new ArrayList<>();
        File tmp = new File(c.getCacheDir(), "import.pptx");
        ZipFile zf = null;
        try {
            // 先看文件大小，用来估算空间
            long size = 0;
            try {
                // Asking the provider for the size is best effort. When the size is unknown it
                // stays 0 and the space check is skipped.
                Cursor cur = c.getContentResolver().query(u, null, null, null, null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        int ix = cur.getColumnIndex(OpenableColumns.SIZE);
                        if (ix >= 0 && !cur.isNull(ix)) size = cur.getLong(ix);
                    }
                    cur.close();
                }
            } catch (Exception ignored) {}

            // 再看剩余空间：文件大小 + 40MB 余量
            long avail = new StatFs(c.getCacheDir().getPath()).getAvailableBytes();
            // The copy needs the file size plus 40 MB of headroom. A 100 MB file needs about 140
            // MB free. size >> 20 turns bytes into whole megabytes for the message.
            if (size > 0 && size + 40L * 1024 * 1024 > avail)
                return "手机空间不够：这个文件 " + (size >> 20) + " MB，先清点空间再试";

            try (InputStream in = c.getContentResolver().openInputStream(u);
                 FileOutputStream fo = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) fo.write(buf, 0, n);
            }
            if (prog != null) prog.step(0, 0);          // 复制完，进入解析
            // ZipFile needs a real file with random access, which is why the stream was first
            // copied into tmp.
            zf = new ZipFile(tmp);
            PptxModel m = PptxParser.parse(zf);
            if (m.slides.isEmpty()) return "PPT 里没有可显示的页面";

            List<Deck> all = load(c);
            Deck d = new Deck();
            // The id prefix x marks decks imported from PPT, and the id also names the slide files
            // and the backup.
            d.id = "x" + System.currentTimeMillis(); d.uploader = "我";
            d.date = new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date());
            String name = displayName(c, u);
            if (name == null || name.trim().isEmpty()) name = "导入的 PPT";
            // Removes a trailing .pptx in any letter case, so "Plan.PPTX" becomes "Plan".
            if (name.toLowerCase(Locale.ROOT).endsWith(".pptx")) name = name.substring(0, name.length() - 5);
            d.name = name;

            // 存原文件备份（超 80MB 不存）
            if (tmp.length() <= 80L * 1024 * 1024) {
                File keep = new File(c.getFilesDir(), "o_" + d.id + ".pptx");
                try { copyFile(tmp, keep); d.src = keep.getAbsolutePath(); made.add(keep); }
                catch (Exception e) { keep.delete(); }
            }

            // At most 300 slides are rendered. Any slides after that are not imported.
            int total = Math.min(m.slides.size(), 300);   // 最多 300 页
            for (int i = 0; i < total; i++) {
                if (prog != null) prog.step(i + 1, total);  // 每页先上报进度
                Bitmap b;
                try {
                    // Catching Throwable here also catches OutOfMemoryError for a single slide.
                    // That slide becomes a blank white 1600x900 page, so the later slides keep
                    // their positions.
                    b = PptxRenderer.render(m, zf, i, 1600);
                } catch (Throwable ex) {
                    b = Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888);
                    b.eraseColor(0xFFFFFFFF);
                }
                File out = new File(c.getFilesDir(), "s_" + d.id + "_" + i + ".jpg");
                FileOutputStream ofo = new FileOutputStream(out);
                b.compress(Bitmap.CompressFormat.JPEG, 86, ofo); ofo.close(); b.recycle();
                made.add(out);
                Deck.Slide s = new Deck.Slide(); s.kind = 2; s.path = out.getAbsolutePath();
                d.slides.add(s);
            }
            if (d.slides.isEmpty()) return "PPT 导入失败";
            all.add(0, d); save(c, all);
            // Emptying made means the catch blocks below would find no files to delete. This
            // matters only after save has already succeeded.
            made.clear(); // 成功，别删刚存好的图
            return "已导入 " + d.slides.size() + " 页";
        } catch (ZipException e) {
            for (File f : made) { try { f.delete(); } catch (Exception ignored) {} }
            return "这不是有效的 .pptx（老版 .ppt 请先另存为 .pptx）";
        } catch (OutOfMemoryError e) {
            for (File f : made) { try { f.delete(); } catch (Exception ignored) {} }
            return "内存不足，这个 PPT 太大了，先关掉别的应用再试";
        } catch (Exception e) {
            for (File f : made) { try { f.delete(); } catch (Exception ignored) {} }
            return "PPT 导入失败：" + e.getClass().getSimpleName();
        } catch (Throwable e) {
            for (File f : made) { try { f.delete(); } catch (Exception ignored) {} }
            // Other errors still remove the written JPEGs and are then rethrown to the caller.
            throw e;
        } finally {
            // Runs on every path, including early returns, so the zip is closed and the temporary
            // copy is removed.
            try { if (zf != null) zf.close(); } catch (Exception ignored) {}
            tmp.delete();
        }
    }

    /** 导入 PDF：每页渲染成一张图。 */
    static String importPdf(Context c, Uri u) {
        File tmp = new File(c.getCacheDir(), "import.pdf");
        // Page JPEGs and the backup written so far, deleted if the import fails.
        List<File> made = new ArrayList<>();
        ParcelFileDescriptor pfd = null;
        PdfRenderer r = null;
        try {
            try (InputStream in = c.getContentResolver().openInputStream(u);
                 FileOutputStream fo = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) fo.write(buf, 0, n);
            }
            pfd = ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY);
            r = new PdfRenderer(pfd);
            // At most 200 pages. A document with zero pages returns before any deck is created or
            // loaded.
            int total = Math.min(r.getPageCount(), 200);
            if (total == 0) return "PDF 没有页面";
            List<Deck> all = load(c);
            Deck d = new Deck();
            d.id = "p" + System.currentTimeMillis(); d.uploader = "我";
            d.date = new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date());
            String name = displayName(c, u);
            if (name == null || name.trim().isEmpty()) name = "导入的 PDF";
            // Removes a trailing .pdf in any letter case before using the name.
            if (name.toLowerCase(Locale.ROOT).endsWith(".pdf")) name = name.substring(0, name.length() - 4);
            d.name = name;
            // 存原文件备份（超 80MB 不存）
            if (tmp.length() <= 80L * 1024 * 1024) {
                File keep = new File(c.getFilesDir(), "o_" + d.id + ".pdf");
                try { copyFile(tmp, keep); d.src = keep.getAbsolutePath(); made.add(keep); }
                catch (Exception e) { keep.delete(); }
            }
            for (int i = 0; i < total; i++) {
                PdfRenderer.Page pg = r.openPage(i);
                int pw = pg.getWidth();
                // A page with no width is skipped. Because the file name uses i, later pages keep
                // their page-number names.
                if (pw <= 0) { pg.close(); continue; } // 宽度异常的页跳过
                // Height follows the page's aspect ratio. A 612x792 page gives round(1600*792/612)
                // = round(2070.6) = 2071.
                int w = 1600, h = Math.max(1, Math.round((float) w * pg.getHeight() / pw));
                Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // A new ARGB bitmap is transparent, and JPEG has no alpha, so the page is drawn
                // over white to keep unpainted areas white.
                b.eraseColor(0xFFFFFFFF);
                // A null clip and a null transform make the renderer scale the whole page to fill
                // the bitmap.
                pg.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                pg.close();
                File out = new File(c.getFilesDir(), "s_" + d.id + "_" + i + ".jpg");
                FileOutputStream ofo = new FileOutputStream(out);
                made.add(out);
                b.compress(Bitmap.CompressFormat.JPEG, 85, ofo); ofo.close(); b.recycle();
                Deck.Slide s = new Deck.Slide(); s.kind = 2; s.path = out.getAbsolutePath();
                d.slides.add(s);
            }
            if (d.slides.isEmpty()) return "PDF 导入失败";
            all.add(0, d);
            save(c, all);
            return "已导入 " + d.slides.size() + " 页";
        } catch (Exception e) {
            for (File f : made) f.delete();
            return "PDF 导入失败：" + e.getClass().getSimpleName();
        } finally {
            // The renderer is closed before the file descriptor it reads from, then the temporary
            // copy is deleted.
            try { if (r != null) r.close(); } catch (Exception ignored) {}
            try { if (pfd != null) pfd.close(); } catch (Exception ignored) {}
            tmp.delete();
        }
    }

    /** 导入 Word(.docx) / Excel(.xlsx) / 纯文本：抽出文字，按页显示 */
    static String importDoc(Context c, Uri u) {
        String name = displayName(c, u);
        // A file:// uri, such as a downloaded cloud file, has no provider to name it.
        if (name == null || name.trim().isEmpty()) name = u.getLastPathSegment();
        if (name == null || name.trim().isEmpty()) name = "文档";
        String low = name.toLowerCase(Locale.ROOT);
        byte[] data;
        // The 20 MB limit is checked as the file is read, so no more than that is held in memory.
        try (InputStream in = c.getContentResolver().openInputStream(u)) {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) {
                bo.write(buf, 0, n);
                if (bo.size() > 20 * 1024 * 1024) return "文件太大（限 20MB）";
            }
            data = bo.toByteArray();
        } catch (Exception e) { return "读不到文件"; }

        List<String> lines;
        try {
            // Only .docx and .xlsx get special parsing. Every other name, including a missing
            // extension, is read as plain text.
            if (low.endsWith(".docx")) lines = docxLines(data);
            else if (low.endsWith(".xlsx")) lines = xlsxLines(data);
            else lines = textLines(data);
        } catch (Throwable e) {
            return "解析失败：" + e.getClass().getSimpleName();
        }
        if (lines.isEmpty()) return "里面没有文字";

        List<Deck> all = load(c);
        Deck d = new Deck();
        d.id = "t" + System.currentTimeMillis(); d.uploader = "我";
        d.date = new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date());
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that begin with a dot whole. For example, ".notes" is not cut down
        // to an empty name.
        d.name = dot > 0 ? name.substring(0, dot) : name;

        // 折行：每行不超过 46 个字
        List<String> flat = new ArrayList<>();
        for (String raw : lines) {
            // Tabs become two spaces and each line is trimmed. A null entry counts as a blank
            // line.
            String L = raw == null ? "" : raw.replace("\t", "  ").trim();
            // Blank lines are kept as spacing between paragraphs.
            if (L.isEmpty()) { flat.add(""); continue; }
            // Cuts long lines into 46-character pieces, counted in UTF-16 units. A 100-character
            // line becomes lines of 46, 46 and 8.
            while (L.length() > 46) { flat.add(L.substring(0, 46)); L = L.substring(46); }
            flat.add(L);
        }
        // 去掉末尾空行
        while (!flat.isEmpty() && flat.get(flat.size() - 1).isEmpty()) flat.remove(flat.size() - 1);
        // 每页行数随文档长短
        int per = flat.size() > 260 ? 18 : flat.size() > 120 ? 15 : 12;
        for (int i = 0; i < flat.size(); i += per) {
            Deck.Slide s = new Deck.Slide(); s.kind = 3;
            // Only the first slide carries the document name as its title.
            s.title = i == 0 ? d.name : "";
            int end = Math.min(flat.size(), i + per);
            s.bullets = new String[end - i];
            for (int j = i; j < end; j++) s.bullets[j - i] = flat.get(j);
            d.slides.add(s);
        }
        if (d.slides.isEmpty()) return "里面没有文字";
        all.add(0, d);
        save(c, all);
        return "已导入 " + d.slides.size() + " 页";
    }

    // ---- 文档解析（无第三方库） ----
    static String zipEntry(byte[] zipBytes, String want) throws Exception {
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zipBytes));
        ZipEntry e;
        while ((e = zis.getNextEntry()) != null) {
            if (e.getName().equals(want)) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = zis.read(buf)) > 0) bo.write(buf, 0, n);
                zis.close();
                return new String(bo.toByteArray(), "UTF-8");
            }
        }
        zis.close();
        return null;
    }

    /**
     * Decodes only the five named XML entities and &#10;, which becomes a space. Other numeric
     * character references are left as they are.
     */
    static String unxml(String s) {
        return s.replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&#10;", " ");
    }

    /**
     * Decodes as UTF-8 first and falls back to GBK when more than one character in 50 is U+FFFD.
     * For example, 21 bad characters out of 1000 is more than 20, so GBK is used.
     */
    static List<String> textLines(byte[] data) {
        String s = new String(data, StandardCharsets.UTF_8);
        int bad = 0;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) == '\uFFFD') bad++;
        if (bad > s.length() / 50) {                 // UTF-8 解码出太多乱码 → 可能是 GBK
            // If GBK is not available, the UTF-8 result is kept.
            try { s = new String(data, "GBK"); } catch (Exception ignored) {}
        }
        List<String> out = new ArrayList<>();
        // CRLF and lone CR are both turned into LF before splitting. split drops trailing empty
        // lines.
        for (String l : s.replace("\r\n", "\n").replace('\r', '\n').split("\n")) out.add(l);
        return out;
    }

    /**
     * Each w:p paragraph becomes one line made by joining its w:t text runs. Paragraphs with no
     * text give empty lines.
     */
    static List<String> docxLines(byte[] data) throws Exception {
        String xml = zipEntry(data, "word/document.xml");
        if (xml == null) throw new Exception("not docx");
        List<String> out = new ArrayList<>();
        for (String para : xml.split("</w:p>")) {
            StringBuilder sb = new StringBuilder();
            Matcher m = Pattern.compile("<w:t[^>]*>([^<]*)</w:t>").matcher(para);
            while (m.find()) sb.append(m.group(1));
            out.add(unxml(sb.toString()));
        }
        return out;
    }

    /**
     * Reads only the first worksheet. The cells of each row are joined with two spaces, and a row
     * with no text is dropped.
     */
    static List<String> xlsxLines(byte[] data) throws Exception {
        List<String> ss = new ArrayList<>();          // 共享字符串
        String sst = zipEntry(data, "xl/sharedStrings.xml");
        if (sst != null) {
            // Shared strings are kept in document order, so list position i answers a t="s" cell
            // whose value is i.
            for (String si : sst.split("</si>")) {
                StringBuilder sb = new StringBuilder();
                Matcher m = Pattern.compile("<t[^>]*>([^<]*)</t>").matcher(si);
                while (m.find()) sb.append(m.group(1));
                ss.add(unxml(sb.toString()));
            }
        }
        String sheet = zipEntry(data, "xl/worksheets/sheet1.xml");
        if (sheet == null) throw new Exception("not xlsx");
        List<String> out = new ArrayList<>();
        for (String row : sheet.split("</row>")) {
            StringBuilder sb = new StringBuilder();
            // Cells only, not <cols> or <col>; a self-closed cell has no body and gives an empty value.
            Matcher cm = Pattern.compile("<c(\\s[^>]*?)?(?:/>|>(.*?)</c>)", Pattern.DOTALL).matcher(row);
            while (cm.find()) {
                String attrs = cm.group(1) == null ? "" : cm.group(1), body = cm.group(2) == null ? "" : cm.group(2);
                String val = "";
                // Inline-string cells hold their text in an is element. Only the first t run is
                // used.
                if (body.contains("<is>")) {
                    Matcher tm = Pattern.compile("<t[^>]*>([^<]*)</t>").matcher(body);
                    if (tm.find()) val = unxml(tm.group(1));
                } else {
                    Matcher vm = Pattern.compile("<v>([^<]*)</v>").matcher(body);
                    if (vm.find()) {
                        val = unxml(vm.group(1));
                        // For a shared-string cell, <v>3</v> is replaced by entry 3. An index that
                        // is out of range or not a number leaves the raw digits.
                        if (attrs.contains("t=\"s\"")) {
                            try { int idx = Integer.parseInt(val.trim()); if (idx >= 0 && idx < ss.size()) val = ss.get(idx); }
                            catch (Exception ignored) {}
                        }
                    }
                }
                if (sb.length() > 0) sb.append("  ");
                sb.append(val);
            }
            if (sb.length() > 0) out.add(sb.toString());
        }
        return out;
    }

    // ---- 云盘 ----
    static String srv(Context c) {
        return c.getSharedPreferences("cfg", Context.MODE_PRIVATE).getString("srv", "");
    }
    /**
     * Trims the address and strips every trailing slash, so " base// " becomes "base" and the
     * "/api/..." paths join with a single slash.
     */
    static void setSrv(Context c, String s) {
        if (s == null) s = "";
        s = s.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        c.getSharedPreferences("cfg", Context.MODE_PRIVATE).edit().putString("srv", s).apply();
    }

    /**
     * Reads the whole response body as UTF-8. HttpURLConnection throws from getInputStream for
     * error status codes, so those reach the caller as exceptions.
     */
    static String httpText(HttpURLConnection cn) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        InputStream in = cn.getInputStream();
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        in.close();
        return new String(bo.toByteArray(), "UTF-8");
    }

    /** 云盘文件列表：[{name,url,size}] */
    static List<String[]> cloudList(Context c) throws Exception {
        String s = srv(c);
        if (s.isEmpty()) throw new Exception("没设置服务器");
        HttpURLConnection cn = (HttpURLConnection) new URL(s + "/api/list").openConnection();
        cn.setConnectTimeout(8000); cn.setReadTimeout(20000);
        JSONObject j = new JSONObject(httpText(cn));
        JSONArray a = j.optJSONArray("files");
        List<String[]> out = new ArrayList<>();
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            out.add(new String[]{o.optString("name"), o.optString("url"), String.valueOf(o.optLong("size"))});
        }
        return out;
    }

    /** 上传本地文件到云盘，返回下载地址 */
    static String uploadCloud(Context c, File f, String name) throws Exception {
        String s = srv(c);
        if (s.isEmpty()) throw new Exception("没设置服务器");
        // The multipart boundary comes from the current millis. The name is put into the part
        // headers as it is.
        String b = "----ss" + System.currentTimeMillis();
        HttpURLConnection cn = (HttpURLConnection) new URL(s + "/api/upload").openConnection();
        cn.setConnectTimeout(10000); cn.setReadTimeout(180000);
        cn.setDoOutput(true); cn.setRequestMethod("POST");
        cn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (OutputStream os = cn.getOutputStream()) {
            // Sends three parts in order: pub set to 1, the display name, then the file bytes.
            os.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"pub\"\r\n\r\n1\r\n").getBytes("UTF-8"));
            os.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\n" + name + "\r\n").getBytes("UTF-8"));
            os.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            try (FileInputStream fi = new FileInputStream(f)) {
                byte[] buf = new byte[16384]; int r;
                while ((r = fi.read(buf)) > 0) os.write(buf, 0, r);
            }
            // The closing boundary ends with two dashes, as multipart requires.
            os.write(("\r\n--" + b + "--\r\n").getBytes("UTF-8"));
        }
        int code = cn.getResponseCode();
        // Only status 200 is accepted. Success also needs "ok" to be true in the JSON reply, and
        // the "msg" value, if any, becomes the error text.
        if (code != 200) throw new Exception("HTTP " + code);
        JSONObject j = new JSONObject(httpText(cn));
        if (!j.optBoolean("ok")) throw new Exception(j.optString("msg", "上传失败"));
        return j.optString("url");
    }

    /** 下载云盘文件到缓存。失败抛异常 */
    static File downloadCloud(Context c, String url) throws Exception {
        HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
        cn.setConnectTimeout(10000); cn.setReadTimeout(180000);
        String name = url.substring(url.lastIndexOf('/') + 1);
        try { name = URLDecoder.decode(name, "UTF-8"); } catch (Exception ignored) {}
        // Cut again after decoding because the decoded segment can itself contain '/'.
        name = name.substring(name.lastIndexOf('/') + 1);
        // Keeps the last 40 characters so that the extension survives.
        if (name.length() > 40) name = name.substring(name.length() - 40);
        File out = new File(c.getCacheDir(), "c_" + System.currentTimeMillis() + "_" + name);
        InputStream in = cn.getInputStream();
        FileOutputStream fo = new FileOutputStream(out);
        byte[] buf = new byte[16384]; int n;
        while ((n = in.read(buf)) > 0) fo.write(buf, 0, n);
        in.close(); fo.close();
        // A body shorter than 10 bytes counts as a failed download.
        if (out.length() < 10) throw new Exception("下载失败");
        return out;
    }

    /**
     * Returns the provider's display name. It returns null when the column is missing or the query
     * fails, and the cursor is always closed.
     */
    static String displayName(Context c, Uri u) {
        Cursor cur = null;
        try {
            cur = c.getContentResolver().query(u, null, null, null, null);
            if (cur != null && cur.moveToFirst()) {
                int ix = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (ix >= 0) return cur.getString(ix);
            }
        } catch (Exception ignored) {
        } finally {
            if (cur != null) cur.close();
        }
        return null;
    }

    // ---- 离线缓存：页图存在 files/offline/<id>/ ----
    static File offlineDir(Context c) { return new File(c.getFilesDir(), "offline"); }

    /**
     * Cache path files/offline/<deckId>/<idx>.jpg, so each deck's pages share one directory.
     */
    static File offlineFile(Context c, Deck d, int idx) {
        return new File(new File(offlineDir(c), d.id), idx + ".jpg");
    }

    /** 把页图存进离线缓存（已有同样大小的就跳过），先写 .tmp 再改名 */
    static void saveOffline(Context c, Deck d, int idx, byte[] data) {
        try {
            File f = offlineFile(c, d, idx);
            if (f.exists() && f.length() == data.length) return;
            f.getParentFile().mkdirs();
            File t = new File(f.getPath() + ".tmp");
            FileOutputStream fo = new FileOutputStream(t);
            fo.write(data); fo.close();
            // If the rename fails, the temp file is removed and any older f is left in place.
            if (!t.renameTo(f)) t.delete();
        } catch (Exception ignored) {}
    }

    /** 删掉这一份的整个离线缓存 */
    static void dropOffline(Context c, Deck d) {
        // Deletes the files directly inside the deck's directory and then the directory itself.
        File dir = new File(offlineDir(c), d.id);
        File[] fs = dir.listFiles();
        if (fs != null) for (File f : fs) f.delete();
        dir.delete();
    }

    /**
     * Copies byte for byte using a 64 KB buffer.
     */
    static void copyFile(File from, File to) throws Exception {
        try (FileInputStream in = new FileInputStream(from); FileOutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }

    /**
     * Removes the first deck with a matching id from a freshly loaded list. It then deletes the
     * image files, the backup and the offline cache of the passed deck d, and saves. Deleting b1
     * does not last, because the next load adds it back.
     */
    static void delete(Context c, Deck d) {
        List<Deck> all = load(c);
        for (int i = 0; i < all.size(); i++) if (all.get(i).id.equals(d.id)) { all.remove(i); break; }
        // Only kind 2 slides have files. The bin: paths of b1 name no real file, so deleting them
        // does nothing.
        for (Deck.Slide s : d.slides) if (s.kind == 2 && !s.path.isEmpty()) new File(s.path).delete();
        if (d.src != null && !d.src.isEmpty()) new File(d.src).delete();
        dropOffline(c, d);
        save(c, all);
    }

    /**
     * Renames every stored deck with that id. The list is saved even when no deck matched.
     */
    static void rename(Context c, Deck d, String name) {
        List<Deck> all = load(c);
        for (Deck x : all) if (x.id.equals(d.id)) x.name = name;
        save(c, all);
    }
}
