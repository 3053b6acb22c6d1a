/*
 * Lists the supported MIME types: six image types, with PDF added only by
 * getAllSupportedMimeTypes.
 */
package net.zetetic.strip.models.attachments;

import net.zetetic.strip.helpers.Collections;

public class MimeTypes {
	final String[] imageMimeTypes;

	public static final String BMP = "image/bmp";
	public static final String GIF = "image/gif";
	public static final String HEIF = "image/heif";
	public static final String JPEG = "image/jpeg";
	public static final String PDF = "application/pdf";
	public static final String PNG = "image/png";
	public static final String WEBP = "image/webp";

	/**
	 * Returns the internal array itself, so changes made by a caller alter this instance's list.
	 */
	public String[] getSupportedImageTypes() {
		return imageMimeTypes;
	}

	public String[] getAllSupportedMimeTypes() {
		// Seven entries: the six image types followed by PDF.
		String[] allMimeTypes = Collections.concat(this.imageMimeTypes, new String[]{PDF});
		return allMimeTypes;
	}

	public MimeTypes() {
		imageMimeTypes = new String[]{
				BMP, GIF, HEIF, JPEG, PNG, WEBP
		};
	}
}
