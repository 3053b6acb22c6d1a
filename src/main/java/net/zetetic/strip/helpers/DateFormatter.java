package net.zetetic.strip.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import timber.log.Timber;

/**
 * Helper class to return Strings describing current or given dates.
 */
public class DateFormatter {
    private static final String TAG = "DateFormatter";
    public static final String EXTENDED_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DAY_OF_WEEK_MONTH_DAY_YEAR_FORMAT = "EEEE, MMMM dd, yyyy";
    public static final String SIMPLE_YEAR_MONTH_DAY_FORMAT = "yyyy-MM-dd";
    public static final String TWELVE_HOUR_FORMAT = "h:mm a";
    public static final String TWENTY_FOUR_HOUR_FORMAT = "HH:mm";
    private static final String LONG_DATE_24_HOUR_TIME_FORMAT = "MMM dd, yyyy, HH:mm";
    private static final String LONG_DATE_12_HOUR_TIME_FORMAT = "MMM dd, yyyy, hh:mm a";
    /**
     * Created lazily in getClock and replaceable through setClock, so the time seen by
     * getVaryingDisplayTimestamp can be fixed.
     */
    private static Clock clock;

    /**
     * Keys are the Calendar day constants, so lookups must use Calendar.DAY_OF_WEEK values, not
     * 0-based indexes.
     */
    private static Map<Integer, String> indexToDayOfWeek = java.util.Collections.unmodifiableMap(new HashMap<Integer, String>() {{
        put(Calendar.SUNDAY, "Sunday");
        put(Calendar.MONDAY, "Monday");
        put(Calendar.TUESDAY, "Tuesday");
        put(Calendar.WEDNESDAY, "Wednesday");
        put(Calendar.THURSDAY, "Thursday");
        put(Calendar.FRIDAY, "Friday");
        put(Calendar.SATURDAY, "Saturday");
    }});

    /**
     * Only getVaryingDisplayTimestamp reads the time through this clock; the other methods call
     * new Date() directly.
     */
    interface Clock {
        Date getCurrentDate();
    }

    static class SystemClock implements Clock {
        public Date getCurrentDate() {
            return new Date();
        }
    }

    public static Clock getClock() {
        if (clock == null) {
            clock = new SystemClock();
        }
        return clock;
    }

    public static void setClock(Clock clock) {
        DateFormatter.clock = clock;
    }

    public static String toShortTimeFormat(DateTime dateTime){
        // Follows the device 12/24-hour setting: 24-hour uses the fixed HH:mm pattern, and 12-hour
        // uses the shortTime formatter.
        return android.text.format.DateFormat.is24HourFormat(CodebookApplication.getInstance()) ?
                DateTimeFormat.forPattern(TWENTY_FOUR_HOUR_FORMAT).print(dateTime) :
                DateTimeFormat.shortTime().print(dateTime);

    }

    /**
     * Returns the date formatted according to the default timezone.
     */
    public static String getExtendedDateTime(Calendar date) {
        // A new SimpleDateFormat is built on every call because SimpleDateFormat is not
        // thread-safe and must not be shared.
        return new SimpleDateFormat(EXTENDED_DATE_TIME_FORMAT).format(date.getTime());
    }

    public static String getSimpleDisplayableDate(Date date) {
        return new SimpleDateFormat(DAY_OF_WEEK_MONTH_DAY_YEAR_FORMAT).format(date);
    }

    public static String getSimpleDisplayableDate(String date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(SIMPLE_YEAR_MONTH_DAY_FORMAT);
        try {
            Date d = simpleDateFormat.parse(date);
            return getSimpleDisplayableDate(d);
        } catch (ParseException e) {
            Timber.tag(TAG).e(e, "Date parse error");
            // A parse failure and a null date both return an empty string instead of throwing.
            return "";
        } catch (NullPointerException e) {
            Timber.tag(TAG).e(e, "Null pointer error");
            return "";
        }
    }

    /**
     * Returns the current date.
     */
    public static String currentDateToString() {
        // This uses the default time zone, unlike currentTimestamp, so the two results can differ
        // by the UTC offset.
        return new SimpleDateFormat(EXTENDED_DATE_TIME_FORMAT).format(new Date());
    }

    /**
     * Returns the current date/time in UTC, which is used for the created and updated timestamps
     */
    public static String currentTimestamp() {
        SimpleDateFormat dateFormat = new SimpleDateFormat(EXTENDED_DATE_TIME_FORMAT);
        // Stored timestamps are UTC, so readers must parse them with a UTC zone, as
        // dateWithTimestamp and longDisplayDateWithTimestamp do.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date());
    }

