/*
 * Shows queued prompts one after another on the main thread, waiting for each to finish before the
 * next. A worker thread polls the queue, posts the display to the main thread and waits on a
 * shared lock. done is called by a prompt or by any fragment detaching from the watched manager,
 * and it posts a notify that wakes the worker. When the queue drains, the worker stops listening
 * and enables sync reporting.
 */
package net.zetetic.strip.prompts;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.ApplicationExecutors;
import net.zetetic.strip.helpers.CodebookApplication;

import timber.log.Timber;

public class LaunchPromptQueue extends FragmentManager.FragmentLifecycleCallbacks implements LaunchQueue, PromptCallback {

    private final String TAG = getClass().getSimpleName();
    private final ApplicationContext application;
    private final Thread launchFragmentsThread;
    private final Queue<Prompt> prompts = new ConcurrentLinkedQueue<>();
    private final Object lock = new Object();
    private Prompt currentPrompt;
    private boolean queueThreadStarted;

    public LaunchPromptQueue(final ApplicationContext application,
                             final FragmentManager fragmentManager,
                             final boolean threadStarted) {
        this.application = application;
        // Passing true makes process skip the worker and only enable sync reporting.
        this.queueThreadStarted = threadStarted;
        final LaunchPromptQueue thisLaunchQueue = this;

        this.launchFragmentsThread = new Thread() {
            @Override
            public void run() {
                final ApplicationExecutors executors = application.getApplicationExecutors();
                // The false flag limits callbacks to fragments of this manager, not their child
                // fragments.
                fragmentManager.registerFragmentLifecycleCallbacks(thisLaunchQueue, false);

                // Emptiness is checked outside the lock, so prompts added while one is showing are
                // still shown.
                while (!prompts.isEmpty()) {
                    synchronized (lock) {
                        currentPrompt = prompts.poll();
                        // The post happens while the lock is held, and done's notify also needs
                        // the lock. That notify therefore cannot run until wait has released the
                        // lock, so it is never missed.
                        executors.mainThread().execute(()-> {
                            displayPrompt(thisLaunchQueue);
                        });

                        // Block until the displayed prompt reports it is done
                        try {
                            lock.wait();
                        } catch (final InterruptedException ie) {
                            Timber.tag(TAG).e(ie, "Failure to wait");
                        }
                    }
                }

                fragmentManager.unregisterFragmentLifecycleCallbacks(thisLaunchQueue);
                CodebookApplication.getInstance().setCodebookCloudSyncReportingAvailability(true);
            }

            private void displayPrompt(final LaunchPromptQueue launchQueue) {
                Timber.tag(TAG).i("Displaying prompt %s", currentPrompt.getIdentifier());
                currentPrompt.display(launchQueue);
            }
        };
    }

    private boolean containsPrompt(final Prompt prompt) {
        return this.containsPrompt(prompt.getIdentifier());
    }

    private boolean containsPrompt(final String promptIdentifier) {
        for (final Prompt prompt : this.prompts) {
            if (promptIdentifier.equals(prompt.getIdentifier())) { return true; }
        }
        return false;
    }

    @Override
    public void addPrompt(final Prompt prompt) {
        // Only prompts still waiting are compared, so one already polled and shown can be added
        // again.
        if (this.containsPrompt(prompt)) {
            Timber.tag(TAG).i("Prompt:%s is already registered, exiting", prompt.getIdentifier());
            return;
        }
        this.prompts.add(prompt);
    }

    @Override
    public boolean containsPrompts() {
        return !this.prompts.isEmpty();
    }

    @Override
    public void done() {
        try {
            this.application.getApplicationExecutors().mainThread().execute(()-> {
                // Before the worker has taken any prompt, a detach does not notify.
                if (currentPrompt != null) {
                    synchronized (lock) {
                        this.lock.notify();
                    }
                }
            });
        }
        catch (Exception ex) {
            Timber.tag(TAG).e(ex);
        }
    }

    @Override
    public void onFragmentDetached(final FragmentManager fm, final Fragment f) {
        super.onFragmentDetached(fm, f);
        this.done();
    }

    @Override
    public void process() {
        // The worker starts at most once. An empty queue or an already started worker enables sync
        // reporting at once.
        if (!this.prompts.isEmpty() && !this.queueThreadStarted) {
            this.queueThreadStarted = true;
            this.launchFragmentsThread.start();
        }
        else {
            CodebookApplication.getInstance().setCodebookCloudSyncReportingAvailability(true);
        }
    }
}
