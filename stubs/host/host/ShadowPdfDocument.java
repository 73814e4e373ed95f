// Stand-in for the host's PDF writer: android.graphics.pdf.PdfDocument draws into native (Skia) pages that
// Robolectric does not have, so it writes nothing there. Here each page's canvas keeps the text, lines and
// bitmaps drawn on it (positions, sizes, colours), and writeTo lays them out as a real PDF with Apache PDFBox.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    @RealObject PdfDocument realDocument;
    private final List<PageCanvas> pages = new ArrayList<>();

    /** A non-zero handle: the document is open. */
    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    /** Gives the page a canvas that keeps what is drawn on it, as the native side would. */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        ReflectionHelpers.callInstanceMethod(realDocument, "throwIfClosed");
        ReflectionHelpers.callInstanceMethod(realDocument, "throwIfCurrentPageNotFinished");
        if (info == null) throw new IllegalArgumentException("page cannot be null");
        PageCanvas canvas = new PageCanvas(info.getPageWidth(), info.getPageHeight());
        PdfDocument.Page page = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        ReflectionHelpers.setField(realDocument, "mCurrentPage", page);
        pages.add(canvas);
        return page;
    }

    @Implementation
    protected void nativeFinishPage(long document) {
    }

    @Implementation
    protected void nativeClose(long document) {
        pages.clear();
    }

    /** Writes every finished page: one PDF page each, of the page's size in points. */
    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (PDDocument pdf = new PDDocument()) {
            for (PageCanvas canvas : pages) {
                PDPage page = new PDPage(new PDRectangle(canvas.width, canvas.height));
                pdf.addPage(page);
                try (PDPageContentStream s = new PDPageContentStream(pdf, page)) {
                    for (Drawn d : canvas.drawn) {
                        s.saveGraphicsState();
                        d.write(pdf, s, canvas.height);
                        s.restoreGraphicsState();
                    }
                }
            }
            pdf.save(bytes);
        }
        out.write(bytes.toByteArray());
        out.flush();
    }

    static final Standard14Fonts.FontName[] FONT_NAMES = {Standard14Fonts.FontName.HELVETICA,
            Standard14Fonts.FontName.HELVETICA_BOLD, Standard14Fonts.FontName.HELVETICA_OBLIQUE,
            Standard14Fonts.FontName.HELVETICA_BOLD_OBLIQUE};
    static final PDType1Font[] FONTS = new PDType1Font[4];
    // PDFBox looks for a system copy of each standard font to paint with and tells when it falls back to
    // another; writing uses only the standard metrics, so those notes are kept quiet.
    static final Logger FONT_NOTES = Logger.getLogger("org.apache.pdfbox.pdmodel.font");
    static {
        FONT_NOTES.setLevel(Level.SEVERE);
    }

    interface Drawn {
        /** Writes itself; y grows downwards on the canvas and upwards in PDF, hence the page height. */
        void write(PDDocument pdf, PDPageContentStream s, float height) throws IOException;
    }

    /** A page's canvas: one unit is one point, the origin at the top left, as on Android's PDF pages. */
    static class PageCanvas extends Canvas {
        final int width, height;
        final List<Drawn> drawn = new ArrayList<>();

        PageCanvas(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public int getWidth() { return width; }

        @Override
        public int getHeight() { return height; }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            final PDType1Font font = font(paint.getTypeface());
            final float size = paint.getTextSize();
            final int color = paint.getColor();
            final Paint.Align align = paint.getTextAlign();
            drawn.add((pdf, s, height) -> {
                float w = font.getStringWidth(text) / 1000 * size;
                float left = align == Paint.Align.RIGHT ? x - w : align == Paint.Align.CENTER ? x - w / 2 : x;
                colour(s, color, false);
                s.beginText();
                s.setFont(font, size);
                s.newLineAtOffset(left, height - y);
                s.showText(text);
                s.endText();
            });
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            final float stroke = paint.getStrokeWidth();
            final int color = paint.getColor();
            drawn.add((pdf, s, height) -> {
                colour(s, color, true);
                s.setLineWidth(stroke); // 0 is a hairline in both
                s.moveTo(startX, height - startY);
                s.lineTo(stopX, height - stopY);
                s.stroke();
            });
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            final int w = bitmap.getWidth(), h = bitmap.getHeight();
            final int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            drawn.add((pdf, s, height) -> {
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                image.setRGB(0, 0, w, h, argb, 0, w);
                s.drawImage(LosslessFactory.createFromImage(pdf, image), left, height - top - h, w, h);
            });
        }

        /** The sans-serif faces of the PDF's standard fonts, one a typeface style (normal, bold, italic, both). */
        static PDType1Font font(Typeface typeface) {
            int style = typeface == null ? Typeface.NORMAL : typeface.getStyle();
            if (FONTS[style] == null) FONTS[style] = new PDType1Font(FONT_NAMES[style]);
            return FONTS[style];
        }

        static void colour(PDPageContentStream s, int color, boolean stroke) throws IOException {
            float r = Color.red(color) / 255f, g = Color.green(color) / 255f, b = Color.blue(color) / 255f;
            if (stroke) s.setStrokingColor(r, g, b);
            else s.setNonStrokingColor(r, g, b);
            if (Color.alpha(color) < 255) {
                PDExtendedGraphicsState state = new PDExtendedGraphicsState();
                if (stroke) state.setStrokingAlphaConstant(Color.alpha(color) / 255f);
                else state.setNonStrokingAlphaConstant(Color.alpha(color) / 255f);
                s.setGraphicsStateParameters(state);
            }
        }
    }
}
