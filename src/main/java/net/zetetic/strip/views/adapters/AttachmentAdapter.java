/*
 * Binds a list of attachments to grid cells, one cell per attachment, showing either the
 * attachment's thumbnail or a placeholder image. The grid's edit mode picks the cell layout and
 * enables a remove button. Its preview-selection flag enables tapping a cell to open the
 * attachment through a handler from the attachment service. A removal goes through the observer,
 * which must confirm before the item leaves the list and the grid refreshes.
 */
package net.zetetic.strip.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.common.base.Optional;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.ZeteticFragment;
import net.zetetic.strip.core.generic.CollectionChangedObserver;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.ImageResource;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.attachments.Attachment;
import net.zetetic.strip.models.attachments.Thumbnail;
import net.zetetic.strip.services.attachments.AttachmentHandler;
import net.zetetic.strip.services.attachments.AttachmentService;
import net.zetetic.strip.views.ExpandableHeightGridView;

public class AttachmentAdapter extends ArrayAdapter<Attachment> {
    private final CollectionChangedObserver<Attachment> observer;
    private final ZeteticFragment host;
    /**
     * Same list handed to the ArrayAdapter superclass, so removing from it here also changes what
     * the base adapter holds.
     */
    private final List<Attachment> attachments;
    private final AttachmentService attachmentService;

    public AttachmentAdapter(Context context, ZeteticFragment host, CollectionChangedObserver<Attachment> observer, List<Attachment> attachments) {
        super(context, 0, attachments);
        this.host = host;
        this.observer = observer;
        this.attachments = attachments;
        this.attachmentService = new AttachmentService();
    }

    @Override
    public int getCount() {
        // The count comes straight from the list, so a confirmed removal shrinks the grid once
        // notifyDataSetChanged runs.
        return this.attachments.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, final View convertView, ViewGroup parent) {
        final Attachment attachment = this.attachments.get(position);
        // The parent must be an ExpandableHeightGridView, or this cast throws ClassCastException;
        // its flags drive the layout choice and the button wiring below.
        final ExpandableHeightGridView view = (ExpandableHeightGridView)parent;
        View viewToInflate = convertView;
        if (convertView==null) {
            LayoutInflater viewInflater = (LayoutInflater) CodebookApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewToInflate = viewInflater.inflate(view.getEditMode() ? R.layout.attachment_grid_item_edit : R.layout.attachment_grid_item, null);
        }
        ImageView previewButton = viewToInflate.findViewById(R.id.attachment_preview_button);
        ImageView removeButton = null;
        // Only the edit-mode layout is expected to hold the remove button, so the lookup is
        // skipped otherwise and removeButton stays null.
        if (view.getEditMode()) {
            removeButton = viewToInflate.findViewById(R.id.attachment_remove_button);
        }
        if (view.supportsPreviewSelection()) {
            // The tap first checks whether the type can be previewed at all and then asks for a
            // handler. Each failure shows a short toast with the attachment's MIME type inserted
            // into that case's message template.
            previewButton.setOnClickListener(v -> {
                if(this.attachmentService.canPreview(attachment)) {
                    Optional<AttachmentHandler> handlerResolution = this.attachmentService.getHandler(attachment);
                    if(handlerResolution.isPresent()) {
                        handlerResolution.get().display(host, attachment);
                    } else {
                        String tmplMsg = CodebookApplication.getInstance().getString(R.string.attachment_no_viewer_for_type);
                        String msg = String.format(tmplMsg, attachment.getMimeType());
                        Toast.makeText(CodebookApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    String tmplMsg = CodebookApplication.getInstance().getString(R.string.attachment_preview_unsupported_type);
                    String msg = String.format(tmplMsg, attachment.getMimeType());
                    Toast.makeText(CodebookApplication.getInstance(), msg, Toast.LENGTH_SHORT).show();
                }
            });
        }

        if(view.getEditMode() && removeButton!=null) {
            removeButton.setOnClickListener(view1 -> {

                if(observer!=null) {
                    // Confirmation arrives through a callback, so removal waits for the observer's
                    // answer, and a false answer leaves the list untouched. Without an observer
                    // the button does nothing.
                    observer.confirmRemove(attachment, (confirmation) -> {
                        if(confirmation) {
                            // The item leaves the list before the observer hears of it and before
                            // the grid redraws, so both see the shortened list.
                            this.attachments.remove(attachment);
                            observer.itemRemoved(attachment);
                            this.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
        Optional<Thumbnail> thumbnailResolution = attachment.getThumbnail();
        // For example, MIME type "application/pdf" picks the PDF placeholder, while "image/png",
        // null or an empty type picks the generic one.
        int thumbnailResource = !StringHelper.isNullOrEmpty(attachment.getMimeType()) && "application/pdf".equals(attachment.getMimeType()) ? R.drawable.ic_attachment_pdf_placeholder : R.drawable.ic_attachment_placeholder;
        // A stored thumbnail is used when present; otherwise the chosen vector placeholder is
        // rasterized at 400 by 400.
        previewButton.setImageBitmap(thumbnailResolution.isPresent() ? thumbnailResolution.get().getBitmap() : ImageResource.getBitmapFromVectorDrawable(thumbnailResource, 400, 400));

        return viewToInflate;
    }
}
