/*
 * Reads a .pptx package held in a ZipFile into a PptxModel. run sets up a namespace-aware DOM
 * builder, reads the slide size from presentation.xml and the theme colour scheme, then resolves
 * the slide order through the presentation relationships and parses each slide part. Each slide's
 * shape tree goes through addShapes, which hands elements to parseSp, parsePic, parseLine and
 * parseTable and recurses into groups with an accumulated offset and scale, so every shape ends up
 * in slide EMU coordinates. Text bodies go through readBody, and every colour passes through
 * colorIn, which reads the theme map, so readTheme must run before any slide is parsed. The zip,
 * builder, slide size and theme are per-instance state, so each PptxParser serves a single run.
 */
package com.valrerex.app;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Minimal .pptx (OOXML) reader. Turns the shape tree of each slide into
 * neutral model objects. Shapes either carry explicit geometry (a:off/a:ext
 * on the PowerPoint canvas) or, failing that, fall back to a placeholder
 * position estimated from the slide size. Each part is parsed straight out
 * of the zip.
 */
public class PptxParser {

    /**
     * Relationship namespace used to read r:id and r:embed by namespace; callers fall back to the
     * literal prefixed attribute name when the namespaced lookup returns an empty string.
     */
    static final String R_NS =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships";

    /**
     * Package being read, set at the start of run and used by doc, readRels and the numbered-slide
     * probe, so none of them work before run.
     */
    private ZipFile zip;
    /**
     * Built once in run and reused for every part of the package.
     */
    private DocumentBuilder db;

    /** theme color name (dk1, lt1, accent1, ...) -> 0xAARRGGBB */
    private final Map<String, Integer> theme = new HashMap<String, Integer>();

    /** slide canvas size in EMU (defaults to 13.33" x 7.5", 16:9) */
    private float slideW = 12192000f;
    private float slideH = 6858000f;

    /**
     * Always closes the zip, even when parsing throws; image paths in the returned model are entry
     * names, not loaded data.
     */
    public static PptxModel parse(File file) throws Exception {
        ZipFile zf = new ZipFile(file);
        try {
            return parse(zf);
        } finally {
            zf.close();
        }
    }

    /**
     * Leaves the zip open for the caller to close. A fresh parser per call keeps the theme and
     * slide size of one deck from leaking into the next.
     */
    public static PptxModel parse(ZipFile zip) throws Exception {
        return new PptxParser().run(zip);
    }

    PptxModel run(ZipFile zf) throws Exception {
        this.zip = zf;
        // Doctype declarations are refused and entity references are not expanded; each setting is
        // wrapped on its own so a parser implementation lacking the feature is still used instead
        // of failing.
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        try { f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); }
        catch (Exception ignored) {}
        try { f.setExpandEntityReferences(false); }
        catch (Exception ignored) {}
        db = f.newDocumentBuilder();

        PptxModel model = new PptxModel();

        // presentation.xml is required: doc throws FileNotFoundException when it is absent, and
        // the whole run fails.
        Document pres = doc("ppt/presentation.xml");
        Element sz = child(pres.getDocumentElement(), "sldSz");
        if (sz != null) {
            // num keeps the 16:9 default when cx or cy is missing or not a number; the size is
            // read before any slide so placeholder estimates use the real canvas.
            slideW = num(sz.getAttribute("cx"), slideW);
            slideH = num(sz.getAttribute("cy"), slideH);
        }
        model.width = Math.round(slideW);
        model.height = Math.round(slideH);

        // Must precede slide parsing, because schemeClr colours are looked up in the map this
        // fills.
        readTheme();

