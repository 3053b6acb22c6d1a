/*
 * Immutable pair of file name and size. equals and hashCode both use the two fields, so instances
 * compare by content and behave consistently as hash keys.
 */
package net.zetetic.strip.models;

import java.util.Objects;

public class FileInfo {
    private final String filename;
    private final long filesize;

    public FileInfo(String filename, long filesize) {
        this.filename = filename;
        this.filesize = filesize;
    }

    public String getFilename() {
        return filename;
    }

    public long getFilesize() {
        return filesize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so a subclass instance never equals a plain FileInfo.
        if (o == null || getClass() != o.getClass()) return false;
        FileInfo fileInfo = (FileInfo) o;
        return filesize == fileInfo.filesize && Objects.equals(filename, fileInfo.filename);
    }

    @Override
    public int hashCode() {
        return Objects.hash(filename, filesize);
    }
}
