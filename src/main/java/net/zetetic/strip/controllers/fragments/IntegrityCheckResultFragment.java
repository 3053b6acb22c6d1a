/*
 * Shows the outcome of an integrity check carried in an IntegrityCheckResult. newInstance stores
 * the result on the fragment. configureInterface then sets a success or failure status line, hides
 * the copy button when both checks passed, and fills a list through the nested adapter. The
 * adapter's buildMessages turns the result into display lines: the raw failure messages when
 * either check failed, otherwise one sentence per non-zero repair count. The copy button rebuilds
 * the same lines and puts them on the clipboard joined by newlines.
 */
package net.zetetic.strip.controllers.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.IntegrityCheck;
import net.zetetic.strip.helpers.IntegrityCheckResult;
import net.zetetic.strip.views.AlertDialogFragment;
import net.zetetic.strip.views.TouchListView;

public class IntegrityCheckResultFragment extends ZeteticFragment {
    /**
     * Read by configureInterface and by the copy handler, so it must be set before the interface
     * is configured.
     */
    private IntegrityCheckResult result;

    public IntegrityCheckResultFragment() { }

    /**
     * Attaches the result directly to a field; nothing is placed in the fragment arguments.
     */
    public static IntegrityCheckResultFragment newInstance(IntegrityCheckResult result) {
        IntegrityCheckResultFragment fragment = new IntegrityCheckResultFragment();
        fragment.setResult(result);
        return fragment;
    }

    private void setResult(IntegrityCheckResult result) {
        this.result = result;
    }

