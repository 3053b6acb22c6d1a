/*
 * Kinds of database connection failure: a wrong password or a failed format upgrade.
 */
package net.zetetic.strip.helpers;

public enum DatabaseConnectionError {
    InvalidPassword, FormatUpgradeFailure
}
