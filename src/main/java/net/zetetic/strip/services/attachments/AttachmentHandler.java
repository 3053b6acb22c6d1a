/*
 * Contract for previewers that register with an AttachmentService and then display an attachment
 * from a parent fragment.
 */
package net.zetetic.strip.services.attachments;

import net.zetetic.strip.controllers.fragments.ZeteticFragment;
import net.zetetic.strip.models.attachments.Attachment;

public interface AttachmentHandler {
    void register(AttachmentService attachmentService);
    void display(ZeteticFragment parent, Attachment attachment);
}
