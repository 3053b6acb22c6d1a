/*
 * File helpers for existence checks, deletion, copying through FileHelper with failures turned
 * into a false result, and creating uniquely named JPEG files in an images folder under the app's
 * external files directory.
 */
package net.zetetic.strip.services;

import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.FileHelper;

import timber.log.Timber;

public class FileService {
  private final String TAG = this.getClass().getSimpleName();

  public void delete(String path) {
    delete(new File(path));
  }

  /**
   * Does nothing when the file is absent; the result of delete is not reported.
   */
  public void delete(File file) {
    if (file.exists()) {
      file.delete();
    }
  }

  public boolean fileExists(String path) {
    return new File(path).exists();
  }

  /**
   * An IOException gives false without logging, unlike the stream overload below; other exceptions
   * still propagate.
   */
  public boolean copyFile(String path, String destination) {
    boolean success = false;

    try {
      FileHelper.copyFile(new File(path), new File(destination));
      success = true;
    } catch (IOException e) {
      success = false;
    }

    return success;
  }

  public boolean copyFile(InputStream in, OutputStream out) {
    boolean success = false;

    try {
      FileHelper.copyFile(in, out);
      success = true;
    } catch (IOException e) {
      Timber.tag(TAG).e(e, "Failed to copy file");
    }

    return success;
  }

  public boolean copyFile(File source, File destination) {
    return copyFile(source.getAbsolutePath(), destination.getAbsolutePath());
  }

  public Optional<File> createTemporaryImageFile() throws IOException {
    // The prefix holds the current time to the second; createTempFile adds a unique part, so files
    // made in the same second do not collide.
    final String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    final String imageFileName = "JPEG_" + timestamp + "_";
    final File storageDir =
        new File(CodebookApplication.getInstance().getExternalFilesDir(null), "images");

    // The mkdirs result is not checked; createTempFile throws IOException if the folder is still
    // missing.
    if (!storageDir.exists()) {
      storageDir.mkdirs();
    }

    final File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
    return Optional.of(imageFile);
  }
}
