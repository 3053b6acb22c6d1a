/*
 * Shared display path for previewers. The attachment's blob is loaded on the disk IO executor.
 * Back on the main thread, the subclass builds its view from those bytes, the view is wrapped in a
 * host screen, and the screen is pushed onto the parent fragment. The host screen is kept so that
 * a later render failure can be shown on it.
 */
package net.zetetic.strip.services.attachments;

import net.zetetic.strip.controllers.fragments.ZeteticFragment;
import net.zetetic.strip.controllers.fragments.attachments.AttachmentViewHostScreen;
import net.zetetic.strip.core.ApplicationExecutors;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.attachments.Attachment;
import net.zetetic.strip.repositories.BinaryRepository;

public abstract class BaseAttachmentHandler implements AttachmentHandler {

    private AttachmentViewHostScreen viewerScreen = null;

    public abstract ZeteticFragment buildAttachmentView(byte[] data);

    @Override
    public void display(final ZeteticFragment parent, final Attachment attachment) {
        final ApplicationExecutors executors = CodebookApplication.getInstance().getApplicationExecutors();
        executors.diskIO().execute(() -> {
            final byte[] blob = new BinaryRepository().findByAttachment(attachment).getBlob();
            executors.mainThread().execute(() -> {
                viewerScreen = AttachmentViewHostScreen.newInstance(attachment, blob, buildAttachmentView(blob));
                parent.pushFragment(viewerScreen);
            });
        });
    }

    /**
     * Does nothing if called before any display has created a host screen.
     */
    public void viewerRenderFailed() {
        if (viewerScreen != null) {
            viewerScreen.displayAttachmentRenderFailed();
        }
    }
}