    @Override
    public void configureInterface() {
        setTitle(R.string.integrity_screen_title);

        MaterialButton copyToClipboard = (MaterialButton) findViewById(R.id.copy_to_clipboard);
        TextView statusMessage = (TextView) findViewById(R.id.integrity_issues);
        TouchListView integrityResults = (TouchListView) findViewById(R.id.integrity_check_result_list);

        // Rebuilds the message list from the stored result rather than reading the adapter, which
        // gives the same lines shown on screen, one per line, then shows a dialog confirming the
        // copy.
        copyToClipboard.setOnClickListener(v -> {
            String messages = TextUtils.join("\n", IntegrityResultAdapter.getMessages(this.result));
            CodebookApplication.getInstance().setClipboardText(messages);

            AlertDialogFragment.newInstance(this, builder -> {
                builder.setIcon(R.drawable.ic_action_about);
                builder.setTitle(R.string.integrity_alert_copied);
                builder.setMessage(R.string.integrity_alert_copied_message);
                builder.setPositiveButton(R.string.button_ok, null);
            }).show();
        });

        // Success needs both checks to pass. The button is shown only on failure, which is also
        // the only case where buildMessages can return the checks' own messages.
        boolean isSuccess = result.getIntegrityCheckSuccess() && result.getCipherIntegrityCheckSuccess();
        copyToClipboard.setVisibility(isSuccess ? View.GONE : View.VISIBLE);
        statusMessage.setText(isSuccess ? getString(R.string.integrity_success) : getString(R.string.integrity_failure));

        integrityResults.setAdapter(new IntegrityResultAdapter(CodebookApplication.getInstance(), this.result));
        integrityResults.setListViewHeight();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.integrity_check_result, container, false);
    }

    /**
     * Keeps its own message list: super gets resource 0 and no items, and getCount and getView
     * both read this list, so the superclass's storage is not used for display.
     */
    private static class IntegrityResultAdapter extends ArrayAdapter {
        private final List messages;
        private final int warningVisibility;

        public IntegrityResultAdapter(Context context, IntegrityCheckResult result) {
            super(context, 0);
            this.messages = buildMessages(result);
            // Computed once from the same two success flags, so every row's icon shares one
            // visibility.
            this.warningVisibility = result.getIntegrityCheckSuccess() && result.getCipherIntegrityCheckSuccess() ? View.VISIBLE : View.GONE;
        }

        /**
         * Used by the copy handler so the clipboard text matches what the adapter displays.
         */
        private static List getMessages(IntegrityCheckResult result) {
            return buildMessages(result);
        }

        /**
         * Failure messages from either check take priority. If any exist they are returned alone
         * and no repair counts are reported.
         */
        private static List buildMessages(IntegrityCheckResult result) {
            List messages = new ArrayList();

            if(!result.getIntegrityCheckSuccess()) {
                messages.addAll(result.getIntegrityCheckResult());
            }

            if(!result.getCipherIntegrityCheckSuccess()) {
                messages.addAll(result.getCipherIntegrityCheckResult());
            }

            // An empty list falls through to the repair summary. This also happens when a failed
            // check supplied no messages.
            if(messages.size() > 0) {
                return messages;
            }

            // orphaned entries
            if(result.getOrphanedEntryCount() > 0) {
                // Each block below picks singular or plural wording by testing > 1, and %,d groups
                // digits by the default locale. For example, a count of 1 gives "1 orphaned entry
                // found and moved to ...", while 1500 under an English locale gives "1,500
                // orphaned entries ...".
                String description = result.getOrphanedEntryCount() > 1 ? "entries" : "entry";
                messages.add(String.format(Locale.getDefault(), "%,d orphaned %s found and moved to %s category", result.getOrphanedEntryCount(), description, IntegrityCheck.UnfiledCategoryName));
            }
            // orphaned fields
            if(result.getOrphanedFieldCount() > 0) {
                String fields = result.getOrphanedFieldCount() > 1 ? "fields" : "field";
                messages.add(String.format(Locale.getDefault(), "%,d orphaned %s found and moved to %s entry",result.getOrphanedFieldCount(), fields, IntegrityCheck.OrphanedFieldsEntryName));
            }
            // missing field types
            if(result.getMissingFieldTypeCount() > 0) {
                String fields = result.getMissingFieldTypeCount() > 1 ? "fields" : "field";
                String missingLabels = result.getMissingFieldTypeCount() > 1 ? "missing labels have" : "a missing label has";
                // The verb agrees with the noun: 1 yields "1 field with a missing label has been
                // labeled ...", and 3 yields "3 fields with missing labels have been labeled ...".
                messages.add(String.format(Locale.getDefault(), "%,d %s with %s been labeled %s", result.getMissingFieldTypeCount(), fields, missingLabels, IntegrityCheck.UnknownFieldTypeName));
            }
            // orphaned attachments
            if(result.getOrphanedAttachments() > 0) {
                String attachments = result.getOrphanedAttachments() > 1 ? "attachments" : "attachment";
                // Attachments, and binaries in the next block, are reported as moved to the same
                // entry name used for orphaned fields.
                messages.add(String.format(Locale.getDefault(), "%,d orphaned %s found and moved to %s entry",result.getOrphanedAttachments(), attachments, IntegrityCheck.OrphanedFieldsEntryName));
            }
            // orphaned binaries
            if(result.getOrphanedBinaries() > 0) {
                String binaries = result.getOrphanedBinaries() > 1 ? "binaries" : "binary";
                messages.add(String.format(Locale.getDefault(), "%,d orphaned %s found and moved to %s entry",result.getOrphanedBinaries(), binaries, IntegrityCheck.OrphanedFieldsEntryName));
            }
            // orphaned thumbnails
            if(result.getOrphanedThumbnails() > 0) {
                String thumbnails = result.getOrphanedThumbnails() > 1 ? "thumbnails" : "thumbnail";
                messages.add(String.format(Locale.getDefault(), "Cleaned up %,d unused %s", result.getOrphanedThumbnails(), thumbnails));
            }
            // bad field indexes
            if(result.getBadFieldIndexCount() > 0) {
                String indexes = result.getBadFieldIndexCount() > 1 ? "indexes" : "index";
                messages.add(String.format(Locale.getDefault(), "%,d incorrect field %s fixed", result.getBadFieldIndexCount(), indexes));
            }
            // null favorites
            if(result.getNullFavoritesCount() > 0) {
                String favorites = result.getNullFavoritesCount() > 1 ? "favorites" : "favorite";
                messages.add(String.format(Locale.getDefault(), "%,d improperly marked non-%s corrected", result.getNullFavoritesCount(), favorites));
            }
            // corrected audit fields
            if(result.getAuditFieldsCorrectedCount() > 0) {
                String fields = result.getAuditFieldsCorrectedCount() > 1 ? "fields" : "field";
                messages.add(String.format(Locale.getDefault(), "%,d audit %s corrected", result.getAuditFieldsCorrectedCount(), fields));
            }

            // Empty when both checks passed and nothing was repaired; the list then has no rows.
            return messages;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a view is inflated only when none is supplied. Both the text and
            // the icon are set below, so a reused row never keeps stale content.
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater) CodebookApplication.getInstance()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so the row root's XML layout parameters are not
                // applied.
                convertView = inflater.inflate(R.layout.simple_alert, null);
            }

            String message = (String) messages.get(position);

            TextView messageTextView = (TextView) convertView.findViewById(R.id.message);
            AppCompatImageView warningIcon = (AppCompatImageView) convertView.findViewById(R.id.warning_icon);

            messageTextView.setText(message);
            warningIcon.setVisibility(warningVisibility);

            return convertView;
        }
    }
}
