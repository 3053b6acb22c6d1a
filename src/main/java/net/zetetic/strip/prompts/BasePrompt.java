/*
 * Holds the identifier that every prompt reports, which the launch queue compares to drop
 * duplicates.
 */
package net.zetetic.strip.prompts;

public abstract class BasePrompt implements Prompt {

    private final String identifier;

    public BasePrompt(final String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String getIdentifier() {
        return this.identifier;
    }
}
