/*
 * Builds bitmaps and drawables from the app's resources and draws on them: captioned watermarks,
 * rounded corners and rasterized vectors. Image names such as "icon_folder.png" map to drawable
 * ids by lowercasing, dropping ".png" and looking the name up in the app package, and
 * getImageNameByResource maps an id back to a name. A null or empty name falls back to
 * icon_folder.png.
 */
package net.zetetic.strip.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import net.zetetic.strip.R;

public class ImageResource {
    private static final String TAG = "ImageResource";

    public static Bitmap createWatermark(Bitmap source, String text, int backupColor) {
        if (source == null) {
            // With no source, a 114x114 square filled with backupColor is used, so a caption can
            // still be drawn.
            source = Bitmap.createBitmap(114, 114, Bitmap.Config.ARGB_8888);
            Canvas whiteCanvas = new Canvas(source);
            whiteCanvas.drawColor(backupColor);
        }

        int width = source.getWidth();
        int height = source.getHeight();
        int centerHeight = source.getHeight() / 2;

        // The source is drawn onto a new ARGB_8888 bitmap, so the caller's bitmap is not changed.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(source, 0f, 0f, null);

        Paint paintText = new Paint();
        paintText.setTextSize(30);
        paintText.setColor(Color.WHITE);
        paintText.setAntiAlias(true);
        paintText.setTypeface(Typeface.create("Helvetica", Typeface.BOLD));

        Paint shroudPaint = new Paint();
        shroudPaint.setColor(Color.argb(98, 0, 0, 0));
        shroudPaint.setAntiAlias(true);

        Paint.FontMetrics fontMetrics = paintText.getFontMetrics();
        RectF rectF = new RectF();
        rectF.left = 0;
        rectF.right = width;
        // The band spans the full width and reaches half the text ascent plus 5 pixels above and
        // below the middle row; e.g. height 114 with ascent 28 gives top 57 - 14 - 5 = 38 and
        // bottom 76.
        rectF.top = (centerHeight - (Math.abs(fontMetrics.ascent) / 2)) - 5;
        rectF.bottom = centerHeight + (Math.abs(fontMetrics.ascent) / 2) + 5;
        float shroudX = paintText.measureText(text) / 2;
        // Half the measured text width is taken from the middle column to centre the caption; the
        // column uses integer division, so a width of 115 gives 57.
        float textX = (source.getWidth() / 2) - (shroudX);
        canvas.drawRect(rectF, shroudPaint);
        // The baseline sits below the middle row by the font's bottom metric.
        canvas.drawText(text, textX, (centerHeight + (Math.abs(fontMetrics.bottom))), paintText);

        return result;
    }

    public static Bitmap getBitmapFrom(String resourceName) {
        int resourceId = getResourceIdByImageName(StringHelper.isNullOrEmpty(resourceName) ? "icon_folder.png" : resourceName);
        return BitmapFactory.decodeResource(CodebookApplication.getInstance().getResources(), resourceId);
    }

    public static Bitmap getBitmapFrom(int resId) {
        return BitmapFactory.decodeResource(CodebookApplication.getInstance().getResources(), resId);
    }

    public static Bitmap getBitmapFromVectorDrawable(int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(CodebookApplication.getInstance(), drawableId);

        // The bitmap takes the drawable's intrinsic size, which must be positive or createBitmap
        // throws IllegalArgumentException, as for a drawable with no intrinsic size (-1).
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Parameters come height first, then width, while createBitmap takes width first; the drawable
     * is stretched to fill the requested size.
     */
    public static Bitmap getBitmapFromVectorDrawable(int drawableId, int height, int width) {
        Drawable drawable = ContextCompat.getDrawable(CodebookApplication.getInstance(), drawableId);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static Bitmap getBitmapWithScale(String resourceName, int width, int height) {
        Bitmap originalBitmap = getBitmapFrom(resourceName);
        // With filtering off, scaling samples the nearest pixel and keeps hard edges.
        Bitmap bitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, false);
        return bitmap;
    }

    public static Drawable getDrawableFrom(String resourceName) {
        try {
            int resourceId = getResourceIdByImageName(StringHelper.isNullOrEmpty(resourceName) ? "icon_folder.png" : resourceName);
            return getDrawableFrom(resourceId);
        } catch(Resources.NotFoundException ex) {
            return null;
        }
    }

    public static Drawable getDrawableFrom(int resId) {
        return ResourcesCompat.getDrawable(CodebookApplication.getInstance().getResources(), resId, CodebookApplication.getInstance().getTheme());
    }

    public static String getImageNameByResource(int resId) {
        String resourceEntryName = CodebookApplication.getInstance().getResources().getResourceEntryName(resId);
        // E.g. the id of drawable icon_folder yields "icon_folder.png", which
        // getResourceIdByImageName turns back into the same id.
        String imageName = String.format("%s.png", resourceEntryName);
        return imageName;
    }

    private static int getResourceIdByImageName(String imageName) {
        // The package is read from a known string resource, so names are looked up in the app's
        // own package; getIdentifier returns 0 when no drawable has that name.
        String packageName = CodebookApplication.getInstance().getResources().getResourcePackageName(R.string.app_name);
        String resourceName = stripFileExtension(imageName);
        int resourceId = CodebookApplication.getInstance().getResources().getIdentifier(resourceName, "drawable", packageName);
        return resourceId;
    }

    /**
     * Given a bitmap image creates and returns a rounded corner version of
     * the image based on the supplied radius (in pixels).
     * @param bitmap
     * The image to transform
     * @param pixels
     * The number of pixels to use as the radius for the rounded corners
     * @return
     * A transformed version of the supplied image
     */
    public static Bitmap roundCornersFor(Bitmap bitmap, float pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.BLACK);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        // The canvas starts fully transparent and the opaque rounded rectangle acts as a mask;
        // SRC_IN keeps source pixels only inside it, so the corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Sets the supplied vector drawable as the background of the image view.
     * @param imageView
     * The image view to render the image in.
     * @param vectorDrawableID
     * The identifier for the vector drawable.
     */
    public static void setVectorImage(ImageView imageView, int vectorDrawableID) {
        // The drawable is set as the background, not the image content; AppCompatResources lets
        // vector drawables load on older platform versions.
        imageView.setBackground(AppCompatResources.getDrawable(CodebookApplication.getInstance(),
                vectorDrawableID));
    }

    private static String stripFileExtension(String filename) {
        if (StringHelper.isNullOrEmpty(filename)) {
            return "";
        }
        // Lowercases and removes each ".png", so "Icon_Folder.PNG" becomes "icon_folder".
        return filename.toLowerCase().replace(".png", "");
    }
}
