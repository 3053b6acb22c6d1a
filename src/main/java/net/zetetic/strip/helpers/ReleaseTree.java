/*
 * Timber tree that reports only warnings and errors to Firebase Crashlytics, attaching priority,
 * tag and message as custom keys before recording the exception; lower priorities are dropped.
 */
package net.zetetic.strip.helpers;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import timber.log.Timber;

public class ReleaseTree extends Timber.Tree {
 private final String priorityKey = "priority";
 private final String tagKey = "tag";
 private final String messageKey = "message";
 private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

 @Override
 protected void log(int priority, String tag, String message, Throwable throwable) {
  if (priority == Log.ERROR || priority == Log.WARN) {
   crashlytics.setCustomKey(priorityKey, priority);
   if (!StringHelper.isNullOrEmpty(tag)) {
    crashlytics.setCustomKey(tagKey, tag);
   }
   crashlytics.setCustomKey(messageKey, message);
   // Without a throwable, the message is wrapped in a new Exception so the log entry still becomes
   // a recorded report.
   if (throwable == null) {
    crashlytics.recordException(new Exception(message));
   } else {
    crashlytics.recordException(throwable);
   }
  }
 }
}
