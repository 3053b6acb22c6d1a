/*
 * Describes one settings entry by its display section and title, their fixed keys, and a typed
 * value, all set once in the constructor. The nested classes supply the strings to pass in.
 * Sections and Titles read localized text from the application's string resources when each class
 * is first initialized, so the application instance must exist before either is touched.
 * SectionKeys and TitleKeys are fixed literals that stay the same in every locale.
 */
package net.zetetic.strip.models;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

public class VisualPreference<T> {
    /**
     * Display name of the section, normally taken from Sections.
     */
    public final String Section;
    /**
     * Locale-independent identifier of the section, normally taken from SectionKeys.
     */
    public final String SectionKey;
    public final String Title;
    public final String TitleKey;
    /**
     * Value of the preference, typed by the class parameter.
     */
    public final T Value;

    public VisualPreference(String section, String sectionKey, String title, String titleKey, T value) {
        this.Section = section;
        this.SectionKey = sectionKey;
        this.Title = title;
        this.TitleKey = titleKey;
        this.Value = value;
    }

    /**
     * Each string is computed once, at class initialization, so a language change later in the
     * same process does not update it.
     */
    public static class Sections {
        public static final String Locking = CodebookApplication.getInstance().getString(R.string.sectionLocking);
        public static final String Login = CodebookApplication.getInstance().getString(R.string.login);
        public static final String Field = CodebookApplication.getInstance().getString(R.string.sectionFields);
        public static final String AnonymousUsageStatistics = CodebookApplication.getInstance().getString(R.string.anonymousUsageStatistics);
        /**
         * Unlike the other sections, these two are plain literals that are not looked up in
         * resources, so they are not translated.
         */
        public static final String Permissions = "Permission";
        public static final String Autofill = CodebookApplication.getInstance().getString(R.string.sectionAutofill);
        public static final String BiometricID = "TouchID";
    }

    /**
     * Literals, so they compare equal whatever the device language is, unlike Sections.
     */
    public static class SectionKeys {
        public static final String Field = "Fields";
        public static final String Login = "Login";
        public static final String Locking = "Locking";
        public static final String AnonymousUsageStatistics = "Anonymous Usage Statistics";
        public static final String Permissions = "Permissions";
        public static final String Autofill = "Autofill";
        public static final String BiometricID = "TouchID";
    }

    public static class TitleKeys {
        /**
         * Literals, so they compare equal whatever the device language is, unlike Titles.
         */
        public static final String UserTimer = "Use timer";
        public static final String UseNumericKeypad = "use-numeric-keypad-key";
        public static final String UseFixedWidthFont = "Use fixed-width font";
        public static final String SendAnonymousUsageStatistics = "Send anonymous usage statistics";
        public static final String BiometryReminder = "Password reminder";
        public static final String RetrievePassword = "Retrieve password";
        public static final String IsMasked = "Is Masked";
        public static final String LockAfter = "Lock after";
        public static final String UseBioMetricAuthentication = "Enable fingerprint authentication";
        public static final String Autofill = "Autofill";
        public static final String SyncNotification = "sync-notification";
    }

    public static class Titles {
        /**
         * This title is a literal, not a resource string.
         */
        public static String SyncNotificication = "Sync Notification";
        public static final String UserTimer = CodebookApplication.getInstance().getString(R.string.preferenceUseTimer);
        public static final String LockAfter = CodebookApplication.getInstance().getString(R.string.preferenceLockAfter);
        public static final String UseNumericKeypad = CodebookApplication.getInstance().getString(R.string.preferenceUseNumericKeyPad);
        public static final String UseFixedWidthFont = CodebookApplication.getInstance().getString(R.string.preferenceUseFixedWidthFont);
        public static final String SendAnonymousUsageStatistics = CodebookApplication.getInstance().getString(R.string.preferenceSendAnonymousUsageStatistics);
        public static final String EnableBiometricAuthentication = CodebookApplication.getInstance().getString(R.string.preferenceEnableBiometricAuthentication);
        public static final String IsMasked = CodebookApplication.getInstance().getString(R.string.preferenceFieldGroupStartCollapsed);
        public static final String RetrievePassword = CodebookApplication.getInstance().getString(R.string.preferenceRetrievePassword);
        public static final String BiometryReminder = CodebookApplication.getInstance().getString(R.string.preferenceBiometricsEnabledReminder);
        public static final String Autofill = CodebookApplication.getInstance().getString(R.string.autofill);
    }
}
