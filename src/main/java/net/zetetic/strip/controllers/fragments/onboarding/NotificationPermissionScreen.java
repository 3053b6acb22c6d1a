package net.zetetic.strip.controllers.fragments.onboarding;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.views.listeners.BackPressListener;
import timber.log.Timber;

/**
 * Asks for permission to post notifications, or in manage mode opens the system notification
 * settings for the app. The manage flag goes into the fragment arguments and is read back in
 * onCreateView, where the permission launcher is also registered. Requesting the permission or
 * pressing back records in LocalSettingsRepository that the user was prompted. Both buttons end in
 * dismiss; manage mode pops one fragment, while the other mode returns to the root.
 */
public class NotificationPermissionScreen extends OnboardingScreen implements BackPressListener {

    private LocalSettingsRepository settingsRepository;
    private final String POST_NOTIFICATION_PERMISSION = Manifest.permission.POST_NOTIFICATIONS;
    /**
     * Registered in onCreateView, since registerForActivityResult has to run while the fragment is
     * being created; it is null before that.
     */
    private ActivityResultLauncher permissionLauncher = null;
    /**
     * Null when built through the no-argument constructor, in which case
     * requestLocalNotificationPermission returns without prompting.
     */
    private final Activity activity;
    private static final String MANAGE = "manage";
    /**
     * Read from the arguments in onCreateView rather than set in the constructor, so a re-created
     * screen gets the same value.
     */
    private boolean manage;

    public NotificationPermissionScreen() {
        this(null);
    }

    public NotificationPermissionScreen(Activity activity){
        this(activity, false);
    }
    public NotificationPermissionScreen(Activity activity, boolean manage) {
        this.activity = activity;
        // Kept in the arguments, so a screen re-created by the fragment manager keeps its mode.
        Bundle arguments = new Bundle();
        arguments.putBoolean(MANAGE, manage);
        setArguments(arguments);
    }

    /**
     * Opens the system notification settings for this package and dismisses the screen straight
     * away, without waiting for the user to return.
     */
    private void displaySystemNotificationSettings(){
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, CodebookApplication.getInstance().getPackageName());
        startActivity(intent);
        dismiss();
    }

    private void requestLocalNotificationPermission(){
        if(activity == null) return;
        // Save that we've prompted the user
        settingsRepository.setPromptedForLocalSyncNotifications(true);
        // The prompted flag is saved before the launch, so it is recorded whatever the user
        // answers.
        permissionLauncher.launch(POST_NOTIFICATION_PERMISSION);
    }

    @Override
    public void backPressed() {
        // Leaving with back also counts as having been prompted.
        settingsRepository.setPromptedForLocalSyncNotifications(true);
    }

    @Override
    public void configureInterface() {
        setTitle(getString(R.string.title_notification_permission));
        Button enableButton = findViewById(R.id.enable_notification_button);
        enableButton.setText(manage ? getString(R.string.manage_notifications) : getString(R.string.enable_notifications));
        enableButton.setOnClickListener(v -> {
            if(manage){
                displaySystemNotificationSettings();
            }else{
                requestLocalNotificationPermission();
            }
        });
    }

    @Override
    protected void dismissScreen(){
        if(manage){
            popFragmentTimes(1);
        }else {
            super.dismissScreen();
        }
    }

    public boolean isNotificationPermissionGranted(){
        // 0 is PackageManager.PERMISSION_GRANTED. This needs a non-null activity.
        return androidx.core.content.ContextCompat.checkSelfPermission(activity.getBaseContext(), POST_NOTIFICATION_PERMISSION) == 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settingsRepository = new LocalSettingsRepository();
        manage = requireArguments().getBoolean(MANAGE);
        permissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                        new ActivityResultCallback<Boolean>() {
                            @Override
                            public void onActivityResult(Boolean result){
                                onPermissionResult(result);
                            }
                            public void onPermissionResult(Boolean result){
                                Timber.tag(getClass().getSimpleName()).d("Result %s", result);
                                // The screen is dismissed whether the permission was granted or
                                // refused.
                                dismiss();
                            }
                        });
        return inflater.inflate(R.layout.fragment_notification_permissions, container, false);
    }
}
