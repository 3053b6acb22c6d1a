/*
 * Contract for checking, changing and first setting the database password.
 */
package net.zetetic.strip.services;

public interface AuthenticationService {
  boolean authenticate(String password);

  boolean changePassword(String password);

  boolean setPassword(String password);
}
