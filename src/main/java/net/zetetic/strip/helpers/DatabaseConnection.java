/*
 * Contract for checking a database file against a passphrase, with a boolean result.
 */
package net.zetetic.strip.helpers;

import java.io.File;

public interface DatabaseConnection {
    boolean validate(File database, String passphrase);
}
