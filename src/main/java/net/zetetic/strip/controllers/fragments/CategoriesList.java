/*
 * Shows the list of categories and lets the user open, edit or delete a category. On its first
 * interface setup it also runs one-time startup work and queues launch prompts. Construction
 * starts a background fetch of a remote message, limited to 2000 ms. configureInterface reloads
 * the list and, once per instance, calls prepareUserPrompts, which runs data migrations and schema
 * adjustments, registers prompts into the queue built in onActivityCreated, and waits on the
 * remote message latch. Deletion reports back through categoryDeleted, which reloads the list, and
 * while resumed the fragment refreshes on sync events from EventBus.
 */
package net.zetetic.strip.controllers.fragments;

import org.joda.time.DateTime;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.common.base.Optional;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.zetetic.strip.helpers.ArgumentKeys;
import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.onboarding.BackupSyncKeyOptionsScreen;
import net.zetetic.strip.controllers.fragments.onboarding.CloudUpgradePitchScreen;
import net.zetetic.strip.controllers.fragments.onboarding.NotificationPermissionScreen;
import net.zetetic.strip.core.ApplicationExecutors;
import net.zetetic.strip.core.Func;
import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.ResultStatus;
import net.zetetic.strip.core.TimeRestrictedBackgroundOperation;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.DateFormatter;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.messaging.RemoteMessage;
import net.zetetic.strip.messaging.RemoteMessageService;
import net.zetetic.strip.migrations.adjustments.AttachmentsThumbnailsBinariesAdjustment;
import net.zetetic.strip.migrations.adjustments.EntriesTableAuditFieldAdjustment;
import net.zetetic.strip.migrations.adjustments.TombstoneDeletesTriggerAdjustment;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.prompts.AlertDialogPrompt;
import net.zetetic.strip.prompts.FragmentPrompt;
import net.zetetic.strip.prompts.InAppReviewPrompt;
import net.zetetic.strip.prompts.LaunchPromptQueue;
import net.zetetic.strip.prompts.LaunchQueue;
import net.zetetic.strip.prompts.ManualSyncPrompt;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.repositories.DataStore;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.repositories.SchemaManager;
import net.zetetic.strip.services.EventService;
import net.zetetic.strip.services.FilteredAction;
import net.zetetic.strip.services.SetupWizardService;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncAppliedChangesEvent;
import net.zetetic.strip.startup.GoogleDriveAppAuthMigration;
import net.zetetic.strip.startup.GoogleDriveAppDataMigration;
import net.zetetic.strip.views.AlertDialogFragment;
import net.zetetic.strip.views.adapters.CategoriesAdapter;
import net.zetetic.strip.views.listeners.CategoryDeleteAware;
import net.zetetic.strip.views.listeners.CategoryDeleteListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class CategoriesList extends ZeteticListFragment implements CategoryDeleteAware {

    /**
     * The no-argument constructor delegates to the three-argument one with fresh repositories, so
     * both paths start the same remote message fetch and build the same manual sync prompt.
     */
    public CategoriesList(){
        this(new CategoryRepository(), new EntryRepository(), new LocalSettingsRepository());
    }

    public CategoriesList(CategoryRepository categoryRepository, EntryRepository entryRepository, LocalSettingsRepository localSettingsRepository){
        this.categoryRepository = categoryRepository;
        this.entryRepository = entryRepository;
        this.localSettingsRepository = localSettingsRepository;
        this.remoteMessageService = new RemoteMessageService(
                localSettingsRepository,
                CodebookApplication.getInstance().isFirstTimeRun()
        );
        // fetch the remote message in the background, bounded by a time allowance
        ApplicationExecutors applicationExecutors = CodebookApplication.getInstance().getApplicationExecutors();
        // Field initializers run before this body, so the allowance is already 2000 ms and
        // messageResult already exists. A successful fetch is stored through messageResult::set,
        // and a failure is only logged. The returned latch is kept so that
        // registerPromptForRemoteMessage can wait on it later.
        this.remoteMessageDoneSignal = new TimeRestrictedBackgroundOperation(
                remoteMessageOperationTimeAllowance,
                remoteMessageOperationTimeUnit,
                applicationExecutors.networkIO()
        ).run(
                this.remoteMessageService::getRemoteMessage,
                this.messageResult::set,
                e -> Timber.tag("ZeteticListFragment").i(e, "Failed to acquire remote message")
        );
        // Each instance holds its own manual sync prompt, bound to this fragment.
        this.manualSyncPrompt = new ManualSyncPrompt(
                this,
                CodebookApplication.getInstance(),
                SetupWizardService.getInstance(),
                CodebookApplication.getInstance().getCodebookCloudClient()
        );
    }
    /**
     * The flag is set first so that a later configureInterface call, such as the one from
     * categoryDeleted, does not repeat this work. Migrations and schema adjustments run
     * synchronously before any prompt is registered. Prompts are then added in the order of these
     * calls. When nothing was queued, sync reporting is switched on at once instead of the queue
     * being processed.
     */
    protected void prepareUserPrompts() {
        userPromptStarted = true;
        performGoogleDriveAppDataMigration();
        performGoogleDriveAppAuthMigration();
        performLocalSchemaAdjustmentsIfNecessary();
        registerPromptToShowUpgradePitch();
        registerPromptForLocalNotificationPermission();
        registerPromptToDisplayReleaseNotesIfNecessary();
        registerPromptToChangePasswordIfNecessary();
        registerPromptToDisplayBackupWarningIfNecessary();
        registerPromptToBackupSyncKeyIfNecessary();
        registerPromptForRemoteMessage();
        registerPromptToManualSyncIfNecessary();
        registerPromptForInAppReview();
        if(promptQueue.containsPrompts()){
            promptQueue.process();
        }
        else{
            CodebookApplication.getInstance().setCodebookCloudSyncReportingAvailability(true);
        }
    }
    /**
     * Context menus on the list carry AdapterContextMenuInfo, because the menu is registered on
     * the ListView in onActivityCreated; the cast relies on that. The row view is returned so
     * callers can read its hidden id and name TextViews.
     */
    protected View getTargetViewFromContextMenu(ContextMenu.ContextMenuInfo menuInfo){
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        return info.targetView;
    }

    @Override
    public void configureInterface(){
        setTitle(R.string.categories_screen_title);
        List<Category> categories = categoryRepository.findAll();
        setListAdapter(new CategoriesAdapter(CodebookApplication.getInstance(), categories));
        
        Drawable mDivider = ResourcesCompat.getDrawable(getResources(), R.drawable.lined_divider, CodebookApplication.getInstance().getTheme());
        int mDividerHeight = getResources().getDimensionPixelSize(R.dimen.line_divider_thin);
        ListView categoryListView = getListView();
        if(categoryListView.getEmptyView() == null){
            categoryListView.setEmptyView(noItemsView(getString(R.string.default_categories_list_empty_view_message)));
        }
        categoryListView.setDivider(mDivider);
        categoryListView.setDividerHeight(mDividerHeight);

        // Launch prompts are prepared only on the first call per instance; reloads after a delete
        // or edit skip them.
        if(!this.userPromptStarted){
            prepareUserPrompts();
        }
    }

    /**
     * The negative button has a null listener, so it only closes the dialog. The positive button
     * hands the category to CategoryDeleteListener, with this fragment as the delete-aware
     * callback that later reloads the list.
     */
    protected void promptForDeleteCategoryConfirmation(final View targetView, final Category categoryForDeletion){
        AlertDialogFragment.newInstance(this, (AlertDialog.Builder alertDialog) -> {
            alertDialog.setTitle(R.string.delete_category_alert_title);
            alertDialog.setIcon(R.drawable.ic_delete_category_alert);
            alertDialog.setMessage(R.string.delete_category_confirmation_message);
            DialogInterface.OnClickListener cancelDeleteListener = null;
            alertDialog.setNegativeButton(R.string.delete_category_confirm_cancel_button_label, cancelDeleteListener);
            alertDialog.setPositiveButton(R.string.delete_category_confirm_ok_button_label, new CategoryDeleteListener(CodebookApplication.getInstance().getApplicationExecutors(), this, this, categoryForDeletion));
        }).show();
    }

    /**
     * The Category built here carries only the id read from the row's hidden id view; no other
     * field is loaded. A category with no entries is deleted at once by calling the listener's
     * onClick directly, with a null dialog and button 0. One that still has entries goes through
     * the confirmation dialog first.
     */
    protected void handleDeleteRequest(View targetView){
        TextView categoryIdView = targetView.findViewById(R.id.category_row_id);
        Category category = new Category();
        category.id = categoryIdView.getText().toString();

        if(!entryRepository.entriesExistForCategoryId(category.id)){
            CategoryDeleteListener deleteListener = new CategoryDeleteListener(CodebookApplication.getInstance().getApplicationExecutors(), this, this, category);
            deleteListener.onClick(null, 0);
        }
        else{
            promptForDeleteCategoryConfirmation(targetView, category);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch(item.getItemId()){
            case R.id.AddCategoryMenu:
                pushFragment(new CategoryEditor());
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu,v,menuInfo);
        TextView name = getTargetViewFromContextMenu(menuInfo).findViewById(R.id.category_row_name);
        menu.setHeaderTitle(name.getText());
        menu.setHeaderIcon(R.drawable.ic_category_context_menu);
        menu.add(ArgumentKeys.CategoriesListGroupId, EDIT_CATEGORY_MENU_ID, 0, R.string.category_list_context_menu_edit);
        menu.add(ArgumentKeys.CategoriesListGroupId, DELETE_CATEGORY_MENU_ID, 1, R.string.category_list_context_menu_delete);
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item){
        // Both items added in onCreateContextMenu use the categories list group. Items from any
        // other group fall through to the superclass.
        if(item.getGroupId() == ArgumentKeys.CategoriesListGroupId){
            switch(item.getItemId()){
                // The delete or edit request is handled before the matching event name is queued.
                case DELETE_CATEGORY_MENU_ID:
                    handleDeleteRequest(getTargetViewFromContextMenu(item.getMenuInfo()));
                    queueEvent("DeleteCategory");
                    return true;
                case EDIT_CATEGORY_MENU_ID:
                    launchCategoryEditor(getTargetViewFromContextMenu(item.getMenuInfo()));
                    queueEvent("EditCategory");
                    return true;
                default:
                    return false;
            }
        }
        else{
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.categorylist, menu);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id){
        super.onListItemClick(l,v,position,id);
        TextView itemId = v.findViewById(R.id.category_row_id);
        TextView name = v.findViewById(R.id.category_row_name);
        if(itemId != null){
            displayEntriesFor(itemId.getText().toString(), name.getText().toString());
        }
    }

    /**
     * A new LocalSettingsRepository is passed instead of the injected one. This migration runs
     * after the app-data migration, following the call order in prepareUserPrompts.
     */
    private void performGoogleDriveAppAuthMigration(){
        GoogleDriveAppAuthMigration migration = new GoogleDriveAppAuthMigration(CodebookApplication.getInstance(), new LocalSettingsRepository());
        migration.run();
    }

    private void performGoogleDriveAppDataMigration(){
        GoogleDriveAppDataMigration migration = new GoogleDriveAppDataMigration(CodebookApplication.getInstance(), new LocalSettingsRepository());
        migration.run();
    }

    /**
     * All three adjustments get the same new DefaultDataStore and run in list order. Each Boolean
     * result is only logged, so one returning false does not stop the rest.
     */
    private void performLocalSchemaAdjustmentsIfNecessary(){
        DefaultDataStore dataStore = new DefaultDataStore();
        for(Func<DataStore,Boolean> adjustment : Arrays.asList(
                new EntriesTableAuditFieldAdjustment(),
                new AttachmentsThumbnailsBinariesAdjustment(),
                new TombstoneDeletesTriggerAdjustment()
        )) {
            boolean result = adjustment.invoke(dataStore);
            Timber.tag("ZeteticListFragment").i("%s returned %s", adjustment, result);
        }
    }

    /**
     * checkedForRemoteMessage is static, so once any instance gets past this point, every later
     * instance in the process skips the remote message. The flag is set before waiting, so the
     * check happens once even when no result arrives.
     */
    private void registerPromptForRemoteMessage(){
        if(checkedForRemoteMessage){
            Timber.tag("ZeteticListFragment").d("Already checked for remote message, skipping");
            return;
        }
        if(this.remoteMessageDoneSignal == null){
            Timber.tag("ZeteticListFragment").d("Remote message signal null, skipping");
            return;
        }
        checkedForRemoteMessage = true;
        try {
            // await blocks this thread for up to the same 2000 ms allowance. It returns without an
            // exception when the time runs out, and the result slot is read either way. A null or
            // non-Success result then queues nothing.
            this.remoteMessageDoneSignal.await(remoteMessageOperationTimeAllowance, this.remoteMessageOperationTimeUnit);
        } catch (InterruptedException e) {
            Timber.tag("ZeteticListFragment").i("Timeout for remote message done signal");
        }
        Result<RemoteMessage> messageResult = this.messageResult.get();
        if(messageResult != null && messageResult.getStatus() == ResultStatus.Success){
            Timber.tag("ZeteticListFragment").i("Remote message available");
            RemoteMessage message = messageResult.getValue();
            if(message != null && this.remoteMessageService.isDisplayable(message)){
                // The message is recorded as displayed when it is queued, before the dialog is
                // actually shown.
                this.remoteMessageService.trackDisplayed(message);
                // Title and body are picked by the device's default language code, such as "en",
                // through getTranslationFrom.
                String languageCode = Locale.getDefault().getLanguage();
                String codeMessage = message.message.getTranslationFrom(languageCode);
                Timber.tag("ZeteticListFragment").i(codeMessage);
                final AlertDialogFragment remoteMessageDialog = AlertDialogFragment.newInstance(this, (AlertDialog.Builder alertDialog) -> {
                    alertDialog.setTitle(message.title.getTranslationFrom(languageCode));
                    alertDialog.setMessage(message.message.getTranslationFrom(languageCode));
                    alertDialog.setIcon(ContextCompat.getDrawable(CodebookApplication.getInstance(), R.drawable.ic_dialog_build));
                    // The button that opens the URL in the external browser is added only when the
                    // message has a non-empty URL; the positive button is always present and just
                    // dismisses.
                    if(!StringHelper.isNullOrEmpty(message.url)){
                        alertDialog.setNegativeButton(R.string.remote_message_prompt_negative_action_label, (DialogInterface dialogInterface, int i) -> {
                            dialogInterface.dismiss();
                            CodebookApplication.getInstance().launchUrlInExternalBrowser(message.url);
                        });
                    }
                    alertDialog.setPositiveButton(R.string.remote_message_prompt_positive_action_label, (DialogInterface dialogInterface, int i) -> {
                        dialogInterface.dismiss();
                    });
                },
                        (AlertDialog dialog) -> {
                            // Making the dialog non-cancelable means back or outside taps cannot
                            // close it; one of its buttons has to be used.
                            if(dialog != null){
                                dialog.setCancelable(false);
                            }
                        }
                );
                promptQueue.addPrompt(new AlertDialogPrompt("remote-message", remoteMessageDialog));
            }
            else{
                Timber.tag("ZeteticListFragment").i("Remote message not available for display");
            }
        }
        else{
            Timber.tag("ZeteticListFragment").i("Result not available");
        }
    }

    /**
     * The screen is built every time, but it becomes the back-press listener and is queued only
     * while the user has not yet been prompted for local sync notifications.
     */
    private void registerPromptForLocalNotificationPermission(){
        NotificationPermissionScreen promptForLocalPermissionFragment = new NotificationPermissionScreen(getActivity());
        if(!localSettingsRepository.getPromptedForLocalSyncNotifications()){
            FragmentNavigator.getInstance().setBackPressListener(promptForLocalPermissionFragment);
            promptQueue.addPrompt(new FragmentPrompt("local-notification-permission", this, promptForLocalPermissionFragment));
        }
    }

    /**
     * Queues the upgrade pitch screen only when shouldShowUpgradePitch allows it; the decision
     * itself is made there.
     */
    protected void registerPromptToShowUpgradePitch(){
        if (!shouldShowUpgradePitch()) {
            Timber.tag("ZeteticListFragment").d("Should not show upgrade pitch, exiting");
            return;
        }
        promptQueue.addPrompt(new FragmentPrompt("cloud-upgrade-pitch", this, new CloudUpgradePitchScreen()));
    }
    /**
     * releaseNotesDisplayed is per instance, so one fragment queues the release notes at most once
     * even if this runs again.
     */
    private void registerPromptToDisplayReleaseNotesIfNecessary(){
        if(releaseNotesDisplayed){
            return;
        }

        if(localSettingsRepository.getDisplayReleaseNotes()){
            UpdatesScreen updatesScreen = new UpdatesScreen();
            FragmentNavigator.getInstance().setBackPressListener(updatesScreen);
            promptQueue.addPrompt(new FragmentPrompt("release-notes", this, updatesScreen));
            releaseNotesDisplayed = true;
        }
    }
    /**
     * This screen is pushed straight onto the navigator rather than added to the prompt queue, so
     * it does not wait behind queued prompts. Any exception from the extras lookup or the push is
     * ignored, which simply skips it.
     */
    private void registerPromptToChangePasswordIfNecessary() {
        try {
            if (this.getExtrasBoolean("PasswordChangeRequired")) {
                pushFragment(new ChangePasswordEditor(true));
            }
        } catch (Exception ignored) {

        }
    }
    /**
     * The reminder flag is removed as the prompt is queued, so the backup-sync-key screen is
     * queued at most once per stored reminder.
     */
    private void registerPromptToBackupSyncKeyIfNecessary() {
        if (localSettingsRepository.getDisplayBackupSyncKeyReminder()) {
            localSettingsRepository.removeDisplayBackupSyncKeyReminder();
            promptQueue.addPrompt(new FragmentPrompt("backup-sync-key", this, new BackupSyncKeyOptionsScreen()));
        }
    }
    /**
     * ManualSyncPrompt decides applicability. When it applies, its dialog fragment is wrapped in
     * an AlertDialogPrompt under the manual-sync key.
     */
    private void registerPromptToManualSyncIfNecessary(){
        if(!manualSyncPrompt.isApplicable()){
            Timber.tag("ZeteticListFragment").i("Manual sync prompt not applicable, exiting");
            return;
        }
        promptQueue.addPrompt(new AlertDialogPrompt("manual-sync", manualSyncPrompt.getFragment()));
    }
    private void registerPromptForInAppReview(){
        if(!inAppReviewPrompt.isApplicable()){
            Timber.tag("ZeteticListFragment").i("In-app review prompt not applicable, exiting");
            return;
        }
        promptQueue.addPrompt(inAppReviewPrompt);
    }

    @Override
    public void categoryDeleted(){
        configureInterface();
    }

    /**
     * When sync check is off, a backup warning is first stored with the current time and a
     * reminder 14 days ahead. Later, the due date is the later of the last backup time and the
     * last sync date plus 14 days. The dialog is queued only when sync check is on and today is
     * after that due date.
     */
    private void registerPromptToDisplayBackupWarningIfNecessary() {
        if (localSettingsRepository == null) {
            return;
        }
        if(localSettingsRepository.getSyncCheck() == false){
            Calendar startDate = Calendar.getInstance();
            startDate.setTime(new Date());
            Calendar remindOn = (Calendar) startDate.clone();
            remindOn.add(Calendar.DAY_OF_YEAR, additionalDaysToDeferABackupWarning);
            long triggerDate = startDate.getTimeInMillis();
            long remindDate = remindOn.getTimeInMillis();
            localSettingsRepository.setBackupWarning(triggerDate, remindDate, true);
        }
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());

        // Without an open database, no due date is computed and no warning is queued, although the
        // default warning above may already have been stored.
        if (SchemaManager.getInstance().getDatabase() == null) {
            return;
        }

        // With no stored sync date, this calendar starts at the epoch, so dueDate falls back to the
        // last backup time.
        Calendar lastSyncDateCalendar = new GregorianCalendar();
        lastSyncDateCalendar.setTimeInMillis(0L);
        Calendar lastBackupDateCalendar = new GregorianCalendar();
        long lastBackupTimeStamp = localSettingsRepository.getBackupDate();
        String lastSyncDateStr = localSettingsRepository.getLastSyncDate();
        Date date = new Date();
        date.setTime(lastBackupTimeStamp);
        lastBackupDateCalendar.setTimeInMillis(date.getTime());

        // Worked example: last sync on day 10 gives day 24 once 14 days are added. With the last
        // backup on day 20, day 24 wins and becomes the due date, so the warning appears from day
        // 25 onward.
        if (!StringHelper.isNullOrEmpty(lastSyncDateStr)) {
            Date lastSyncDate = DateFormatter.parseDate(lastSyncDateStr);
            lastSyncDateCalendar.setTimeInMillis(lastSyncDate.getTime());
            lastSyncDateCalendar.add(Calendar.DAY_OF_YEAR, 14);
        }

        Calendar dueDate = lastBackupDateCalendar;
        if (lastSyncDateCalendar.after(lastBackupDateCalendar)) {
            dueDate = lastSyncDateCalendar;
        }

        // The sync check is read again here rather than reused from the first read, so it reflects
        // whatever setBackupWarning stored above.
        if (!localSettingsRepository.getSyncCheck() || today.compareTo(dueDate) != 1) {
            return;
        }

        final AlertDialogFragment backupReminder = AlertDialogFragment.newInstance(this, (AlertDialog.Builder alertDialog) -> {
            alertDialog.setTitle(CodebookApplication.getInstance().getString(R.string.backup_warning_title));
            alertDialog.setMessage(R.string.backup_warning_body);
            // Keeping the warning moves the next reminder 14 days past the moment of the tap and
            // stores -1 as the trigger time.
            alertDialog.setPositiveButton(R.string.backup_warning_positive_button, (DialogInterface dialog, int which) -> {
                // Turn on warning and delay.
                Calendar startDate1 = Calendar.getInstance();
                startDate1.setTime(new Date());
                Calendar remindOn1 = (Calendar) startDate1.clone();
                remindOn1.add(Calendar.DAY_OF_YEAR, additionalDaysToDeferABackupWarning);
                long remindDate1 = remindOn1.getTimeInMillis();
                localSettingsRepository.setBackupWarning(-1L, remindDate1, true);
                dialog.dismiss();
            });
            alertDialog.setNegativeButton(R.string.backup_warning_negative_button, (DialogInterface dialog, int which) -> {
                // Declining stores -1 for both times and turns the warning off.
                localSettingsRepository.setBackupWarning(-1L, -1L, false);
                dialog.dismiss();
            });
            alertDialog.setNeutralButton(R.string.backup_warning_neutral_button, (DialogInterface dialog, int which) -> {
                // The neutral button keeps the warning on with both times cleared and opens the
                // backups web page. It does not dismiss the dialog itself.
                localSettingsRepository.setBackupWarning(-1L, -1L, true);
                pushFragment(InAppWebScreen.newInstance(CodebookApplication.getInstance().getString(R.string.url_backups)));
            });
        });
        promptQueue.addPrompt(new AlertDialogPrompt("display-backup-warning", backupReminder));
    }
    /**
     * Returns true only when this is not the first run, statistics collection is supported, and
     * the usage-statistics preferences do not yet hold the send setting. Any stored answer, yes or
     * no, counts as already asked.
     */
    private boolean shouldPromptForStatsCollection(){
        if(CodebookApplication.getInstance().isFirstTimeRun()){
            Timber.tag("ZeteticListFragment").d("First time running, skipping");
            return false;
        }
        if(!CodebookApplication.getInstance().isAllowStatisticsCollectionSupported()){
            return false;
        }
        SharedPreferences prefs = CodebookApplication.getInstance().getSharedPreferences("Anonymous Usage Statistics", Context.MODE_PRIVATE);
        return !prefs.contains("Send anonymous usage statistics");
    }

    /**
     * An explicit show flag wins. Otherwise the pitch is due only when a reminder time is stored
     * and has already passed; a null reminder means no pitch.
     */
    protected boolean shouldShowUpgradePitch(){
        if(localSettingsRepository.getShowCodebookCloudUpgradePitch()){
            return true;
        }
        else{
            DateTime pitchReminder = localSettingsRepository.getCodebookCloudPitchReminder();
            return pitchReminder != null && pitchReminder.isBeforeNow();
        }
    }

    private void displayEntriesFor( String categoryId, String categoryName){
        Fragment entryFragment = EntriesList.newInstance(categoryId, categoryName);
        pushFragment(entryFragment);
    }

    /**
     * The editor receives the row's category id under the "categoryId" key in its arguments.
     * onOptionsItemSelected opens the same editor with no arguments.
     */
    private void launchCategoryEditor(View targetView){
        TextView categoryId = targetView.findViewById(R.id.category_row_id);
        Fragment categoryFragment = new CategoryEditor();
        Bundle b = new Bundle();
        b.putString("categoryId", categoryId.getText().toString());
        categoryFragment.setArguments(b);
        pushFragment(categoryFragment);
    }

    @Override
    public void onResume(){
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        this.inAppReviewPrompt = new InAppReviewPrompt(CodebookApplication.getInstance(), getActivity(), localSettingsRepository);
        this.promptQueue = new LaunchPromptQueue(CodebookApplication.getInstance(), getActivity().getSupportFragmentManager(), LaunchFragmentQueueThreadStarted);
        registerForContextMenu(getListView());
        // The "categoryChanged" event is filtered to CategoryEditor and takes the category id as
        // its first parameter. A category that is found has its entries opened. A missing id does
        // nothing, and any failure is logged instead of thrown.
        EventService.getInstance().registerForEvent("categoryChanged", new FilteredAction(CategoryEditor.class, (Object[] params) -> {
            try{
                Optional<Category> optCategory = categoryRepository.findById((String)params[0]);
                if(optCategory.isPresent()) {
                    Category category = optCategory.get();
                    displayEntriesFor(category.id, category.name);
                }
            }
            catch(Exception e){
                Timber.tag("ZeteticListFragment").e(e, "Failed to preview category");
            }
        }));
    }
    /**
     * Delivered on the main thread, so the adapter can be replaced directly with a freshly queried
     * list after a sync applies changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncAppliedChanges(SyncAppliedChangesEvent event){
        Timber.tag("ZeteticListFragment").d("Received SyncAppliedChangesEvent, updating categories");
        List<Category> categories = categoryRepository.findAll();
        setListAdapter(new net.zetetic.strip.views.adapters.CategoriesAdapter(CodebookApplication.getInstance(), categories));
    }

    final CategoryRepository categoryRepository;
    final EntryRepository entryRepository;
    final LocalSettingsRepository localSettingsRepository;

    LaunchQueue promptQueue;
    /**
     * Shared by every instance in the process, unlike the other prompt flags, which are per
     * instance.
     */
    private static boolean checkedForRemoteMessage;
    private InAppReviewPrompt inAppReviewPrompt;
    private ManualSyncPrompt manualSyncPrompt;
    private boolean releaseNotesDisplayed = false;
    /**
     * Always false; it is passed unchanged to the LaunchPromptQueue constructor.
     */
    private static final boolean LaunchFragmentQueueThreadStarted = false;
    /**
     * Number of days used both for the first stored reminder and for the delay chosen by the
     * positive backup-warning button.
     */
    final int additionalDaysToDeferABackupWarning = 14;
    private boolean userPromptStarted = false;
    public static final int EDIT_CATEGORY_MENU_ID = 0;
    public static final int DELETE_CATEGORY_MENU_ID = 1;

    /**
     * Written from the network executor by the background fetch and read on this fragment's thread
     * after the latch wait; the atomic reference carries the value across those threads.
     */
    private AtomicReference<Result<RemoteMessage>> messageResult = new AtomicReference<Result<RemoteMessage>>();
    private RemoteMessageService remoteMessageService = null;
    /**
     * Latch returned by the time-restricted operation; it stays null only if the constructor did
     * not assign it, in which case the remote message prompt is skipped.
     */
    private CountDownLatch remoteMessageDoneSignal = null;
    private final long remoteMessageOperationTimeAllowance = 2_000L;
    private final TimeUnit remoteMessageOperationTimeUnit = TimeUnit.MILLISECONDS;
}
