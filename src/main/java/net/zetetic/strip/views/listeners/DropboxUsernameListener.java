/*
 * Callback through which an implementer receives a Dropbox username string.
 */
package net.zetetic.strip.views.listeners;

public interface DropboxUsernameListener {
    public void sendUsername(String username);
}
