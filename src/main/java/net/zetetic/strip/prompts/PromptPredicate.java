/*
 * Reports whether a prompt should be shown under current conditions.
 */
package net.zetetic.strip.prompts;

public interface PromptPredicate {

    boolean isApplicable();
}
