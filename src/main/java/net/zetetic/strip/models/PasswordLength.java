/*
 * Password rule that passes only when the value has at least 16 characters, and otherwise returns
 * a resource message filled with that minimum.
 */
package net.zetetic.strip.models;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Locale;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

public class PasswordLength implements PasswordRequirement {
    private final int minimumPasswordLength;

    public PasswordLength() {
        minimumPasswordLength = 16;
    }

    @Override
    public ValidationResult validate(String value) {
        // Builds the pattern .{16,} and requires a full match. Because . does not match line
        // terminators, a value containing a newline fails even when it is long enough.
        Matcher matcher = Pattern.compile(String.format(Locale.US, ".{%d,}", minimumPasswordLength)).matcher(value);
        String message = CodebookApplication.getInstance().getString(R.string.password_minimum_length_error);
        return matcher.matches() ? new ValidationResult(true) : new ValidationResult(false, String.format(message, minimumPasswordLength));
    }
}
