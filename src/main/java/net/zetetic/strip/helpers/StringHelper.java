/*
 * Null-tolerant string utilities for capitalizing, truncating, repeating and searching text, plus
 * formatting a minute count with localized resources from the application instance. Most methods
 * return an empty string for null or empty input instead of throwing.
 */
package net.zetetic.strip.helpers;

import net.zetetic.strip.R;

import java.util.Locale;

public class StringHelper {
    // Default length for ellipsis (truncating) a string
    public static final int DEFAULT_ELLIPSIS_LENGTH = 30;

    public static String capitalizeWord(String str) {
        if (isNullOrEmpty(str)) {
            return "";
        }
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    /**
     * A non-null s with no strings to search for returns true.
     */
    public static boolean containsAll(String s, String... strings) {
        if (s == null) {
            return false;
        }
        for (String string : strings) {
            if (s.indexOf(string) == -1) return false;
        }
        return true;
    }

    /**
     * Values of 60 or more are shown in whole hours, dropping leftover minutes: 150 gives 150 / 60
     * = 2 hours, and 90 gives the one-hour text.
     */
    public static String convertMinutesToString(int totalMinutes) {
        if (totalMinutes < 60) {
            if (totalMinutes == 1) {
                return CodebookApplication.getInstance().getString(R.string.numbers_1_minute);
            }
            return String.format(CodebookApplication.getInstance().getString(R.string.numbers_string_minutes), totalMinutes);
        }

        int hours = totalMinutes / 60;
        if (hours == 1) {
            return CodebookApplication.getInstance().getString(R.string.numbers_1_hour);
        }
        return String.format(CodebookApplication.getInstance().getString(R.string.numbers_string_hours), hours);
    }

    /**
     * charSequence must not be null, since toString() is called before any check.
     */
    public static String ellipsis(CharSequence charSequence) {
        return ellipsis(charSequence.toString(), DEFAULT_ELLIPSIS_LENGTH);
    }

    /**
     * Skips leading newlines, takes the text up to the next newline and cuts it to maxLineLength.
     * For example, two newlines then "abc", a newline and "def", with limit 2, gives "ab". Only \n
     * separates lines.
     */
    public static String getTruncatedString(String allLines, int maxLineLength) {
        if (isNullOrEmpty(allLines)) {
            return "";
        }

        int startOfFirstLine = indexOfAnyBut(allLines, "\n");
        // The text consists of line breaks only
        if (startOfFirstLine == -1) {
            return "";
        }
        int endOfFirstLine = allLines.indexOf("\n", startOfFirstLine);

        String firstLine;

        if (endOfFirstLine == -1) {
            firstLine = allLines.substring(startOfFirstLine);
        } else {
            firstLine = allLines.substring(startOfFirstLine, endOfFirstLine);
        }

        if (firstLine.length() > maxLineLength) {
            return firstLine.substring(0, maxLineLength);
        }

        return firstLine;

    }

    /**
     * Returns the index of the first character of str that does not appear in t, or -1 if there is
     * none or if either argument is empty.
     */
    public static int indexOfAnyBut(String str, String t) {
        if (isEmpty(str) || isEmpty(t)) {
            return -1;
        }
        for (int i = 0; i < str.length(); i++) {
            // so basically we are asking: is str.charAt(i) one of the characters in t?
            // if it's not, that's what we want
            if (t.indexOf(str.charAt(i)) < 0) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isEmpty(char[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Formats 0 zero-padded to width n, giving n zeros, then replaces each zero with s: s "ab"
     * with n 3 gives "000" and then "ababab".
     */
    public static String repeatCharacter(String s, int n) {
        if (isNullOrEmpty(s) || n == 0) {
            return "";
        }
        return String.format(Locale.US, "%0" + n + "d", 0).replace("0", s);
    }

    public static String ellipsis(String s) {
        return ellipsis(s, DEFAULT_ELLIPSIS_LENGTH);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence text) {
        return text == null || text.toString().length() == 0;
    }

    /**
     * Longer strings keep their first numCharacters characters plus three dots, so a 35-character
     * string with the default of 30 becomes 33 characters.
     */
    public static String ellipsis(String s, int numCharacters) {
        if (isNullOrEmpty(s)) {
            return "";
        }
        return s.length() > numCharacters ? String.format("%s...", s.substring(0, numCharacters)) : s;
    }
}
