/*
 * Adapts the CloudAuthenticator calls onto a DropboxGateway. Each of the five methods forwards to
 * exactly one gateway call and returns its result unchanged, so the linking, sign-in and username
 * logic live in the gateway.
 */
package net.zetetic.strip.services.sync.dropbox;

import net.zetetic.strip.services.sync.cloud.CloudAuthenticator;

public class DropboxAuthenticator implements CloudAuthenticator {

    private final DropboxGateway gateway;

    public DropboxAuthenticator(DropboxGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public boolean getLinked() {
        return gateway.isLinked();
    }

    @Override
    public String getUsername() {
        return gateway.getUsername();
    }

    @Override
    public void initiateAuthentication() {
         gateway.connect();
    }

    @Override
    public void unlink() {
        gateway.unLink();
    }

    @Override
    public String validateAuthentication() {
        return gateway.verifySuccessfulAuthentication();
    }
}
