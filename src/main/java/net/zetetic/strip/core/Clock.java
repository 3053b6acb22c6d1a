/*
 * Gives the current time as a date stamp, DateTime, Instant or Date.
 */
package net.zetetic.strip.core;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Instant;

public interface Clock {

    String getCurrentDateStamp();
    DateTime getCurrentDateTime();
    Instant now();
    Date getCurrentDate();
}
