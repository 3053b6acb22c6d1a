package net.zetetic.strip.controllers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.repositories.SchemaManager;
import net.zetetic.strip.services.EventService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user does and moves its screens through their lifecycle in Android's order:
 * the login screen started from the launcher intent, a password typed and the login button
 * pressed, each screen the app starts opened in its turn (the one that started it paused, then
 * stopped, and destroyed when it finished), and the app sent to the background and back.
 * {@link #closeAll()} destroys what was opened and closes the database, so no screen stays
 * registered on the event bus and no connection stays open for the next test in the same sandbox.
 */
public final class Launcher {

    public static final String PASSWORD = "correct horse battery";

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private Launcher() {
    }

    public static LoginActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public static LoginActivity start(Intent intent) {
        intent.setClassName(RuntimeEnvironment.getApplication(), LoginActivity.class.getName());
        return build(LoginActivity.class, intent);
    }

    /** Types the password and presses the login button. */
    public static void submit(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** First run: the new password twice, biometric login declined; returns the started intent. */
    public static Intent createPassword(LoginActivity login) {
        closeDatabase();
        submit(login, PASSWORD);
        submit(login, PASSWORD);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        return awaitStarted(login);
    }

    /** Later runs: the password checked; returns the started intent, or null once an error shows. */
    public static Intent logIn(LoginActivity login, String password) {
        submit(login, password);
        TextView error = login.findViewById(R.id.password_error_message);
        for (int i = 0; i < 200 && error.getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(login).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            sleep();
        }
        return null;
    }

    /** First run through to the categories list: the cloud pitch put off, notifications passed by. */
    public static CategoriesActivity firstRun() throws ClassNotFoundException {
        LoginActivity login = start();
        CategoriesActivity categories = open(login, createPassword(login));
        awaitView(categories, R.id.pitchRemindMeLaterButton).performClick();
        awaitView(categories, R.id.enable_notification_button);
        categories.onBackPressed();
        awaitView(categories, R.id.category_row_name);
        settle();
        return categories;
    }

    /** The view once the screen shows it; the launch prompts come from a background thread. */
    public static View awaitView(Activity activity, int id) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View view = activity.findViewById(id);
            if (view != null) {
                return view;
            }
            sleep();
        }
        throw new AssertionError("not shown: " + activity.getResources().getResourceEntryName(id));
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1200) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent of the screen the activity starts, waiting for background work to post back. */
    public static Intent awaitStarted(Activity activity) {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            sleep();
        }
        return null;
    }

    /** Opens the screen of the intent the activity started, and lets its start-up work finish. */
    public static <T extends Activity> T open(Activity from, Intent intent) throws ClassNotFoundException {
        ActivityController<?> previous = controllerOf(from);
        previous.pause();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        T activity = build(type, intent);
        previous.stop();
        if (from.isFinishing() || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            destroy(previous);
        }
        settle();
        return activity;
    }

    /** The app leaves the screen (Home pressed): paused and stopped. */
    public static void background(Activity activity) {
        controllerOf(activity).pause().stop();
        settle();
    }

    /** The user comes back to the screen. */
    public static void foreground(Activity activity) {
        controllerOf(activity).restart().resume();
        settle();
    }

    /** The screen as the system re-creates it on a configuration change, such as a rotation. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T activity) {
        ActivityController<?> controller = controllerOf(activity);
        controller.recreate();
        settle();
        return (T) controller.get();
    }

    /** The screen as the system restores it from its saved state once its process was ended. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T restore(T activity) {
        ActivityController<?> controller = controllerOf(activity);
        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop();
        destroy(controller);
        ActivityController<T> restored = Robolectric.buildActivity((Class<T>) activity.getClass(), activity.getIntent());
        opened.add(restored);
        restored.setup(state);
        settle();
        return restored.get();
    }

    /** Runs the main looper until background work (the launch prompts) has had its turn. */
    public static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    /** Taps the side menu's row and opens the screen it starts. */
    public static <T extends Activity> T openMenuRow(MainActivity from, int row) throws ClassNotFoundException {
        ListView menu = from.findViewById(R.id.menu_frame).findViewById(android.R.id.list);
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        return open(from, shadowOf(from).getNextStartedActivity());
    }

    /** The screen's fragment in the main content frame. */
    public static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** The list of the list screen in the main content frame (the side menu holds another). */
    public static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.main_content).findViewById(android.R.id.list);
    }

    /** Taps the row of the list at the adapter position. */
    public static void tap(AdapterView<?> list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle();
    }

    /** Presses the button (DialogInterface.BUTTON_...) of the dialog shown last. */
    public static void pressDialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((AlertDialog) dialog).getButton(which).performClick();
        }
        settle();
    }

    /** Long-presses the row and picks the item with the title from the context menu shown. */
    public static void contextMenu(AbsListView list, int position, String title) {
        if (!list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()))) {
            throw new AssertionError("no context menu");
        }
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    public static void closeAll() {
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                destroy(controller.pause().stop());
            }
        }
        opened.clear();
        EventBus.getDefault().removeAllStickyEvents();
        // Screens register their named-event actions (SettingsDisplay's "passwordChanged") and never drop them.
        EventService.getInstance().reset();
        forgetFileProviderFolders();
        awaitDiskWork();
        closeDatabase();
    }

    /** Disk work a test started (the vacuum after a delete) ends before its database closes. */
    private static void awaitDiskWork() {
        CountDownLatch done = new CountDownLatch(1);
        CodebookApplication.getInstance().getApplicationExecutors().diskIO().execute(done::countDown);
        try {
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** FileProvider keeps the folders of its paths by authority, and each test has folders of its own. */
    private static void forgetFileProviderFolders() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The pool of open databases is static: each test starts and ends with it empty. */
    private static void closeDatabase() {
        SchemaManager database = SchemaManager.getInstance();
        database.close();
        SchemaManager.removeInstance(database);
    }

    /** The screen's side menu stays registered on the event bus after the screen; it goes too. */
    private static void destroy(ActivityController<?> controller) {
        if (controller.get() instanceof MainActivity) {
            Fragment menu = ((MainActivity) controller.get()).getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (menu != null && EventBus.getDefault().isRegistered(menu)) {
                EventBus.getDefault().unregister(menu);
            }
        }
        controller.destroy();
    }

    private static <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        opened.add(controller);
        return controller.setup().get();
    }

    private static ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> controller : opened) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalArgumentException(activity + " was not opened here");
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
