/*
 * Contract reporting whether the application's first-time setup has finished.
 */
package net.zetetic.strip.services;

public interface ApplicationService {
  boolean isSetupComplete();
}
