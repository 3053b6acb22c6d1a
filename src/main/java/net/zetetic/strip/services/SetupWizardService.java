/*
 * Keeps setup wizard progress, cloud sign-in details and sync key flags as public mutable fields
 * on one shared instance; callers read and write them directly, without any locking.
 */
package net.zetetic.strip.services;

public class SetupWizardService {
    private static SetupWizardService instance;

    // Setup Wizard Vars
    public boolean skippedCodebookCloud = false;
    public boolean setupInProgress = false;
    public String codebookCloudEmail;
    public String codebookCloudPassword;
    public boolean syncKeyGenerated = false;
    public boolean needsSyncKey = true;
    public boolean syncKeyImported = false;

    public static synchronized SetupWizardService getInstance() {
        if (instance == null) {
            instance = new SetupWizardService();
        }

        return instance;
    }
}
