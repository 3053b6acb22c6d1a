package net.zetetic.strip.services.sync.cloud;

/**
 * CloudAuthenticator provides an interface for the Context to
 * authenticate with different cloud services.
 */
public interface CloudAuthenticator {

    /**
     * whether or not the user has a connection to their cloud service
     */
    boolean getLinked();

    /**
     * cloud user's name/username
     */
    String getUsername();

    /**
     * initiates the authentication sequence
     */
    void initiateAuthentication();

    /**
     * removes any user + storage permissions with the cloud provider
     */
    void unlink();

    /**
     * validates that existing authentication is still working and can connect to API
     */
    String validateAuthentication();
}
