/*
 * Models a file attachment and builds one from a content URI chosen by the user. The static
 * newInstance(resolver, uri, compression) reads the URI's MIME type and name, checks the type
 * against MimeTypes, reads all bytes, applies the caller's compression choice against MaxFileSize,
 * makes a Thumbnail from the original bytes, and wraps the outcome in an AttachmentResponse. Each
 * Attachment owns a Binary holding its bytes and an optional Thumbnail. The setters for both link
 * them back to this attachment, and copy rebuilds both links for the new object.
 */
package net.zetetic.strip.models.attachments;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.google.common.base.Optional;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import net.zetetic.strip.R;
import net.zetetic.strip.core.Copyable;
import net.zetetic.strip.core.Error;
import net.zetetic.strip.core.Stopwatch;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.Collections;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.BaseModel;
import net.zetetic.strip.models.CompressionOption;
import net.zetetic.strip.services.attachments.ImageThumbnailService;

import imagecompression.ImageCompressor;
import paths.PathHelper;
import scaling.ScaleOptions;

public class Attachment extends BaseModel implements Copyable<Attachment> {

	/**
	 * Calls equals on actual, so actual must be non-null, while a null expected simply gives
	 * false; MimeTypePredicate relies on this argument order.
	 */
	public static boolean isSameString(final String expected, final String actual) {
		return actual.equals(expected);
	}

	public static class Table {
		public static final String Name = "attachments";
	}

	public static class Columns {
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String MIME_TYPE = "mime_type";
		public static final String ENTRY_ID = "entry_id";
		public static final String IDX = "idx";
		public static final String CREATED_AT = "created_at";
		public static final String UPDATED_AT = "updated_at";
		public static final String TYPE = "type";
		public static final String SIZE = "size";
	}

