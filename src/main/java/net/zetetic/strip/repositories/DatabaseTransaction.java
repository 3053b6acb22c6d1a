/*
 * Callback whose run method receives the DataStore to use for its statements.
 */
package net.zetetic.strip.repositories;

public interface DatabaseTransaction {
	void run(DataStore dataStore) ;
}
