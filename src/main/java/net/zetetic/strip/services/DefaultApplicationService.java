/*
 * Treats setup as complete once the strip.db file exists in the application's database directory.
 */
package net.zetetic.strip.services;

import java.io.File;

import net.zetetic.strip.helpers.CodebookApplication;

public class DefaultApplicationService implements ApplicationService {
  @Override
  public boolean isSetupComplete() {
    final File databasePath =
        CodebookApplication.getInstance().getDatabasePath("strip.db");
    return databasePath.exists();
  }
}
