// Stand-in for the image compression library's CompressionRequest (served by no registry), used here: quality, format, scaling, execute().getBitmap().
package requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import scaling.ScaleOptions;

/**
 * Decodes the image, scales it down to fit the scale options, compresses it in the given format
 * and quality, and decodes the compressed bytes again.
 */
public class CompressionRequest {

    private final byte[] source;
    private int quality = 100;
    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
    private ScaleOptions scaleOptions;

    public CompressionRequest(byte[] source) {
        this.source = source;
    }

    public CompressionRequest quality(int quality) {
        this.quality = quality;
        return this;
    }

    public CompressionRequest format(Bitmap.CompressFormat format) {
        this.format = format;
        return this;
    }

    public CompressionRequest scaling(ScaleOptions scaleOptions) {
        this.scaleOptions = scaleOptions;
        return this;
    }

    /** The result holds a null bitmap when the bytes are not an image Android can decode. */
    public Result execute() {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return new Result(null);
        }

        double factor = 1.0;
        if (scaleOptions != null) {
            factor = Math.min(1.0, Math.min(scaleOptions.maxWidth / (double) bounds.outWidth,
                    scaleOptions.maxHeight / (double) bounds.outHeight));
        }
        int targetWidth = Math.max(1, (int) Math.round(bounds.outWidth * factor));
        int targetHeight = Math.max(1, (int) Math.round(bounds.outHeight * factor));

        // Decoding at a power-of-two sample size first keeps large images out of memory.
        int sampleSize = 1;
        while (bounds.outWidth / (sampleSize * 2) >= targetWidth && bounds.outHeight / (sampleSize * 2) >= targetHeight) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeByteArray(source, 0, source.length, options);
        if (decoded == null) {
            return new Result(null);
        }

        Bitmap scaled = decoded;
        if (decoded.getWidth() != targetWidth || decoded.getHeight() != targetHeight) {
            scaled = Bitmap.createScaledBitmap(decoded, targetWidth, targetHeight, true);
            decoded.recycle();
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        scaled.compress(format, quality, stream);
        scaled.recycle();
        byte[] compressed = stream.toByteArray();
        return new Result(BitmapFactory.decodeByteArray(compressed, 0, compressed.length));
    }

    public static final class Result {

        private final Bitmap bitmap;

        Result(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
