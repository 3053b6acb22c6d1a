/*
 * Holds an attachment's raw bytes with a back reference to its Attachment, from which it takes its
 * attachment id.
 */
package net.zetetic.strip.models.attachments;

import net.zetetic.strip.core.Copyable;
import net.zetetic.strip.models.BaseModel;

public class Binary extends BaseModel implements Copyable<Binary> {
	private byte[] blob;
	private Attachment attachment;

	public static class Table {
		public static final String Name = "binaries";
	}

	public static class Columns {
		public static final String ID = "id";
		public static final String ATTACHMENT_ID = "attachment_id";
		public static final String DATA = "data";
		public static final String CREATED_AT = "created_at";
		public static final String UPDATED_AT = "updated_at";
	}

	public byte[] getBlob() {
		return blob;
	}

	/**
	 * Requires setAttachment to have been called, since the id is read from the linked attachment.
	 */
	public String getAttachmentId() {
		return attachment.getId();
	}

	@Override
	public Binary copy() {
		Binary copy = new Binary();

		copy.setBlob(this.getBlob());
		copy.setId(this.getId());
		copy.setAttachment(this.attachment);
		copy.createdAt = this.createdAt;
		copy.updatedAt = this.updatedAt;
		return copy;
	}

	public void setBlob(byte[] blob) {
		this.blob = blob;
	}

	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
	}

	/**
	 * A missing blob counts as size 0.
	 */
	public int getSize() {
		return this.blob != null ? this.blob.length : 0;
	}
}
