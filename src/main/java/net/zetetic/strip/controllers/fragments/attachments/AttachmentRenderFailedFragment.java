/*
 * Fallback screen that lists an attachment's name, formatted size and last-update time when the
 * attachment cannot be shown inline. The attachment is fixed at construction and is read each time
 * configureInterface runs.
 */
package net.zetetic.strip.controllers.fragments.attachments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.ZeteticFragment;
import net.zetetic.strip.helpers.DateFormatter;
import net.zetetic.strip.helpers.FileHelper;
import net.zetetic.strip.models.attachments.Attachment;

public class AttachmentRenderFailedFragment extends ZeteticFragment {
    private final Attachment attachment;

    /**
     * The no-argument form, which the system uses when it recreates the fragment, leaves
     * attachment null, so configureInterface shows nothing.
     */
    public AttachmentRenderFailedFragment() {
        this(null);
    }

    public AttachmentRenderFailedFragment(Attachment attachment) {
        this.attachment = attachment;
    }

    @Override
    public void configureInterface() {
        if(attachment != null) {
            // These lookups are not null-checked, so a missing text view would throw on setText.
            TextView nameText = findViewById(R.id.attachment_name);
            TextView sizeText = findViewById(R.id.attachment_size);
            TextView dateText = findViewById(R.id.attachment_date);

            nameText.setText(attachment.getName());
            sizeText.setText(FileHelper.getFileLengthAsString(attachment.getSize()));
            dateText.setText(DateFormatter.longDisplayDateWithTimestamp(attachment.updatedAt));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_attachment_render_failed, container, false);
        return view;
    }
}
