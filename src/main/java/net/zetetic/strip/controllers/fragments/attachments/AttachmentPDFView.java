/*
 * Shows a PDF attachment by loading its raw bytes into a PDFView. newInstance stores the handler
 * and bytes, and configureInterface builds the loader from the bytes and starts it. Failures reach
 * handler.viewerRenderFailed either at once through the catch or later through the loader's error
 * callback.
 */
package net.zetetic.strip.controllers.fragments.attachments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.github.barteksc.pdfviewer.PDFView;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.ZeteticFragment;
import net.zetetic.strip.services.attachments.BaseAttachmentHandler;

public class AttachmentPDFView extends ZeteticFragment {
    private BaseAttachmentHandler handler;
    private byte[] attachmentData;

    public static AttachmentPDFView newInstance(BaseAttachmentHandler handler, byte[] attachment) {
        AttachmentPDFView view = new AttachmentPDFView();
        view.handler = handler;
        view.attachmentData = attachment;
        return view;
    }

    @Override
    public void configureInterface() {
        try {
            // Null data or a missing pdf_view leaves the screen blank without calling the handler,
            // unlike the image viewer.
            if(attachmentData != null) {
                PDFView pdfView = findViewById(R.id.pdf_view);
                if(pdfView != null) {
                    PDFView.Configurator config = pdfView.fromBytes(attachmentData);
                    // Errors raised while the PDF loads arrive here rather than in the catch
                    // below.
                    config.onError(t -> {
                        if(handler != null) {
                            handler.viewerRenderFailed();
                        }
                    });
                    config.load();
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
        View view = inflater.inflate(R.layout.content_attachment_pdf_viewer, container, false);
        return view;
    }
}
