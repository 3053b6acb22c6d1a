/*
 * Defines two string constants used as keys for autofill login and parse-context values.
 */
package net.zetetic.strip.services.autofill;

public class ActivityExtraFlags {
    public static final String AutofillLoginKey = "autofill-login-key";
    public static final String AutofillParseContextKey = "autofill-parse-context-key";
}
