/*
 * Stores the app's local settings in Android SharedPreferences, split between a "general" store
 * and a second store named by DROPBOX_PREFERENCES that also holds Google Drive, CloudConnect,
 * sync-mode and Wi-Fi values. Each getter opens its store through the CodebookApplication
 * singleton and reads one key with a fixed default, sometimes turning it into an enum, a Joda-Time
 * value or a VisualPreferenceItem. Each setter opens an editor and writes, then either commit()s
 * and blocks until written, or apply()s and writes in the background. Nothing is cached in the
 * object, so every call sees the current stored value. A few getters write a default back on first
 * read, so even a read can change stored state.
 */
package net.zetetic.strip.repositories;

import org.joda.time.DateTimeZone;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.StringHelper;
import net.zetetic.strip.models.FieldTypeSort;
import net.zetetic.strip.models.SyncModeType;
import net.zetetic.strip.models.SyncOperationType;
import net.zetetic.strip.models.VisualPreference;
import net.zetetic.strip.models.VisualPreferenceItem;
import net.zetetic.strip.services.autofill.AutofillAccessibilityService;
import net.zetetic.strip.services.sync.cloudconnect.OAuthTokenPair;

import org.joda.time.DateTime;
import org.joda.time.Instant;

public class LocalSettingsRepository
{
	private static final String LocalAuditFieldCleanupKey = "LocalAuditFieldCleanupKey";
	/**
	 * Key in the general store for the backup-sync-key reminder due time;
	 * getDisplayBackupSyncKeyReminder and removeDisplayBackupSyncKeyReminder both test whether
	 * this key is present, not just its value.
	 */
	private static final String BackupSyncKeyReminderKey = "BackupSyncKeyReminder";

	public static final String GOOGLE_DRIVE_USERNAME = "google_drive_username";
	public static final String CLOUDCONNECT_USERNAME = "cloudconnect-username";
	public static final String CLOUDCONNECT_ACCESS_TOKEN = "cloudconnect-accesstoken";
	public static final String CLOUDCONNECT_EXPIRATION = "cloudconnect-expiration";
	public static final String CLOUDCONNECT_REFRESH_TOKEN = "cloudconnect-refreshtoken";
	public static final String DROPBOX_KEY = "dropbox_key";
	/**
	 * getDropboxAccessToken and setDropboxAccessToken use this key too, so saveCredentials' secret
	 * and the access token share one stored slot.
	 */
	public static final String DROPBOX_SECRET = "dropbox_v2_secret";
	/**
	 * File name of the store that getDropboxSettings opens; besides Dropbox values it holds the
	 * Google Drive and CloudConnect usernames and tokens, sync mode and operation type, the Wi-Fi
	 * service name, auto-sync and the sync delay.
	 */
	public static final String DROPBOX_PREFERENCES = "dropbox";
	public static final String DROPBOX_REFRESH_TOKEN = "dropbox_refresh_token";
	public static final String DROPBOX_EXPIRES_AT = "dropbox_expires_at";
	public static final String DROPBOX_USERNAME = "dropbox_v2_username";
	public static final String GENERAL_PREFERENCES = "general";
	public final static String CODEBOOK_RELEASE_NOTES_VERSION = "codebook-release-notes-version";
	public final static String CODEBOOK_FIELDTYPE_SORT_DIRECTION = "strip-fieldtype-sort-direction";

	/**
	 * Key for getLastSyncDate and setLastSyncDate; its literal must stay as it is, or values
	 * already stored on devices can no longer be read.
	 */
	public final static String DROPBOX_LAST_SYNC_DATE = "dropbpx_last_sync_date";

	/**
	 * Sets the two private final key names declared at the end of the class; changing these
	 * literals orphans values saved under the old keys.
	 */
	public LocalSettingsRepository()
	{
		CodebookCloudLastSyncDateKey = "codebook-cloud-last-sync-date";
		LastReviewRequestedKey = "last-review-requested";
	}

	public boolean getAllowStatisticsCollection()
	{
		// Reads its own store named "Anonymous Usage Statistics"; the default of true means
		// collection counts as allowed until false is saved.
		SharedPreferences settings = CodebookApplication.getInstance().getSharedPreferences("Anonymous Usage Statistics", Context.MODE_PRIVATE);
		return settings.getBoolean("Send anonymous usage statistics", true);
	}

