package net.zetetic.strip.helpers;

import java.util.Date;

public class DateHelper {
    /**
     * Returns the number of minutes between dates begin and end. A span of an hour or more
     * is reduced to the minutes past the last full hour.
     *
     * @param begin Start date
     * @param end End date
     * @return Number of minutes between begin and end, or 0 if either date is null
     */
    public static long getMinutesBetween(Date begin, Date end){
        if(begin == null || end == null){ return 0; }
        long minutes = ((end.getTime() - begin.getTime()) / 1000) / 60;
        // Example: a 135-minute span returns 15. An end before begin gives a negative count.
        return minutes >= 60 ? minutes % 60 : minutes;
    }
}
