/*
 * Stores the biometry reminder interval and the next reminder date in the TouchID shared
 * preferences, and decides when a reminder is due. setInterval saves the interval and then
 * recomputes the date from now. isReminderDatePassed reads both values: interval 0 is never due,
 * and a missing date is seeded instead of being reported as due. Every method reads the
 * preferences afresh, so separate instances see the same values.
 */
package net.zetetic.strip.services;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.BiometryReminder;

public class BiometryReminderService {
  /**
   * Created on the first getInstance call; the constructor is public as well, so other instances
   * can exist.
   */
  private static BiometryReminderService instance;

  private static final String preferencesNextReminderDateKey = "biometryReminderNextDate";
  private final List<BiometryReminder> availableReminders = new ArrayList<>();

  public static BiometryReminderService getInstance() {
    if (instance == null) {
      instance = new BiometryReminderService();
    }
    return instance;
  }

  /**
   * The offered choices are the fixed values 0 to 3 in this order, not values read from
   * preferences.
   */
  public BiometryReminderService() {
    availableReminders.add(new BiometryReminder(0));
    availableReminders.add(new BiometryReminder(1));
    availableReminders.add(new BiometryReminder(2));
    availableReminders.add(new BiometryReminder(3));
  }

  public List<BiometryReminder> availableReminders() {
    return availableReminders;
  }

  public BiometryReminder currentReminder() {
    return new BiometryReminder(getInterval());
  }

  public int getInterval() {
    final SharedPreferences sharedPreferences =
        CodebookApplication.getInstance()
            .getSharedPreferences("TouchID", Context.MODE_PRIVATE);
    // Falls back to 2 when no interval is saved, which includes the state after reset.
    final int interval =
        sharedPreferences.getInt(
            "Password reminder",
            2);
    return interval;
  }

  public Date getNextReminderDate() {
    final SharedPreferences sharedPreferences =
        CodebookApplication.getInstance()
            .getSharedPreferences("TouchID", Context.MODE_PRIVATE);
    Date nextReminderDate = null;

    // -1 is the stored marker for no date, written by setNextReminderDate(null), so both a missing
    // key and -1 give null.
    if (sharedPreferences.contains(preferencesNextReminderDateKey)) {
      final long milliseconds = sharedPreferences.getLong(preferencesNextReminderDateKey, -1);

      if (milliseconds != -1) {
        nextReminderDate = new Date(milliseconds);
      }
    }

    return nextReminderDate;
  }

  public boolean isReminderDatePassed() {
    final int interval = getInterval();

    if (interval == 0) {
      return false;
    }

    final Date nextReminderDate = getNextReminderDate();

    if (nextReminderDate != null) {
      final Date now = new Date();
      return nextReminderDate.getTime() < now.getTime();
    } else {
      // With no stored date, one is written from now and this call reports not due, so the first
      // check after setup or reset never prompts.
      updateReminderDate();
      return false;
    }
  }

  public void reset() {
    final SharedPreferences.Editor editor =
        CodebookApplication.getInstance()
            .getSharedPreferences("TouchID", Context.MODE_PRIVATE)
            .edit();
    // Afterwards getInterval returns the default 2, and the next isReminderDatePassed call stores
    // a new date from now.
    editor.remove(preferencesNextReminderDateKey);
    editor.remove("Password reminder");
    editor.apply();
  }

  public void setInterval(int interval) {
    final SharedPreferences.Editor editor =
        CodebookApplication.getInstance()
            .getSharedPreferences("TouchID", Context.MODE_PRIVATE)
            .edit();
    editor.putInt("Password reminder", interval);
    editor.apply();
    // Must run after the interval is saved; apply updates the in-memory preferences at once, so
    // getInterval inside updateReminderDate already sees the new value.
    updateReminderDate();
  }

  public void setNextReminderDate(Date date) {
    final SharedPreferences.Editor editor =
        CodebookApplication.getInstance()
            .getSharedPreferences("TouchID", Context.MODE_PRIVATE)
            .edit();
    // Null is stored as -1 rather than removing the key; getNextReminderDate turns -1 back into
    // null.
    editor.putLong(preferencesNextReminderDateKey, date == null ? -1 : date.getTime());
    editor.apply();
  }

  public void updateReminderDate() {
    final Calendar calendar = Calendar.getInstance();
    final Date now = new Date();
    calendar.setTime(now);

    final int interval = getInterval();

    // Example: a one-month interval stores now plus 30 days, not one calendar month. An interval
    // matching none of the three constants, such as 0, stores no date.
    switch (interval) {
      case BiometryReminder.INTERVAL_ONE_WEEK:
        calendar.add(Calendar.DAY_OF_MONTH, 7);
        setNextReminderDate(calendar.getTime());
        break;
      case BiometryReminder.INTERVAL_TWO_WEEKS:
        calendar.add(Calendar.DAY_OF_MONTH, 14);
        setNextReminderDate(calendar.getTime());
        break;
      case BiometryReminder.INTERVAL_ONE_MONTH:
        calendar.add(Calendar.DAY_OF_MONTH, 30);
        setNextReminderDate(calendar.getTime());
        break;
      default:
        setNextReminderDate(null);
    }
  }
}
