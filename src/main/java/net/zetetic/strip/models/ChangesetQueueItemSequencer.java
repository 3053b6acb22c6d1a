/*
 * Walks queue items in list order, rewriting csn values in place, and returns the same list.
 */
package net.zetetic.strip.models;

import java.util.List;

public class ChangesetQueueItemSequencer {
    public List<ChangesetQueueItem> sequence(List<ChangesetQueueItem> items) {

        int lastSeenCSN = -1;
        int lastSeenChunkIndex = -1;
        for (ChangesetQueueItem item: items) {
            if (lastSeenCSN == -1){
                lastSeenCSN = item.getCsn();
                lastSeenChunkIndex = item.getChunkIndex();
            } else {
                // A chunk index that does not rise within the same csn, or a lower csn with a
                // lower chunk, starts a new csn one past the last. For example, (5,0),(5,1),(5,0)
                // turns the third item's csn into 6. A lower csn with a higher chunk inherits the
                // last csn, and a lower csn with an equal chunk matches no branch and is left
                // unchanged.
                if ((lastSeenCSN == item.getCsn() && lastSeenChunkIndex >= item.getChunkIndex()) ||
                        (item.getCsn() < lastSeenCSN && item.getChunkIndex() < lastSeenChunkIndex)){
                    int newSequenceId = lastSeenCSN + 1;
                    item.setCsn(newSequenceId);
                    lastSeenCSN = newSequenceId;
                    lastSeenChunkIndex = item.getChunkIndex();
                } else if (item.getCsn() < lastSeenCSN && item.getChunkIndex() > lastSeenChunkIndex) {
                    item.setCsn(lastSeenCSN);
                    lastSeenChunkIndex = item.getChunkIndex();
                } else if (item.getCsn() >= lastSeenCSN) {
                    lastSeenCSN = item.getCsn();
                    lastSeenChunkIndex = item.getChunkIndex();
                }
            }
        }
        return items;
    }
}