	public void setAllowStatisticsCollection(boolean value)
	{
		SharedPreferences settings = CodebookApplication.getInstance().getSharedPreferences("Anonymous Usage Statistics", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("Send anonymous usage statistics", value);
		// commit() writes synchronously before returning, unlike the apply() calls in some setters
		// below, which return at once and write in the background.
		editor.commit();
	}

	public String getAuthenticatedGoogleDriveUsername()
	{
		SharedPreferences settings = getDropboxSettings();
		// Returns an empty string when no Google Drive account has been saved.
		return settings.getString(GOOGLE_DRIVE_USERNAME, "");
	}

	public void saveAuthenticatedGoogleDriveUsername(String username)
	{
		SharedPreferences settings = getDropboxSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(GOOGLE_DRIVE_USERNAME, username);
		editor.commit();
	}

	public String getAuthenticatedCloudConnectUsername()
	{
		SharedPreferences settings = getDropboxSettings();
		return settings.getString(CLOUDCONNECT_USERNAME, "");
	}

	public void saveAuthenticatedCloudConnectUsername(String username)
	{
		SharedPreferences settings = getDropboxSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(CLOUDCONNECT_USERNAME, username);
		editor.commit();
	}

	/**
	 * All three token values go through one editor and one commit, so they are written together.
	 */
	public void saveCloudConnectCredential(String accessToken, String refreshToken, String expiresAt)
	{
		SharedPreferences preferences = getDropboxSettings();
		SharedPreferences.Editor editor = preferences.edit();

		editor.putString(CLOUDCONNECT_ACCESS_TOKEN, accessToken);
		editor.putString(CLOUDCONNECT_REFRESH_TOKEN, refreshToken);
		editor.putString(CLOUDCONNECT_EXPIRATION, expiresAt);

		editor.commit();
	}

	/**
	 * Missing values come back as empty strings, so a token pair is always built and callers must
	 * test for empty fields rather than for null.
	 */
	public OAuthTokenPair getCloudConnectCredentials()
	{
		SharedPreferences preferences = getDropboxSettings();
		String accessToken = preferences.getString(CLOUDCONNECT_ACCESS_TOKEN, "");
		String refreshToken = preferences.getString(CLOUDCONNECT_REFRESH_TOKEN, "");
		String expiresAt = preferences.getString(CLOUDCONNECT_EXPIRATION, "");
		return new OAuthTokenPair(accessToken, refreshToken, expiresAt);
	}

	public String getAuthenticatedDropboxUsername()
	{
		SharedPreferences settings = getDropboxSettings();
		return settings.getString(DROPBOX_USERNAME, "");
	}

	/**
	 * Clears by writing empty strings and 0 instead of removing keys, so the keys stay present;
	 * each helper commits on its own, giving five separate writes.
	 */
	public void deleteDropboxCredentials()
	{
		saveCredentials("", "");
		setDropboxAccessToken("");
		setDropboxRefreshToken("");
		setDropboxExpiresAt(0L);
		saveAuthenticatedDropboxUsername("");
	}

	/**
	 * Removes the key instead of blanking it because getCodebookCloudErrorExists tests for the
	 * key's presence.
	 */
	public void deleteCodebookCloudErrorMessage()
	{
		SharedPreferences settings = getGeneralSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("codebook-cloud-error-message");
		editor.commit();
	}

	public void deleteCloudConnectCredentials()
	{
		// Blanks the CloudConnect tokens and username through their setters; the keys remain
		// stored with empty values.
		saveCloudConnectCredential("", "", "");
		saveAuthenticatedCloudConnectUsername("");
	}

	public void saveAuthenticatedDropboxUsername(String username)
	{
		SharedPreferences settings = getDropboxSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(DROPBOX_USERNAME, username);
		editor.commit();
	}

	public void saveCredentials(String dropboxKey, String dropboxSecret)
	{
		SharedPreferences preferences = getDropboxSettings();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(DROPBOX_KEY, dropboxKey);
		editor.putString(DROPBOX_SECRET, dropboxSecret);
		editor.commit();
	}

	public void setDropboxAccessToken(String accessToken)
	{
		SharedPreferences preferences = getDropboxSettings();
		// Writes under DROPBOX_SECRET, so whichever of this and saveCredentials runs last decides
		// what getDropboxAccessToken returns.
		preferences.edit().putString(DROPBOX_SECRET, accessToken).commit();
	}

	public void setDropboxRefreshToken(String refreshToken)
	{
		SharedPreferences preferences = getDropboxSettings();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(DROPBOX_REFRESH_TOKEN, refreshToken);
		editor.commit();
	}

	/**
	 * The boxed Long is unboxed by putLong, so passing null throws NullPointerException.
	 */
	public void setDropboxExpiresAt(Long expiresAt)
	{
		SharedPreferences preferences = getDropboxSettings();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(DROPBOX_EXPIRES_AT, expiresAt);
		editor.commit();
	}

	public long getDropboxExpiresAt()
	{
		SharedPreferences preferences = getDropboxSettings();
		// 0 when no expiry has been stored or after deleteDropboxCredentials.
		return preferences.getLong(DROPBOX_EXPIRES_AT, 0);
	}

	public void setSyncModeType(SyncModeType type)
	{
		SharedPreferences settings = getDropboxSettings();
		SharedPreferences.Editor editor = settings.edit();
		// Stores the enum's toString(); getSyncModeType converts it back with valueOf, which
		// matches constant names, so this relies on toString() returning the name.
		editor.putString("sync-operation-mode", type.toString());
		editor.commit();
	}

	public void setLastReviewRequested(Instant instant)
	{
		SharedPreferences preferences = getGeneralSettings();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(LastReviewRequestedKey, instant.getMillis());
		// apply() returns at once, so a read straight after sees the new value in memory even
		// before it reaches disk.
		editor.apply();
	}

	public Instant getLastReviewRequested()
	{
		SharedPreferences preferences = getGeneralSettings();
		// With nothing stored this is the epoch instant (0 ms); getLastReviewRequestedExists tells
		// "never requested" apart from a real value.
		return Instant.ofEpochMilli(preferences.getLong(LastReviewRequestedKey, 0));
	}

	public boolean getLastReviewRequestedExists()
	{
		SharedPreferences preferences = getGeneralSettings();
		return preferences.contains(LastReviewRequestedKey);
	}

	public SyncModeType getSyncModeType()
	{
		SharedPreferences settings = getDropboxSettings();
		boolean isGooglePlaySupported = CodebookApplication.getInstance().isGooglePlaySupported();
		boolean isDropboxSupported = CodebookApplication.getInstance().isDropboxSupported();
		boolean isCloudConnectSupported = CodebookApplication.getInstance().isCloudConnectSupported();

		// Used only when nothing is stored, and picks the first supported service in the order
		// CodebookCloud, CloudConnect, GoogleDrive, Dropbox, then WIFI. For example, with Codebook
		// Cloud and CloudConnect unsupported but Google Play and Dropbox supported, the default is
		// GoogleDrive. A stored value always wins, even if its service is no longer supported.
		SyncModeType defaultValue = CodebookApplication.getInstance().isCodebookCloudSupported()
			? SyncModeType.CodebookCloud : isCloudConnectSupported
			? SyncModeType.CloudConnect : isGooglePlaySupported
			? SyncModeType.GoogleDrive : isDropboxSupported
			? SyncModeType.Dropbox : SyncModeType.WIFI;

		String value = settings.getString("sync-operation-mode", defaultValue.toString());
		// valueOf throws IllegalArgumentException if the stored string is not a SyncModeType
		// constant name.
		return SyncModeType.valueOf(value);
	}

	public void setSyncOperationType(SyncOperationType type)
	{
		SharedPreferences settings = getDropboxSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("operation-type", type.toString());
		editor.commit();
	}

	public SyncOperationType getSyncOperationType()
	{
		SharedPreferences settings = getDropboxSettings();
		// Defaults to Sync when no operation type has been stored; parsed back with valueOf just
		// as in getSyncModeType.
		String value = settings.getString("operation-type", SyncOperationType.Sync.toString());
		return SyncOperationType.valueOf(value);
	}

	public void setWifiServiceName(String serviceName)
	{
		SharedPreferences settings = getDropboxSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("wifi-service-name", serviceName);
		editor.commit();
	}

	public void setSyncDelayedUntil(long syncDelayedUntil)
	{
		SharedPreferences settings = getDropboxSettings();
		SharedPreferences.Editor e = settings.edit();
		e.putLong("codebook-cloud-sync-delayed-until", syncDelayedUntil);
		e.commit();
	}

	public long getSyncDelayedUntil()
	{
		SharedPreferences settings = getDropboxSettings();
		// 0 when no delay has been stored.
		return settings.getLong("codebook-cloud-sync-delayed-until", 0L);
	}

	public String getDropboxAccessToken()
	{
		SharedPreferences settings = getDropboxSettings();
		return settings.getString(DROPBOX_SECRET, "");
	}

	public String getDropboxRefreshToken()
	{
		SharedPreferences settings = getDropboxSettings();
		return settings.getString(DROPBOX_REFRESH_TOKEN, "");
	}

	public void setLastRemoteMessageDate(long remoteMessageDate)
	{
		getGeneralSettings().edit().putLong("last-remote-message-date", remoteMessageDate).apply();
	}

	public long getLastRemoteMessageDate()
	{
		SharedPreferences preferences = getGeneralSettings();
		// Instant.EPOCH.getMillis() is 0, so the default is the same as with the plain getLong
		// defaults elsewhere.
		return preferences.getLong("last-remote-message-date", Instant.EPOCH.getMillis());
	}

	public void setPromptedForLocalSyncNotifications(boolean prompted)
	{
		SharedPreferences preferences = getGeneralSettings();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("prompt-for-local-sync-notifications", prompted);
		editor.apply();
	}

	public boolean getPromptedForLocalSyncNotifications()
	{
		SharedPreferences preferences = getGeneralSettings();
		return preferences.getBoolean("prompt-for-local-sync-notifications", false);
	}

	public void setLastSyncDate(String lastSyncDate)
	{
		SharedPreferences settings = getDropboxSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(DROPBOX_LAST_SYNC_DATE, lastSyncDate);
		editor.commit();
	}

	public String getWifiServiceName()
	{
		SharedPreferences settings = getDropboxSettings();
		return settings.getString("wifi-service-name", "");
	}

	public String getLastSyncDate()
	{
		SharedPreferences preferences = getDropboxSettings();
		return preferences.getString(DROPBOX_LAST_SYNC_DATE, "");
	}

	public boolean getAutoSync()
	{
		SharedPreferences settings = getDropboxSettings();
		return settings.getBoolean("codebook-cloud-auto-sync", true);
	}

	public void setAutoSync(boolean autoSync)
	{
		SharedPreferences settings = getDropboxSettings();
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("codebook-cloud-auto-sync", autoSync);
		editor.commit();
	}

	public DateTime getCodebookCloudPitchReminder()
	{
		SharedPreferences prefs = getGeneralSettings();
		// Returns null both when the reminder was never set and after
		// setCodebookCloudPitchReminder(null); a stored value is turned into a UTC DateTime.
		return prefs.contains("codebook-cloud-pitch-reminder")
				? new DateTime(prefs.getLong("codebook-cloud-pitch-reminder", 0)).withZone(DateTimeZone.UTC)
				: null;
	}

	public void setCodebookCloudPitchReminder(DateTime dateTime)
	{
		SharedPreferences prefs = getGeneralSettings();
		SharedPreferences.Editor e = prefs.edit();
		// A null argument removes the key, which puts the getter back to returning null.
		if (dateTime != null)
		{
			e.putLong("codebook-cloud-pitch-reminder", dateTime.getMillis());
		}
		else
		{
			e.remove("codebook-cloud-pitch-reminder");
		}
		e.apply();
	}

	/**
	 * On first call the key is missing, so the epoch default (0 ms, UTC) is written back; from
	 * then on the key exists and later calls return the stored value.
	 */
	public DateTime getLastRestoredAtUtcTimestamp()
	{
		SharedPreferences prefs = getGeneralSettings();
		boolean keyExists = prefs.contains("codebook-cloud-last-restored-at-utc-timestamp");
		// The default is the Unix epoch in UTC, so defaultValue is 0.
		DateTime defaultTimestamp = Instant.EPOCH.toDateTime().withZone(DateTimeZone.UTC);
		long defaultValue = defaultTimestamp.getMillis();
		DateTime lastRestoredAtUtcTimestamp = new DateTime(
				prefs.getLong("codebook-cloud-last-restored-at-utc-timestamp", defaultValue)).withZone(DateTimeZone.UTC);

		if (!keyExists)
		{
			setLastRestoredAtUtcTimestamp(lastRestoredAtUtcTimestamp);
		}

		return lastRestoredAtUtcTimestamp;
	}

	public void setLastRestoredAtUtcTimestamp(DateTime lastRestoredAtUtcTimestamp)
	{
		SharedPreferences prefs = getGeneralSettings();
		SharedPreferences.Editor e = prefs.edit();
		e.putLong("codebook-cloud-last-restored-at-utc-timestamp", lastRestoredAtUtcTimestamp.getMillis());
		e.apply();
	}

	public boolean getShowCodebookCloudUpgradePitch()
	{
		SharedPreferences prefs = getGeneralSettings();
		return prefs.getBoolean("codebook-cloud-show-upgrade-pitch", true);
	}

	public void setShowCodebookCloudUpgradePitch(boolean showCodebookCloudUpgradePitch)
	{
		SharedPreferences prefs = getGeneralSettings();
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("codebook-cloud-show-upgrade-pitch", showCodebookCloudUpgradePitch);
		e.apply();
	}

	public String getCodebookCloudLastSyncDate()
	{
		return getGeneralSettings().getString(CodebookCloudLastSyncDateKey, "");
	}

	public void setCodebookCloudLastSyncDate(String lastSyncDate)
	{
		SharedPreferences.Editor editor = getGeneralSettings().edit();
		editor.putString(CodebookCloudLastSyncDateKey, lastSyncDate);
		editor.apply();
	}

	public boolean getCodebookCloudErrorExists()
	{
		return getGeneralSettings().contains("codebook-cloud-error-message");
	}

	/**
	 * Returns null when absent, unlike most string getters here, which default to an empty string.
	 */
	public String getCodebookCloudErrorMessage()
	{
		return getGeneralSettings().getString("codebook-cloud-error-message", null);
	}

	public void setCodebookCloudErrorMessage(String message)
	{
		SharedPreferences.Editor editor = getGeneralSettings().edit();
		editor.putString("codebook-cloud-error-message", message);
		editor.apply();
	}

	/**
	 * An empty stored version is taken as a fresh install: the current version is recorded and
	 * false is returned, so no notes are shown. Otherwise it returns true when the versions
	 * differ. For example, stored "A" with current "B" gives true until setDisplayReleaseNotes
	 * stores "B".
	 */
	public boolean getDisplayReleaseNotes()
	{
		String currentCodebookVersion = CodebookApplication.getInstance().getVersion();
		SharedPreferences prefs = getGeneralSettings();
		String storedCodebookReleaseNoteVersion = prefs.getString(CODEBOOK_RELEASE_NOTES_VERSION, "");
		if (!StringHelper.isNullOrEmpty(storedCodebookReleaseNoteVersion))
		{
			return !currentCodebookVersion.equals(storedCodebookReleaseNoteVersion);
		}
		else
		{
			setDisplayReleaseNotes();
			return false;
		}
	}

	/**
	 * Records the running app version as the one whose notes have been seen, which makes
	 * getDisplayReleaseNotes return false until the version changes.
	 */
	public void setDisplayReleaseNotes()
	{
		SharedPreferences prefs = getGeneralSettings();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(CODEBOOK_RELEASE_NOTES_VERSION, CodebookApplication.getInstance().getVersion());
		editor.commit();
	}

	public FieldTypeSort getFieldTypeSortDirection()
	{
		SharedPreferences prefs = getGeneralSettings();
		// The sort is stored as an enum ordinal, so reordering FieldTypeSort constants changes
		// what saved values mean, and an ordinal past the end of values() throws
		// ArrayIndexOutOfBoundsException.
		return FieldTypeSort.values()[prefs.getInt(CODEBOOK_FIELDTYPE_SORT_DIRECTION, FieldTypeSort.Frequency.ordinal())];
	}

	public void setFieldTypeSortDirection(FieldTypeSort sort)
	{
		SharedPreferences prefs = getGeneralSettings();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(CODEBOOK_FIELDTYPE_SORT_DIRECTION, sort.ordinal());
		editor.commit();
	}

	/**
	 * The key is chosen by the caller; "NoDataStored" is returned as a sentinel when absent, and
	 * callers must compare against that exact string.
	 */
	public String getEncryptedData(String key)
	{
		SharedPreferences preferences = getGeneralSettings();
		return preferences.getString(key, "NoDataStored");
	}

	/**
	 * Returns the Base64 text written by setIv, or the sentinel "NoIVStored", so callers decode it
	 * themselves.
	 */
	public String getIv(String key)
	{
		SharedPreferences preferences = getGeneralSettings();
		return preferences.getString(key, "NoIVStored");
	}

	public String getKeyStoreStatus()
	{
		SharedPreferences preferences = getGeneralSettings();
		// "NoKeyRegistered" is returned until setKeyStoreStatus writes a status.
		return preferences.getString("KEYSTORE_GENNED", "NoKeyRegistered");
	}

	public void setEncryptedData(String base64String, String key)
	{
		SharedPreferences preferences = getGeneralSettings();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, base64String);
		editor.commit();
	}

