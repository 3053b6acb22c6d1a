/*
 * Collects prompts and later shows them, one at a time, via process.
 */
package net.zetetic.strip.prompts;

public interface LaunchQueue {

    void addPrompt(final Prompt prompt);
    boolean containsPrompts();
    void process();
}
