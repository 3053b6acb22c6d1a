package net.zetetic.strip.services.sync.core;

/**
 * Processes evaluator progress updates - implementers are responsible for mapping reports to the UI
 */
public interface ProgressReporter {
    /**
     * Reports progress using the specified String.format values
     * @param format The format string
     * @param args The format arguments
     */
    void raiseProgressUpdate(String format, Object... args);

    /**
     * Reports progress using the specified value using String.format arguments
     * @param progress the progress value
     * @param format the format string
     * @param args format arguments
     */
    void raiseProgressUpdate(int progress, String format, Object... args);

    /**
     * Indicates the beginning of a synchronization session
     */
    void raiseBeginSync();

    /**
     * Indicates a connection state change
     */
    void raiseConnect ();

    /**
     * Raises an error with the specified format and String.format arguments
     * @param format the format string
     * @param args format arguments
     */
    void raiseError(String format, Object... args);

    /**
     * Indicates synchronization has completed.
     */
    void raiseComplete();

    void setDisabled();
}