	public void setIv(byte[] encrypted, String key)
	{
		SharedPreferences preferences = getGeneralSettings();
		SharedPreferences.Editor editor = preferences.edit();
		// The bytes are stored as Base64 text with Android's DEFAULT flags, so decoding must use
		// android.util.Base64 as well.
		editor.putString(key, Base64.encodeToString(encrypted, Base64.DEFAULT));
		editor.commit();
	}

	public void setKeyStoreStatus(String keystoreStatus)
	{
		SharedPreferences preferences = getGeneralSettings();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("KEYSTORE_GENNED", keystoreStatus);
		editor.commit();
	}

	public void setFirstTimeRun(boolean value)
	{
		SharedPreferences preferences = getGeneralSettings();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("FirstTimeRun", value);
		editor.commit();
	}

	public void setBackupSyncKeyReminder()
	{
		// The due time is now plus 14 calendar days, with month rollover handled by Calendar; for
		// example, a call on day 20 of a 30-day month gives day 4 of the next month. Any earlier
		// reminder is overwritten.
		Calendar reminder = Calendar.getInstance();
		reminder.setTimeInMillis(System.currentTimeMillis());
		reminder.add(Calendar.DATE, 14);
		long backupSyncKeyReminder = reminder.getTime().getTime();

		SharedPreferences preferences = getGeneralSettings();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(BackupSyncKeyReminderKey, backupSyncKeyReminder);
		editor.commit();
	}

