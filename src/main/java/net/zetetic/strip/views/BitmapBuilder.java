/*
 * Decodes image bytes into a Bitmap and rotates it upright using the EXIF orientation tag read
 * from the same bytes. Both public entry points go through the overload that takes decode options,
 * which logs the resulting size or a null result.
 */
package net.zetetic.strip.views;

import androidx.exifinterface.media.ExifInterface;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayInputStream;

import timber.log.Timber;

public class BitmapBuilder {

    private static final String TAG = BitmapBuilder.class.getSimpleName();

    public static Bitmap createBitmap(byte[] imageData) {
        return createBitmap(imageData, null);
    }

    private static Bitmap rotateImage(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap createBitmap(byte[] imageData, BitmapFactory.Options options) {
        Bitmap bitmap = null;

        try {
            // Decoding comes first, so if reading EXIF or rotating later fails, the unrotated
            // bitmap is still returned.
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

            ByteArrayInputStream stream = new ByteArrayInputStream(imageData);
            ExifInterface exif = new ExifInterface(stream);
            // A missing tag yields 0, which, like any value not listed below, leaves the bitmap
            // unrotated.
            int orientation = exif.getAttributeInt("Orientation", 0);

            // EXIF orientation values: 6 = rotated 90, 3 = rotated 180, 8 = rotated 270
            switch (orientation) {
                case 6:
                    bitmap = rotateImage(bitmap, 90);
                    break;
                case 3:
                    bitmap = rotateImage(bitmap, 180);
                    break;
                case 8:
                    bitmap = rotateImage(bitmap, 270);
                    break;
            }
        } catch (Exception e) {
            // A second decode is attempted only when the first left bitmap null; a decoded but
            // unrotated bitmap is kept.
            if(bitmap == null) {
                bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
            }
        }

        if(bitmap != null) {
            Timber.tag(TAG).i("Created bitmap with width:%s height:%s", bitmap.getWidth(), bitmap.getHeight());
        }
        else  {
            Timber.tag(TAG).i("Bitmap is null");
        }

        return bitmap;
    }
}
