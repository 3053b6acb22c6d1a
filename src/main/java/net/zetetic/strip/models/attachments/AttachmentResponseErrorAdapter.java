/*
 * Shows one row per AttachmentResponse with its filename and error message, reusing recycled row
 * views.
 */
package net.zetetic.strip.models.attachments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.LayoutHelper;

public class AttachmentResponseErrorAdapter extends ArrayAdapter<AttachmentResponse> {


    public AttachmentResponseErrorAdapter(final List<AttachmentResponse> responses) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(CodebookApplication.getInstance(), 0, responses);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A new row is inflated only when no recycled view is offered.
        if (convertView == null) {
            convertView = LayoutHelper.inflateRow(R.layout.fragment_attachment_error_row);
        }

        final AttachmentResponse response = getItem(position);

        if (response != null) {
            final TextView fileName = convertView.findViewById(R.id.fileName);
            final TextView errorMessage = convertView.findViewById(R.id.errorMessage);

            // Guards getFilename, which would throw on an absent filename.
            if (response.filenameExists()) {
                fileName.setText(response.getFilename());
            } else {
                fileName.setText(R.string.unknown_filename);
            }

            if (response.errorExists()) {
                errorMessage.setText(response.getError().getMessage());
            } else {
                // Clearing the text keeps a recycled row from showing the previous response's
                // message.
                errorMessage.setText(null);
            }
        }

        return convertView;
    }
}
