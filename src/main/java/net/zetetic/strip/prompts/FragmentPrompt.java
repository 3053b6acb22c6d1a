/*
 * Shows a prompt by pushing its fragment onto a host.
 */
package net.zetetic.strip.prompts;

import androidx.fragment.app.Fragment;

import net.zetetic.strip.controllers.fragments.FragmentAware;

public class FragmentPrompt extends BasePrompt {

    private final FragmentAware host;
    private final Fragment fragment;

    public FragmentPrompt(final String identifier,
                          final FragmentAware host,
                          final Fragment fragment) {
        super(identifier);
        this.host = host;
        this.fragment = fragment;
    }

    @Override
    public void display(final PromptCallback callback) {
        // The callback is not used here; the launch queue learns the prompt ended when a fragment
        // detaches from its manager.
        host.pushFragment(fragment);
    }
}
