/*
 * Immutable record wrapping a single token string.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

public record MagicLink(String token) {
}
