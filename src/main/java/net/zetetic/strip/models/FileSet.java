/*
 * Holds an ordered list of FileInfo entries and derives views of it: the names as an array or as
 * one comma-joined byte array, and the sum of their sizes. Entries are only appended, never
 * removed, so an index from position or used with get keeps pointing at the same entry. Equality
 * and hash both rest on the list, so two sets match only when they hold equal entries in the same
 * order.
 */
package net.zetetic.strip.models;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.zetetic.strip.helpers.Collections;

public class FileSet implements Iterable<FileInfo> {

    @NonNull
    private final List<FileInfo> files = new ArrayList<>();

    public void addFile(@NonNull FileInfo fileInfo) {
        files.add(fileInfo);
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        FileSet other = (FileSet) obj;
        return this.files.equals(other.files);
    }

    public FileInfo get(int index) {
        return this.files.get(index);
    }

    @NonNull
    public byte[] getFilenameList() {
        // Uses String.getBytes() with the platform default charset; names a and b give the bytes
        // of "a,b", and an empty set gives an empty array.
        return TextUtils.join(",", getFilenames()).getBytes();
    }

    @NonNull
    public String[] getFilenames() {
        List<String> filenames = Collections.select(files, fileInfo -> fileInfo.getFilename());
        return filenames.toArray(new String[filenames.size()]);
    }

    public long getTotalFileSize() {
        // A one-element array lets the lambda add to the running total, since a captured local
        // must be effectively final.
        final long[] total = {0};
        Collections.map(files, fileInfo -> total[0] += fileInfo.getFilesize());
        return total[0];
    }

    @Override
    public int hashCode() {
        return Objects.hash(files);
    }

    @NonNull
    @Override
    public Iterator<FileInfo> iterator() {
        return this.files.iterator();
    }

    public int position(@NonNull FileInfo fileInfo) {
        // Returns -1 when the entry is absent, and matching uses FileInfo.equals.
        return this.files.indexOf(fileInfo);
    }

    public int size() {
        return this.files.size();
    }
}
