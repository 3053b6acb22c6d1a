package net.zetetic.strip.helpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class FileHelper {
    private static final String TAG = "FileHelper";

    /**
     * Copies the whole file in 4 KB chunks and truncates any existing destination first. Errors
     * closing the input are ignored. An error on close of the output propagates, and may replace
     * an exception thrown during the copy.
     */
    public static void copyFile(File from, File to) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = new FileInputStream(from);
            outputStream = new FileOutputStream(to);
            byte[] buffer = new byte[4096];
            int bytesReadCount = 0;
            // A read of 0 cannot happen with a non-empty buffer, so the loop only stops at end of
            // stream (-1).
            while ((bytesReadCount = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, bytesReadCount);
            }
        } finally {
            if (inputStream != null) {
                try { inputStream.close(); } catch (IOException ex) { }
            }
            if (outputStream != null) {
                // Flush errors are ignored, but the close on the next line can still throw to the
                // caller.
                try { outputStream.flush(); } catch (IOException ex) { }
                outputStream.close();
            }
        }
    }

    /**
     * Given a file returns the file as an array of bytes. Note that this is a
     * best effort, if any exceptions occur than the bytes that are retrieved up to that point will
     * be returned.
     * @param file
     * The file to read
     * @return
     * A byte array that contains the file contents, with a length of 0 if the file can not be read.
     */
    public static byte[] getBytes(File file) {
        final int BUFFER_SIZE = 4096;
        byte[] buffer = new byte[BUFFER_SIZE];
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        InputStream inputStream = null;
        try {
            // A missing or unreadable file is caught below, so the caller gets an empty array
            // instead of an exception.
            inputStream = new FileInputStream(file);
            while (true) {
                int byteCount = inputStream.read(buffer);
                if (byteCount == -1) break;
                outputStream.write(buffer, 0, byteCount);
            }
        } catch(Exception ex) {
            Timber.tag(TAG).e(ex);
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so toByteArray() below still
                // returns everything collected.
                outputStream.close();
            } catch(IOException ex) {
                Timber.tag(TAG).i(ex);
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                    Timber.tag(TAG).i(ex);
                }
            }
        }
        return outputStream.toByteArray();
    }

    /**
     * Picks the largest unit the length strictly exceeds, e.g. 1536 gives "1.5 KB". Exactly 1024
     * gives "1024", and values of 1024 or less, including negatives, come back as plain digits
     * with no unit.
     */
    public static String getFileLengthAsString(long length) {
        String[] units = new String[] { "", "KB", "MB", "GB", "TB", "PB", "EB" };
        int maxIdx = units.length - 1;
        for (int idx = maxIdx; idx > 0; idx--) {
            double pow = Math.pow((double)1024, (double)idx);
            if (length > pow) {
                double lengthUnitAtPow = (double)length / pow;
                return String.format("%3.1f %s", lengthUnitAtPow, units[idx]);
            }
        }
        return Long.toString(length);
    }

    /**
     * Writes a byte array to a file, creating the file if it does not exist, and deleting the
     * existing file if it does exist.
     * @param data
     * The data to write to file
     * @param file
     * The destination file
     * @return
     * Whether the bytes were written successfully, if an error occurred while writing
     * or the file is locked/protected such that it can't be overwritten in place this method
     * will return false. Otherwise will return true.
     */
    public static boolean writeToFile(byte[] data, File file) {
        boolean result = true;
        DataOutputStream writeStream = null;
        try {
            // If the delete fails, nothing is written. The finally block still runs, but the
            // stream is still null at that point.
            if (file.exists() && !file.delete()) {
                Timber.tag(TAG).e("Failure to delete file at %s", file.getAbsolutePath());
                return false;
            }
            writeStream = new DataOutputStream(new FileOutputStream(file));
            writeStream.write(data);
        } catch(Exception ex) {
            result = false;
            Timber.tag(TAG).i(ex);
        }
        finally {
            if (writeStream != null) {
                try {
                    writeStream.close();
                } catch (IOException ex) {
                    Timber.tag(TAG).e(ex);
                }
            }
        }
        return result;
    }

    /**
     * Takes ownership of both streams and closes them on success. If read or write throws, neither
     * is closed here.
     */
    public static void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[4096];
        int bytesReadCount = 0;
        while ((bytesReadCount = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, bytesReadCount);
        }
        inputStream.close();
        outputStream.flush();
        outputStream.close();
    }
}
