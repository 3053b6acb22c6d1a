/*
 * Record of a changeset remote with local and remote csn counters; it has no created timestamp.
 */
package net.zetetic.strip.models;

import timber.log.Timber;

public class ChangesetRemote extends BaseModel {
    public String name;
    public String identifier;
    public long remote_csn;
    public long local_csn;
    public String uuid;
    private final String TAG = getClass().getSimpleName();

    @Override
    public boolean supportsCreatedAt() {
        return false;
    }

    /**
     * setId only logs, leaving id unchanged.
     */
    @Override
    public void setId(String id) {
        Timber.tag(TAG).d("Ignoring setId, mapper will bind `id` directly");
    }
}
