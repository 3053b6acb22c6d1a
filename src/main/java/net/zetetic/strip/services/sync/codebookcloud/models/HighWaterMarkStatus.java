/*
 * Holds the server high-water mark, restore time and two delays. It also holds the string keys
 * under which those values are looked up and their string defaults, so a reader must parse each
 * default.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class HighWaterMarkStatus {
	public long highWaterMark;
	public DateTime restoredAtUtcTimestamp;
	public Duration hwmDelay;
	public Duration syncDelay;


	public static class Headers {
		public static final String ServerHWM = "serverHWM";
		public static final String RestoredAt = "restoredAt";
		public static final String HWMDelay = "hwmDelay";
		public static final String SyncDelay = "syncDelay";
	}

	public static class Defaults {
		public static final String serverHWMDefault = "0";
		public static final String restoredAtDefault = "0";
		public static final String hwmDelayDefaultInSeconds = "10";
		public static final String syncDelayDefaultInSeconds = "0";
		/**
		 * Parsed once, when the class loads, from the string default, giving 10 seconds; the two
		 * forms stay in step.
		 */
		public static final Duration hwmDelay = Duration.standardSeconds(Integer.parseInt(hwmDelayDefaultInSeconds));
	}
}
