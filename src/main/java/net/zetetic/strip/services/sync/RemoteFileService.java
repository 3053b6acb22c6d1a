/*
 * Contract for a remote file store: authenticate, initialize, check and create directories, check
 * files, and fetch or put files.
 */
package net.zetetic.strip.services.sync;

import java.io.File;

public interface RemoteFileService {
    boolean authenticate();
    void createDirectory(String dir);
    boolean directoryExists(String dir);
    boolean fileExists(String file);
    File getFile(String source, String target);
    void initialize();
    boolean putFile(File file, String remotePath);
}
