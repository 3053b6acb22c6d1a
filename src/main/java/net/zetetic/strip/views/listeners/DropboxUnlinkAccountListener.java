/*
 * Single-method callback asking the implementer to unlink the Dropbox account.
 */
package net.zetetic.strip.views.listeners;

public interface DropboxUnlinkAccountListener {
    public void unlinkDropboxAccount();
}
