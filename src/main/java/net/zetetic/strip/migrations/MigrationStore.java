/*
 * Supplies lists of migrations for setting up, prefixing and upgrading a database; subclasses
 * decide which steps belong to each version range.
 */
package net.zetetic.strip.migrations;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class MigrationStore
{
    public abstract int getCurrentSchemaVersion();

    public abstract List<Migration> getMigrationsForSetup(SQLiteDatabase database);

    public abstract List<Migration> getPrefixMigrations();

    abstract List<Migration> getMigrations(SQLiteDatabase database, int fromVersion, int toVersion);

    /**
     * Upgrades from the given version to whatever getCurrentSchemaVersion reports. For example,
     * version 3 with a current version of 7 asks getMigrations for 3 to 7.
     */
    public List<Migration> getMigrationsAbove(SQLiteDatabase database, int version) {
        return this.getMigrations(database, version, this.getCurrentSchemaVersion());
    }

    /**
     * Passes both bounds unchanged to getMigrations. That method is package-private, so callers
     * outside the package reach it only through these two methods.
     */
    public List<Migration> getMigrationsBetweenVersions(SQLiteDatabase database, int fromVersion, int toVersion) {
        return this.getMigrations(database, fromVersion, toVersion);
    }
}
