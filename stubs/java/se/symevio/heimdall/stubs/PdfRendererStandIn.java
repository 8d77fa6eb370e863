/*
 * Stand-in for the device's PDF renderer (a Robolectric shadow of PdfRenderer and its Page): the
 * native pdfium renderer is not there under Robolectric, so Apache PDFBox reads the document,
 * counts its pages, gives each page's size in points and draws it into the Bitmap.
 */
package se.symevio.heimdall.stubs;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class PdfRendererStandIn {
    private ParcelFileDescriptor input;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        // The stream is left open: the descriptor belongs to the caller until close.
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() { return document.getNumberOfPages(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        PdfRenderer renderer = ReflectionHelpers.getField(this, "realRenderer");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
            ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    @org.robolectric.annotation.RealObject
    private PdfRenderer realRenderer;

    @Implements(PdfRenderer.Page.class)
    public static class PageStandIn {
        private PDDocument document;
        private int index;
        private PDRectangle box;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            document = ((PdfRendererStandIn) Shadow.extract(renderer)).document;
            this.index = index;
            box = document.getPage(index).getCropBox();
        }

        @Implementation protected int getIndex() { return index; }
        @Implementation protected int getWidth() { return (int) box.getWidth(); }
        @Implementation protected int getHeight() { return (int) box.getHeight(); }

        /**
         * Draws the whole page scaled to the bitmap. PDFBox clears what it draws on, so the page
         * goes on a transparent layer first, which then goes over what the bitmap holds.
         */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
            int width = destination.getWidth();
            int height = destination.getHeight();
            BufferedImage layer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = layer.createGraphics();
            graphics.setBackground(new Color(0, 0, 0, 0));
            try {
                graphics.scale(width / box.getWidth(), height / box.getHeight());
                new PDFRenderer(document).renderPageToGraphics(index, graphics);
            } catch (IOException error) {
                throw new IllegalStateException(error);
            } finally {
                graphics.dispose();
            }
            int[] below = new int[width * height];
            destination.getPixels(below, 0, width, 0, 0, width, height);
            int[] above = layer.getRGB(0, 0, width, height, null, 0, width);
            for (int i = 0; i < below.length; i++) below[i] = over(above[i], below[i]);
            destination.setPixels(below, 0, width, 0, 0, width, height);
        }

        @Implementation protected void close() { }

        private static int over(int top, int bottom) {
            int alpha = top >>> 24;
            int result = 0xFF000000;
            for (int shift = 0; shift < 24; shift += 8) {
                int channel = (((top >> shift) & 255) * alpha + ((bottom >> shift) & 255) * (255 - alpha)) / 255;
                result |= channel << shift;
            }
            return result;
        }
    }
}