	public void removeDisplayBackupSyncKeyReminder()
	{
		SharedPreferences preferences = getGeneralSettings();
		// Returns early so no commit happens when there is nothing to remove.
		if (!preferences.contains(BackupSyncKeyReminderKey))
		{
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(BackupSyncKeyReminderKey);
		editor.commit();
	}

	public boolean getDisplayBackupSyncKeyReminder()
	{
		SharedPreferences preferences = getGeneralSettings();
		// False when no reminder is scheduled; otherwise true once the clock reaches the stored
		// due time. The getLong default below is never used, because presence is checked first.
		if (!preferences.contains(BackupSyncKeyReminderKey))
		{
			return false;
		}
		long backupSyncKeyDate = preferences.getLong(BackupSyncKeyReminderKey, System.currentTimeMillis());
		return (System.currentTimeMillis() >= backupSyncKeyDate);
	}

	public boolean getUseMonoSpacedFont()
	{
		// Reads the same "Fields" store and key as the fixed-width row in getVisualPreferences,
		// default false; the cast relies on getPreferenceBoolean having wrapped a Boolean.
		VisualPreferenceItem item = getPreferenceBoolean(VisualPreference.Sections.Field, "Fields", VisualPreference.Titles.UseFixedWidthFont, "Use fixed-width font");
		VisualPreference<Boolean> pref = (VisualPreference<Boolean>) item.getValue();
		return pref.Value;
	}

	public Long getLockoutTime()
	{
		SharedPreferences preferences = getGeneralSettings();
		// 0 when no lockout time has been stored.
		return preferences.getLong("LockoutTime", 0);
	}

	public void setErrorLockoutTime()
	{
		// Stores now plus 31 seconds under "LockoutTime"; a call at t ms stores t + 31000. The
		// separate "Lockout" flag is set only through setErrorLockout.
		Calendar reminder = Calendar.getInstance();
		reminder.setTimeInMillis(System.currentTimeMillis());
		reminder.add(Calendar.SECOND, 31);
		long errorLockOut = reminder.getTime().getTime();

		SharedPreferences preferences = getGeneralSettings();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("LockoutTime", errorLockOut);
		editor.commit();
	}

	public boolean getErrorLockOut()
	{
		SharedPreferences preferences = getGeneralSettings();
		return preferences.getBoolean("Lockout", false);
	}

	public void setErrorLockout(boolean value)
	{
		SharedPreferences preferences = getGeneralSettings();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("Lockout", value);
		editor.commit();
	}

	/**
	 * A value of -1 for firstRun or lastBackupDate leaves that key unchanged, while syncCheck is
	 * always written. For example, setBackupWarning(-1, now, true) updates BACKUP_WARNING and
	 * SYNC_CHECK only.
	 */
	public void setBackupWarning(long firstRun, long lastBackupDate, boolean syncCheck)
	{
		SharedPreferences settings = getGeneralSettings();
		SharedPreferences.Editor editor = settings.edit();
		if (firstRun != -1)
		{
			editor.putLong("FIRST_RUN", firstRun);
		}
		if (lastBackupDate != -1)
		{
			editor.putLong("BACKUP_WARNING", lastBackupDate);
		}
		editor.putBoolean("SYNC_CHECK", syncCheck);
		editor.commit();
	}

	public long getBackupDate()
	{
		// 0 when no backup date has been stored.
		return getGeneralSettings().getLong("BACKUP_WARNING", 0);
	}

	public boolean getSyncCheck()
	{
		return getGeneralSettings().getBoolean("SYNC_CHECK", false);
	}

	/**
	 * These generic accessors use only the general store, not the per-identifier stores used by
	 * the preference-item methods.
	 */
	public void setValue(String key, boolean value)
	{
		SharedPreferences preferences = getGeneralSettings();
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public boolean getValue(String key, boolean defaultValue)
	{
		SharedPreferences preferences = getGeneralSettings();
		return preferences.getBoolean(key, defaultValue);
	}

	public boolean isFirstTimeRunDone()
	{
		SharedPreferences preferences = getGeneralSettings();
		// Stays false until setFirstTimeRun(true) has been called.
		return preferences.getBoolean("FirstTimeRun", false);
	}

	public void setUseNumericKeyboardForLogin(boolean value)
	{
		// Writes to the "Login" store and key that getVisualPreferences reads for its
		// numeric-keypad row.
		setPreferenceBoolean("Login", "use-numeric-keypad-key", value);
	}

	public boolean keyExists(String key)
	{
		SharedPreferences preferences = getGeneralSettings();
		// Checks only the general store.
		return preferences.contains(key);
	}

	public VisualPreferenceItem getPreferenceTime(String section, String identifier, String title, String key)
	{
		// The identifier is also the SharedPreferences file name. Minutes are stored as an int
		// with a default of 1, and only the text made by StringHelper.convertMinutesToString goes
		// into the item.
		SharedPreferences preferences = CodebookApplication.getInstance().getSharedPreferences(identifier, Context.MODE_PRIVATE);
		int defaultValue = 1;
		int minutes = preferences.getInt(key, defaultValue);
		return new VisualPreferenceItem(new VisualPreference<String>(section, identifier, title, key, StringHelper.convertMinutesToString(minutes)));
	}

	public VisualPreferenceItem getPreferenceAction(String section, String identifier, String title, String key)
	{
		// Action rows read nothing and carry a null value.
		return new VisualPreferenceItem(new VisualPreference<String>(section, identifier, title, key, null));
	}

	public VisualPreferenceItem getPreferenceBoolean(String section, String identifier, String title, String key)
	{
		// Opens the store named by identifier; a missing key reads as false.
		SharedPreferences preferences = CodebookApplication.getInstance().getSharedPreferences(identifier, Context.MODE_PRIVATE);
		boolean defaultValue = false;
		return new VisualPreferenceItem(new VisualPreference<Boolean>(section, identifier, title, key, preferences.getBoolean(key, defaultValue)));
	}

	public void setPreferenceBoolean(String identifier, String key, boolean value)
	{
		SharedPreferences preferences = CodebookApplication.getInstance().getSharedPreferences(identifier, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public VisualPreferenceItem getPreferenceInteger(String section, String identifier, String title, String key)
	{
		// Delegates with a default of 1.
		return getPreferenceInteger(section, identifier, title, key, 1);
	}

	public VisualPreferenceItem getPreferenceInteger(String section, String identifier, String title, String key, int defaultValue)
	{
		SharedPreferences preferences = CodebookApplication.getInstance().getSharedPreferences(identifier, Context.MODE_PRIVATE);
		return new VisualPreferenceItem(new VisualPreference<Integer>(section, identifier, title, key, preferences.getInt(key, defaultValue)));
	}

	public void setPreferenceInteger(String identifier, String key, Integer value)
	{
		SharedPreferences preferences = CodebookApplication.getInstance().getSharedPreferences(identifier, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	/**
	 * Builds the settings rows in a fixed order, each reading the store named by its identifier.
	 * The numeric-keypad row appears only for an all-digit cached password. The statistics row is
	 * built directly so that its own default of true applies instead of getPreferenceBoolean's
	 * false. The autofill row shows whether the accessibility service is enabled right now, not a
	 * stored value.
	 */
	public List<VisualPreferenceItem> getVisualPreferences()
	{
		List<VisualPreferenceItem> items = new ArrayList<>();

		items.add(
				getPreferenceBoolean(VisualPreference.Sections.Locking, "Locking", VisualPreference.Titles.UserTimer, "Use timer"));
		items.add(
				getPreferenceTime(VisualPreference.Sections.Locking, "Locking", VisualPreference.Titles.LockAfter, "Lock after"));

		CodebookApplication codebookApplication = CodebookApplication.getInstance();
		String password = codebookApplication.getCachedPassword();
		// matches() must cover the whole string: "1234" qualifies, while "12a4" and an empty
		// password do not.
		if (password.matches("[0-9]+"))
		{
			items.add(
					getPreferenceBoolean(VisualPreference.Sections.Login, "Login",
							VisualPreference.Titles.UseNumericKeypad, "use-numeric-keypad-key"));
		}

		items.add(
				getPreferenceBoolean(VisualPreference.Sections.Field, "Fields", VisualPreference.Titles.UseFixedWidthFont, "Use fixed-width font"));
		items.add(new VisualPreferenceItem(
				new VisualPreference<>(VisualPreference.Sections.AnonymousUsageStatistics, "Anonymous Usage Statistics",
						VisualPreference.Titles.SendAnonymousUsageStatistics, "Send anonymous usage statistics", getAllowStatisticsCollection())));
		items.add(
				getPreferenceBoolean("TouchID", "TouchID",
						VisualPreference.Titles.EnableBiometricAuthentication, "Enable fingerprint authentication"));
		items.add(
				getPreferenceAction("TouchID", "TouchID", VisualPreference.Titles.RetrievePassword, "Retrieve password"));
		// Passes 2 as the default instead of the usual 1.
		items.add(
				getPreferenceInteger("TouchID", "TouchID", VisualPreference.Titles.BiometryReminder, "Password reminder", 2));

		CodebookApplication application = CodebookApplication.getInstance();
		// Asks the system on every call whether the autofill accessibility service is currently
		// on.
		boolean enabled = application.isAccessibilityServiceEnabled(AutofillAccessibilityService.class);
		items.add(new VisualPreferenceItem(
			new VisualPreference<>(VisualPreference.Sections.Autofill, "Autofill", VisualPreference.Titles.Autofill, "Autofill", enabled)));

		// A row whose title comes from a string resource and whose value is null.
		items.add(new VisualPreferenceItem(
			new VisualPreference<>("Permission", "Permissions", CodebookApplication.getInstance().getString(R.string.heading_permissions), "sync-notification", null)));

		return items;
	}

	//region Private Utility Methods
	private SharedPreferences getGeneralSettings()
	{
		// Opens the general store, private to the app; every key without its own store lives here.
		return CodebookApplication.getInstance().getSharedPreferences(GENERAL_PREFERENCES, Context.MODE_PRIVATE);
	}

	private SharedPreferences getDropboxSettings()
	{
		return CodebookApplication.getInstance().getSharedPreferences(DROPBOX_PREFERENCES, Context.MODE_PRIVATE);
	}
	//endregion

	private final String CodebookCloudLastSyncDateKey;
	private final String LastReviewRequestedKey;
}
