/*
 * Declares string tokens for matching autofill fields, each tagged with an AutofillIdentifier
 * annotation whose key marks it as a username, password or Totp token. While the class
 * initialises, findFieldsByType reflects over the annotated fields and gathers the values whose
 * key is in a given set. It builds four arrays this way: one per type and one for all types. The
 * getters only hand back those prebuilt arrays, so no reflection runs after initialisation.
 */
package net.zetetic.strip.models;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import timber.log.Timber;

public class KnownAutofillIdentifiers {
    /**
     * Each annotated static String below is one token, and its key decides which arrays it joins.
     * Adding another annotated field is enough to include it.
     */
    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String mail = "mail";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String user = "user";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String username = "username";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String address = "address";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String fld = "fld";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String account = "account";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String auth = "auth";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String authlogin = "authlogin";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String login = "login";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String loginid = "loginid";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String login_field = "login_field";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String challenge_response = "challenge_response";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String input = "input";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String internetid = "internetid";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String onlineid = "onlineid";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String name = "name";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String e_mail = "e-mail";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String email = "email";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String emailAddress = "emailaddress";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String global_email_signup = "global-email-signup";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String identifierId = "identifierId";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String appleid = "appleid";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String id = "id";

    @AutofillIdentifier(key = AutofillIdentifierType.Username)
    static final String idtoken = "idtoken";

    /**
     * From here on the fields carry the Password key, so they land in PASSWORD_TOKENS and
     * ALL_TOKENS.
     */
    @AutofillIdentifier(key = AutofillIdentifierType.Password)
    static final String registration = "registration";

    @AutofillIdentifier(key = AutofillIdentifierType.Password)
    static final String pass = "pass";

    @AutofillIdentifier(key = AutofillIdentifierType.Password)
    static final String password = "password";

    @AutofillIdentifier(key = AutofillIdentifierType.Password)
    static final String pwd = "pwd";

    /**
     * From here on the fields carry the Totp key, so they land in TOTP_TOKENS and ALL_TOKENS.
     */
    @AutofillIdentifier(key = AutofillIdentifierType.Totp)
    static final String otp = "otp";

    @AutofillIdentifier(key = AutofillIdentifierType.Totp)
    static final String otc = "otc";

    @AutofillIdentifier(key = AutofillIdentifierType.Totp)
    static final String code = "code";

    @AutofillIdentifier(key = AutofillIdentifierType.Totp)
    static final String authenticator = "authenticator";

    @AutofillIdentifier(key = AutofillIdentifierType.Totp)
    static final String totp = "totp";

    @AutofillIdentifier(key = AutofillIdentifierType.Totp)
    static final String token = "token";

    /**
     * A Java name cannot start with a digit, so the value 2fa sits under twofa.
     */
    @AutofillIdentifier(key = AutofillIdentifierType.Totp)
    static final String twofa = "2fa";

    @AutofillIdentifier(key = AutofillIdentifierType.Totp)
    static final String two_factor_code = "two_factor_code";

    @AutofillIdentifier(key = AutofillIdentifierType.Totp)
    static final String mfacode = "mfacode";

    @AutofillIdentifier(key = AutofillIdentifierType.Totp)
    static final String tc = "tc";

    /**
     * These run during class initialisation, and each one rescans the whole class. Element order
     * follows getDeclaredFields, which the JVM does not promise to be declaration order. The array
     * fields themselves carry no annotation, so they are skipped.
     */
    private static final String [] USERNAME_TOKENS = findFieldsByType(KnownAutofillIdentifiers.class, AutofillIdentifier.class, EnumSet.of(AutofillIdentifierType.Username));
    private static final String [] PASSWORD_TOKENS = findFieldsByType(KnownAutofillIdentifiers.class, AutofillIdentifier.class, EnumSet.of(AutofillIdentifierType.Password));
    private static final String [] TOTP_TOKENS = findFieldsByType(KnownAutofillIdentifiers.class, AutofillIdentifier.class, EnumSet.of(AutofillIdentifierType.Totp));
    /**
     * allOf covers every AutofillIdentifierType. With the fields above, the result is 24 username,
     * 4 password and 10 Totp values, 38 in all.
     */
    private static final String [] ALL_TOKENS = findFieldsByType(KnownAutofillIdentifiers.class, AutofillIdentifier.class, EnumSet.allOf(AutofillIdentifierType.class));

    /**
     * Walks the class and then each superclass up to Object, testing every declared field for the
     * annotation. It keeps the value of a field whose key is in keys. A field that fails to read
     * is logged and left out, and no exception reaches the caller. When nothing matches, the
     * result is an empty array.
     */
    private static String[] findFieldsByType(Class<?> clazz, Class<? extends Annotation> annotation, EnumSet<AutofillIdentifierType> keys) {
        List<String> flaggedFields = new ArrayList<>();
        Class<?> tempClass = clazz;
        while (tempClass != null) {
            for (Field f : tempClass.getDeclaredFields()) {
                if (f.isAnnotationPresent(annotation)) {
                    try {
                        // The cast assumes the annotation argument is AutofillIdentifier. Any
                        // other type throws ClassCastException, which the catch below logs.
                        AutofillIdentifier credType = (AutofillIdentifier) f.getAnnotation(annotation);

                        if (credType != null) {
                            if (keys.contains(credType.key())) {
                                // For a static field the object argument is ignored, so passing
                                // the Class works. A value that is not a String throws here and is
                                // logged.
                                flaggedFields.add((String) f.get(clazz));
                            }
                        }
                    } catch (Exception e) {
                        Timber.tag(KnownAutofillIdentifiers.class.getSimpleName()).i("Failed to identify annotation");
                    }
                }
            }
            // Climbing to superclasses would also collect annotated fields from a parent. Here the
            // parent is Object, which adds none.
            tempClass = tempClass.getSuperclass();
        }
        return flaggedFields.toArray(new String[0]);
    }

    /**
     * Returns the cached array itself, not a copy, so every caller shares one instance and must
     * treat it as read-only.
     */
    public static String [] getAllTokens() {
        return ALL_TOKENS;
    }

    public static String [] getPasswordTokens() {
        return PASSWORD_TOKENS;
    }

    public static String [] getTotpTokens() {
        return TOTP_TOKENS;
    }

    public static String [] getUsernameTokens() { return USERNAME_TOKENS; }
}
