/*
 * Mutable changeset queue row holding a row id, a csn and a chunk index;
 * ChangesetQueueItemSequencer rewrites the csn through setCsn.
 */
package net.zetetic.strip.models;

import java.util.Objects;

public class ChangesetQueueItem {

    private int rowId;
    private int csn;
    private int chunkIndex;

    public ChangesetQueueItem(int rowId, int csn, int chunkIndex){
        this.rowId = rowId;
        this.csn = csn;
        this.chunkIndex = chunkIndex;
    }

    public int getChunkIndex() {
        return this.chunkIndex;
    }

    public int getCsn() {
        return this.csn;
    }

    public int getRowId() {
        return this.rowId;
    }

    public void setChunkIndex(int chunkIndex) {
        this.chunkIndex = chunkIndex;
    }

    public void setCsn(int csn) {
        this.csn = csn;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    /**
     * Equality and hashCode both use all three values, so calling a setter changes the item's
     * hash.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ChangesetQueueItem c = (ChangesetQueueItem) obj;
        return rowId == c.rowId &&
                csn == c.csn &&
                chunkIndex == c.chunkIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.rowId, this.csn, this.chunkIndex);
    }
}