    /**
     * Returns a Date instance with the specified timestamp in UTC
     */
    public static Date dateWithTimestamp(String timestamp) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(EXTENDED_DATE_TIME_FORMAT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return dateFormat.parse(timestamp);
        } catch (ParseException e) {
            // Unparseable text returns null rather than throwing.
            return null;
        }
    }

    /**
     * Returns simple string representation of the date.
     *
     * @param tsDate Date object to convert to string
     * @return Simple date string
     */
    public static String formatSimpleYearMonthDay(Date tsDate) {
        final SimpleDateFormat simpleDateFormatter = new SimpleDateFormat(SIMPLE_YEAR_MONTH_DAY_FORMAT);
        return simpleDateFormatter.format(tsDate);
    }

    /**
     * Returns a displayed string of the time that will vary depending on how long
     * it has been since the dateTime
     *
     * @param dateTime Timestamp in the extended date time format
     * @param useUTC Whether dateTime is a UTC timestamp
     * @return Display string, or an empty string if dateTime is empty or cannot be parsed
     */
    public static String getVaryingDisplayTimestamp(String dateTime, boolean useUTC) {
        // Null and empty input return early, so no parse error is logged for them.
        if (dateTime == null || dateTime.length() == 0) {
            return "";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(EXTENDED_DATE_TIME_FORMAT);
        // Without useUTC the text is read in the device's default time zone.
        if (useUTC) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            Date date = dateFormat.parse(dateTime);
            Calendar now = Calendar.getInstance();
            Calendar calendar = Calendar.getInstance();
            now.setTime(getClock().getCurrentDate());
            calendar.setTime(date);
            long diffInMillis = now.getTime().getTime() - date.getTime();
            // Whole days elapsed, truncated: a span of 36 hours gives 1. A future date gives a
            // negative count and takes the first branch.
            long days = diffInMillis / (60 * 60 * 24 * 1000);
            // A year is counted as 365 days, ignoring leap days: 400 days gives 1.
            long years = days / 365;

            String twentyFour = "HH:mm";
            String twelve = "h:mm a";
            String pattern = android.text.format.DateFormat.is24HourFormat(CodebookApplication.getInstance()) ? twentyFour : twelve;
            if (days <= 7) {
                // With a 24-hour clock the pattern becomes "MMM dd HH:mm".
                pattern = String.format("MMM dd %s", pattern);
            } else if (years == 0) { // Old but ambiguous. Include MM dd, but skip time.
                pattern = "MMM dd";
            } else { // Really old. Include yyyy also.
                pattern = "MMM dd yyyy";
            }
            // Output is formatted in the default zone, so a time parsed as UTC is shown in local
            // time.
            SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.getDefault());
            return formatter.format(date);
        } catch (ParseException e) {
            Timber.tag(TAG).i(e);
            return "";
        }
    }

    /**
     * Returns time that will vary depending on how long it has been around, ie today, yesterday this week etc
     * Uses local version.
     *
     * @param dateTime Date to turn into varying display
     * @return String of varying display time
     */
    public static String getVaryingDisplayTimestamp(String dateTime) {
        return getVaryingDisplayTimestamp(dateTime, false);
    }

    /**
     * Returns time that will vary depending on how long it has been around, ie today, yesterday this week etc
     * Uses UTC version.
     *
     * @param dateTime The date to use for the timestamp
     * @return String of varying display time
     */
    public static String getVaryingDisplayTimestampUTC(String dateTime) {
        return getVaryingDisplayTimestamp(dateTime, true);
    }

    /**
     * Pattern:     Sep 08, 2018, 14:37 (or 02:37 PM with a 12 hour clock)
     *
     * @param timestamp must be converted with a UTC timestamp
     * @return Formatted date and time, or an empty string on failure
     */
    public static String longDisplayDateWithTimestamp(String timestamp) {
        try {
            // Only the parser uses UTC; the formatter keeps the default zone, so the stored UTC
            // time is shown in local time.
            String pattern = android.text.format.DateFormat.is24HourFormat(CodebookApplication.getInstance()) ? LONG_DATE_24_HOUR_TIME_FORMAT : LONG_DATE_12_HOUR_TIME_FORMAT;
            SimpleDateFormat parseFormat = new SimpleDateFormat(EXTENDED_DATE_TIME_FORMAT);
            parseFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            return formatter.format(parseFormat.parse(timestamp));
        } catch (Exception e) {
            Timber.tag(DateFormatter.class.getSimpleName())
                    .e(e, "Failed to format long date time");
            return "";
        }
    }

    /**
     * Get a date object out of a string.
     */
    public static Date parseDate(String dateString) {
        // Parsed in the default zone, unlike dateWithTimestamp, which reads the same format as
        // UTC. A parse failure is logged at info level, and null is returned.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(EXTENDED_DATE_TIME_FORMAT);
        Date startDate = null;
        try {
            startDate = dateFormatter.parse(dateString);
        } catch (ParseException e) {
            Timber.tag(TAG).i(e);
        }
        return startDate;
    }

    /**
     * Get a date object from a simple date string
     */
    public static Date parseSimpleYearMonthDay(String dateString) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(SIMPLE_YEAR_MONTH_DAY_FORMAT);
        Date startDate = null;
        try {
            startDate = dateFormatter.parse(dateString);
        } catch (ParseException e) {
            Timber.tag(TAG).i(e);
        }
        return startDate;
    }
}
