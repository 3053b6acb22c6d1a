/*
 * Previews PDF attachments. It registers itself only for the application/pdf MIME type and builds
 * a PDF view over the attachment bytes.
 */
package net.zetetic.strip.services.attachments;

import net.zetetic.strip.controllers.fragments.ZeteticFragment;
import net.zetetic.strip.controllers.fragments.attachments.AttachmentPDFView;

public class PDFAttachmentHandler extends BaseAttachmentHandler {

    @Override
    public ZeteticFragment buildAttachmentView(byte[] data) {
        return AttachmentPDFView.newInstance(this, data);
    }

    @Override
    public void register(AttachmentService attachmentService) {
        attachmentService.registerMimeTypeHandler("application/pdf", this);
    }
}
