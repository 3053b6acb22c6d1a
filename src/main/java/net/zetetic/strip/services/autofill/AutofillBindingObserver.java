/*
 * Callbacks that mark the start and the end of an autofill binding.
 */
package net.zetetic.strip.services.autofill;

public interface AutofillBindingObserver {
    void bindingComplete();
    void bindingStarting();
}
