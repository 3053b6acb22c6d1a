/*
 * Adds batch saving to repositories of BaseModel records, choosing insert or update for each model
 * and keeping created_at and updated_at audit fields, which subclasses may override.
 */
package net.zetetic.strip.repositories;

import java.util.List;

import net.zetetic.strip.helpers.DateFormatter;
import net.zetetic.strip.models.BaseModel;

public abstract class BaseModelRepository<T extends BaseModel> extends BaseRepository<T> {

    public BaseModelRepository() {
        this(new DefaultDataStore());
    }

    public BaseModelRepository(DataStore dataStore) {
        super(dataStore);
    }

    @Override
    public void save(final List<T> models) {
        // All models in the list are saved in one transaction, wrapped in session changeset
        // capture, and share one timestamp. Existing models only get updatedAt refreshed; new ones
        // get both audit fields and a generated id before onInsert, which writes that id.
        captureSessionChangeset(() -> {
            dataStore.usingTransaction(dataStore -> {
                String currentTimestamp = DateFormatter.currentTimestamp();
                for (BaseModel model : models) {
                    if (model.exists()) {
                        updateAuditField((T) model, currentTimestamp);
                        onUpdate((T) model);
                    } else {
                        setAuditFields((T) model, currentTimestamp);
                        model.setId(dataStore.generateUniqueId());
                        onInsert((T) model);
                    }
                }
            });
        });
    }

    protected void setAuditFields(T record, String timestamp) {
        record.createdAt = timestamp;
        record.updatedAt = timestamp;
    }

    protected void updateAuditField(T record, String timestamp) {
        record.updatedAt = timestamp;
    }
}
