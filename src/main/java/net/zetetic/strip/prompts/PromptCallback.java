/*
 * Signals that a shown prompt has finished, letting a queue continue.
 */
package net.zetetic.strip.prompts;

public interface PromptCallback {

    void done();
}
