/*
 * Declares one no-argument hook, configureInterface, that implementers supply to configure their
 * interface.
 */
package net.zetetic.strip.views.listeners;

public interface UserInterfaceAware {
    void configureInterface();
}
