/*
 * Drives the home screen: it lists the decks returned by Store.load, opens one in PreviewActivity
 * on tap, and offers save, share, upload, format conversion, rename and delete on long press.
 * Files come in from the system document picker (onActivityResult) or from other apps through
 * ACTION_VIEW (handleView), and both routes end in runImport or runImportPpt. Importing,
 * exporting, downloading and uploading run on a plain new Thread and reach the UI only through
 * runOnUiThread. The adapter reads only the decks field, so after any change the code reloads it
 * from Store, then calls notifyDataSetChanged and refreshSub.
 */
package com.valrerex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MainActivity extends Activity {

    /**
     * Request codes for startActivityForResult. onActivityResult ignores any result whose code is
     * not one of these four, and uses the code to choose the importer.
     */
    static final int REQ_PICK_IMG = 11;
    static final int REQ_PICK_PDF = 12;
    static final int REQ_PICK_PPT = 13;
    static final int REQ_PICK_DOC = 14;

    /**
     * Replaced whole by Store.load after each import, rename and delete, and on resume. The
     * adapter reads this field on every call, so reassigning it and then calling
     * notifyDataSetChanged refreshes the list.
     */
    private List<Deck> decks = new ArrayList<>();
    private BaseAdapter adapter;
    private TextView sub;

    /**
     * Order matters here: decks must be loaded before the adapter is set and before handleView
     * runs, and sub must be found before refreshSub writes to it.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_main);
        getWindow().setStatusBarColor(0xFFFFFFFF);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        decks = Store.load(this);
        // 启动时先把第一页的图片交给缓存预热
        warmFirstPage();
        sub = findViewById(R.id.sub);

        ListView list = findViewById(R.id.list);
        // Row views are recycled: a non-null convertView is reused and only its texts are
        // rewritten. The item id is the position, so it matches an index in decks.
        adapter = new BaseAdapter() {
            public int getCount() { return decks.size(); }
            public Object getItem(int i) { return decks.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View v, ViewGroup p) {
                if (v == null) v = getLayoutInflater().inflate(R.layout.row_deck, p, false);
                Deck d = decks.get(i);
                ((TextView) v.findViewById(R.id.name)).setText(d.name);
                ((TextView) v.findViewById(R.id.meta))
                        .setText(d.slides.size() + " 页 · " + d.uploader + " · " + d.date);
                return v;
            }
        };
        list.setAdapter(adapter);
        // Passes the tapped position as the index extra, which refers to the order of decks as
        // loaded here.
        list.setOnItemClickListener((p, v, pos, id) -> {
            Intent it = new Intent(this, PreviewActivity.class);
            it.putExtra("index", pos);
            startActivity(it);
        });
        list.setOnItemLongClickListener((p, v, pos, id) -> { menu(pos); return true; });

        findViewById(R.id.importBtn).setOnClickListener(v -> importMenu());
        findViewById(R.id.cloudBtn).setOnClickListener(v -> cloud());
        refreshSub();
        // 别的应用点文件进来. A recreated activity (b not null) imported its intent's file before.
        if (b == null) handleView(getIntent());
    }

    /**
     * When the activity is already running, a new ACTION_VIEW intent arrives here. setIntent keeps
     * getIntent current before the file is routed.
     */
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i); setIntent(i); handleView(i);
    }

    /** 接住别的应用用 ACTION_VIEW 打开的文件：按 MIME 或扩展名分给 PDF / PPTX / 文档导入，
     *  其余的弹个提示。 */
    private void handleView(Intent i) {
        // The MIME type is used when present, but the file name is checked as well, so a file with
        // a generic or missing type can still match. The name comes from Store.displayName and
        // falls back to the last URI path segment. When both are null, lower is empty and only the
        // type can match.
        if (i == null) return;
        if (!Intent.ACTION_VIEW.equals(i.getAction())) return;
        Uri uri = i.getData();
        if (uri == null) return;
        String type = i.getType();
        String name = Store.displayName(this, uri);
        if (name == null || name.trim().isEmpty()) name = uri.getLastPathSegment();
        String lower = name == null ? "" : name.toLowerCase();
        // Checks run in the order PDF, PPTX, then text and office documents. For example, a null
        // type with the name Notes.MD becomes notes.md and goes to importDoc.
        if ("application/pdf".equals(type) || lower.endsWith(".pdf")) {
            runImport(() -> Store.importPdf(this, uri));
        } else if ((type != null && type.contains("presentationml")) || lower.endsWith(".pptx")) {
            // PPTX import takes its own path, with a page-by-page progress dialog.
            runImportPpt(uri);
        } else if (lower.endsWith(".txt") || lower.endsWith(".csv") || lower.endsWith(".md")
                || lower.endsWith(".log") || lower.endsWith(".json") || lower.endsWith(".docx")
                || lower.endsWith(".xlsx")
                || (type != null && (type.startsWith("text/")
                        || type.contains("wordprocessingml") || type.contains("spreadsheetml")))) {
            runImport(() -> Store.importDoc(this, uri));
        } else {
            // 图片/视频/未知一律不收
            Toast.makeText(this, "不支持这种文件", Toast.LENGTH_SHORT).show();
        }
    }

    /** 第一份文档的第一页若是图片页，先请求缓存加载它。 */
    private void warmFirstPage() {
        // Returns at once when the store is empty or the first deck has no slides, so a start with
        // no data skips this step.
        if (decks.isEmpty() || decks.get(0).slides.isEmpty()) return;
        Deck.Slide s = decks.get(0).slides.get(0);
        // Only a slide with kind 2 and a non-null path is requested. The empty callback means
        // nothing happens when loading finishes.
        if (s.kind != 2 || s.path == null) return;
        PageCache.request(s.path, () -> {});
    }

    /**
     * Reloading here picks up changes made while another activity, such as PreviewActivity, was in
     * front.
     */
    @Override protected void onResume() { super.onResume(); decks = Store.load(this); adapter.notifyDataSetChanged(); refreshSub(); }

    private void refreshSub() { sub.setText("最近文档 · " + decks.size() + " 个"); }

    /**
     * The dialog index maps to an action by its position in the label array, and any index past 6
     * deletes. Index 0 and index 1 both call save, but index 1 also opens the share sheet.
     */
    private void menu(int pos) {
        Deck d = decks.get(pos);
        new AlertDialog.Builder(this)
                .setItems(new String[]{"下载到手机", "转发文件", "上传到云", "转为 PDF", "转为 PPTX", "导出表格 CSV", "重命名", "删除"}, (x, w) -> {
                    if (w == 0) save(d, false);
                    else if (w == 1) save(d, true);
                    else if (w == 2) uploadDeck(d);
                    else if (w == 3) convert(d, "pdf");
                    else if (w == 4) convert(d, "pptx");
                    else if (w == 5) convert(d, "csv");
                    else if (w == 6) rename(d);
                    else confirmDelete(d);
                }).show();
    }

    // ── 云端 ─────────────────────────────────────────────────────────
    /** 远端列表。取回来的事不在主线程做。 */
    private void cloud() {
        // With no server address stored, the user is asked for one first. askSrv calls cloud again
        // after saving, so saving an empty address reopens the same dialog.
        if (Store.srv(this).isEmpty()) { askSrv(); return; }
        Toast.makeText(this, "正在读云端列表…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                // The network call stays on this worker thread, and only the result or error text
                // is posted back. A null exception message is replaced by the exception's simple
                // class name.
                List<String[]> rows = Store.cloudList(this);
                runOnUiThread(() -> showCloud(rows));
            } catch (Throwable e) {
                String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                runOnUiThread(() -> Toast.makeText(this, "连不上：" + m, Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void askSrv() {
        EditText et = new EditText(this);
        et.setHint("https://你的服务器地址");
        et.setText(Store.srv(this));
        new AlertDialog.Builder(this).setTitle("服务器地址")
                .setMessage("填你后端站的地址，例如 https://files.abc.com")
                .setView(et)
                .setPositiveButton("保存", (d, w) -> { Store.setSrv(this, et.getText().toString()); cloud(); })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Each row is read as the name at index 0, a key at index 1 that is passed to
     * Store.downloadCloud, and a byte size at index 2.
     */
    private void showCloud(List<String[]> rows) {
        if (rows.isEmpty()) { Toast.makeText(this, "服务器上还没有文件", Toast.LENGTH_SHORT).show(); return; }
        String[] labels = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            // A size that fails to parse shows as 0. Integer division rounds down, so 2047 bytes
            // gives 1 KB and 500 bytes gives 0 KB.
            long sz = 0; try { sz = Long.parseLong(rows.get(i)[2]); } catch (Exception ignore) {}
            labels[i] = rows.get(i)[0] + "　" + (sz / 1024) + " KB";
        }
        new AlertDialog.Builder(this).setTitle("云端文件")
                .setItems(labels, (d, w) -> cloudItem(rows.get(w)))
                .setNeutralButton("换地址", (d, w) -> askSrv())
                .show();
    }

    /**
     * The check order differs from the label order: index 1 forwards, index 0 plays, and anything
     * else saves. Play and save go through runImport, so they run off the UI thread and reload the
     * deck list afterwards; forwarding does neither.
     */
    private void cloudItem(String[] r) {
        new AlertDialog.Builder(this).setTitle(r[0])
                .setItems(new String[]{"直接放映 / 打开", "转发到微信", "下载到手机"}, (d, w) -> {
                    if (w == 1) forwardCloud(r);
                    else if (w == 0) runImport(() -> playCloud(r));
                    else runImport(() -> saveCloud(r));
                }).show();
    }

    /** 直接转发：下载 → 落进「下载」 → 系统分享面板。 */
    private void forwardCloud(String[] r) {
        // Uses its own thread rather than runImport because it ends in the share sheet, not a deck
        // import. The file is first saved to Downloads, and the uri that call returns is the one
        // shared.
        Toast.makeText(this, "正在下载…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                File f = Store.downloadCloud(this, r[1]);
                String mime = mimeOf(r[0]);
                Uri u = Exporter.saveDownloads(this, f, r[0], mime);
                runOnUiThread(() -> share(u, r[0], mime));
            } catch (Throwable e) {
                String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                runOnUiThread(() -> Toast.makeText(this, "转发失败：" + m, Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Runs on runImport's worker thread, and the returned text becomes the toast. The uri from
     * saveDownloads is not used here.
     */
    private String saveCloud(String[] r) throws Exception {
        File f = Store.downloadCloud(this, r[1]);
        String mime = mimeOf(r[0]);
        Exporter.saveDownloads(this, f, r[0], mime);
        return "已存到 下载/演示放映";
    }

    /**
     * The file is always downloaded before its extension is checked, so an .apk is fetched and
     * then refused. The name is lowercased with Locale.ROOT, so SLIDES.PPTX matches .pptx. Image
     * names become a one-element list for importImages, PPTX import gets a null progress callback,
     * and anything unmatched falls through to importDoc.
     */
    private String playCloud(String[] r) throws Exception {
        File f = Store.downloadCloud(this, r[1]);
        String ext = r[0].toLowerCase(java.util.Locale.ROOT);
        Uri u = Uri.fromFile(f);
        if (ext.endsWith(".pdf")) return Store.importPdf(this, u);
        if (ext.endsWith(".pptx")) return Store.importPptx(this, u, null);
        if (ext.endsWith(".apk")) return "APK 不能放映";
        if (ext.endsWith(".png") || ext.endsWith(".jpg") || ext.endsWith(".jpeg") || ext.endsWith(".webp")) {
            List<Uri> one = new ArrayList<>(); one.add(u);
            return Store.importImages(this, one);
        }
        return Store.importDoc(this, u);
    }

    // ── 格式互转 ─────────────────────────────────────────────────────
    /** 按目标格式导出到缓存，再存进「下载」并弹出分享。 */
    private void convert(Deck d, String fmt) {
        // The dialog cannot be cancelled. It is dismissed on the UI thread on both the success
        // path and the failure path.
        android.app.ProgressDialog pd = new android.app.ProgressDialog(this);
        pd.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在转换…");
        pd.setMax(100); pd.setCancelable(false); pd.show();
        new Thread(() -> {
            try {
                // The temporary file sits in the cache dir, named from the deck id and the format;
                // id 7 with pdf gives conv_7.pdf. The file each exporter returns is the one saved
                // to Downloads.
                File tmp = new File(getCacheDir(), "conv_" + d.id + "." + fmt);
                File out;
                if ("csv".equals(fmt))    out = Exporter.exportCsv(d, tmp);
                else if ("pptx".equals(fmt)) out = Exporter.exportPptx(this, d, tmp, (x, t) -> runOnUiThread(() -> {
                    if (!pd.isShowing()) return;
                    if (t > pd.getMax()) pd.setMax(t);
                    pd.setProgress(x);
                    pd.setMessage("正在写第 " + x + " / " + t + " 页…");}));
                else                      out = Exporter.exportPdf(this, d, tmp, (x, t) -> runOnUiThread(() -> {
                    if (!pd.isShowing()) return;
                    if (t > pd.getMax()) pd.setMax(t);
                    pd.setProgress(x);
                    pd.setMessage("正在写第 " + x + " / " + t + " 页…");}));
                // The download name is the sanitized deck name plus the format, and mimeOf derives
                // the type from that name, so csv gets application/octet-stream.
                String name = Exporter.safeName(d.name) + "." + fmt;
                String mime = mimeOf(name);
                Uri u = Exporter.saveDownloads(this, out, name, mime);
                runOnUiThread(() -> {
                    pd.dismiss();
                    Toast.makeText(this, "已存到「下载/演示放映」：" + name, Toast.LENGTH_LONG).show();
                    share(u, name, mime);
                });
            } catch (Throwable e) {
                String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                runOnUiThread(() -> { pd.dismiss(); Toast.makeText(this, "转换失败：" + m, Toast.LENGTH_LONG).show(); });
            }
        }).start();
    }

    // ── 上传 ─────────────────────────────────────────────────────────
    /** 上传原文件。没有原文件的记录只能让用户先导出一份。 */
    private void uploadDeck(Deck d) {
        // Only a deck whose src path names an existing file can be uploaded. A null, empty or
        // missing src stops here with a hint to export first.
        if (Store.srv(this).isEmpty()) { askSrv(); return; }
        File src = (d.src == null || d.src.isEmpty()) ? null : new File(d.src);
        if (src == null || !src.exists()) {
            Toast.makeText(this, "这个文件没留原文件；先用「下载到手机」导出一份再传", Toast.LENGTH_LONG).show();
            return;
        }
        // 文档名加上原文件的扩展名
        final String upName = d.name + extOf(src.getName());
        Toast.makeText(this, "正在上传…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                // For example, deck Q3 with the source file a1b2.pptx uploads as Q3.pptx. The text
                // Store.uploadCloud returns is shown unchanged in the toast.
                String msg = Store.uploadCloud(this, src, upName);
                runOnUiThread(() -> Toast.makeText(this, "已上传：" + msg, Toast.LENGTH_LONG).show());
            } catch (Throwable e) {
                String m = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                runOnUiThread(() -> Toast.makeText(this, "上传失败：" + m, Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private String extOf(String name) {
        // Returns the extension including the dot, but only when the dot comes after the first
        // character. report.v2.pptx gives .pptx, while .hidden and README both give an empty
        // string.
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(dot) : "";
    }

    private String mimeOf(String name) {
        // Matching is by lowercased suffix, so Deck.PDF maps to application/pdf. csv, webp and any
        // unlisted name fall back to application/octet-stream.
        String n = name.toLowerCase(java.util.Locale.ROOT);
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".pptx")) return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        if (n.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (n.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".txt")) return "text/plain";
        if (n.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    // ── 保存 / 分享 ──────────────────────────────────────────────────
    /** 存到「下载」里的文件夹「演示放映」，需要时再弹出分享。 */
    private void save(Deck d, boolean share) {
        // 有原文件就转存原文件，否则导出 PDF
        File src = (d.src == null || d.src.isEmpty()) ? null : new File(d.src);
        // native_ is true only when the deck's src file still exists. A .pptx source is copied as
        // it is. Every other case uses a .pdf name and type, and a PDF is actually rendered only
        // when no source file exists.
        boolean native_ = src != null && src.exists();
        final String mime; final String ext;
        if (native_ && src.getName().toLowerCase().endsWith(".pptx")) {
            ext = ".pptx"; mime = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        } else { ext = ".pdf"; mime = "application/pdf"; }
        final String fname = Exporter.safeName(d.name) + ext;

        android.app.ProgressDialog pd = new android.app.ProgressDialog(this);
        pd.setCancelable(false);
        pd.setMessage("正在准备文件…");
        if (!native_) {
            pd.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
            // The progress bar is shown only when rendering. Its maximum is at least 1, so a deck
            // with no slides still has a valid range, and each callback with a positive total
            // resets it.
            pd.setMax(Math.max(1, d.slides.size()));
            pd.setProgress(0);
        }
        pd.show();

        new Thread(() -> {
            // Rendering writes to cache/shared under the final file name. mkdirs creates the
            // folder on first use, and the temp copy is deleted once it has been saved to
            // Downloads.
            File tmp = new File(new File(getCacheDir(), "shared"), fname);
            try {
                Uri u;
                if (native_) {
                    u = Exporter.saveDownloads(this, src, fname, mime);
                } else {
                    tmp.getParentFile().mkdirs();
                    Exporter.exportPdf(this, d, tmp, (x, t) -> runOnUiThread(() -> {
                        // Callbacks that arrive after the activity starts finishing, or after the
                        // dialog has closed, are dropped.
                        if (isFinishing() || !pd.isShowing()) return;
                        if (t > 0) pd.setMax(t);
                        pd.setProgress(x);
                        pd.setMessage("正在导出 第 " + x + " / " + t + " 页");
                    }));
                    u = Exporter.saveDownloads(this, tmp, fname, mime);
                    tmp.delete();
                }
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    pd.dismiss();
                    Toast.makeText(this, "已保存到 下载/演示放映/" + fname, Toast.LENGTH_LONG).show();
                    if (share) share(u, fname, mime);
                });
            } catch (Throwable t) {
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    pd.dismiss();
                    // Failures show only the exception's class name, not its message.
                    Toast.makeText(this, "保存失败：" + t.getClass().getSimpleName(), Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * The uri goes both into EXTRA_STREAM and into ClipData because FLAG_GRANT_READ_URI_PERMISSION
     * covers the uris held in ClipData. Any failure, including no app able to take the intent,
     * becomes a short toast instead of a crash.
     */
    private void share(Uri u, String fname, String mime) {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType(mime);
            i.putExtra(Intent.EXTRA_STREAM, u);
            // uri 同时放进 EXTRA_STREAM 和 ClipData，并授予读取权限
            i.setClipData(android.content.ClipData.newUri(getContentResolver(), fname, u));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, "转发文件"));
        } catch (Throwable t) {
            Toast.makeText(this, "没有可用的转发应用", Toast.LENGTH_SHORT).show();
        }
    }

    private void rename(Deck d) {
        // The cursor is placed at the end of the current name. Input that is blank after trimming
        // is ignored. Otherwise the list reloads, and the count label is left alone because a
        // rename does not change the count.
        EditText et = new EditText(this); et.setText(d.name); et.setSelection(d.name.length());
        new AlertDialog.Builder(this).setTitle("重命名").setView(et)
                .setPositiveButton("确定", (x, w) -> {
                    String n = et.getText().toString().trim();
                    if (!n.isEmpty()) { Store.rename(this, d, n); decks = Store.load(this); adapter.notifyDataSetChanged(); }
                }).setNegativeButton("取消", null).show();
    }

    private void confirmDelete(Deck d) {
        // After a delete, both the list and the count label are refreshed, since the number of
        // decks drops by one.
        new AlertDialog.Builder(this)
                .setMessage("删除「" + d.name + "」？删除后不可恢复。")
                .setPositiveButton("删除", (x, w) -> { Store.delete(this, d); decks = Store.load(this); adapter.notifyDataSetChanged(); refreshSub(); })
                .setNegativeButton("取消", null).show();
    }

    // ── 导入 ─────────────────────────────────────────────────────────
    private void importMenu() {
        // The label position selects the picker: 0 for PPTX, 1 for PDF, 2 for documents, and
        // anything else for images.
        new AlertDialog.Builder(this)
                .setItems(new String[]{"PPT（.pptx）", "PDF（一页一张）", "文档（TXT / CSV / DOCX / XLSX）", "图片（一张一页）"}, (d, w) -> {
                    if (w == 0) pickPpt();
                    else if (w == 1) pick("application/pdf", REQ_PICK_PDF);
                    else if (w == 2) pickDoc();
                    else pick("image/*", REQ_PICK_IMG);
                }).show();
    }

    private void pickPpt() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // The wildcard type opens the picker to all files, and EXTRA_MIME_TYPES then limits it to
        // the listed types.
        i.setType("*/*");
        // 也收标成 octet-stream 的 .pptx
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "application/octet-stream"});
        startActivityForResult(i, REQ_PICK_PPT);
    }

    private void pickDoc() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        // Same pattern as pickPpt. octet-stream is included so files with a generic type can be
        // picked, and importDoc then handles whatever arrives.
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "text/plain", "text/csv", "text/comma-separated-values", "text/markdown",
                "application/json",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "application/octet-stream" });
        startActivityForResult(i, REQ_PICK_DOC);
    }

    private void pick(String mime, int req) {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mime);
        // Only the image picker allows multiple selection; the PDF picker returns a single uri.
        if (req == REQ_PICK_IMG) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(i, req);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled picks, empty results and unknown request codes all stop here without any
        // import.
        if (res != RESULT_OK || data == null) return;
        if (req != REQ_PICK_IMG && req != REQ_PICK_PDF && req != REQ_PICK_PPT && req != REQ_PICK_DOC) return;
        List<Uri> uris = new ArrayList<>();
        // Multi-select results arrive as ClipData, so that is read first, and a single pick uses
        // getData. PPT, PDF and document imports use only the first uri, while images pass the
        // whole list; three picked photos become one importImages call.
        if (data.getClipData() != null) {
            for (int k = 0; k < data.getClipData().getItemCount(); k++)
                uris.add(data.getClipData().getItemAt(k).getUri());
        } else if (data.getData() != null) uris.add(data.getData());
        if (uris.isEmpty()) return;

        if (req == REQ_PICK_PPT) runImportPpt(uris.get(0));
        else if (req == REQ_PICK_PDF) runImport(() -> Store.importPdf(this, uris.get(0)));
        else if (req == REQ_PICK_DOC) runImport(() -> Store.importDoc(this, uris.get(0)));
        else runImport(() -> Store.importImages(this, uris));
    }

    /** 导入 .pptx，带逐页进度的弹窗；进度回调从后台线程切回主线程刷新。 */
    private void runImportPpt(Uri uri) {
        // The callback is created here on the UI thread but is called from the worker thread
        // inside importPptx, so every update is posted back to the UI thread.
        android.app.ProgressDialog pd = new android.app.ProgressDialog(this);
        pd.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        pd.setMessage("正在读取 PPT…");
        pd.setMax(100);
        pd.setCancelable(false);
        pd.show();
        Store.Prog cb = (x, t) -> runOnUiThread(() -> {
            if (!pd.isShowing()) return;   // 已经关了的弹窗不许乱刷
            // A total of zero or less counts as unknown, and only the message changes. With a
            // total, the maximum is raised when needed: a total of 150 lifts it from 100 to 150,
            // while a total of 12 leaves it at 100.
            if (t <= 0) pd.setMessage("正在解析页面…");
            else {
                if (t > pd.getMax()) pd.setMax(t);
                pd.setProgress(x);
                pd.setMessage("正在转换第 " + x + " / " + t + " 页…");
            }
        });
        new Thread(() -> {
            String msg;
            // Any Throwable becomes a failure message naming its class, so the dialog is always
            // dismissed. The reload afterwards makes the newly imported deck appear in the list.
            try { msg = Store.importPptx(this, uri, cb); }
            catch (Throwable t) { msg = "导入失败：" + t.getClass().getSimpleName(); }
            final String r = msg;
            runOnUiThread(() -> {
                if (isFinishing()) return;
                pd.dismiss();
                decks = Store.load(this); adapter.notifyDataSetChanged(); refreshSub();
                Toast.makeText(this, r, Toast.LENGTH_LONG).show();
            });
        }).start();
    }

    /**
     * Shared by every import except PPTX, and by cloud play and save. fn runs on a new thread, and
     * the string it returns is shown as the toast after the deck list reloads.
     */
    private void runImport(Callable<String> fn) {
        android.app.ProgressDialog pd = new android.app.ProgressDialog(this);
        pd.setMessage("正在导入…"); pd.setCancelable(false); pd.show();
        new Thread(() -> {
            String msg;
            // 连 Error 一起接住，弹窗才总能关掉
            try { msg = fn.call(); }
            catch (Throwable t) { msg = "导入失败：" + t.getClass().getSimpleName(); }
            final String r = msg;
            runOnUiThread(() -> {
                // 界面已在退出就不再刷新
                if (isFinishing()) return;
                pd.dismiss();
                decks = Store.load(this); adapter.notifyDataSetChanged(); refreshSub();
                Toast.makeText(this, r, Toast.LENGTH_SHORT).show();
            });
        }).start();
    }
}
