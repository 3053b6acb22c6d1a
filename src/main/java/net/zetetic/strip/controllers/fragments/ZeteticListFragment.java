/*
 * Base list fragment that hands common screen chores to helpers: progress display goes through
 * FragmentExtensions, navigation through the FragmentNavigator singleton, arguments through
 * ArgumentHelper and logging through Timber under one tag. Subclasses fill in configureInterface,
 * which onResume calls on every resume between two timestamped log lines. Many helpers call
 * getActivity() directly, so they expect the fragment to be attached. runOnUiThread and
 * setBackPressHandler instead check for a null activity and log rather than fail.
 */
package net.zetetic.strip.controllers.fragments;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.zetetic.strip.R;
import net.zetetic.strip.controllers.MainActivity;
import net.zetetic.strip.core.Action;
import net.zetetic.strip.core.BackPressHandler;
import net.zetetic.strip.helpers.ArgumentHelper;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.tasks.BackgroundTask;
import net.zetetic.strip.views.listeners.UserInterfaceAware;
import timber.log.Timber;

public class ZeteticListFragment extends ListFragment implements UserInterfaceAware, FragmentAware, FragmentBehavior {
    public final static String TAG = "ZeteticListFragment";
    public static final String EXTENDED_DATE_TIME_FORMAT	= "yyyy-MM-dd HH:mm:ss:SSS";
    /**
     * Shared by every instance; log() stamps each message with the current time down to
     * milliseconds using it.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat(EXTENDED_DATE_TIME_FORMAT);

    public ZeteticListFragment() {
        super();
        // Retaining the instance keeps its fields across configuration changes instead of
        // rebuilding the fragment, and the options-menu flag lets subclasses add menu items.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public void beginLongRunningOperation(int titleId) {
        FragmentExtensions.beginLongRunningOperation(getActivity(), titleId);
    }

    @Override
    public void endLongRunningOperation() {
        FragmentExtensions.endLongRunningOperation(getActivity());
    }

    protected <T> T findFirstInViewGroup(Class<T> clazz, ViewGroup viewGroup) {
        return FragmentExtensions.findFirstInViewGroup(clazz, viewGroup);
    }

    /**
     * Searches the whole activity view hierarchy, not just this fragment's view; the cast is
     * unchecked, so a wrong type surfaces as a ClassCastException where the result is assigned.
     */
    protected <T> T findViewById(int id) {
        return (T) getActivity().findViewById(id);
    }

    /**
     * Same lookup as getBundleString, with null as the default.
     */
    protected String getArgument(String name) {
        return ArgumentHelper.getString(getArguments(), name, null);
    }

    protected String getBundleString(String key, String defaultValue) {
        return ArgumentHelper.getString(getArguments(), key, defaultValue);
    }

    /**
     * Reads from the hosting activity's launch intent, not the fragment arguments, with false as
     * the default.
     */
    protected boolean getExtrasBoolean(String key) {
        return ArgumentHelper.getBoolean(getActivity().getIntent().getExtras(), key, false);
    }

    protected ActionBar getSupportActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    @NonNull
    @Override
    public FragmentManager getSupportFragmentManager() {
        return getActivity().getSupportFragmentManager();
    }

    public void log(String message) {
        Timber.tag(TAG).i("%s %s", dateFormat.format(new Date()), message);
    }

    /**
     * Builds an empty-list message and adds it to the list view's parent, starting GONE so the
     * caller decides when to show it; call only after the list view exists, and note that each
     * call adds another view.
     */
    protected TextView noItemsView(String message) {
        TextView textView = new TextView(getActivity());
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textView.setTextColor(getResources().getColor(R.color.primary_text));
        textView.setText(message);
        textView.setTextSize(22.0f);
        textView.setVisibility(View.GONE);
        textView.setGravity(Gravity.CENTER);

        ViewGroup viewGroup = (ViewGroup)getListView().getParent();
        viewGroup.addView(textView);

        return textView;
    }

    @Override
    public void configureInterface() {
    }

    @Override
    public void onResume() {
        super.onResume();
        log("before configuration");
        configureInterface();
        log("after configuration");
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.tag(TAG).i("calling onStart");
    }

    public void popFragment() {
        FragmentNavigator.getInstance().popFragment(this);
    }

    public void popFragmentTimes(int times) {
        FragmentNavigator.getInstance().popFragmentTimes(this, times);
    }

    @Override
    public void pushFragment(Fragment fragment) {
        FragmentNavigator.getInstance().pushFragment(getActivity().getSupportFragmentManager(), fragment);
    }

    protected void queueEvent(String event) {
        CodebookApplication.getInstance().queueEvent(event);
    }

    /**
     * Each call creates and executes a new BackgroundTask around the action.
     */
    public void runInBackground(Action action) {
        new BackgroundTask(action, null).execute();
    }

    public void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        // Once detached there is no activity, so the runnable is dropped and only logged instead
        // of crashing.
        if(activity == null) {
            Timber.tag(TAG).i("Activity is null, bailing from runOnUiThread");
            return;
        }
        activity.runOnUiThread(runnable);
    }

    protected boolean setBackPressHandler(BackPressHandler backPressHandler) {
        boolean result;
        try {
            // The cast throws a ClassCastException when another activity type hosts the fragment,
            // and the catch below turns that into false.
            MainActivity mainActivity = (MainActivity)getActivity();
            if(mainActivity != null) {
                mainActivity.setBackPressHandler(backPressHandler);
                result = true;
            }
            else {
                result = false;
                Timber.tag(TAG).i("Failed to set back press handler");
            }
        }
        catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to set back press handler");
            result = false;
        }
        return result;
    }

    protected void setTitle(int stringId) {
        // Resolves the string resource first, then follows the String path into
        // FragmentExtensions.setTitle.
        setTitle(getString(stringId));
    }

    protected void setTitle(String title) {
        FragmentExtensions.setTitle(getSupportActionBar(), title);
    }

    @Override
    public void beginLongRunningOperation(String message) {
        FragmentExtensions.beginLongRunningOperation(getActivity(), message);
    }
}
