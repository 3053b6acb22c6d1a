// Stand-in for the PdfWriter library class (served by no registry), used here: a one-page PDF with setFont, addText, addImage and asString.
package pdf;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds one page of the given size in points, origin at the bottom left. The PDF it returns is
 * plain ASCII (images are hex encoded, other characters escaped), so the text survives any
 * ASCII-compatible encoding of the string.
 */
public class PdfWriter {

    private static final String HEX = "0123456789ABCDEF";

    private final int width;
    private final int height;
    private final StringBuilder content = new StringBuilder();
    private final List<String> fonts = new ArrayList<>();
    private final List<String> images = new ArrayList<>();
    private String currentFont;

    public PdfWriter(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Selects a standard font for the text that follows, e.g. ("Type1", "Helvetica-Bold"). */
    public void setFont(String subtype, String baseFont) {
        String font = String.format(Locale.US, "<< /Type /Font /Subtype /%s /BaseFont /%s /Encoding /WinAnsiEncoding >>", subtype, baseFont);
        int index = fonts.indexOf(font);
        if (index < 0) {
            fonts.add(font);
            index = fonts.size() - 1;
        }
        currentFont = "F" + (index + 1);
    }

    /** Writes one line of text with its baseline starting at (x, y). */
    public void addText(int x, int y, int size, String text) {
        if (currentFont == null) {
            setFont("Type1", "Helvetica");
        }
        content.append(String.format(Locale.US, "BT /%s %d Tf %d %d Td (%s) Tj ET\n", currentFont, size, x, y, escape(text)));
    }

    /** Draws the bitmap one point per pixel with its bottom left corner at (x, y). */
    public void addImage(int x, int y, Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        StringBuilder hex = new StringBuilder(pixels.length * 6 + 1);
        for (int pixel : pixels) {
            // Transparent parts are laid over white paper.
            int alpha = pixel >>> 24;
            for (int shift = 16; shift >= 0; shift -= 8) {
                int channel = (pixel >> shift) & 0xFF;
                int value = (channel * alpha + 255 * (255 - alpha)) / 255;
                hex.append(HEX.charAt(value >> 4)).append(HEX.charAt(value & 0xF));
            }
        }
        hex.append('>');
        images.add(String.format(Locale.US, "<< /Type /XObject /Subtype /Image /Width %d /Height %d /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /ASCIIHexDecode /Length %d >>\nstream\n%s\nendstream",
                w, h, hex.length(), hex));
        content.append(String.format(Locale.US, "q %d 0 0 %d %d %d cm /Im%d Do Q\n", w, h, x, y, images.size()));
    }

    /** The whole document. */
    public String asString() {
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        int firstFont = 5;
        int firstImage = firstFont + fonts.size();
        StringBuilder resources = new StringBuilder("<< /Font <<");
        for (int i = 0; i < fonts.size(); i++) {
            resources.append(String.format(Locale.US, " /F%d %d 0 R", i + 1, firstFont + i));
        }
        resources.append(" >> /XObject <<");
        for (int i = 0; i < images.size(); i++) {
            resources.append(String.format(Locale.US, " /Im%d %d 0 R", i + 1, firstImage + i));
        }
        resources.append(" >> >>");
        objects.add(String.format(Locale.US, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 %d %d] /Resources %s /Contents 4 0 R >>", width, height, resources));
        objects.add(String.format(Locale.US, "<< /Length %d >>\nstream\n%sendstream", content.length(), content));
        objects.addAll(fonts);
        objects.addAll(images);

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append('\n');
        pdf.append("0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        pdf.append(String.format(Locale.US, "trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n", objects.size() + 1, xref));
        return pdf.toString();
    }

    /** PDF string escapes; characters past Latin-1 become '?'. */
    private static String escape(String text) {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '(' || c == ')') {
                escaped.append('\\').append(c);
            } else if (c >= 32 && c < 127) {
                escaped.append(c);
            } else if (c >= 160 && c <= 255) {
                escaped.append(String.format(Locale.US, "\\%03o", (int) c));
            } else {
                escaped.append('?');
            }
        }
        return escaped.toString();
    }
}
