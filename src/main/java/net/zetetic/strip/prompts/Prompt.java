/*
 * A displayable step with an identifier; display receives the callback that signals it has
 * finished.
 */
package net.zetetic.strip.prompts;

public interface Prompt {

    String getIdentifier();
    void display(final PromptCallback callback);
}
