/*
 * Maps MIME type strings to preview handlers. The constructor creates the image and PDF handlers
 * and has each one register its own types by calling back into registerMimeTypeHandler. Later
 * lookups key on the attachment's MIME type.
 */
package net.zetetic.strip.services.attachments;

import com.google.common.base.Optional;

import java.util.concurrent.ConcurrentHashMap;

import net.zetetic.strip.models.attachments.Attachment;

public class AttachmentService {
    final ConcurrentHashMap<String, AttachmentHandler> previewMapping;

    public AttachmentService() {
        previewMapping = new ConcurrentHashMap<>();
        AttachmentHandler[] attachmentHandlers = new AttachmentHandler[]{
                new ImageAttachmentHandler(),
                new PDFAttachmentHandler()
        };
        for (AttachmentHandler handler : attachmentHandlers) {
            handler.register(this);
        }
    }

    public boolean canPreview(Attachment attachment) {
        return previewMapping.containsKey(attachment.getMimeType());
    }

    public Optional<AttachmentHandler> getHandler(Attachment attachment) {
        return canPreview(attachment) ? Optional.of(previewMapping.get(attachment.getMimeType())) : Optional.absent();
    }

    /**
     * A later registration for the same MIME type replaces the earlier handler.
     */
    public void registerMimeTypeHandler(String mimeType, AttachmentHandler handler) {
        previewMapping.put(mimeType, handler);
    }
}
