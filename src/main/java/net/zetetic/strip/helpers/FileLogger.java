/*
 * Appends timestamped lines to strip.log in the app's internal files directory through one static
 * BufferedWriter. The static initializer opens that writer when the class is first used, so the
 * application instance must already be reachable then. log() and reset() lock the class object,
 * which also guards the shared SimpleDateFormat. moveLogToExternalStorage copies the current file
 * to the external storage root, and reset closes the writer, deletes the log files and opens a
 * fresh one.
 */
package net.zetetic.strip.helpers;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import timber.log.Timber;

public class FileLogger {

    private static final String TAG = "FileLogger";

    private static FileLogger instance;
    private static final String EXTENDED_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss:SSS";
    private static SimpleDateFormat dateFormatter;
    private static final String LOG_FILENAME = "strip.log";
    private static BufferedWriter logWriter;
    private static final String newlineCharacter = System.lineSeparator();

    public static synchronized FileLogger getInstance() {
        return instance;
    }

    static {
        initialize();
    }

    private static synchronized void initialize() {
        instance = new FileLogger();
        dateFormatter = new SimpleDateFormat(EXTENDED_DATE_TIME_FORMAT);
        try {
            File logFile = new File(CodebookApplication.getInstance().getFilesDir(), LOG_FILENAME);
            // FileWriter without an append flag truncates the file, so each class load and each
            // reset begins with an empty log.
            logWriter = new BufferedWriter(new FileWriter(logFile));
        } catch(IOException ex) {
            Timber.tag(TAG).e(ex);
        }
    }

    private File getLogFile() {
        return new File(CodebookApplication.getInstance().getFilesDir(), LOG_FILENAME);
    }

    public void close() {
        try {
            logWriter.close();
        } catch (IOException ex) {
            Timber.tag(TAG).e(ex);
        }
    }

    public void log(String message) {
        synchronized (FileLogger.class) {
            String dateString = dateFormatter.format(new Date());
            // A line reads "<yyyy-MM-dd HH:mm:ss:SSS> - (<thread id>) - message" plus the platform
            // line separator; flushing after every line keeps the file on disk current.
            message = String.format("%s - (%s) - %s%s", dateString, android.os.Process.myTid(), message, newlineCharacter);
            try {
                logWriter.write(message);
                logWriter.flush();
            } catch (IOException ex) {
                // Not through Timber: its in-memory tree hands every line back to this method.
                Log.e(TAG, "Failed to write the log", ex);
            }
        }
    }

    public File moveLogToExternalStorage() {
        // Flushing first writes out buffered text before the copy. The writer stays open, so
        // log() goes on writing after it.
        File internalLogFile = getLogFile();
        File extStorageLogFile = new File(Environment.getExternalStorageDirectory(), LOG_FILENAME);
        try {
            logWriter.flush();
            FileHelper.copyFile(internalLogFile, extStorageLogFile);
        } catch(IOException ex) {
            Timber.tag(TAG).e(ex);
        }
        return extStorageLogFile;
    }

    public void reset() {
        synchronized (FileLogger.class) {
            try {
                logWriter.close();
                new File(LOG_FILENAME).delete();
                new File(Environment.getExternalStorageDirectory(), LOG_FILENAME).delete();
                // initialize() also replaces the singleton, so getInstance() afterwards returns a
                // new object; all state is static, so older references keep working.
                initialize();
            } catch(IOException ex) {
                Timber.tag(TAG).e(ex);
            }
        }
    }
}
