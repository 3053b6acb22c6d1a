/*
 * Callback that receives a DatabaseConnectionError describing a connection problem.
 */
package net.zetetic.strip.views.listeners;

import net.zetetic.strip.helpers.DatabaseConnectionError;

public interface DatabaseConnectionListener {
    void errorOccurred(DatabaseConnectionError error);
}
