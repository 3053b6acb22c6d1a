/*
 * Produces reduced thumbnails from encoded image bytes, scaled toward a 400 by 400 target, and can
 * re-encode a bitmap as JPEG. generateThumbnail first decodes the full image to learn its size. It
 * then derives a sample factor from that size and builds the reduced bitmap from the same bytes.
 */
package net.zetetic.strip.services.attachments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.common.base.Optional;

import java.io.ByteArrayOutputStream;

import net.zetetic.strip.views.BitmapBuilder;

import timber.log.Timber;

public class ImageThumbnailService {
	public static final int THUMBNAIL_WIDTH = 400;
	public static final int THUMBNAIL_HEIGHT = 400;

	/**
	 * Takes the smaller of the rounded height and width ratios, so neither side shrinks far below
	 * the target. For example, 1600 wide by 1200 high against 400 gives ratios 4 and 3, so the
	 * result is 3. An image within the target on both sides keeps 1.
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = Math.round((float) height / (float) reqHeight);
			final int halfWidth = Math.round((float) width / (float) reqWidth);

			inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
		}

		return inSampleSize;
	}

	public byte[] compressThumbnail(Bitmap bitmap) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Quality 100 is the JPEG maximum, which trades size for fidelity.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
		return bytes.toByteArray();
	}

	public Optional<Bitmap> generateThumbnail(byte[] imageData) {
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// If the bytes cannot be decoded, decodeByteArray returns null and the dereference on
			// the next line throws; the catch turns that into an absent result.
			final Bitmap src = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
			Timber.d("Bitmap generated from image byte array height:%d and width:%d", src.getHeight(), src.getWidth());
			int sampleSize = calculateInSampleSize(options, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);

			BitmapFactory.Options thumbOps = new BitmapFactory.Options();
			thumbOps.inSampleSize = sampleSize;
			Bitmap thumbnail = BitmapBuilder.createBitmap(imageData, thumbOps);
			Timber.d("Thumbnail generated with sample size:%d height:%d and width:%d",
					thumbOps.inSampleSize, thumbnail.getHeight(), thumbnail.getWidth());
			// Only the full-size decode is recycled; the returned thumbnail stays usable.
			src.recycle();
			return Optional.of(thumbnail);
		} catch(Exception ex) {
			return Optional.absent();
		}

	}
}