        // slide order follows sldIdLst in presentation.xml
        Map<String, String> prels = readRels("ppt/_rels/presentation.xml.rels");
        List<String> slidePaths = new ArrayList<String>();
        Element sldIds = child(pres.getDocumentElement(), "sldIdLst");
        if (sldIds != null) {
            for (Element sid : kids(sldIds, "sldId")) {
                // An id with no matching relationship is dropped silently, so the deck keeps its
                // order but loses that slide.
                String rid = attrNS(sid, R_NS, "id");
                if (rid.isEmpty()) rid = sid.getAttribute("r:id");
                String target = prels.get(rid);
                // Targets are relative to ppt/, e.g. slides/slide2.xml becomes
                // ppt/slides/slide2.xml.
                if (target != null) slidePaths.add(normalize("ppt", target));
            }
        }
        // no usable slide list: fall back to numbered slide parts
        if (slidePaths.isEmpty()) {
            // Probes slide1.xml, slide2.xml and so on, stopping at the first missing number, so a
            // gap in the numbering hides all later slides.
            for (int i = 1; ; i++) {
                String p = "ppt/slides/slide" + i + ".xml";
                if (zip.getEntry(p) == null) break;
                slidePaths.add(p);
            }
        }

        for (String sp : slidePaths) {
            PptxModel.Slide slide;
            try {
                // A slide that throws is replaced by an empty Slide, so slide indexes stay aligned
                // with the deck order.
                slide = parseSlide(sp);
            } catch (Exception e) {
                // one malformed slide should not lose the whole deck
                slide = new PptxModel.Slide();
            }
            model.slides.add(slide);
        }
        return model;
    }

    private PptxModel.Slide parseSlide(String path) throws Exception {
        Document d = doc(path);
        PptxModel.Slide slide = new PptxModel.Slide();
        Element root = d.getDocumentElement();

        // solidFill wins over gradFill; for a gradient colorIn returns the first colour it finds
        // in document order. A result of 0 means nothing resolved, so slide.bg keeps its default.
        Element cSld = child(root, "cSld");
        Element bg = child(cSld, "bg");
        if (bg != null) {
            Element bgPr = child(bg, "bgPr");
            if (bgPr != null) {
                Element fill = child(bgPr, "solidFill");
                if (fill == null) fill = child(bgPr, "gradFill");
                int c = colorIn(fill);
                if (c != 0) slide.bg = c;
            }
        }

        Element spTree = cSld == null ? null : child(cSld, "spTree");
        // A slide without a shape tree keeps only its background.
        if (spTree == null) return slide;

        // Relationships come from the slide's own part, e.g. ppt/slides/_rels/slide1.xml.rels; a
        // missing part gives an empty map, so pictures keep empty frames.
        Map<String, String> rels = readRels(relsPath(path));
        // slide shapes are already in the slide's own coordinate space
        addShapes(spTree, slide.shapes, 0f, 0f, 1f, 1f, rels, path);
        return slide;
    }

    /**
     * Walks one container producing shapes mapped through (offX,offY,sx,sy),
     * so shapes inside groups are flattened to slide coordinates.
     */
    private void addShapes(Element parent, List<PptxModel.Shape> out,
                           float offX, float offY, float sx, float sy,
                           Map<String, String> rels, String slidePath) {
        // Children are visited in document order, which is the drawing order in OOXML, so out ends
        // up back to front.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element e = (Element) n;
            String name = local(e);
            try {
                if ("sp".equals(name)) {
                    PptxModel.Shape s = parseSp(e, rels);
                    // Geometry from parseSp is local to the current container; move maps it to
                    // slide space with the accumulated offset and scale.
                    move(s, offX, offY, sx, sy);
                    if (s != null) out.add(s);
                } else if ("pic".equals(name)) {
                    PptxModel.Shape s = parsePic(e, rels, slidePath);
                    move(s, offX, offY, sx, sy);
                    if (s != null) out.add(s);
                } else if ("grpSp".equals(name)) {
                    // grpSpPr: own position + child coordinate space mapping
                    float[] g = new float[]{0f, 0f, 1f, 1f, 0f, 0f, 1f, 1f}; // x y cx cy chx chy chcx chcy
                    Element gpr = child(e, "grpSpPr");
                    Element gx = gpr == null ? null : child(gpr, "xfrm");
                    if (gx != null) {
                        float[] off = pair(child(gx, "off"));
                        float[] ext = size(child(gx, "ext"));
                        float[] chOff = pair(child(gx, "chOff"));
                        float[] chExt = size(child(gx, "chExt"));
                        g = new float[]{off[0], off[1], ext[0], ext[1],
                                chOff[0], chOff[1], chExt[0], chExt[1]};
                    }
                    // Ratio of group extent to child extent; a zero child extent falls back to 1
                    // to avoid dividing by zero. Example: ext 400x200 over chExt 200x100 gives gsx
                    // = gsy = 2.
                    float gsx = g[6] == 0 ? 1 : g[2] / g[6];
                    float gsy = g[7] == 0 ? 1 : g[3] / g[7];
                    // child (chx,chy) maps to group top-left (gx,gy)
                    float nox = offX + (g[0] - g[4] * gsx) * sx;
                    float noy = offY + (g[1] - g[5] * gsy) * sy;
                    // Scales multiply through nested groups, so a grandchild is scaled by both
                    // groups' ratios.
                    addShapes(e, out, nox, noy, sx * gsx, sy * gsy, rels, slidePath);
                } else if ("graphicFrame".equals(name)) {
                    // Only frames that hold a table become shapes; any other frame content returns
                    // null and is skipped.
                    PptxModel.Shape t = parseTable(e);
                    move(t, offX, offY, sx, sy);
                    if (t != null) out.add(t);
                } else if ("cxnSp".equals(name)) {
                    PptxModel.Shape ln = parseLine(e);
                    move(ln, offX, offY, sx, sy);
                    if (ln != null) out.add(ln);
                }
            } catch (Exception ignored) {
                // a single broken shape must not sink the slide
            }
        }
    }

    /**
     * Works in place on local geometry: position is scaled then offset, size is only scaled, so x
     * 50, w 10 with offset 1000 and scale 2 becomes x 1100, w 20.
     */
    private static void move(PptxModel.Shape s, float offX, float offY, float sx, float sy) {
        if (s == null) return;
        s.x = offX + s.x * sx;
        s.y = offY + s.y * sy;
        s.w = s.w * sx;
        s.h = s.h * sy;
    }

    // ---- shapes --------------------------------------------------------

    private PptxModel.Shape parseSp(Element sp, Map<String, String> rels) {
        // Explicit xfrm wins; only shapes without one fall back to the placeholder estimate, and
        // shapes with neither are dropped.
        Element spPr = child(sp, "spPr");
        float[] g = xfrm(spPr);
        if (g == null) g = placeholder(sp);
        if (g == null) return null; // nothing to place: skip rather than guess
        PptxModel.Shape s = new PptxModel.Shape();
        // Type 0 marks an ordinary shape; parsePic, parseLine and parseTable use 1, 2 and 3.
        s.type = 0;
        s.x = g[0]; s.y = g[1]; s.w = g[2]; s.h = g[3];

        Element geom = spPr == null ? null : child(spPr, "prstGeom");
        if (geom != null) {
            String prst = geom.getAttribute("prst");
            // An empty prst attribute leaves the model's default preset untouched.
            if (!prst.isEmpty()) s.prst = prst;
        }
        if (spPr != null) {
            // noFill forces hasFill off; otherwise the fill is set only when a colour resolves, so
            // a schemeClr missing from the theme leaves the model default.
            if (child(spPr, "noFill") != null) {
                s.hasFill = false;
            } else {
                Element f = child(spPr, "solidFill");
                if (f == null) f = child(spPr, "gradFill"); // fall back to a rep color
                int c = colorIn(f);
                if (c != 0) { s.hasFill = true; s.fill = c; }
            }
            Element ln = child(spPr, "ln");
            if (ln != null) {
                int lc = colorIn(child(ln, "solidFill"));
                // A line is recorded only with a resolvable solid colour; w defaults to 12700 EMU,
                // one point.
                if (lc != 0) {
                    s.hasLine = true; s.lineColor = lc;
                    s.lineW = num(ln.getAttribute("w"), 12700);
                }
            }
        }
        Element txBody = child(sp, "txBody");
        // Text fills padding, anchor and paragraphs on this same shape.
        if (txBody != null) readBody(txBody, s);
        return s;
    }

    private PptxModel.Shape parsePic(Element pic, Map<String, String> rels, String slidePath) {
        Element spPr = child(pic, "spPr");
        float[] g = xfrm(spPr);
        // Pictures can be placeholders too; placeholder finds their ph through nvPicPr.
        if (g == null) g = placeholder(pic);
        if (g == null) return null;
        PptxModel.Shape s = new PptxModel.Shape();
        s.type = 1;
        s.x = g[0]; s.y = g[1]; s.w = g[2]; s.h = g[3];

        Element blipFill = child(pic, "blipFill");
        Element blip = blipFill == null ? null : child(blipFill, "blip");
        if (blip == null) return s; // picture with no blip: keep the empty frame
        // The embed id is resolved against the slide's folder, so ../media/image1.png from
        // ppt/slides/slide1.xml becomes ppt/media/image1.png.
        String rid = attrNS(blip, R_NS, "embed");
        if (rid.isEmpty()) rid = blip.getAttribute("r:embed");
        String target = rels.get(rid);
        if (target == null) return s;
        s.image = normalize(dir(slidePath), target);

        // srcRect: fraction (0-1) cropped from each edge
        Element sr = blipFill == null ? null : child(blipFill, "srcRect");
        if (sr != null) {
            // Values are thousandths of a percent: l = 25000 becomes 0.25, a quarter cropped from
            // the left edge.
            float l = num(sr.getAttribute("l"), 0) / 100000f;
            float t = num(sr.getAttribute("t"), 0) / 100000f;
            float r = num(sr.getAttribute("r"), 0) / 100000f;
            float b = num(sr.getAttribute("b"), 0) / 100000f;
            // crop stays null unless the four fractions sum above zero, so uncropped pictures
            // carry no array.
            if (l + t + r + b > 0) s.crop = new float[]{l, t, r, b};
        }
        return s;
    }

    private PptxModel.Shape parseLine(Element cxn) {
        Element spPr = child(cxn, "spPr");
        float[] g = xfrm(spPr);
        // Connectors need explicit geometry; there is no placeholder fallback for them.
        if (g == null) return null;
        PptxModel.Shape s = new PptxModel.Shape();
        s.type = 2;
        s.x = g[0]; s.y = g[1]; s.w = g[2]; s.h = g[3];
        Element ln = spPr == null ? null : child(spPr, "ln");
        if (ln != null) {
            s.hasLine = true;
            // Connectors always get a line: a missing ln or an unresolved colour falls back to the
            // same grey preset gives for gray, at 12700 EMU.
            s.lineColor = colorIn(child(ln, "solidFill"));
            if (s.lineColor == 0) s.lineColor = 0xFF808080;
            s.lineW = num(ln.getAttribute("w"), 12700);
        } else {
            s.hasLine = true; s.lineColor = 0xFF808080; s.lineW = 12700;
        }
        return s;
    }

    private PptxModel.Shape parseTable(Element gf) {
        // child accepts null, so a frame without a graphic simply yields a null graphicData.
        Element graphic = child(child(gf, "graphic"), "graphicData");
        Element tbl = graphic == null ? null : child(graphic, "tbl");
        if (tbl == null) return null;
        // The frame's geometry is in its own xfrm, so the frame element itself stands in for spPr
        // here.
        float[] g = xfrm(gf);
        if (g == null) return null;
        PptxModel.Shape s = new PptxModel.Shape();
        s.type = 3;
        s.x = g[0]; s.y = g[1]; s.w = g[2]; s.h = g[3];

        List<Float> colW = new ArrayList<Float>();
        Element grid = child(tbl, "tblGrid");
        // Column widths come from tblGrid in order; a missing w reads as 0.
        if (grid != null) for (Element gc : kids(grid, "gridCol"))
            colW.add(num(gc.getAttribute("w"), 0));

        s.rows = new ArrayList<PptxModel.Row>();
        float total = 0;
        for (Element tr : kids(tbl, "tr")) {
            PptxModel.Row row = new PptxModel.Row();
            // Row heights are summed into total so the table height can follow the rows.
            row.h = num(tr.getAttribute("h"), 0);
            total += row.h;
            int col = 0;
            for (Element tc : kids(tr, "tc")) {
                PptxModel.Cell cell = new PptxModel.Cell();
                // Each tc takes the next grid column by position; cells beyond the grid get width
                // 0.
                cell.w = col < colW.size() ? colW.get(col) : 0;
                col++;
                Element tcPr = child(tc, "tcPr");
                if (tcPr != null) {
                    int c = colorIn(child(tcPr, "solidFill"));
                    if (c != 0) { cell.hasFill = true; cell.fill = c; }
                }
                Element txBody = child(tc, "txBody");
                if (txBody != null) {
                    // A throwaway Shape collects the cell text through readBody; its padding and
                    // anchor are discarded and only paras is kept.
                    PptxModel.Shape holder = new PptxModel.Shape();
                    readBody(txBody, holder);
                    cell.paras = holder.paras;
                }
                row.cells.add(cell);
            }
            s.rows.add(row);
        }
        // when rows carry heights, their sum is the table height
        if (total > 0) s.h = total;
        return s;
    }

    // ---- text -----------------------------------------------------------

    private void readBody(Element txBody, PptxModel.Shape s) {
        Element bp = child(txBody, "bodyPr");
        if (bp != null) {
            // Insets default to 91440 EMU left and right and 45720 top and bottom when bodyPr
            // omits them; without bodyPr the Shape's own defaults stay.
            s.padL = num(bp.getAttribute("lIns"), 91440);
            s.padR = num(bp.getAttribute("rIns"), 91440);
            s.padT = num(bp.getAttribute("tIns"), 45720);
            s.padB = num(bp.getAttribute("bIns"), 45720);
            String anc = bp.getAttribute("anchor");
            // Any other anchor value leaves the model default, top.
            if ("ctr".equals(anc)) s.anchor = 1;
            else if ("b".equals(anc)) s.anchor = 2;
        }
        s.paras = new ArrayList<PptxModel.Para>();
        // The counter spans the whole body and advances only on buAutoNum paragraphs, so three
        // numbered paragraphs with a plain one between them get 1., 2., 3.
        int autoNum = 0;
        for (Element pe : kids(txBody, "p")) {
            PptxModel.Para pa = new PptxModel.Para();
            // Paragraph defaults of 18 pt, opaque black, not bold; defRPr overrides them for the
            // paragraph and rPr overrides again per run.
            float defSize = 18;
            int defColor = 0xFF000000;
            boolean bold = false;
            Element pPr = child(pe, "pPr");
            if (pPr != null) {
                String al = pPr.getAttribute("algn");
                if ("ctr".equals(al)) pa.align = 1;
                else if ("r".equals(al)) pa.align = 2;
                // marL stays in EMU.
                pa.marL = num(pPr.getAttribute("marL"), 0);
                Element lnSpc = child(pPr, "lnSpc");
                // Only percentage spacing is read. Example: spcPct 150000 gives 1.5 * 1.2 = 1.8
                // line heights.
                if (lnSpc != null && child(lnSpc, "spcPct") != null)
                    pa.spacing = num(child(lnSpc, "spcPct").getAttribute("val"), 100000)
                            / 100000f * 1.2f; // percent of single spacing (~1.2 line height)
                Element bu = child(pPr, "buChar");
                if (bu != null) {
                    pa.bullet = bu.getAttribute("char");
                    // An empty char attribute falls back to a bullet dot.
                    if (pa.bullet.isEmpty()) pa.bullet = "\u2022";
                } else if (child(pPr, "buAutoNum") != null) {
                    pa.bullet = (++autoNum) + ".";
                }
                Element dRPr = child(pPr, "defRPr");
                if (dRPr != null) {
                    // sz is in hundredths of a point, so 2400 becomes 24; zero or missing keeps
                    // the default.
                    float ds = num(dRPr.getAttribute("sz"), 0) / 100f;
                    if (ds > 0) defSize = ds;
                    int dc = colorIn(child(dRPr, "solidFill"));
                    if (dc != 0) defColor = dc;
                    // Default bold only when b is exactly 1.
                    bold = "1".equals(dRPr.getAttribute("b"));
                }
            }
            // iterate in document order so explicit <a:br/> breaks survive
            for (Node n = pe.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                Element e = (Element) n;
                String nm = local(e);
                // Fields are treated like plain runs and show their cached text.
                if ("r".equals(nm) || "fld".equals(nm)) {
                    Element rPr = child(e, "rPr");
                    PptxModel.Run run = new PptxModel.Run();
                    run.size = defSize; run.color = defColor;
                    run.bold = bold;
                    if (rPr != null) {
                        float rs = num(rPr.getAttribute("sz"), 0) / 100f;
                        if (rs > 0) run.size = rs;
                        int rc = colorIn(child(rPr, "solidFill"));
                        if (rc != 0) run.color = rc;
                        String bv = rPr.getAttribute("b");
                        // A present b overrides the paragraph default either way; an absent one
                        // keeps it.
                        if (!bv.isEmpty()) run.bold = "1".equals(bv);
                    }
                    Element t = child(e, "t");
                    run.text = t == null ? "" : t.getTextContent();
                    // Empty runs are dropped, which can leave a paragraph with no runs.
                    if (!run.text.isEmpty()) pa.runs.add(run);
                } else if ("br".equals(nm)) {
                    PptxModel.Run run = new PptxModel.Run();
                    // A break keeps the paragraph's default size so the line height holds; its
                    // colour and bold stay at Run defaults.
                    run.text = "\n"; run.size = defSize;
                    pa.runs.add(run);
                }
            }
            // Paragraphs with no runs, such as blank lines, are left out entirely.
            if (!pa.runs.isEmpty()) s.paras.add(pa);
        }
    }

    // ---- package plumbing ------------------------------------------------

    private Map<String, String> readRels(String path) {
        // Never returns null: a missing or unparseable part gives an empty map, and entries
        // lacking Id or Target are skipped.
        Map<String, String> rels = new HashMap<String, String>();
        if (zip.getEntry(path) == null) return rels;
        try {
            Document d = doc(path);
            NodeList nodes = d.getElementsByTagName("Relationship");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element r = (Element) nodes.item(i);
                String id = r.getAttribute("Id");
                String target = r.getAttribute("Target");
                if (!id.isEmpty() && !target.isEmpty())
                    rels.put(id, target);
            }
        } catch (Exception ignored) {}
        return rels;
    }

    private void readTheme() {
        try {
            // Only theme1.xml is read; any failure leaves the map empty, so schemeClr colours
            // resolve to 0 and callers keep their defaults.
            Document d = doc("ppt/theme/theme1.xml");
            NodeList nl = d.getElementsByTagName("a:clrScheme");
            // Matches the prefixed name first, then the unprefixed one.
            if (nl.getLength() == 0) nl = d.getElementsByTagName("clrScheme");
            if (nl.getLength() == 0) return;
            Element scheme = (Element) nl.item(0);
            for (Node n = scheme.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                // Each scheme child such as dk1 or accent1 wraps one colour; colorIn finds it,
                // using lastClr for sysClr.
                int c = colorIn((Element) n);
                if (c != 0) theme.put(local(n), c);
            }
            // usual clrMap aliases
            alias("bg1", "lt1"); alias("tx1", "dk1");
            alias("bg2", "lt2"); alias("tx2", "dk2");
        } catch (Exception ignored) {}
    }

    /**
     * Copies b's colour to a only when b was found.
     */
    private void alias(String a, String b) {
        Integer v = theme.get(b);
        if (v != null) theme.put(a, v);
    }

    /**
     * A missing entry throws FileNotFoundException; the stream is closed whether or not parsing
     * succeeds.
     */
    private Document doc(String path) throws Exception {
        ZipEntry e = zip.getEntry(path);
        if (e == null) throw new FileNotFoundException(path);
        InputStream in = zip.getInputStream(e);
        try { return db.parse(in); } finally { in.close(); }
    }

    // ---- geometry ---------------------------------------------------------

    private float[] xfrm(Element spPr) {
        // Returns {x, y, cx, cy}; a missing off or ext reads as zeros, so null comes only from a
        // missing spPr or xfrm.
        if (spPr == null) return null;
        Element xfrm = child(spPr, "xfrm");
        if (xfrm == null) return null;
        float[] off = pair(child(xfrm, "off"));
        float[] ext = size(child(xfrm, "ext"));
        return new float[]{off[0], off[1], ext[0], ext[1]};
    }

    /**
     * Estimates a position for a shape without explicit geometry by looking
     * at its placeholder type (title across the top, body below, etc.).
     */
    private float[] placeholder(Element sp) {
        Element nv = child(sp, "nvSpPr");
        if (nv == null) nv = child(sp, "nvPicPr");
        Element nvPr = nv == null ? null : child(nv, "nvPr");
        Element ph = nvPr == null ? null : child(nvPr, "ph");
        // Shapes that are not placeholders yield null here and are dropped by the callers.
        if (ph == null) return null;
        String t = ph.getAttribute("type");
        // Margin is 6% of width on each side, 88% wide; on the default canvas m = 731520. Titles
        // span 7% to 24% of height, subtitles 42% to 64%, and any other type, including none, 27%
        // to 87%.
        float m = slideW * 0.06f;
        if ("title".equals(t) || "ctrTitle".equals(t))
            return new float[]{m, slideH * 0.07f, slideW * 0.88f, slideH * 0.17f};
        if ("subTitle".equals(t))
            return new float[]{m, slideH * 0.42f, slideW * 0.88f, slideH * 0.22f};
        return new float[]{m, slideH * 0.27f, slideW * 0.88f, slideH * 0.60f};
    }

    // ---- colour -----------------------------------------------------------

    private int colorIn(Element wrapper) {
        // 0 means no colour: every real result has alpha 0xFF, so it can never equal 0.
        if (wrapper == null) return 0;
        String nm = local(wrapper);
        if ("srgbClr".equals(nm)) return mods(wrapper,
                rgb(wrapper.getAttribute("val")));
        if ("schemeClr".equals(nm)) return mods(wrapper,
                themeColor(wrapper.getAttribute("val")));
        // sysClr returns the cached lastClr value and applies no modifiers.
        if ("sysClr".equals(nm)) return rgb(wrapper.getAttribute("lastClr"));
        if ("prstClr".equals(nm)) return preset(wrapper.getAttribute("val"));
        // a wrapper such as a:solidFill: take the first colour found inside
        for (Node n = wrapper.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                // Depth-first: the first non-zero colour among the children wins.
                int c = colorIn((Element) n);
                if (c != 0) return c;
            }
        }
        return 0;
    }

    private int themeColor(String name) {
        Integer v = theme.get(name);
        // Unknown names give 0, which callers treat as no colour.
        return v == null ? 0 : v;
    }

    private int mods(Element clr, int c) {
        // Zero passes through unchanged so an unresolved colour stays unresolved.
        if (c == 0) return 0;
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        for (Node n = clr.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) continue;
            Element m = (Element) n;
            String nm = local(m);
            // val is in thousandths of a percent, so 50000 becomes 0.5; a missing val gives 0,
            // which turns lumMod and shade to black and tint to white, and leaves lumOff unchanged.
            float v = num(m.getAttribute("val"), 0) / 100000f;
            // Modifiers apply in document order. Example: r 200 with lumMod 75000 gives 150; a
            // following lumOff 50000 gives 150 + 105*0.5 = 202.5, rounded to 203.
            if ("lumMod".equals(nm) || "shade".equals(nm)) {
                r = clamp(r * v); g = clamp(g * v); b = clamp(b * v);
            } else if ("lumOff".equals(nm)) {
                r = clamp(r + (255 - r) * v); g = clamp(g + (255 - g) * v); b = clamp(b + (255 - b) * v);
            } else if ("tint".equals(nm)) {
                // Keeps v of the colour and mixes in the rest as white: FFC000 at 20000 is FFF2CC.
                r = clamp(r + (255 - r) * (1 - v)); g = clamp(g + (255 - g) * (1 - v)); b = clamp(b + (255 - b) * (1 - v));
            }
        }
        // The result is always opaque; alpha modifiers are not read.
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Clamps to 0..255, then rounds half up.
     */
    private static int clamp(float v) {
        if (v < 0) return 0; if (v > 255) return 255;
        return Math.round(v);
    }

    private static int rgb(String hex) {
        if (hex == null) return 0;
        hex = hex.trim();
        if (hex.length() == 8) hex = hex.substring(2); // AARRGGBB -> RRGGBB
        // Any other length, or text that is not hex, yields 0.
        if (hex.length() != 6) return 0;
        try {
            return 0xFF000000 | Integer.parseInt(hex, 16);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Only these six names are known; others give 0 so the caller's default applies.
     */
    private static int preset(String v) {
        if ("black".equals(v)) return 0xFF000000;
        if ("white".equals(v)) return 0xFFFFFFFF;
        if ("red".equals(v)) return 0xFFFF0000;
        if ("green".equals(v)) return 0xFF00B050;
        if ("blue".equals(v)) return 0xFF0070C0;
        if ("gray".equals(v)) return 0xFF808080;
        return 0;
    }

    // ---- xml helpers ------------------------------------------------------

    private static float[] size(Element e) {
        // A missing element reads as zero extent.
        if (e == null) return new float[]{0, 0};
        return new float[]{num(e.getAttribute("cx"), 0), num(e.getAttribute("cy"), 0)};
    }

    private static float[] pair(Element e) {
        // A missing element reads as the origin.
        if (e == null) return new float[]{0, 0};
        return new float[]{num(e.getAttribute("x"), 0), num(e.getAttribute("y"), 0)};
    }

    private static float num(String s, float def) {
        // Missing, empty or non-numeric text yields def; fractional values parse as well.
        if (s == null || s.isEmpty()) return def;
        try { return Float.parseFloat(s); } catch (Exception e) { return def; }
    }

    private static String local(Node n) {
        String ln = n.getLocalName();
        // When getLocalName returns null, any prefix is stripped from the qualified name instead.
        return ln != null ? ln : n.getNodeName().replaceAll("^.*:", "");
    }

    private static Element child(Element parent, String name) {
        // Tolerates a null parent so lookups can be chained; returns the first direct child
        // matching by local name, whatever its namespace.
        if (parent == null) return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name.equals(local(n)))
                return (Element) n;
        return null;
    }

    private static List<Element> kids(Element parent, String name) {
        List<Element> out = new ArrayList<Element>();
        // Always returns a list, empty for a null parent.
        if (parent == null) return out;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name.equals(local(n)))
                out.add((Element) n);
        return out;
    }

    private static String attrNS(Element e, String ns, String name) {
        String v = e.getAttributeNS(ns, name);
        // Guards against null so callers can test with isEmpty.
        return v == null ? "" : v;
    }

    private static String dir(String path) {
        int i = path.lastIndexOf('/');
        // Directory part of a zip path, empty for a top-level name.
        return i < 0 ? "" : path.substring(0, i);
    }

    /** "ppt/slides/slide1.xml" -> "ppt/slides/_rels/slide1.xml.rels" */
    private static String relsPath(String path) {
        int i = path.lastIndexOf('/');
        return path.substring(0, i) + "/_rels/" + path.substring(i + 1) + ".rels";
    }

    /** Resolves a relationship Target against a base dir, collapsing ./ and ../. */
    private static String normalize(String base, String target) {
        // A leading slash means a path from the package root, so the base is ignored.
        if (target.startsWith("/")) return target.substring(1);
        List<String> parts = new ArrayList<String>();
        if (!base.isEmpty())
            for (String p : base.split("/")) if (!p.isEmpty()) parts.add(p);
        for (String p : target.split("/")) {
            if (p.isEmpty() || ".".equals(p)) continue;
            // .. pops one segment but never goes above the root; %20 becomes a space, while other
            // escapes are kept as they are.
            if ("..".equals(p)) { if (!parts.isEmpty()) parts.remove(parts.size() - 1); }
            else parts.add(p.replace("%20", " "));
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append('/');
            sb.append(parts.get(i));
        }
        return sb.toString();
    }
}
