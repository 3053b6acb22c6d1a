/*
 * Attachment kinds with the integer value stored for each; newInstance maps a stored value back.
 */
package net.zetetic.strip.models.attachments;

public enum AttachmentType {
	Image(0);

	private final int value;

	AttachmentType(int value) {
		this.value = value;
	}

	/**
	 * Only 0 is known, and any other value throws UnsupportedOperationException.
	 */
	public static AttachmentType newInstance(final int value) {
		switch (value) {
			case 0:
				return Image;
			default:
				final String message = String.format("AttachmentType with value %d is not supported", value);
				throw new UnsupportedOperationException(message);
		}
	}

	public int getValue() {
		return this.value;
	}
}
