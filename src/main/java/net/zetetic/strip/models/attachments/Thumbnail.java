/*
 * Holds a small preview of an attachment as compressed bytes and a lazily decoded Bitmap.
 * newInstance builds both from the original file bytes through ImageThumbnailService. copy carries
 * over only the id, bytes, attachment link and timestamps, and getBitmap rebuilds the bitmap from
 * the bytes when it is missing.
 */
package net.zetetic.strip.models.attachments;

import android.graphics.Bitmap;

import com.google.common.base.Optional;

import net.zetetic.strip.core.Copyable;
import net.zetetic.strip.models.BaseModel;
import net.zetetic.strip.services.attachments.ImageThumbnailService;
import net.zetetic.strip.views.BitmapBuilder;

public class Thumbnail extends BaseModel implements Copyable<Thumbnail> {
	private String attachmentId;
	private byte[] blob;
	private Bitmap bitmap;
	private Attachment attachment;

	/**
	 * Returns absent when the service yields no bitmap, so callers must handle an attachment
	 * without a thumbnail.
	 */
	public static Optional<Thumbnail> newInstance(final ImageThumbnailService thumbnailService, final byte[] blob) {
		final Thumbnail thumbnail = new Thumbnail();
		final Optional<Bitmap> bitmap = thumbnailService.generateThumbnail(blob);
		if (bitmap.isPresent()) {
			thumbnail.bitmap = bitmap.get();
			thumbnail.blob = thumbnailService.compressThumbnail(bitmap.get());
			return Optional.of(thumbnail);
		} else {
			return Optional.absent();
		}
	}

	public static class Table {
		public static final String Name = "thumbnails";
	}

	public static class Columns {
		public static final String ID = "id";
		public static final String ATTACHMENT_ID = "attachment_id";
		public final static String DATA = "data";
		public static final String CREATED_AT = "created_at";
		public static final String UPDATED_AT = "updated_at";
	}

	/**
	 * Prefers the id of the linked attachment and falls back to the stored attachmentId when none
	 * is linked.
	 */
	public String getAttachmentId() {
		return this.attachment != null ? this.attachment.getId() : this.attachmentId;
	}

	/**
	 * Decodes blob once and caches the result, so later calls return the same bitmap.
	 */
	public Bitmap getBitmap() {
		if (this.bitmap == null) {
			this.bitmap = BitmapBuilder.createBitmap(this.blob);
		}
		return bitmap;
	}

	public byte[] getBlob() {
		return blob;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setBlob(byte[] blob) {
		this.blob = blob;
	}

	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	@Override
	public Thumbnail copy() {
		Thumbnail copy = new Thumbnail();
		copy.setId(this.getId());
		copy.setBlob(this.getBlob());
		copy.setAttachment(this.attachment);
		copy.createdAt = this.createdAt;
		copy.updatedAt = this.updatedAt;
		return copy;
	}
}
