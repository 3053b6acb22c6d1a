/*
 * Immutable pair of part count and total size, fixed by the constructor. The serialized names are
 * exactly the Java field names, so the JSON keys stay camelCase.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"SpellCheckingInspection"})
public class ChangesetStats {

    public ChangesetStats(long partCount, long totalSize) {
        this.partCount = partCount;
        this.totalSize = totalSize;
    }

    @SerializedName("partCount")
    public final long partCount;

    @SerializedName("totalSize")
    public final long totalSize;
}
