/*
 * Checked exception for Codebook Cloud client failures, built from either a cause or a message.
 */
package net.zetetic.strip.services.sync.codebookcloud;

public class CodebookCloudClientException extends Exception {
    public CodebookCloudClientException(Exception cause) {
        super(cause);
    }

    public CodebookCloudClientException(String message) {
        super(message);
    }
}
