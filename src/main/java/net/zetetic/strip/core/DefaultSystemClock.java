/*
 * Answers Clock queries with the current moment, read anew on each call, as a java.util.Date, a
 * DateFormatter string, a Joda DateTime or a Joda Instant.
 */
package net.zetetic.strip.core;

import java.util.Date;

import net.zetetic.strip.helpers.DateFormatter;

import org.joda.time.DateTime;
import org.joda.time.Instant;

public class DefaultSystemClock implements Clock {

	@Override
	public Date getCurrentDate() {
		return new Date();
	}

	@Override
	public String getCurrentDateStamp() {
		return DateFormatter.currentDateToString();
	}

	@Override
	public DateTime getCurrentDateTime(){
		return new DateTime();
	}

	@Override
	public Instant now() {
		return Instant.now();
	}
}
