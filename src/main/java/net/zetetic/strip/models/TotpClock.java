/*
 * Turns the current time into counts of 30-second steps for Totp.
 */
package net.zetetic.strip.models;

import java.util.Calendar;
import java.util.TimeZone;

public class TotpClock {

    private final int step = 30;

    public long getCurrentValue() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                .getTimeInMillis() / 1000 / step;
    }

    /**
     * Returns the fraction of the current step already elapsed, from 0 up to 29/30; 15 seconds
     * into a step gives 0.5.
     */
    public float getPercentUntilStep() {
        long currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;

        long remainingTimeInSeconds = currentTime % step;

        return (float) remainingTimeInSeconds / (float) step;
    }
}
