/*
 * Carries the result of building an attachment: a status plus, depending on the constructor, the
 * attachment, the source filename and an Error.
 */
package net.zetetic.strip.models.attachments;

import com.google.common.base.Optional;

import net.zetetic.strip.core.Error;

public class AttachmentResponse {

    private Attachment attachment;
    private net.zetetic.strip.core.Error error;
    private final AttachmentResponseStatus status;
    private Optional<String> filename;

    /**
     * The success constructor leaves filename and error null, which filenameExists and errorExists
     * treat as absent.
     */
    public AttachmentResponse(final Attachment attachment) {
        this.attachment = attachment;
        this.status = AttachmentResponseStatus.Success;
    }

    public AttachmentResponse(final AttachmentResponseStatus status) {
        this.status = status;
        this.filename = Optional.absent();
    }

    /**
     * Optional.of rejects null, so filename must be non-null here and in the three-argument
     * constructor.
     */
    public AttachmentResponse(final AttachmentResponseStatus status, final String filename) {
        this.status = status;
        this.filename = Optional.of(filename);
    }

    public AttachmentResponse(final AttachmentResponseStatus status, final Error error) {
        this.status = status;
        this.filename = Optional.absent();
        this.error = error;
    }

    public AttachmentResponse(final AttachmentResponseStatus status, final String filename, final Error error) {
        this.status = status;
        this.filename = Optional.of(filename);
        this.error = error;
    }

    public boolean errorExists() {
        return error != null;
    }

    public boolean filenameExists() {
        return filename != null && filename.isPresent();
    }

    public Attachment getAttachment() {
        return this.attachment;
    }

    public net.zetetic.strip.core.Error getError() {
        return this.error;
    }

    /**
     * Optional.get throws when the filename is absent, and filename is null after the success
     * constructor, so check filenameExists first.
     */
    public String getFilename() {
        return this.filename.get();
    }

    public AttachmentResponseStatus getResponseStatus() {
        return this.status;
    }
}
