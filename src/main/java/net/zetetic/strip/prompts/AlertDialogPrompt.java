/*
 * Wraps an alert dialog fragment as a queued prompt under a caller-chosen identifier; displaying
 * it only shows the dialog.
 */
package net.zetetic.strip.prompts;

import net.zetetic.strip.views.AlertDialogFragment;

public class AlertDialogPrompt extends BasePrompt {

    private final AlertDialogFragment fragment;

    public AlertDialogPrompt(final String identifier, final AlertDialogFragment fragment) {
        super(identifier);
        this.fragment = fragment;
    }

    @Override
    public void display(final PromptCallback callback) {
        fragment.show();
    }
}