	private static Bitmap rotateImage(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
				matrix, true);
	}

	/**
	 * Re-encodes as PNG, where the quality of 100 has no effect on lossless output, starting the
	 * buffer at one byte per pixel. The bitmap is recycled afterwards, so callers must not use it
	 * after this call.
	 */
	private static byte[] getBytesFrom(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream(bitmap.getWidth() * bitmap.getHeight());
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] result = stream.toByteArray();
		bitmap.recycle();
		return result;
	}

	/**
	 * setSize is needed because the Binary made in the constructor had no blob, so its size was 0,
	 * and setBlob alone does not update the attachment's size.
	 */
	private static Attachment newInstance(final byte[] blob, final String mime,
										  final String name, final Optional<Thumbnail> thumbnail,
										  AttachmentType type) {
		final Attachment attachment = new Attachment();
		attachment.setName(name);
		attachment.setSize(blob.length);
		attachment.setMimeType(mime);
		attachment.setAttachmentType(type);
		attachment.setThumbnail(thumbnail);
		attachment.binary.setBlob(blob);
		return attachment;
	}

	public static Intent getCameraCaptureIntent() {
		Intent fromCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		fromCamera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return fromCamera;
	}

	public static Intent getPhotoLibraryCaptureIntent() {
		MimeTypes mimeTypes = new MimeTypes();
		Intent fromAttachment = new Intent(Intent.ACTION_PICK);
		fromAttachment.setType("image/*");
		fromAttachment.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		fromAttachment.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.getAllSupportedMimeTypes());
		fromAttachment.setAction(Intent.ACTION_GET_CONTENT);
		return Intent.createChooser(fromAttachment, CodebookApplication.getInstance().getString(R.string.select_file));
	}

	/**
	 * Every outcome is returned as an AttachmentResponse rather than thrown: Success with the
	 * attachment, Cancel, Exclude, Failure or Exception with an Error. The stopwatch records a
	 * split after each stage and is stopped in the finally block on every path.
	 */
	public static AttachmentResponse newInstance(final ContentResolver resolver,
												 final Uri uri,
												 final Optional<CompressionOption> compression) {
		final Stopwatch watch = new Stopwatch();

		try {
			watch.start("Attachment watch");

			final MimeTypes mimeTypes = new MimeTypes();
			final Optional<Thumbnail> thumbnail;
			// Every attachment built here is typed Image, whatever its MIME type.
			final AttachmentType type = AttachmentType.Image; // by default
			ImageThumbnailService thumbnailService = new ImageThumbnailService();
			String filename;
			byte[] blob;
			String mimeType;

			if (uri != null) {
				// The projection order fixes column 0 as the MIME type and column 1 as the display
				// name; a null or empty cursor leaves both null for the fallbacks below.
				final Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE, OpenableColumns.DISPLAY_NAME}, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					mimeType = cursor.getString(0);
					filename = cursor.getString(1);
				} else {
					mimeType = null;
					filename = null;
				}

				if (cursor != null) {
					cursor.close();
				}

				watch.addSplit("finish query of URI");

				if (StringHelper.isNullOrEmpty(filename)) {
					filename = PathHelper.getFileName(uri.getPath());
				}

				// When the resolver gives no type, the file at the URI path is decoded and
				// BitmapFactory's outMimeType is used, which stays null when the file cannot be
				// decoded as an image.
				if (StringHelper.isNullOrEmpty(mimeType)) {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = false;
					BitmapFactory.decodeFile(uri.getPath(), opts);
					mimeType = opts.outMimeType;
					watch.addSplit("finish decoding file for MIME type");
				}

				// A MIME type still null here matches no supported type, so it ends as Failure
				// with the filename.
				if (!Collections.any(mimeTypes.getAllSupportedMimeTypes(), new MimeTypePredicate(mimeType))) {
					String message = String.format(CodebookApplication.getInstance().getString(R.string.not_supported_mime_type), mimeType);
					return new AttachmentResponse(AttachmentResponseStatus.Failure, filename, new Error(message));
				} else {
					watch.addSplit("finish MIME type validation");
				}

				// Reads the whole stream into memory in 4096-byte chunks; the stream is closed
				// even if a read throws, and that throw becomes an Exception response in the outer
				// catch.
				final InputStream inputStream = resolver.openInputStream(uri);
				final ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
				final int bufferSize = 4096;
				final byte[] buffer = new byte[bufferSize];
				int len;
				try {
					while ((len = inputStream.read(buffer)) > 0) {
						byteBuffer.write(buffer, 0, len);
					}
				} finally {
					inputStream.close();
				}
				byte[] outputStreamToByteArray = byteBuffer.toByteArray();
				final long size = outputStreamToByteArray.length;
				// untouched copy of the original bytes, used for the thumbnail
				blob = Arrays.copyOf(outputStreamToByteArray, outputStreamToByteArray.length);

				// Cancel applies at any size, while Exclude and Compress apply only above
				// MaxFileSize; with no option, or with a file within the limit, the bytes pass
				// through unchanged.
				if (compression.isPresent() && compression.get() == CompressionOption.Cancel) {
					return new AttachmentResponse(AttachmentResponseStatus.Cancel);
				} else if (outputStreamToByteArray.length > MaxFileSize &&
						compression.isPresent() && compression.get() == CompressionOption.Exclude) {
					return new AttachmentResponse(AttachmentResponseStatus.Exclude, filename);
				} else if (outputStreamToByteArray.length > MaxFileSize &&
						compression.isPresent() && compression.get() == CompressionOption.Compress) {
					try {
						// Quality scales with how far the file exceeds the limit: a 15 MiB file
						// gives ceil(100 × 10/15) = ceil(66.67) = 67, and a 20 MiB file gives 50.
						final int quality = (int) Math.ceil(100 * (MaxFileSize / (double) size));
						final Bitmap compressedImage = ImageCompressor.factory
								.fromBytes(CodebookApplication.getInstance(), outputStreamToByteArray)
								.quality(quality)
								.format(Bitmap.CompressFormat.JPEG)
								.scaling(ScaleOptions.defaults.get())
								.execute()
								.getBitmap();

						if (compressedImage == null) {
							return new AttachmentResponse(AttachmentResponseStatus.Failure, filename, new Error("Image too large and cannot be compressed"));
						}

						// getBytesFrom re-encodes the compressed bitmap as PNG and recycles it,
						// and the result is checked against the limit again.
						outputStreamToByteArray = getBytesFrom(compressedImage);

						if (outputStreamToByteArray.length > MaxFileSize) {
							return new AttachmentResponse(AttachmentResponseStatus.Failure, filename, new Error("Image cannot be compressed below maximum allowed attachment size"));
						}

					} catch (Exception ex) {
						final String message = CodebookApplication.getInstance().getString(R.string.exception_image_compression, ex.getMessage());
						// A compression failure is reported as Exception, with a localized message
						// wrapping the exception text and no filename.
						return new AttachmentResponse(AttachmentResponseStatus.Exception, new Error(message));
					}
				}

				watch.addSplit("finish transform to byte array");

				// Thumbnail.newInstance may return absent, and the attachment is then created
				// without a thumbnail.
				thumbnail = Thumbnail.newInstance(thumbnailService, blob);

				watch.addSplit("finish thumbnail generation");

				// Size and blob come from outputStreamToByteArray, so a compressed attachment
				// records the compressed length.
				return new AttachmentResponse(Attachment.newInstance(outputStreamToByteArray, mimeType, filename, thumbnail, type));
			}
		} catch (Throwable t) {
			return new AttachmentResponse(AttachmentResponseStatus.Exception, new Error(t.getMessage()));
		} finally {
			watch.stop();
		}
		// Reached only when uri is null.
		return new AttachmentResponse(AttachmentResponseStatus.Failure, new Error(CodebookApplication.getInstance().getString(R.string.exception_attachment_instance_creation)));
	}

	/**
	 * 10 × 1024² = 10,485,760 bytes; because it is a double, the size comparisons and the quality
	 * ratio use floating point.
	 */
	public static final double MaxFileSize = Math.pow(1024, 2) * 10;
	private AttachmentType attachmentType;
	private Binary binary = null;
	private String attachmentName = "";
	private String entryId = null;
	private String mimeType = "";
	private int index = 0;
	private int size = 0;
	private Optional<Thumbnail> thumbnail = Optional.absent();

	/**
	 * Starts with an empty Binary, so size is 0 and the binary already points back to this
	 * attachment.
	 */
	public Attachment() {
		this.setBinary(new Binary());
	}

	public AttachmentType getAttachmentType() {
		return attachmentType;
	}

	public Binary getBinary() {
		return binary;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getEntryId() {
		return entryId;
	}

	@Override
	public String getId() {
		return id;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return attachmentName;
	}

	public String getMimeType() {
		return mimeType;
	}

	public int getSize() {
		return this.size;
	}

	public Optional<Thumbnail> getThumbnail() {
		return thumbnail;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setAttachmentType(AttachmentType type) {
		this.attachmentType = type;
	}

	/**
	 * Takes its size from the binary and sets the binary's back reference, so binary must not be
	 * null.
	 */
	public void setBinary(Binary binary) {
		this.binary = binary;
		this.setSize(binary.getSize());
		binary.setAttachment(this);
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setName(String name) {
		this.attachmentName = name;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setSize(int size) {
		this.size = size;
	}

	/**
	 * Links a present thumbnail back to this attachment; the argument must be an Optional, never
	 * null.
	 */
	public void setThumbnail(Optional<Thumbnail> thumbnail) {
		this.thumbnail = thumbnail;
		if (thumbnail.isPresent()) {
			thumbnail.get().setAttachment(this);
		}
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	@Override
	public Attachment copy() {
		Attachment copy = new Attachment();

		copy.setId(getId());
		copy.setName(getName());
		copy.setMimeType(getMimeType());
		copy.setCreatedAt(getCreatedAt());
		copy.setUpdatedAt(getUpdatedAt());
		copy.setIndex(getIndex());
		copy.setEntryId(getEntryId());
		copy.setAttachmentType(getAttachmentType());

		Optional<Thumbnail> thumbnail = this.getThumbnail();
		if (thumbnail.isPresent()) {
			Thumbnail copiedThumbnail = thumbnail.get().copy();
			copiedThumbnail.setAttachment(copy);
			thumbnail = Optional.of(copiedThumbnail);
		}

		copy.setThumbnail(thumbnail);

		if (getBinary() != null) {
			final Binary copiedBinary = getBinary().copy();
			copy.setSize(copiedBinary.getSize());
			copy.setBinary(copiedBinary);
		}

		return copy;
	}
}
