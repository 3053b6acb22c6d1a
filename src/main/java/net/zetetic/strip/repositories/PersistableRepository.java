/*
 * Base for repositories that persist Identity models through a DataStore. The public save and
 * delete entry points wrap the subclass hooks onInsert, onUpdate and onDelete in one store
 * transaction, and that transaction is itself wrapped in session tracking. Single-item calls
 * delegate to the list versions, so every write takes the same path.
 */
package net.zetetic.strip.repositories;

import com.google.common.base.Optional;

import java.util.Collections;
import java.util.List;

import net.zetetic.strip.core.Action;
import net.zetetic.strip.models.Identity;

/**
 * Abstract persistable repository.
 *
 * @param <T> the persisted model type
 */
public abstract class PersistableRepository<T extends Identity>
{
	protected final String TAG = this.getClass().getSimpleName();
	protected DataStore dataStore;

	/**
	 * @param dataStore the data store
	 */
	public PersistableRepository(DataStore dataStore)
	{
		this.dataStore = dataStore;
	}
	/**
	 * When session tracking is supported, tracking starts before the action; afterwards it is
	 * stopped and started again, so it stays running for the next write.
	 */
	protected void captureSessionChangeset(Action action) {
		if(supportsSessionTracking()) {
			dataStore.startSessionTracking();
		}
		action.invoke();
		if(supportsSessionTracking()) {
			dataStore.stopSessionTracking();
			dataStore.startSessionTracking();
		}
	}

	/**
	 * Delete.
	 *
	 * @param item the item
	 */
	public void delete(T item) {
		delete(Collections.singletonList(item));
	}

	protected abstract String getTableName();

	protected Optional<T> first(List<T> models) {
		return models.size() > 0 ? Optional.of(models.get(0)) : Optional.absent();
	}

	protected abstract void onDelete(T item);

	protected abstract void onInsert(T item);

	protected abstract void onUpdate(T item);

	/**
	 * The result is cast to a primitive long, so the store has to return a Long for this query.
	 */
	public long queryScalarLong(String sql, Object[] params) {
		return (long) dataStore.queryScalar(sql, params);
	}

	/**
	 * Save.
	 *
	 * @param item the item
	 */
	public void save(T item) {
		save(Collections.singletonList(item));
	}

	public void usingTransaction(DatabaseTransaction transaction) {
		dataStore.usingTransaction(transaction);
	}

	protected boolean supportsSessionTracking() {
		return true;
	}

	/**
	 * Delete.
	 *
	 * @param items the items
	 */
	public void delete(List<T> items)	{
		captureSessionChangeset(() -> dataStore.usingTransaction(store -> {
			for (Identity item : items) {
				onDelete((T)item);
			}
		}));
	}

	/**
	 * Save.
	 *
	 * @param items the items
	 */
	public void save(List<T> items)
	{
		captureSessionChangeset(() -> dataStore.usingTransaction(store -> {
			for (Identity item : items) {
				// Items that already exist are updated. New ones first get an id from the store
				// inside the same transaction and are then inserted.
				if (item.exists()) {
					onUpdate((T)item);

				} else {
					item.setId(store.generateUniqueId());
					onInsert((T)item);
				}
			}
		}));
	}
}
