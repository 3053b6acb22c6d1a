/*
 * Supplies migrations for a schema at version 1. Both the setup and upgrade paths return a single
 * IdentifierMigration, built from the UUID passed to the constructor and the number 31.
 */
package net.zetetic.strip.migrations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabase;

public class CodebookMetadataMigrationStore extends MigrationStore {
    private static final int CurrentSchemaVersion = 1;
    private final UUID uuid;

    public CodebookMetadataMigrationStore(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    List<Migration> getMigrations(SQLiteDatabase database, int fromVersion, int toVersion) {
        return Arrays.asList(new Migration[]{
                new IdentifierMigration(this.uuid, 31)
        });
    }

    @Override
    public List<Migration> getMigrationsForSetup(SQLiteDatabase database) {
        return Arrays.asList(new Migration[]{
                new IdentifierMigration(this.uuid, 31)
        });
    }

    @Override
    public List<Migration> getPrefixMigrations() {
        return new ArrayList<>();
    }

    @Override
    public int getCurrentSchemaVersion() {
        return CurrentSchemaVersion;
    }
}
