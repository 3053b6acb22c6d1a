package net.zetetic.strip.core;

/**
 * An error message, used as the error side of Either and Result.
 */
public class Error {
    private final String message;

    public Error(String message) {
        this.message = message;
    }

    public Error(String format, Object... args) {
        this(String.format(format, args));
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
