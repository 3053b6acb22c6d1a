/*
 * Base fragment for the app's screens. The constructor sets retained-instance and options-menu
 * behaviour, and onResume calls configureInterface on every resume. Subclasses therefore put their
 * view setup in configureInterface, and it reruns each time the screen returns. Navigation goes to
 * FragmentNavigator, titles and progress display to FragmentExtensions, and argument reads to
 * ArgumentHelper. Further helpers run work on the UI thread, or in the background with a
 * completion callback.
 */
package net.zetetic.strip.controllers.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.zetetic.strip.core.Action;
import net.zetetic.strip.core.Supplier;
import net.zetetic.strip.helpers.ArgumentHelper;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.tasks.BackgroundTask;
import net.zetetic.strip.views.listeners.UserInterfaceAware;

import timber.log.Timber;

public class ZeteticFragment extends Fragment  implements UserInterfaceAware, FragmentAware, FragmentBehavior {
    /**
     * Timestamp pattern for log lines, down to milliseconds, the same pattern as
     * EXTENDED_DATE_TIME_FORMAT.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
    /**
     * Uses the runtime subclass's simple name, so each screen logs under its own tag.
     */
    protected final String TAG = this.getClass().getSimpleName();

    public static final String EXTENDED_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS";
    public ZeteticFragment() {
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        // Turns on options-menu callbacks for every subclass, which is why they can override
        // onCreateOptionsMenu.
        setHasOptionsMenu(true);
    }

    @Override
    public void configureInterface() {
        // Fragments will override this method to perform UI initialization
    }

    /**
     * Searches the host activity's whole view hierarchy, not just this fragment's view; it needs
     * an attached activity, and the unchecked cast to T fails only where the result is used as the
     * wrong type.
     */
    public <T> T findViewById(int id) {
        return (T) this.getActivity().findViewById(id);
    }

    protected <T> T findFirstInViewGroup(Class<T> classType, ViewGroup viewGroup) {
       return FragmentExtensions.findFirstInViewGroup(classType, viewGroup);
    }

    protected String getArgument(String key) {
        // Passes null as the default for a missing key.
        return ArgumentHelper.getString(getArguments(), key, null);
    }

    protected Integer getArgumentInteger(String key) {
        // Passes 0 as the default for a missing key.
        return ArgumentHelper.getInteger(getArguments(), key, 0);
    }

    protected String getBundleString(String key, String defaultValue) {
        return ArgumentHelper.getString(getArguments(), key, defaultValue);
    }

    protected ActionBar getSupportActionBar() {
        Activity activity = getActivity();
        AppCompatActivity support = null;
        // A null activity fails instanceof, so a detached fragment or a non-AppCompat host gives a
        // null action bar.
        if(activity instanceof AppCompatActivity) {
            support = (AppCompatActivity)activity;
        }
        return support != null ? support.getSupportActionBar() : null;
    }

    @Override
    public FragmentManager getSupportFragmentManager() {
        return this.getActivity().getSupportFragmentManager();
    }

    public void log(final String message, Object... args) {
        // String.format is applied only when arguments are given, so a message with a percent sign
        // and no arguments is logged as written; for example, log("x=%d", 5) logs the timestamp
        // followed by "x=5".
        Timber.tag(TAG).i("%s %s", dateFormat.format(new Date()), args == null || args.length == 0 ? message : String.format(message, args));
    }

    @Override
    public void onResume() {
        super.onResume();
        log("before configureInterface");
        // Runs on every resume, so subclass setup must tolerate being repeated.
        this.configureInterface();
        log("after configureInterface");
    }

    public void popFragment() {
        FragmentNavigator.getInstance().popFragment(this);
    }
    public void popFragmentTimes(int numTimes) { FragmentNavigator.getInstance().popFragmentTimes(this, numTimes); }
    public void popToRoot() { FragmentNavigator.getInstance().popToRoot(this.getActivity());}

    @Override
    public void pushFragment(Fragment fragment) {
        FragmentNavigator.getInstance().pushFragment(this.getActivity().getSupportFragmentManager(), fragment);
    }

    protected void queueEvent(String name) {
        CodebookApplication.getInstance().queueEvent(name);
    }

    public void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        // When the fragment is detached, the runnable is dropped and only a log line is written.
        if(activity == null) {
            Timber.tag(TAG).i("Activity is null, bailing from runOnUiThread");
            return;
        }

        activity.runOnUiThread(runnable);
    }

    protected void setTitle(int resourceId) {
        this.setTitle(getString(resourceId));
    }

    protected void setTitle(String title) {
        FragmentExtensions.setTitle(this.getSupportActionBar(), title);
    }

    public void runOnUiThread(Runnable r, long delay) {
        // Unlike the single-argument version, this one needs no activity: the runnable is posted
        // to the main looper and runs after the delay even if the fragment has since detached.
        new Handler(Looper.getMainLooper()).postDelayed(r, delay);
    }

    public void runInBackground(@NonNull final Action task) {
        // Passes no completion action.
        new BackgroundTask(task, null).execute();
    }

    public void runInBackground(@NonNull final Action task, Action onComplete) {
        new BackgroundTask(task, onComplete).execute();
    }

    @Override
    public void beginLongRunningOperation(String message) {
        FragmentExtensions.beginLongRunningOperation(getActivity(), message);
    }

    @Override
    public void beginLongRunningOperation(int title) {
        FragmentExtensions.beginLongRunningOperation(getActivity(), title);
    }

    @Override
    public void endLongRunningOperation() {
        FragmentExtensions.endLongRunningOperation(getActivity());

    }

    public <T> void runInBackground(@NonNull Supplier<T> supplier, @NonNull net.zetetic.strip.core.generic.Action<T> resultAction) {
        SupplierAsyncTask task = new SupplierAsyncTask(supplier, resultAction, null);
        task.execute();
    }

    protected <T> void runInBackground(@NonNull Supplier<T> supplier, @NonNull net.zetetic.strip.core.generic.Action<T> resultAction, @Nullable Action cancelAction) {
        SupplierAsyncTask task = new SupplierAsyncTask(supplier, resultAction, cancelAction);
        task.execute();
    }

    /**
     * T and Void are this class's own type parameters, so Void here is a type variable and not
     * java.lang.Void; the stored supplier and actions are raw types.
     */
    private class SupplierAsyncTask<T, Void> extends AsyncTask<T, Void, T> {

        private final Supplier supplier;
        private final net.zetetic.strip.core.generic.Action resultAction;
        private final Action cancelAction;

        public SupplierAsyncTask(@NonNull Supplier supplier, @NonNull net.zetetic.strip.core.generic.Action resultAction, @Nullable Action cancelAction) {
            this.supplier = supplier;
            this.resultAction = resultAction;
            this.cancelAction = cancelAction;
        }

        @Override
        protected T doInBackground(T... ts) {
            // Runs on an AsyncTask worker thread, and its value is passed to onPostExecute on the
            // main thread.
            return (T)supplier.get();
        }

        @Override
        protected void onCancelled(T result) {
            // AsyncTask calls this instead of onPostExecute when the task is cancelled; without a
            // cancel action, nothing runs.
            if(cancelAction != null) {
                this.cancelAction.invoke();
            }
        }

        @Override
        protected void onPostExecute(T result) {
            // The result action receives the supplier's value as it was returned, including null.
            if(resultAction != null) {
                this.resultAction.invoke(result);
            }
        }
    }
}
