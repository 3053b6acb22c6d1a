/*
 * Abstract base activity that hosts a fragment stack in the main content area, a sliding side menu
 * and a long-running-operation overlay, while subclasses supply only the root fragment and the
 * title. The overlay has two parts: an indeterminate progress bar added to the decor view, and a
 * message panel added through the WindowManager. beginLongRunningOperation and
 * endLongRunningOperation drive the overlay, and so do sync events arriving on the EventBus. Three
 * flags coordinate these calls with delayed Handler runnables so that a shown message stays up for
 * at least two seconds. Sync status events also switch the action bar home icon between a plain
 * and a warning drawable. onCreate registers a screen-off receiver and two bus subscribers, and
 * onDestroy unregisters them.
 */
package net.zetetic.strip.controllers;

import intents.NewIntentHandler;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.common.base.Optional;
import com.slidingmenu.lib.SlidingMenu;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.FragmentNavigator;
import net.zetetic.strip.controllers.fragments.SearchList;
import net.zetetic.strip.controllers.fragments.SideMenuScreen;
import net.zetetic.strip.core.BackPressAware;
import net.zetetic.strip.core.BackPressHandler;
import net.zetetic.strip.helpers.ActivityExtensions;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.services.sync.codebookcloud.events.RemoveCodebookCloudHaltingErrorEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncReportingAvailabilityEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncServiceEvent;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncServiceStatus;
import net.zetetic.strip.views.listeners.MenuListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public abstract class MainActivity extends BaseFragmentActivity implements MenuListener, BackPressAware {

    /**
     * Dialog ids understood by onCreateDialog; any other id makes it return null.
     */
    public final static int DIALOG_INVALID_DATE_FORMAT = 102;
    public final static int DIALOG_CHANGE_PASSWORD_REQUIRED = 103;

    SlidingMenu menu;
    /**
     * Compared in onOptionsItemSelected, where the home/up button opens the side menu instead of
     * navigating up.
     */
    int HOME_BUTTON_ID = android.R.id.home;

    /**
     * Timing values for the long-running message, all in milliseconds because they feed
     * postDelayed and setDuration.
     */
    private static final int minimumDisplayPeriodForLongRunningProcessMessage = 2000;
    /**
     * Pixel offset used with setY and translationY, so the message starts 45 px above its resting
     * place and slides down.
     */
    private static final int initialYOffsetForLongRunningProcessMessage = -45;
    private static final int longRunningProcessMessageAnimationDuration = 500;
    private static final int delayPeriodBeforeDisplayingLongRunningProcessMessage = 2000;

    BroadcastReceiver powerOffNotificationReceiver;
    ProgressBar longRunningProcessProgressBar = null;
    private TextView longRunningProcessMessageTextView = null;
    ActionBar actionBar;
    /**
     * True only between beginLongRunningOperation and endLongRunningOperation; while true,
     * onBackPressed returns at once.
     */
    private boolean backPressDisabled = false;
    BackPressHandler backPressHandler;
    /**
     * Null until the first beginLongRunningOperation records the requested orientation;
     * endLongRunningOperation restores it only when it is non-null.
     */
    Integer originalScreenOrientation = null;
    Handler longRunningProcessMessageTextViewHandler = null;
    Handler longRunningProcessMessageTextViewDismissHandler = null;
    /**
     * Starts true, so beginLongRunningOperation is a no-op until onCreate calls
     * endLongRunningOperation, which sets it false.
     */
    boolean longRunningProcessStarted = true;
    /**
     * True while the message view is added to the WindowManager; it blocks a second add of the
     * same view.
     */
    boolean displayingLongRunningProcessMessage = false;
    /**
     * Reset when a message is scheduled and set by the dismiss runnable; endLongRunningOperation
     * removes the message itself only once this is true.
     */
    boolean minimumDisplayPeriodForLongRunningProcessLapsed = false;
    private final LocalSettingsRepository localSettingsRepository;
    private SideMenuScreen sideMenuScreen;

    protected abstract Fragment getDefaultFragmentToLoad();
    protected abstract String getActivityTitle();

    /**
     * On API 25 and below the override configuration is dropped and super is not called.
     */
    @Override
    public void applyOverrideConfiguration(Configuration configuration) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            return;
        }

        super.applyOverrideConfiguration(configuration);
    }

    public MainActivity() {
        localSettingsRepository = new LocalSettingsRepository();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The theme is set before super.onCreate so the window and action bar are built with it.
        setTheme(R.style.StripTheme);
        super.onCreate(bundle);
        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        actionBar = getSupportActionBar();

        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            updateHomeIcon();


            // The colour is read from the application's resources rather than the activity's.
            int actionBarColorId = CodebookApplication.getInstance().getResources().getColor(R.color.main_theme_dk_grey);
            ColorDrawable colorDrawable = new ColorDrawable(actionBarColorId);
            actionBar.setBackgroundDrawable(colorDrawable);

            // The custom title view is installed only when its layout contains the
            // action_bar_title TextView.
            View customView = getLayoutInflater().inflate(R.layout.action_bar_title_layout, null);
            if(customView != null) {
                TextView textView = (TextView) customView.findViewById(R.id.action_bar_title);
                if(textView != null) {
                    float size = getResources().getDimension(R.dimen.text_size_action_bar_title);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                    actionBar.setCustomView(customView);
                }
            }
        }
        else {
            Timber.tag(TAG).i("Unable to locate ActionBar");
        }

        // Horizontal indeterminate bar 70 px tall; onCreate hides it again through
        // endLongRunningOperation below.
        this.longRunningProcessProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        this.longRunningProcessProgressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 70));
        this.longRunningProcessProgressBar.setIndeterminate(true);

        // Both branches tint the indeterminate drawable grey; ContextCompat.getColor is used from
        // API 23 on.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            this.longRunningProcessProgressBar.getIndeterminateDrawable().setColorFilter(this.getResources().getColor(R.color.main_theme_grey), PorterDuff.Mode.SRC_IN);
        }
        else {
            this.longRunningProcessProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(CodebookApplication.getInstance(), R.color.main_theme_grey), PorterDuff.Mode.SRC_IN);
        }

        // The bar is added straight to the decor view, so it is drawn over both the content and
        // the action bar.
        final FrameLayout decorView = (FrameLayout)this.getWindow().getDecorView();
        decorView.addView(this.longRunningProcessProgressBar);

        // Runs after the first layout, when the action bar height is known, and places the bar at
        // the bottom edge of the action bar.
        this.longRunningProcessProgressBar.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        try {
                            final ActionBar actionBar = getSupportActionBar();
                            if (actionBar == null) {
                                Timber.tag(TAG).i("Unable to locate ActionBar");
                                return;
                            }

                            Rect frame = new Rect();
                            // The visible frame's top is the status bar height; with top 63 and
                            // action bar height 147, progressBarY is 210 and the bar's Y becomes
                            // 178.
                            decorView.getWindowVisibleDisplayFrame(frame);
                            int top = frame.top;

                            int actionBarHeight = actionBar.getHeight();
                            int progressBarY = top + actionBarHeight;

                            // Offset the indeterminate progress bar to position it at the bottom of the action bar.
                            int offset = 32;
                            longRunningProcessProgressBar.setY(progressBarY - offset);
                        }
                        finally {
                            // Removal sits in finally, so the listener runs only once, even when
                            // it returns early because there is no action bar.
                            longRunningProcessProgressBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });

        // Sets longRunningProcessStarted to false, hides the bar and enables back presses;
        // orientation is left alone because no orientation has been recorded yet.
        this.endLongRunningOperation();

        setContentView(R.layout.activity_main);
        // The container id must be set before any push so that FragmentNavigator targets
        // main_content.
        FragmentNavigator.getInstance().setCurrentContainerId(R.id.main_content);

        // A back stack restored with a recreated activity is not given a second root fragment.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            Fragment fragment = getDefaultFragmentToLoad();
            // The launch intent's extras become the root fragment's arguments.
            fragment.setArguments(getIntent().getExtras());
            FragmentNavigator.getInstance().pushFragment(getSupportFragmentManager(), fragment);
        }

        menu = new SlidingMenu(this);
        SideMenuScreen menuScreen = new SideMenuScreen(this);
        this.sideMenuScreen = menuScreen;

        // configureInterface runs each time the menu opens, so the menu can refresh its state.
        menu.setOnOpenListener(menuScreen::configureInterface);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.sliding_menu_shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu_main);

        // The side-menu fragment is shown in the menu_frame container; replace leaves only one
        // menu fragment there.
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, menuScreen).commit();
        // The receiver is unregistered in onDestroy.
        registerForPowerOffNotification();
        setDisplayTitle();

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // Both the activity and the side menu screen receive bus events. Both are unregistered
        // in onDestroy().
        EventBus.getDefault().register(this);
        EventBus.getDefault().register(menuScreen);
    }

    /**
     * Delegates to ActivityExtensions with the subclass's getActivityTitle.
     */
    protected  void setDisplayTitle() {
        ActivityExtensions.setDisplayTitle(this, this.getActivityTitle());
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        if(id == MainActivity.DIALOG_INVALID_DATE_FORMAT) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.invalid_date_format_title);
            builder.setIcon(R.drawable.ic_menu_attachment);
            builder.setMessage(R.string.invalid_date_format_body);
            builder.setPositiveButton(R.string.button_ok, null);
            return builder.create();
        }
        else if(id == MainActivity.DIALOG_CHANGE_PASSWORD_REQUIRED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.current_password_failed_title);
            builder.setIcon(R.drawable.ic_menu_attachment);
            String changePasswordString = CodebookApplication.getInstance().getString(R.string.passphrase_change);
            String message = CodebookApplication.getInstance().getString(R.string.dialog_current_password_failed, changePasswordString);
            builder.setMessage(message);
            // Tapping OK runs the application's password-change-required listener.
            builder.setPositiveButton(R.string.button_ok, CodebookApplication.getInstance().getPasswordChangeRequiredListener());
            return builder.create();
        }

        return null;
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerForPowerOffNotification in onCreate.
        unregisterReceiver(powerOffNotificationReceiver);
        EventBus.getDefault().unregister(this);
        // The menu screen is unregistered only when it exists and is still registered.
        if (this.sideMenuScreen != null && EventBus.getDefault().isRegistered(this.sideMenuScreen)) {
            EventBus.getDefault().unregister(this.sideMenuScreen);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent, not the one that first
        // launched the activity.
        setIntent(intent);
        NewIntentHandler.handle(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == this.HOME_BUTTON_ID) {
            // Opens the side menu with animation.
            this.menu.showMenu(true);
            return true;
        }
        else if(item.getItemId() == R.id.action_search) {
            // Search pushes a new SearchList onto the current fragment stack.
            FragmentNavigator.getInstance().pushFragment(getSupportFragmentManager(), new SearchList());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void menuSelected(Class activityClass) {
        // Choosing the activity already showing pops its stack back to the root fragment and
        // returns. Choosing any other activity starts it and leaves this one alive.
        menu.showContent();

        CodebookApplication.getInstance().trackLaunchedActivity(activityClass);

        if (this.getClass().equals(activityClass)) {
            FragmentNavigator.getInstance().popToRoot(this);
            menu.showContent(true);
            return;
        }

        // Sets the inherited menuItemSelected flag before the other activity is launched.
        menuItemSelected = true;
        Intent intent = new Intent(this, activityClass);
        // REORDER_TO_FRONT brings an existing instance of the target activity to the front instead
        // of creating a new one; that instance then gets the intent through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        Timber.tag(TAG).d("onBackPressed");

        // Back is ignored while a long-running operation is in progress.
        if(backPressDisabled) {
            return;
        }

        // A registered BackPressHandler gets the first chance; if it returns true, nothing else
        // happens.
        boolean consumed = this.backPressHandler != null ? this.backPressHandler.onBackPress() : false;

        if (!consumed) {
            int count = getSupportFragmentManager().getBackStackEntryCount();

            // With three entries the top fragment is popped. With one entry the root is kept and
            // the task goes to the background. With none the application is first told it is going
            // to the background.
            if (count > 1) {
                FragmentNavigator.getInstance().popFragment(this);
            }
            else if(count == 1) {
                moveTaskToBack(true);
            }
            else {
                CodebookApplication.getInstance().applicationGoingToBackground();
                moveTaskToBack(true);
            }

            // Runs whenever the press was not consumed, closing the side menu if it was open.
            menu.showContent();
        }
    }

    /**
     * ACTION_SCREEN_OFF is delivered only to receivers registered at runtime, so it is registered
     * here rather than in the manifest; the receiver marks the application as sent to the
     * background.
     */
    private void registerForPowerOffNotification() {
        powerOffNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CodebookApplication.getInstance().setSentToBackground(true);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(powerOffNotificationReceiver, filter);
    }

    /**
     * The default state shows the warning icon only when a cloud-sync error is stored in local
     * settings.
     */
    private void updateHomeIcon() {
        updateHomeIcon(HomeIconState.CheckForSyncError);
    }

    private void updateHomeIcon(HomeIconState homeIconState) {
        // The action bar is fetched again if it is missing, so bus handlers can set the icon even
        // when onCreate found none.
        if(this.actionBar == null) {
            this.actionBar = getSupportActionBar();
        }

        if(this.actionBar != null) {
            int drawableId = R.drawable.ic_action_home;

            // Home keeps the plain icon, SyncError always shows the warning, and CheckForSyncError
            // shows the warning only when the stored error flag is set.
            switch (homeIconState) {
                case SyncError:
                    drawableId = R.drawable.ic_home_warning;
                    break;
                case CheckForSyncError:
                    if (localSettingsRepository.getCodebookCloudErrorExists()) {
                        drawableId = R.drawable.ic_home_warning;
                    }
                    break;
            }

            this.actionBar.setIcon(drawableId);
        }
    }

    /**
     * Indicates a sync event has occurred.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused") // Called from event bus
    public void onSyncSyncEvent(SyncServiceEvent syncServiceEvent) {
        Timber.tag(TAG).i("Entered onSyncSyncEvent %s", syncServiceEvent);

        // When reporting is off, the sticky event is left on the bus;
        // onSyncReportingAvailabilityEvent can replay it later.
        if(!CodebookApplication.getInstance().getCodebookCloudSyncReportingAvailability()) {
            Timber.tag(TAG).d("Received onSyncSyncEvent, sync event reporting disabled, exiting");
            return;
        }

        // Removing the sticky event stops it from being delivered again to later subscribers.
        EventBus.getDefault().removeStickyEvent(syncServiceEvent);

        // An in-progress sync shows its message at once; any other sync event ends the operation.
        // A second in-progress event is ignored by beginLongRunningOperation's guard.
        if (syncServiceEvent.isSyncInProgress()) {
            String message = this.getString(R.string.sync_in_progress);
            this.beginLongRunningOperation(message, true);
        }
        else {
            this.endLongRunningOperation();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused") // Called from event bus
    public void onClearCodebookCloudHaltingErrorEvent(RemoveCodebookCloudHaltingErrorEvent event) {
        // Resets to the plain home icon without checking the stored error flag.
        updateHomeIcon(HomeIconState.Home);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused") // Called from event bus
    public void onSubscriptionStatusEvent(SyncServiceStatus status) {
        // A needed subscription or a halting error forces the warning icon; otherwise the stored
        // flag decides.
        if(status.isSubscriptionNeeded() || status.isHaltingError()) {
            updateHomeIcon(HomeIconState.SyncError);
        }
        else {
            updateHomeIcon(HomeIconState.CheckForSyncError);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused") // Called from event bus
    public void onSyncErrorEvent(SyncServiceEvent.SyncErrorOccurred event) {
        updateHomeIcon(HomeIconState.SyncError);
    }

    @Override
    public void setBackPressHandler(BackPressHandler handler) {
        // Replaces any earlier handler; passing null makes onBackPressed go straight to the back
        // stack.
        this.backPressHandler = handler;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the icon from stored settings, since errors may have changed while the
        // activity was paused.
        updateHomeIcon();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The soft keyboard is asked to be hidden when the window next gets focus.
        this.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Shows the progress bar and, after a delay, the given message.
     */
    public void beginLongRunningOperation(String message) {
        // Uses the delayed display, so operations that finish within two seconds never show the
        // message.
        this.beginLongRunningOperation(message, false);
    }

    /**
     * @param displayWithoutDelay: If true, the progress message displays without any initial delay.
     */
    public void beginLongRunningOperation(String message, boolean displayWithoutDelay) {
        // Only one operation at a time: a second call before endLongRunningOperation changes
        // nothing, including the message.
        if(this.longRunningProcessStarted) {
            Timber.tag(TAG).d("showLongRunningOperationMessage already in progress, exiting");
            return;
        }

        Timber.tag(TAG).d("Entered beginLongRunningOperation message:%s displayImmediate:%s", message, displayWithoutDelay);

        this.longRunningProcessStarted = true;
        if(this.longRunningProcessProgressBar != null) {
            this.longRunningProcessProgressBar.setVisibility(View.VISIBLE);
        }

        // A null or empty message shows only the progress bar.
        if(!StringHelper.isNullOrEmpty(message)) {
            this.showLongRunningOperationMessage(message, displayWithoutDelay);
        }

        // Back presses, orientation and screen timeout are held for the operation and restored by
        // endLongRunningOperation.
        this.backPressDisabled = true;

        // lock the current screen orientation
        this.originalScreenOrientation = this.getRequestedOrientation();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // Paired with enableScreenTimeout in endLongRunningOperation.
        CodebookApplication.getInstance().disableScreenTimeout(this);
    }

    private void showLongRunningOperationMessage(final String message) {
        this.showLongRunningOperationMessage(message, false);
    }

    /**
     * Displays a text message on top action bar. Unless displayImmediate is set, waits
     * {@link #delayPeriodBeforeDisplayingLongRunningProcessMessage} before displaying it to the user.
     */
    private void showLongRunningOperationMessage(final String message, final boolean displayImmediate) {
        Timber.tag(TAG).i("Entered showLongRunningOperationMessage message:%s displayImmediate:%s", message, displayImmediate);
        // The delay is 0 ms when display is immediate, and 2000 ms otherwise.
        final long delay = displayImmediate ? 0 : delayPeriodBeforeDisplayingLongRunningProcessMessage;

        // Cleared so that endLongRunningOperation will not remove this message until its own
        // minimum period has passed.
        this.minimumDisplayPeriodForLongRunningProcessLapsed = false;
        this.longRunningProcessMessageTextViewHandler = new Handler(Looper.getMainLooper());
        this.longRunningProcessMessageTextViewDismissHandler = new Handler(Looper.getMainLooper());
        this.longRunningProcessMessageTextViewHandler.postDelayed(() -> {
            // remove any hanging view
            removeLongRunningOperationMessage();
            LayoutInflater inflater = getLayoutInflater();
            // A view is inflated only when none is held, and the message text is set only on a
            // newly inflated view.
            if (longRunningProcessMessageTextView == null) {
                longRunningProcessMessageTextView = (TextView) inflater.inflate(R.layout.long_running_process_message, null);
                longRunningProcessMessageTextView.setBackgroundColor(getResources().getColor(R.color.main_theme_dk_grey));
                longRunningProcessMessageTextView.setText(message);
            }

            // Shown only if the operation is still running after the delay and the view is not
            // already on screen.
            if (longRunningProcessStarted && !displayingLongRunningProcessMessage) {
                try {
                    longRunningProcessMessageTextView.clearAnimation();
                    longRunningProcessMessageTextView.setAlpha(0);
                    // Starts transparent and 45 px up, then the animation below brings it to Y 0
                    // and full opacity over 500 ms.
                    longRunningProcessMessageTextView.setY(initialYOffsetForLongRunningProcessMessage);
                    getWindowManager().addView(longRunningProcessMessageTextView, getActionBarLayoutParams());
                    // animate opacity and Y of elements to smoothly translate them from off-screen into view.
                    longRunningProcessMessageTextView.animate().translationY(0).alpha(1).setDuration(longRunningProcessMessageAnimationDuration).start();
                    displayingLongRunningProcessMessage = true;
                } catch (WindowManager.BadTokenException e) {
                    Timber.tag(TAG).i("Unable to add window, view may be rotating");
                }
            }

            // Hide text after a minimum display period has elapsed.
            longRunningProcessMessageTextViewDismissHandler.postDelayed(() -> {
                // Example with the default delay: the message appears at 2 s and this runs at 4 s.
                // If the operation ended at 3 s, this run removes the message. If the operation
                // ends at 5 s, endLongRunningOperation removes it.
                minimumDisplayPeriodForLongRunningProcessLapsed = true;

                // The operation has already completed and the dismiss handler has now lapsed.
                // Otherwise, hiding it is initiated by endLongRunningOperation() when the operation completes.
                if (!longRunningProcessStarted) {
                    removeLongRunningOperationMessage();
                }
            }, minimumDisplayPeriodForLongRunningProcessMessage);
        }, delay);
    }

    /**
     * Hides the long running operation progress bar and message
     */
    public void endLongRunningOperation() {
        // Cleared first, so a show runnable still waiting on its delay will not add the view.
        this.longRunningProcessStarted = false;

        // A message shown for less than the minimum period is left up; the pending dismiss
        // runnable removes it once the period lapses.
        if (this.displayingLongRunningProcessMessage && this.minimumDisplayPeriodForLongRunningProcessLapsed) {
            removeLongRunningOperationMessage();
        }

        if(this.longRunningProcessProgressBar != null) {
            // INVISIBLE hides the bar while it keeps its place in the decor view.
            this.longRunningProcessProgressBar.setVisibility(View.INVISIBLE);
        }

        this.backPressDisabled = false;

        Optional<Integer> orientation = Optional.fromNullable(this.originalScreenOrientation);
        // Restored only when beginLongRunningOperation has recorded an orientation.
        if(orientation.isPresent()) {
            this.setRequestedOrientation(orientation.get());
        }

        CodebookApplication.getInstance().enableScreenTimeout(MainActivity.this);
    }

    private void removeLongRunningOperationMessage() {
        // A non-null window token means the view is currently attached to a window.
        if (this.longRunningProcessMessageTextView != null && this.longRunningProcessMessageTextView.getWindowToken() != null) {
            this.longRunningProcessMessageTextView.clearAnimation();

            // moves the message off screen and hides it, then removes it from the window.
            this.longRunningProcessMessageTextView.animate().translationY(initialYOffsetForLongRunningProcessMessage).alpha(0).setDuration(0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { }

                @Override
                public void onAnimationEnd(Animator animation) {

                    // The progress bar is hidden along with the message.
                    if (longRunningProcessProgressBar != null) {
                        longRunningProcessProgressBar.setVisibility(View.INVISIBLE);
                    }

                    try {
                        // removeViewImmediate throws IllegalArgumentException for a view not
                        // attached to this WindowManager. The flags are reset only when removal
                        // succeeds, and the reference is dropped either way.
                        getWindowManager().removeViewImmediate(longRunningProcessMessageTextView);
                        displayingLongRunningProcessMessage = false;
                        longRunningProcessStarted = false;
                    }
                    // May not be attached to the window manager.
                    catch (IllegalArgumentException ex) {
                        Timber.tag(TAG).i("May not be attached to window manager");
                    }

                    longRunningProcessMessageTextView = null;
                }
                @Override
                public void onAnimationCancel(Animator animation) { }
                @Override
                public void onAnimationRepeat(Animator animation) { }
            }).start();
        }
    }

    /**
     * Builds full-width panel parameters whose height is the theme's actionBarSize.
     * FLAG_NOT_FOCUSABLE keeps the panel from taking key focus away from the activity window.
     */
    private WindowManager.LayoutParams getActionBarLayoutParams() {

        // Place the message at the top of the window, just below the status bar,
        // with the same height as the action bar.

        Rect rectangle= new Rect();
        Window window= this.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight= rectangle.top;

        // The action bar height is retrieved from the theme.
        final TypedArray styledAttributes = this.obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        // Falls back to 0 px when the theme does not define actionBarSize.
        int actionBarHeight = styledAttributes.getDimensionPixelSize(0,0);
        styledAttributes.recycle();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, actionBarHeight, // specify width and height
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT); // to make background transparent
        // Set top left corner
        int gravity = Gravity.TOP;
        params.gravity = gravity;
        params.x = 0;
        params.y = statusBarHeight; // set y to height of status bar.

        return params;
    }

    /**
     * Only reads and logs; it returns null when nothing of that type is cached. The sticky event
     * is removed later, by onSyncSyncEvent, only for the event that is replayed.
     */
    private SyncServiceEvent getAndCleanupStickySyncEvent(Class<?> type) {
        Timber.tag(TAG).d("requesting event %s", type);
        SyncServiceEvent existingEvent = (SyncServiceEvent) EventBus.getDefault().getStickyEvent(type);
        if(existingEvent != null) {
            Timber.tag(TAG).d("found event %s", existingEvent);
        }
        else {
            Timber.tag(TAG).d("event %s not found", type);
        }
        return existingEvent;
    }

    /**
     * Checks for cached sync status events when registered for reporting.
     */
    @SuppressWarnings("unused") // Called from event bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSyncReportingAvailabilityEvent(SyncReportingAvailabilityEvent event) {
        Timber.tag(TAG).i("Received SyncReportingAvailabilityEvent event %s", event);

        // Nothing is replayed when reporting becomes unavailable.
        if (event.isAvailable()) {
            Timber.tag(TAG).d("SyncReportingAvailabilityEvent event is available");

            SyncServiceEvent startedEvent = getAndCleanupStickySyncEvent(SyncServiceEvent.SyncStarted.class);
            SyncServiceEvent inProgressEvent = getAndCleanupStickySyncEvent(SyncServiceEvent.SyncInProgress.class);
            SyncServiceEvent completedEvent = getAndCleanupStickySyncEvent(SyncServiceEvent.SyncCompleted.class);
            SyncServiceEvent syncErrorOccurredEvent = getAndCleanupStickySyncEvent(SyncServiceEvent.SyncErrorOccurred.class);
            SyncServiceEvent syncCanceledEvent = getAndCleanupStickySyncEvent(SyncServiceEvent.SyncCancelled.class);

            // Only one cached event is replayed, in this priority: completed, error, cancelled,
            // started, in progress. If both SyncStarted and SyncCompleted are cached, only
            // SyncCompleted goes to onSyncSyncEvent and SyncStarted stays sticky.
            if (completedEvent != null) {
                Timber.tag(TAG).d("Existing sync event is present %s", completedEvent);
                onSyncSyncEvent(completedEvent);
            }
            else if (syncErrorOccurredEvent != null) {
                Timber.tag(TAG).d("Existing sync event is present %s", syncErrorOccurredEvent);
                onSyncSyncEvent(syncErrorOccurredEvent);
            }
            else if (syncCanceledEvent != null) {
                Timber.tag(TAG).d("Existing sync event is present %s", syncCanceledEvent);
                onSyncSyncEvent(syncCanceledEvent);
            }
            else if (startedEvent != null) {
                Timber.tag(TAG).d("Existing sync event is present %s", startedEvent);
                onSyncSyncEvent(startedEvent);
            }
            else if (inProgressEvent != null) {
                Timber.tag(TAG).d("Existing sync event is present %s", inProgressEvent);
                onSyncSyncEvent(inProgressEvent);
            }
            else {
                Timber.tag(TAG).d("No SyncServiceEvent event was found");
            }
        }
    }

    /**
     * The three states updateHomeIcon can apply.
     */
    private enum HomeIconState {
        Home, SyncError, CheckForSyncError;
    }
}
