/*
 * Callbacks for a task's start, progress, cancelling, cancellation, completion and error; most
 * carry a title and text.
 */
package net.zetetic.strip.views.listeners;

public interface TaskListener {
    void taskStarted();
    void taskProgressUpdate(String title, String text);
    void taskCancelled(String title, String text);
    void taskCancelling(String title);
    void taskCompleted(String title, String text);
    void taskErrorOccurred(String title, String text);
}
