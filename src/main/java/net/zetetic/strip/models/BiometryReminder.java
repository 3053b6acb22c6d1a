/*
 * Holds a reminder interval code and turns it into a localized title; equality and hashing depend
 * only on that code.
 */
package net.zetetic.strip.models;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

public class BiometryReminder {
    /**
     * Interval codes run from 0 to 3; the constructors and the setter accept any int without
     * checking it against these.
     */
    public static final int INTERVAL_NEVER = 0;
    public static final int INTERVAL_ONE_WEEK = 1;
    public static final int INTERVAL_TWO_WEEKS = 2;
    public static final int INTERVAL_ONE_MONTH = 3;

    private int interval;

    public BiometryReminder() {
        interval = INTERVAL_NEVER;
    }

    public BiometryReminder(int interval){
        this.interval = interval;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * Unmatched codes leave resource at -1, so interval 7, for example, yields the literal text
     * Unknown interval instead of a string resource lookup.
     */
    public String getTitle() {
        int resource = -1;
        switch (interval) {
            case INTERVAL_NEVER:
                resource = R.string.interval_never;
                break;
            case INTERVAL_ONE_WEEK:
                resource = R.string.interval_one_week;
                break;
            case INTERVAL_TWO_WEEKS:
                resource = R.string.interval_two_weeks;
                break;
            case INTERVAL_ONE_MONTH:
                resource = R.string.interval_one_month;
                break;
        }
        return resource > -1 ? CodebookApplication.getInstance().getString(resource) : "Unknown interval";
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null &&
                obj.getClass() == this.getClass() &&
                ((BiometryReminder)obj).interval == this.interval;
    }

    @Override
    public int hashCode() {
        // The hash is 26 times the interval, so interval 2 gives 52 and INTERVAL_NEVER gives 0;
        // equal intervals always hash alike.
        int hash = 26;
        hash *= this.interval;
        return hash;
    }
}
