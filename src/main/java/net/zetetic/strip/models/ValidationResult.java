/*
 * Immutable outcome of a validation, made of a validity flag and a message; the one-argument
 * constructor sets the message to the empty string.
 */
package net.zetetic.strip.models;

public class ValidationResult {

    private final boolean status;
    private final String message;

    public ValidationResult(boolean status) {
        this.status = status;
        this.message = "";
    }

    public String getMessage() {
        return message;
    }

    public ValidationResult(boolean status, String message) {
        this.status = status;
        this.message = message;
    }

    public boolean isValid() {
        return status;
    }
}
