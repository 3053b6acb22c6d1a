/*
 * Shows an image attachment in a zoomable view. newInstance decodes the bytes into a bitmap up
 * front and keeps the handler. configureInterface later puts the bitmap into image_view, and it
 * reports to the handler when there is no bitmap or when binding throws. Both fields are set only
 * by newInstance and are not stored in the arguments bundle.
 */
package net.zetetic.strip.controllers.fragments.attachments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.jsibbold.zoomage.ZoomageView;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.ZeteticFragment;
import net.zetetic.strip.services.attachments.BaseAttachmentHandler;
import net.zetetic.strip.views.BitmapBuilder;

public class AttachmentImageView extends ZeteticFragment {
    private Bitmap bitmap;
    private BaseAttachmentHandler handler;

    public static AttachmentImageView newInstance(BaseAttachmentHandler handler, byte[] attachment) {
        AttachmentImageView imageView = new AttachmentImageView();
        imageView.bitmap = BitmapBuilder.createBitmap(attachment);
        imageView.handler = handler;
        return imageView;
    }

    @Override
    public void configureInterface() {
        try {
            if(bitmap != null) {
                ZoomageView imageView = findViewById(R.id.image_view);
                // A missing image view is skipped silently, with no failure reported.
                if(imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
            else {
                // A null bitmap counts as a render failure; with no handler, nothing happens.
                if(handler != null) {
                    handler.viewerRenderFailed();
                }
            }
        }
        catch (Exception e) {
            if(handler != null) {
                handler.viewerRenderFailed();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_attachment_image_viewer, container, false);
        return view;
    }
}
