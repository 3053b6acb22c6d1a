package net.zetetic.strip.views.listeners;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.text.Collator;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.ChangePasswordEditor;
import net.zetetic.strip.controllers.fragments.DatabaseInfoScreen;
import net.zetetic.strip.controllers.fragments.FieldTypeEditor;
import net.zetetic.strip.controllers.fragments.PreferencesScreen;
import net.zetetic.strip.controllers.fragments.SettingsDisplay;
import net.zetetic.strip.controllers.fragments.UpdatesScreen;
import net.zetetic.strip.controllers.fragments.ZeteticFragment;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.FileLogger;
import net.zetetic.strip.helpers.QueryHelper;
import net.zetetic.strip.helpers.SettingOption;
import net.zetetic.strip.repositories.SchemaManager;
import net.zetetic.strip.tasks.IntegrityCheckTask;

/**
 * The SettingsListener class is responsible for determining the chosen item within the settings list and then acting
 * to display the selected setting option.
 */
public class SettingsListener implements 	AdapterView.OnItemClickListener {

    /**
     * The fragment containing the list view
     */
    private final ZeteticFragment fragment;

    /**
     * Create the settings listener in its initial state.
     * @param fragment The fragment which displays the list of settings options
     */
    public SettingsListener(ZeteticFragment fragment){
        this.fragment = fragment;
    }

    /**
     * Displays the change password screen.
     */
    private void displayChangePasswordScreen(){
        fragment.pushFragment(new ChangePasswordEditor());
    }

    /**
     * Displays the database information screen.
     */
    private void displayDatabaseInfo(){
        fragment.pushFragment(new DatabaseInfoScreen());
    }

    /**
     * Displays the label editor screen.
     */
    private void displayLabelEditor(){
        FieldTypeEditor fragment = new FieldTypeEditor();
        this.fragment.pushFragment(fragment);
    }

    /**
     * Displays the preferences screen.
     */
    private void displayPreferences(){
        fragment.pushFragment(new PreferencesScreen());
    }

    /**
     * Displays the release notes screen.
     */
    private void displayReleaseNotes(){
        fragment.pushFragment(new UpdatesScreen());
    }

    /**
     * Returns the string with the associated resource identifier as defined in the strings resource file.
     * @param resourceId The resource identifier of the string to return
     * @return The string value
     */
    private String getString(final int resourceId){
        return CodebookApplication.getInstance().getString(resourceId);
    }

    /**
     * Locks the application.
     */
    private void lockApplication(){
        // The lock goes through the application, which is given the current activity of the
        // hosting fragment.
        CodebookApplication app = CodebookApplication.getInstance();
        app.lockApplication(fragment.getActivity());
    }

    /**
     * Executes a task to run integrity check on the existing database file.
     */
    private void runIntegrityCheck(){
        // Assumes the hosting fragment is a SettingsDisplay; any other fragment throws
        // ClassCastException here.
        IntegrityCheckTask task = new IntegrityCheckTask(
            ((SettingsDisplay)fragment).integrityCheckListener
        );
        task.execute();
    }

    /**
     * Sends the strip log file using the available sharing targets
     */
    private void sendStripLog(){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // Required because the intent is started from the application context rather than an
        // activity.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("text/plain");

        // The log is moved first so the stream extra below can point at the moved file's path.
        File file = FileLogger.getInstance().moveLogToExternalStorage();
        emailIntent.putExtra(
            Intent.EXTRA_EMAIL, new String[] { CodebookApplication.getInstance().getString(R.string.strip_support_email) }
        );
        // Example subject: "Codebook for Android Debug Log 5.0 Schema 42" for app version 5.0 and
        // schema 42.
        emailIntent.putExtra(
            Intent.EXTRA_SUBJECT,
            String.format(
                "Codebook for Android Debug Log %s Schema %s",
                CodebookApplication.getInstance().getVersion(),
                QueryHelper.getSchemaVersion(SchemaManager.getInstance().getDatabase()))
        );

        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
        CodebookApplication.getInstance().startActivity(emailIntent);
    }

    
    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Taken per click, so a change of default locale is picked up on the next tap.
        final Collator collator = Collator.getInstance();
        final TextView titleTextView = view.findViewById(R.id.display_option_title);
        final String chosenSetting = titleTextView.getText().toString();
        
        // Matches on the displayed title rather than the position, so the list can be reordered
        // without changing this method. Collator.equals compares by the default locale's collation
        // rules. The first matching branch wins, and a title matching none does nothing.
        if(collator.equals(chosenSetting, SettingOption.CHANGE_PASSWORD)) {
        	displayChangePasswordScreen();
        }
        else if (collator.equals(chosenSetting,CodebookApplication.getInstance().getString(R.string.lock_now))){
            // The event is queued before locking so it is recorded while the application is still
            // unlocked.
            queueEvent("LockNow");
            lockApplication();
        }
        else if (collator.equals(chosenSetting, SettingOption.CUSTOMIZE_LABELS)){
            displayLabelEditor();
        }
        else if (collator.equals(chosenSetting, SettingOption.DATABASE_INFO)){
            displayDatabaseInfo();
        }
        else if (collator.equals(chosenSetting, SettingOption.PREFERENCES)){
            displayPreferences();
        }
        else if (collator.equals(chosenSetting, SettingOption.RELEASE_NOTES)){
            displayReleaseNotes();
        }
        else if (collator.equals(chosenSetting, getString(R.string.check_integrity))){
            runIntegrityCheck();
        }
        else if (collator.equals(chosenSetting, SettingOption.SEND_LOG)){
            sendStripLog();
        }
    }

    /**
     * Queues the named event with the application.
     * @param event The name of the event to queue
     */
    protected void queueEvent(String event){
        CodebookApplication.getInstance().queueEvent(event);
    }
    
}
