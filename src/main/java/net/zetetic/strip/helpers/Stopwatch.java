/*
 * Shared timer that logs the seconds elapsed since the last start() call. snapshot and stop both
 * log without resetting the start time.
 */
package net.zetetic.strip.helpers;

import java.util.Date;

import timber.log.Timber;

public class Stopwatch {
 private static final Stopwatch instance = new Stopwatch();

 public static Stopwatch getInstance() {
  return instance;
 }

 private final String TAG = this.getClass().getSimpleName();
 private Date start;

 public void snapshot(String message) {
  stop("snapshot", message);
 }

 public void start() {
  this.start = new Date();
  Timber.tag(TAG).i("Stopwatch started");
 }

 public void stop(String message) {
  stop("ended", message);
 }

 /**
  * start() must have run first, otherwise start is null and this throws. For example, 1500 ms logs
  * as 1.500 seconds.
  */
 private void stop(String prefix, String message) {
  Date end = new Date();
  float duration = ((end.getTime() - this.start.getTime()) / 1000f);
  Timber.tag(TAG).i("Stopwatch %s: %.3f seconds elapsed - %s", prefix, duration, message);
 }
}
