/*
 * Abstracts the database for repositories. It covers cursor and scalar queries, statements
 * returning a Long that callers treat as an affected-row count, callback transactions, session
 * tracking and changeset application, attached databases, vacuuming and unique id generation.
 */
package net.zetetic.strip.repositories;

import android.database.Cursor;

import com.google.common.base.Optional;

import net.zetetic.strip.services.sync.core.SessionSyncTrackingInfo;

public interface DataStore {

	Cursor executeQuery(String query);

	Cursor executeQuery(String query, Object[] bindings);

	<T> T queryScalar(String query, Object[] bindings);

	<T> T queryScalar(String query);

	Long executeNonQuery(String query);

	Long executeNonQuery(String query, Object[] bindings);

	void executeNonQueryInTransaction(String query, Object[] bindings);

	void executeNonQueryInTransaction(String query);

	void close();

	/**
	 * Hands the callback a DataStore to run its statements; BaseModelRepository.save routes each
	 * batch through it.
	 */
	boolean usingTransaction(DatabaseTransaction transaction);

	void startSessionTracking();

	Optional<Long> stopSessionTracking();

	Optional<Long> stopSessionTracking(SessionSyncTrackingInfo trackingInfo);

	Optional<SessionSyncTrackingInfo> getSessionSyncTrackingInfo();

	void startApplyingChangesets();

	void stopApplyingChangesets();

	SchemaManager getSchemaManager();

	/**
	 * Source of new ids for inserted models and for their binaries and thumbnails.
	 */
	String generateUniqueId();

	void vacuumIfNecessary(String databaseName);

	void vacuumIfNecessary();

	String[] getDatabaseList();

	boolean isDatabaseAttached(String databaseName);

	void detachDatabase(String databaseName);

	boolean attachSessionTrackingDatabase();

	boolean attachSessionTrackingDatabase(SessionSyncTrackingInfo trackingInfo);
}
