/*
 * Previews image attachments. It registers itself for every MIME type the MimeTypes helper lists
 * as a supported image type, and it builds an image view over the raw bytes, passing itself in as
 * the handler.
 */
package net.zetetic.strip.services.attachments;

import net.zetetic.strip.controllers.fragments.ZeteticFragment;
import net.zetetic.strip.controllers.fragments.attachments.AttachmentImageView;
import net.zetetic.strip.models.attachments.MimeTypes;
import net.zetetic.strip.repositories.BinaryRepository;

public class ImageAttachmentHandler extends BaseAttachmentHandler {

    final MimeTypes mimeTypes = new MimeTypes();
    final BinaryRepository binaryRepository = new BinaryRepository();

    @Override
    public ZeteticFragment buildAttachmentView(byte[] data) {
        return AttachmentImageView.newInstance(this, data);
    }

    @Override
    public void register(AttachmentService attachmentService) {
        for (final String mimeType : mimeTypes.getSupportedImageTypes()) {
            attachmentService.registerMimeTypeHandler(mimeType, this);
        }
    }
}
