/*
 * Stand-in for the host's PDF renderer. Android's PdfRenderer draws pages with native code that
 * Robolectric's native runtime does not have (its constructor throws NoSuchMethodError). This is a
 * Robolectric shadow of PdfRenderer and PdfRenderer.Page with just the members that
 * Store.importPdf calls, and Apache PDFBox does the real work: the page count, the page sizes in
 * points and the page pictures are the PDF's own. Registered in robolectric.properties.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject PdfRenderer real;
    PDDocument doc;

    @Implementation protected void __constructor__(ParcelFileDescriptor in) throws IOException {
        // The descriptor is the caller's to close, so only the stream over it is read, not closed.
        doc = Loader.loadPDF(new FileInputStream(in.getFileDescriptor()).readAllBytes());
    }

    @Implementation protected int getPageCount() { return doc.getNumberOfPages(); }

    @Implementation protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page p = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        ShadowPage sp = Shadow.extract(p);
        sp.doc = doc; sp.index = index; sp.box = doc.getPage(index).getCropBox();
        return p;
    }

    @Implementation protected void close() throws IOException { doc.close(); }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        PDDocument doc; int index; PDRectangle box;

        @Implementation protected void __constructor__(PdfRenderer r, int index) {}
        @Implementation protected int getWidth() { return Math.round(box.getWidth()); }
        @Implementation protected int getHeight() { return Math.round(box.getHeight()); }

        /** With no clip and no transform, the whole page is scaled over the bitmap's content. */
        @Implementation protected void render(Bitmap dest, Rect clip, Matrix m, int mode) throws IOException {
            int w = dest.getWidth(), h = dest.getHeight();
            int[] px = new int[w * h];
            dest.getPixels(px, 0, w, 0, 0, w, h);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), page = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            img.setRGB(0, 0, w, h, px, 0, w);
            // PDFBox clears its area first, so the page is drawn apart on a clear image, then over.
            Graphics2D g = page.createGraphics();
            g.setBackground(new Color(0, 0, 0, 0));
            new PDFRenderer(doc).renderPageToGraphics(index, g, w / box.getWidth(), h / box.getHeight());
            g.dispose();
            g = img.createGraphics();
            g.drawImage(page, 0, 0, null);
            g.dispose();
            img.getRGB(0, 0, w, h, px, 0, w);
            dest.setPixels(px, 0, w, 0, 0, w, h);
        }

        @Implementation protected void close() {}
    }
}
