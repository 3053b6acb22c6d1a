/*
 * Immutable record carrying the email, password and name parts for a new account.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

public record CreateAccountRequest(String email, String password, String firstName, String lastName) {
}
