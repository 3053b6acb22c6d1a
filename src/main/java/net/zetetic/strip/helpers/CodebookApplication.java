/*
 * Acts as the process-wide application object: other code reaches it through the static instance
 * to get shared state, services and helpers. At startup, onCreate runs initializeOnCreate, which
 * installs logging, applies the database library license, binds the clipboard and statistics
 * services, creates the backup and sync directories, and builds the cloud sync client, account
 * service and steward. Activity lifecycle callbacks count started activities; when the count drops
 * to zero outside a configuration change, the background routine records a timestamp, starts the
 * clipboard timer, ends session tracking and flushes queued events. That timestamp, the lock flag
 * and the locking preferences then decide in shouldDisplayLogin whether login must be shown again.
 * A single auto-reset event guards sync, and changes to the lock, the sync key and reporting
 * availability are announced on the default EventBus.
 */
package net.zetetic.strip.helpers;

import org.greenrobot.eventbus.EventBus;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.androidadvance.topsnackbar.TSnackbar;
import com.google.common.base.Optional;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.multidex.MultiDex;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.zetetic.strip.migrations.ApplicationMigrationStore;
import net.zetetic.strip.BuildConfig;
import net.zetetic.strip.R;
import net.zetetic.strip.controllers.fragments.EntrySegmentView;
import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.ApplicationExecutors;
import net.zetetic.strip.core.AutoResetEvent;
import net.zetetic.strip.core.Clock;
import net.zetetic.strip.core.DefaultApplicationExecutors;
import net.zetetic.strip.core.DefaultFileSystem;
import net.zetetic.strip.core.DefaultSystemClock;
import net.zetetic.strip.core.Either;
import net.zetetic.strip.core.FileSystem;
import net.zetetic.strip.core.Path;
import net.zetetic.strip.core.TraceListener;
import net.zetetic.strip.events.SyncKeyAvailableEvent;
import net.zetetic.strip.events.SyncLockAvailableEvent;
import net.zetetic.strip.models.ConflictAuthority;
import net.zetetic.strip.models.EventData;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.models.SyncModeType;
import net.zetetic.strip.models.SyncOperation;
import net.zetetic.strip.models.VisualPreference;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.repositories.SchemaManager;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.services.ClearClipboardService;
import net.zetetic.strip.services.StatisticsReportingService;
import net.zetetic.strip.services.subscriptions.SubscriptionService;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudAccountService;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudClient;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudServer;
import net.zetetic.strip.services.sync.codebookcloud.CodebookCloudSteward;
import net.zetetic.strip.services.sync.codebookcloud.events.DataModelEditingEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.DataModelUpdatedEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.StewardStopServiceEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.SyncReportingAvailabilityEvent;
import net.zetetic.strip.services.sync.codebookcloud.models.CodebookCloudSyncServiceState;
import net.zetetic.strip.services.sync.network.NsdRegistry;
import net.zetetic.strip.views.ScrollViewListener;
import net.zetetic.strip.views.ZeteticHorizontalScrollView;

import org.joda.time.DateTime;
import org.joda.time.Instant;

import timber.log.Timber;

public class CodebookApplication extends Application implements ApplicationContext, ScrollViewListener, Application.ActivityLifecycleCallbacks {

	public final static String TAG = "CodebookApplication";

	/**
	 * Set in the constructor rather than in onCreate, so getInstance returns this object as soon
	 * as the platform has constructed it.
	 */
	private static CodebookApplication instance;
	/**
	 * Typefaces are cached in static fields, so each font asset is read at most once per process,
	 * on first request.
	 */
	private static Typeface fontAwesomeTypeFace;
	private static Typeface fontMonospace;

	public static final String DATABASE_NAME = "strip.db";
    public static final String LOCAL_DROPBOX_DATABASE_NAME = "remote.db";

	/**
	 * The directory fields stay null until createBackupDirectory or createSyncDirectories runs;
	 * the path getters further down dereference them without a check.
	 */
	private File backupDirectory;
    private File syncDirectory;
	private File cloudDirectory;
    private File localNetworkDirectory;
    private File codebookCloudDirectory;

    private Class currentDisplayClass;

    /**
     * Written only when the application goes to the background; shouldDisplayLogin measures the
     * auto-lock delay from this moment.
     */
    private Date backgroundTimestamp;
	private boolean sentToBackground;
	private boolean attachmentsThumbnailsBinariesSchemaChecked;
    private boolean entriesAuditFieldSchemaChecked;
    private boolean tombstoneDeletesTriggersChecked;
    private EntrySegmentView entrySegmentView = null;

    /**
     * Ordered by most recent launch: trackLaunchedActivity moves a class that is already listed to
     * the end instead of adding it twice.
     */
    private final List<Class> runningActivities = new ArrayList<>();
    /**
     * Incremented in onActivityStarted and decremented in onActivityStopped; a value of zero means
     * no activity is visible.
     */
    int activeActivityCount = 0;

	private String cachedPassword;
    private String entryIdToCopy;

    private boolean onboardingDismissed;
    /**
     * Gates sync: requestSyncLock waits on it and releaseSyncLock sets it again, so only one
     * holder passes at a time.
     */
    private AutoResetEvent syncAccessEvent;
    private boolean syncLockHeld;
    private boolean syncInProgress;

	/**
	 * While true, shouldDisplayLogin returns true whatever the timer settings say; lockApplication
	 * sets it and unlockApplication clears it.
	 */
	private boolean applicationLocked;

    private static Typeface fontBoldMonospace;

    private boolean navigationIsShown;
    private DateTime lastRestoredAtUtcTimestamp;
    private SyncKey syncKey;

    private boolean shouldRebuildInterface;

    protected ApplicationExecutors applicationExecutors = new DefaultApplicationExecutors();
    private final LocalSettingsRepository settingsRepository;

    private ClearClipboardService clearClipboardService;
    private StatisticsReportingService statisticsService;

    private InMemoryLoggingTree inMemoryLoggingTree = null;
    private final InMemoryLogStore inMemoryLogStore = new InMemoryLogStore();
    private final NsdRegistry nsdRegistry = new NsdRegistry();
    private Clock clock;
    private final FileSystem fileSystem;

    private ConflictAuthority conflictAuthority;
    /**
     * Starts as a plain sync; resetCurrentSyncOperation puts it back to this value and clears the
     * conflict authority.
     */
    private SyncOperation currentSyncOperation = SyncOperation.Sync;
	private CodebookCloudSyncServiceState syncServiceState;
	private CodebookCloudClient codebookCloudClient;
	private CodebookCloudSteward codebookCloudSteward;

  	private boolean firstTimeRun = false;
	private boolean skippedLoginOnResume = false;

	/**
	 * Public and first true, but initializeOnCreate calls the setter with false, which also posts
	 * the sticky event.
	 */
	public boolean codebookCloudSyncReportingAvailability = true;

	/**
	 * Package-level static accessors let the anonymous service connections and the flush runnable
	 * read and write the private service fields.
	 */
	static StatisticsReportingService getStatisticsService(CodebookApplication codebookApplication) {
		return codebookApplication.statisticsService;
	}

	static void setClearClipboardService(CodebookApplication codebookApplication, ClearClipboardService clearClipboardService) {
		codebookApplication.clearClipboardService = clearClipboardService;
	}

	static void setStatisticsService(CodebookApplication codebookApplication, StatisticsReportingService statisticsReportingService) {
		codebookApplication.statisticsService = statisticsReportingService;
	}

    /**
     * Receives the bound clipboard service once bindService from startApplicationServices
     * connects. Binding is asynchronous, so clearClipboardService stays null until then, and every
     * user checks for null first.
     */
    private final ServiceConnection clearClipboardServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			// The binder is cast to the service's own binder type, which only works because the
			// connection is bound to that service in-process.
			ClearClipboardService.ClearClipboardBinder binder = (ClearClipboardService.ClearClipboardBinder) service;
			CodebookApplication.setClearClipboardService(CodebookApplication.this, binder.getService());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

		}
	};

    /**
     * Same pattern for the statistics service: until it connects, queueEvent logs and drops events
     * and flushEventQueue does nothing.
     */
    private final ServiceConnection statisticsReportingServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			StatisticsReportingService.StatisticsReportingServiceBinder binder = (StatisticsReportingService.StatisticsReportingServiceBinder) service;
			CodebookApplication.setStatisticsService(CodebookApplication.this, binder.getService());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {

		}
	};

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Timber.tag(TAG).d("onActivityCreated:%s", activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityStarted(Activity activity) {
        Timber.tag(TAG).d("onActivityStarted:%s", activity.getClass().getSimpleName());
        activeActivityCount++;
	}

	@Override
	public void onActivityResumed(Activity activity) {
        Timber.tag(TAG).d("onActivityResumed:%s", activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityPaused(Activity activity) {
        Timber.tag(TAG).d("onActivityPaused:%s", activity.getClass().getSimpleName());
	}

	/**
	 * Counting stops instead of pauses means the background routine runs only once the last
	 * activity leaves the screen. For example, with two started activities, stopping one leaves 1
	 * and nothing happens; stopping the second reaches 0 and triggers it.
	 */
	@Override
	public void onActivityStopped(Activity activity) {
        Timber.tag(TAG).d("onActivityStopped:%s", activity.getClass().getSimpleName());
        activeActivityCount--;
        if(activeActivityCount == 0) {
            // A rotation or similar configuration change stops and recreates the activity;
            // skipping that case keeps a recreate from looking like the user left the app.
            if(!activity.isChangingConfigurations()) { applicationGoingToBackground(); }
        }
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Timber.tag(TAG).d("onActivitySaveInstanceState:%s", activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
        Timber.tag(TAG).d("onActivityDestroyed:%s", activity.getClass().getSimpleName());
	}

    /**
     * Runs the flush on the fire-and-forget executor, so the caller never waits on the statistics
     * service; it is skipped if the service has not connected yet.
     */
    private void flushEventQueue() {
        if(statisticsService != null) {
            FireAndForgetExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    CodebookApplication.getStatisticsService(CodebookApplication.this).flushQueue();
                }
            });
        }
    }

    /**
     * The settings repository, system clock and default file system are created once here; only
     * the clock can be swapped later through setClock.
     */
    public CodebookApplication() {
		instance = this;
		settingsRepository = new LocalSettingsRepository();
        clock = new DefaultSystemClock();
        fileSystem = new DefaultFileSystem();
	}

	public static CodebookApplication getInstance() { return instance; }

	/**
	 * Replaces the process-wide singleton, so every later getInstance call, in this class too,
	 * sees the new object.
	 */
	public static void setInstance(CodebookApplication instance) {
		CodebookApplication.instance = instance;
	}

	// Upper-cases the first letter of each whitespace-separated word
	private String capitalize(String value) {
		// Null or empty input is returned as it is.
		if (TextUtils.isEmpty(value)) {
			return value;
		}

		char[] chars = value.toCharArray();
		StringBuilder builder = new StringBuilder();
		boolean capitalizeNext = true;
		for (char c : chars) {
			// Only a letter is upper-cased, and the flag stays set across digits or punctuation.
			// For example, "a 1b" becomes "A 1B", because "1" does not clear the flag and "b" is
			// the next letter.
			if (capitalizeNext && Character.isLetter(c)) {
				builder.append(Character.toUpperCase(c));
				capitalizeNext = false;
			} else {
				if (Character.isWhitespace(c)) {
					capitalizeNext = true;
				}
				builder.append(c);
			}
		}

		return builder.toString();
	}

	/**
	 * Native libraries have to be loaded before any database is opened, and the cipher license
	 * must be applied before a database is keyed, which is why it is issued from the preKey hook.
	 */
	private void initializeDatabaseLibraryLicense() {
		SQLiteDatabase.loadLibs(this);
		final String licenseString = "OmNpZDp6JRFqaYadDyMoBMOdr2NbRgBtCyA6kVcgFRryDJUkurf0NBJbqT7eJfR9tMsogrPhFkTnOp6vRolvMBV4U3T7SiPmDZBpNOWvKsPjJbD3RmYpEtT6AhUcUSFoKcGwJjA7CTIqQN==";
        SQLiteDatabase inMemoryDatabase = SQLiteDatabase.openDatabase(":memory:", "", null, 0, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
                database.rawExecSQL(String.format("PRAGMA cipher_license = '%s';", licenseString));
            }

            @Override
            public void postKey(SQLiteDatabase database) { }
        });
        inMemoryDatabase.close();
    }

	/**
	 * The order matters: both Timber trees are planted first so later steps can log, and the
	 * in-memory tree forwards each entry to the file logger. The lifecycle callbacks are
	 * registered before any activity starts, so activeActivityCount starts at zero.
	 */
	protected void initializeOnCreate() {

		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        final ReleaseTree releaseTree = new ReleaseTree();
		Timber.plant(releaseTree);

		inMemoryLoggingTree = new InMemoryLoggingTree(inMemoryLogStore);
		inMemoryLoggingTree.setLogListener(FileLogger.getInstance()::log);
		Timber.plant(inMemoryLoggingTree);

        PRNGFixes.apply();
		initializeDatabaseLibraryLicense();
		startApplicationServices();
		registerActivityLifecycleCallbacks(this);

		// directory setup for application
		createBackupDirectory();
        createSyncDirectories();

		// Allows vector drawables to be loaded from resources
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		entrySegmentView = EntrySegmentView.FieldsView;

		// Prefer the IPv4 stack for sockets
		System.setProperty("java.net.preferIPv4Stack" , "true");

        // This event has a starting state of true, to indicate that it is available for use
        syncAccessEvent = new AutoResetEvent(true);

		// The cloud server is chosen here: the built-in hostname unless the system property is
		// set.
		final String codebookCloudServerHostname = codebookCloudServerHostname();
		// The system property strip.cloud.server (e.g. http://127.0.0.1:8443) points the app at another sync server.
		final Uri cloudServerSetting = System.getProperty("strip.cloud.server") == null ? null : Uri.parse(System.getProperty("strip.cloud.server"));
		// When the property is present, its host is used; a port of -1, meaning the URI named
		// none, becomes null; and plain HTTP is selected only when the scheme is exactly "http".
		// For example, an "https" URI without a port yields its host, a null port and a false
		// plaintext flag.
		final CodebookCloudServer codebookCloudServer = cloudServerSetting == null ? new CodebookCloudServer(codebookCloudServerHostname)
				: new CodebookCloudServer(cloudServerSetting.getHost(), cloudServerSetting.getPort() == -1 ? null : cloudServerSetting.getPort(), "http".equals(cloudServerSetting.getScheme()));
		syncServiceState = new CodebookCloudSyncServiceState(this);
		// The sync service state is registered as an EventBus subscriber here and never
		// unregistered, which suits an object that lives as long as the process.
		EventBus.getDefault().register(syncServiceState);

		codebookCloudClient = new CodebookCloudClient(codebookCloudServer);
		cloudAccountService = new CodebookCloudAccountService();
		// The steward is built from the same account service and client instances that this class
		// exposes through its getters.
		codebookCloudSteward = new CodebookCloudSteward(cloudAccountService, codebookCloudClient);

        setCodebookCloudSyncReportingAvailability(false);
	}

    public String codebookCloudServerHostname() {
        final String defaultHostname = "sync-server.example";

        return defaultHostname;
    }

    /**
     * Installs multidex support as soon as the base context is attached, before onCreate loads any
     * further application classes.
     */
    @Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// initializeOnCreate has to finish before the subscription service is attached below,
		// because it sets up logging and other services first.
		initializeOnCreate();

        Timber.tag(TAG).i("Adding lifecycle observation to our subscription service...");
        final SubscriptionService subscriptionService = CodebookApplication.getInstance().getSubscriptionService();
        final Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        // Observing the process lifecycle lets the subscription service react when the whole app
        // moves between foreground and background, not each activity.
        lifecycle.addObserver(subscriptionService);
	}

	@Override
	public void onScrollChanged(ZeteticHorizontalScrollView scrollView, int x, int y, int oldx, int oldy) {

        int viewWidth = scrollView.getApplicationViewWidth();
        // Navigation counts as hidden only when the scroll offset equals a non-zero view width.
        // For example, with a width of 320, x=320 hides it and x=0 shows it; a width of 0 always
        // counts as shown.
        boolean isFullyVisible = (x == viewWidth) && (viewWidth != 0);
        this.navigationIsShown = !isFullyVisible;

        Timber.tag(TAG).i("Navigation is shown: %b", navigationIsShown);
	}

	/**
	 * The Handler built without a Looper binds to the calling thread's Looper, so this must be
	 * called on a thread that has one, normally the main thread. After a one-second delay it
	 * focuses the field, asks for the soft keyboard and moves the cursor to the end of any
	 * existing text.
	 */
	public void setKeyboardFocus(final EditText keyboardFocus) {

		Handler handler = new Handler();
        Runnable r = () -> {
            keyboardFocus.requestFocus();
            InputMethodManager manager = (InputMethodManager) CodebookApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.showSoftInput(keyboardFocus, InputMethodManager.SHOW_IMPLICIT);
            CharSequence text = keyboardFocus.getText();

            if(text != null && text.length() > 0) {
                keyboardFocus.setSelection(text.length());
            }
        };
		handler.postDelayed(r, 1000);


	}

	/**
	 * Forces the soft keyboard to stay visible for the window whenever the field gains focus, then
	 * requests focus right away so the listener fires.
	 */
	public void setKeyboardFocus(final EditText keyboardFocus, final Window window) {

        keyboardFocus.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		keyboardFocus.requestFocus();
	}

	@Override
	public void dismissKeyboard(View view) {
		if (view != null) {
			dismissKeyboard(view.getWindowToken());
		}
	}

	public void dismissKeyboard(EditText editText) {
		IBinder windowToken = editText.getWindowToken();
		dismissKeyboard(windowToken);
	}

	public void dismissKeyboard(IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}

	 /**
	  * A zero height is ignored, so the last non-zero measurement is kept.
	  */
	 public void setKeyboardVisibleHeight(int keyboardVisibleHeight) {
	 	if (keyboardVisibleHeight != 0 ) {
			this.keyboardVisibleHeight = keyboardVisibleHeight;
		}
	 }

	private int keyboardVisibleHeight;

	public int getKeyboardVisibleHeight() {
		return this.keyboardVisibleHeight;
	}

	public boolean isDarkMode() {
		boolean isDark = false;
		try {
		    // Only the night bits of uiMode are checked; any failure, or a night-no or undefined
		    // mode, leaves the result false.
		    switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
		        case Configuration.UI_MODE_NIGHT_YES:
		            isDark = true;
		            break;

		        case Configuration.UI_MODE_NIGHT_NO:
		            isDark = false;
		            break;

		        case Configuration.UI_MODE_NIGHT_UNDEFINED:
		            isDark = false;
		            break;
		    }
		}
		catch (Exception ex) {
		    // do nothing.
		}

		return isDark;
	}

	/**
	 * Creates the backup directory on first access, so callers get a usable path even if startup
	 * did not create it.
	 */
	public File getBackupDirectory() {
		if (backupDirectory == null) {
			createBackupDirectory();
		}

		return backupDirectory;
	}

	public void createBackupDirectory() {
		// getDatabasePath only builds a path, so no file is created; its parent is the app's
		// databases directory.
		File db = this.getDatabasePath("foo.db").getParentFile();

		backupDirectory = new File(db, "backup");
		if (!backupDirectory.exists()) {
			backupDirectory.mkdir();
		}
	}

	@Override
	public void createSyncDirectories() {
        final File db = this.getDatabasePath("foo.db").getParentFile();

        // The root must be set before the three child paths below, because they are built from
        // syncDirectory.
        this.setRootSyncDirectory(new File(db, "sync"));
        this.cloudDirectory = new File(syncDirectory, "cloud");
        this.localNetworkDirectory = new File(syncDirectory, "local-network");
        this.codebookCloudDirectory = new File(syncDirectory, "codebook-cloud");

        if (!db.exists()) {
            db.mkdirs();
        }

        if (!syncDirectory.exists()) {
            syncDirectory.mkdirs();
			// A first run is reported only when the sync root itself was missing. Child
			// directories that were missing are recreated without setting the flag.
			firstTimeRun = true;
        }

        if (!cloudDirectory.exists()) {
            cloudDirectory.mkdirs();
        }

        if (!localNetworkDirectory.exists()) {
            localNetworkDirectory.mkdirs();
        }

		if (!codebookCloudDirectory.exists()) {
            codebookCloudDirectory.mkdirs();
		}
	}

    public CodebookCloudAccountService getCloudAccountService() {
        return cloudAccountService;
    }

    public void setCloudAccountService(CodebookCloudAccountService cloudAccountService) {
        this.cloudAccountService = cloudAccountService;
    }

	/**
	 * Multiplies by densityDpi over the 160 dpi baseline and truncates. For example, at 480 dpi 16
	 * dp gives 48 px; at 420 dpi the factor is 2.625, so 10 dp gives 26.25, which truncates to 26.
	 */
	public int convertDipToPixel(int dimens) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float fpixels = metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		return (int) (dimens * fpixels);
	}

	/**
	 * The password is kept only in memory; loginCredentialsNeeded treats null or empty as missing.
	 */
	public void setCachedPassword(String password) {
		cachedPassword = password;
	}

	@Override
	public String getCachedPassword() { return cachedPassword; }

    public void applicationDatabaseOpened(SQLiteDatabase codebookApplicationDatabase) {
        // Session tracking and sync-key loading start only when user_version is exactly the current schema. A null
        // or empty version, or any other number, skips both. After a migration, only session
        // tracking is started, by applicationDatabaseMigrationComplete.
        String userVersion = QueryHelper.getStringFrom(codebookApplicationDatabase.rawQuery("pragma user_version;", null), 0);
        // Integer.valueOf throws on a version string that is not numeric; only null or empty
        // strings are filtered out beforehand.
        if(!StringHelper.isNullOrEmpty(userVersion) && Integer.valueOf(userVersion) == ApplicationMigrationStore.CURRENT_SCHEMA_VERSION) {
            (new DefaultDataStore(codebookApplicationDatabase)).startSessionTracking();
            setupApplicationContext();
        }
    }

    public void applicationDatabaseMigrationComplete(SQLiteDatabase codebookApplicationDatabase) {
        (new DefaultDataStore(codebookApplicationDatabase)).startSessionTracking();
    }

    /**
     * Delegates with a fresh, empty map, so the event carries only the standard device and version
     * keys.
     */
    public void queueEvent(String action) {
        HashMap<String, String> zeroPayload = new HashMap<>();
        this.queueEvent(action, zeroPayload);
    }

    /**
     * Writes the standard keys into the caller's map, overwriting any entries with the same names,
     * and uses that map itself as the payload. The timestamp is formatted in UTC, so its zone
     * suffix is always +0000.
     */
    public void queueEvent(String action, HashMap<String, String> rawPayload) {

        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        dateFormat.setTimeZone(timeZone);
        String androidId = Settings.Secure.getString(getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        String uid = "emulator";

        // ANDROID_ID can be null or empty; in that case the uid stays at the fixed fallback value.
        if(!StringHelper.isNullOrEmpty(androidId)) {
            uid = androidId;
        }

        final EventData event = new EventData();
        event.uid = uid;
        event.occurredAt = dateFormat.format(new Date());
        event.product = "CFA";
        event.eventType = "ACTION";
        event.publisher = getPublisherName();
        rawPayload.put("action", action);
        rawPayload.put("android-os-version", android.os.Build.VERSION.RELEASE);
        rawPayload.put("android-device", android.os.Build.DEVICE);
        rawPayload.put("android-model-product", String.format("%s (%s)", android.os.Build.MODEL, android.os.Build.PRODUCT));
        rawPayload.put("version", this.getVersion());
        rawPayload.put("schema", String.valueOf(ApplicationMigrationStore.CURRENT_SCHEMA_VERSION));
        event.payload = rawPayload;

        // The event is queued without blocking; when the statistics service has not connected yet,
        // the event is logged and dropped rather than buffered.
        if(statisticsService != null) {
            FireAndForgetExecutor.execute(new EventQueueOperation(statisticsService, event));
        } else {
            Timber.tag(TAG).i("StatisticsReportingService instance is null - not sending event");
        }
    }

    /**
     * Called when the last visible activity stops. Any exception is logged and swallowed, so a
     * failure in one step skips the remaining steps but never crashes the stop callback.
     */
    public void applicationGoingToBackground() {
        try {
            Timber.tag(TAG).d("Codebook is being sent to the background - restoration display class:%s", currentDisplayClass);
            // Sets the background flag and timestamp first; shouldDisplayLogin later measures the
            // auto-lock time from this timestamp.
            this.setSentToBackground(true);

            if(clearClipboardService != null) {
                clearClipboardService.startClipboardTimer();
            }

            Optional<Long> sessionEndMaxChangeSequenceNumber = stopSessionTracking();
            if(sessionEndMaxChangeSequenceNumber.isPresent()) {
                Timber.tag(TAG).i("Session stop captured change with new max csn:%s in changeset_queue", sessionEndMaxChangeSequenceNumber.get());
            } else {
                Timber.tag(TAG).i("Session stop did not capture any changes");
            }

            flushEventQueue();
			// The steward is told to stop only in cloud sync mode; other sync modes are left
			// running.
			if(settingsRepository.getSyncModeType() == SyncModeType.CodebookCloud) {
                EventBus.getDefault().post(new StewardStopServiceEvent());
			}
        } catch(Exception ex) {
            Timber.e(ex, "Unable to complete application shutdown routine");
        }
    }

    public String getPublisherName() {
        return "zet";
    }

	public boolean getAttachmentsThumbnailsBinariesSchemaChecked() {
		return attachmentsThumbnailsBinariesSchemaChecked;
	}

	/**
	 * The schema-check setters can only set their flag to true; nothing in this class clears them
	 * again, so each check counts as done for the rest of the process.
	 */
	public void setAttachmentsThumbnailsBinariesSchemaChecked() {
		this.attachmentsThumbnailsBinariesSchemaChecked = true;
	}

    public boolean getEntriesAuditFieldSchemaChecked() {
        return entriesAuditFieldSchemaChecked;
    }

    public void setEntriesAuditFieldSchemaChecked() {
        this.entriesAuditFieldSchemaChecked = true;
    }

    public boolean getTombstoneDeletesTriggersChecked() { return tombstoneDeletesTriggersChecked; }

    public void setTombstoneDeletesTriggersChecked() {
        this.tombstoneDeletesTriggersChecked = true;
    }

    public void setCurrentDisplayClass(Class currentDisplayClass) {
        this.currentDisplayClass = currentDisplayClass;
    }

    public Class getDisplayClassForRestoration() {
        return currentDisplayClass;
    }

    public void setBackgroundTimestamp() { this.backgroundTimestamp = new Date(); }

    public void setSentToBackground(boolean value) {
        Timber.tag(TAG).d("Entered setSentToBackground");

        // A repeated true keeps the first timestamp. For example, if the app goes to the
        // background and this is called again two minutes later, the lock timer still counts from
        // the first call.
        if(this.sentToBackground && value) {
            Timber.tag(TAG).d("setSentToBackground already set, exiting");
            return;
        }

        this.sentToBackground = value;
        Timber.tag(TAG).d("setSentToBackground set to %s", value);

        if(value) {
            setBackgroundTimestamp();
            Timber.tag(TAG).d("setSentToBackground backgroundTimestamp set to %s", backgroundTimestamp);
        }
    }

	public boolean getSentToBackground() {
		return sentToBackground;
	}

	/**
	 * Checks only whether the schema manager is authenticated, without the lock or timer checks
	 * that isAuthenticated adds.
	 */
	public boolean isDatabaseUnlocked() {
		SchemaManager manager = SchemaManager.getInstance();
		boolean isUnlocked = manager.isAuthenticated();
        return isUnlocked;
    }

	/**
	 * Authenticated means the schema manager reports an unlocked database and no login is due.
	 * Because it calls shouldDisplayLogin, it also stops the clipboard timer.
	 */
	public boolean isAuthenticated() {
		final SchemaManager manager = SchemaManager.getInstance();
		final boolean schemaManagerCheck = manager.isAuthenticated();
		final boolean shouldDisplay = shouldDisplayLogin();
		final boolean result = schemaManagerCheck && !shouldDisplay;

		Timber.tag("Authentication").i("isAuthenticated entered: schemaAuthenticated:%s shouldDisplayLogin:%s returning:%s", schemaManagerCheck, shouldDisplay, result);
		return result;
	}

	public boolean loginCredentialsNeeded() {
        boolean result = StringHelper.isNullOrEmpty(cachedPassword);
		return result;
	}

	/**
	 * Returns true when the app is locked or when the user timer preference is off. With the timer
	 * on, it returns true only once the minutes since going to the background reach the lock-after
	 * setting. For example, with a setting of 5 and 3 minutes elapsed, 3 >= 5 is false, so no
	 * login is shown. The clipboard timer is stopped on every call.
	 */
	public boolean shouldDisplayLogin() {
		Timber.tag("Authentication").d("shouldDisplayLogin entered");
        boolean shouldDisplay = true;

        // Stopped before any decision is made, because returning to the app ends the clipboard
        // countdown that started when it went to the background.
        if (clearClipboardService != null) {
            clearClipboardService.stopClipboardTimer();
        }

        if(applicationLocked) {
            Timber.tag(TAG).d("application locked, returning true");
            return true;
        }

		boolean useUserTimer = (Boolean) ((VisualPreference) settingsRepository.getPreferenceBoolean(VisualPreference.Sections.Locking, "Locking", VisualPreference.Titles.UserTimer, "Use timer").getValue()).Value;
		// The AtomicBoolean only holds the result, which stays true when the timer is off.
		AtomicBoolean interruptableResult = new AtomicBoolean(true);
		if(useUserTimer) {
			Integer autoLockMinutes = (Integer) ((VisualPreference)settingsRepository.getPreferenceInteger(VisualPreference.Sections.Locking, "Locking", VisualPreference.Titles.LockAfter, "Lock after").getValue()).Value;
			Date now = new Date();
			long autoLockElapsed = DateHelper.getMinutesBetween(backgroundTimestamp, now);

			Timber.tag(TAG).v("Auto lock minutes elapsed:%d, auto lock minute selection:%d", autoLockElapsed, autoLockMinutes);
			// Uses >= so that a lock-after setting of 0 requires login on every return.
			boolean elapsedMinutesExceedsThreshold = (autoLockElapsed >= autoLockMinutes);
			interruptableResult.set(elapsedMinutesExceedsThreshold);
		}

        shouldDisplay = interruptableResult.get();
        Timber.tag(TAG).d("shouldDisplayLogin returning:%s", shouldDisplay);
        return shouldDisplay;
	}

    /**
     * The three data model notifications are posted on the default EventBus, and subscribers run
     * according to their own thread modes.
     */
    public void dataModelUpdated() {
        EventBus.getDefault().post(new DataModelUpdatedEvent());
    }

    public void beginDataModelEditing() {
        Timber.tag(TAG).i("Data model editing has begun");
        EventBus.getDefault().post(new DataModelEditingEvent(true));
    }

    public void endDataModelEditing() {
        Timber.tag(TAG).i("Data model editing has ended");
        EventBus.getDefault().post(new DataModelEditingEvent(false));
    }

    @Override public boolean requestSyncLock() {
        try {
            // Blocks until the event becomes available or the wait is interrupted; the returned
            // flag is stored as syncLockHeld and also decides the notification posted below.
            syncLockHeld = syncAccessEvent.waitOne();
            Timber.tag(TAG).d("requestSyncLock returning %s", syncLockHeld);

            // Anything listening for this event needs to know when a sync is not in progress
            EventBus.getDefault().post(new SyncLockAvailableEvent(!syncLockHeld));
            return syncLockHeld;
        } catch (InterruptedException e) {
            Timber.tag(TAG).e(e, "Failed to request sync lock");
            return false;
        }
    }

    /**
     * On timeout it returns false without changing syncLockHeld or posting any event, so listeners
     * are not told about a failed attempt.
     */
    public boolean requestSyncLock(int millisecondsTimeout) {
        try {
            boolean result = syncAccessEvent.waitOne(millisecondsTimeout);
            if (!result) {
                Timber.tag(TAG).d("requestSyncLock failed to acquire sync lock");
                return result;
            }

            syncLockHeld = true;
            Timber.tag(TAG).d("requestSyncLock acquired sync lock");

            // Anything listening for this event needs to know when a sync is in progress
            EventBus.getDefault().post(new SyncLockAvailableEvent(false));
            return syncLockHeld;
        } catch (InterruptedException e) {
            Timber.tag(TAG).e(e, "Failed to request sync lock with timeout");
            return false;
        }
    }

    @Override public void releaseSyncLock() {
        // The flag is cleared before the event is set, so a caller that acquires the lock next
        // cannot have its true value overwritten by this release.
        syncLockHeld = false;

        // Signalling the event, so that another caller can acquire the lock that is held for syncing
        boolean result = syncAccessEvent.set();
        Timber.tag(TAG).d("releaseSyncLock sync access event returned %s when attempting to release lock", result);

        // Anything listening for this event needs to know when a sync is not in progress
        EventBus.getDefault().post(new SyncLockAvailableEvent(true));
    }

    @Override public boolean isSyncLockHeld() {
        return syncLockHeld;
    }

    public void setOnboardingDismissed() { onboardingDismissed = true; }

	public boolean getOnboardingDismissed() { return onboardingDismissed; }

    public String getVersion() {
        // The package name comes from a component built on this class, which gives the
        // application's own package.
        ComponentName componentName = new ComponentName(this, this.getClass());
        PackageInfo info;
        String version = "";
        try {
            info = getPackageManager().getPackageInfo(componentName.getPackageName(), 0);
            // Produces the version name followed by the version code in parentheses; if the
            // package cannot be found, it returns an empty string.
            version = String.format("%s (%s)", info.versionName, info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing.
        }
        return version;
    }

    public String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

	public CodebookCloudSyncServiceState getCurrentSyncServiceState() {
        return this.syncServiceState;
    }

    /**
     * getIdentifier returns 0 for an unknown name, and getString(0) then throws a
     * NotFoundException. The catch turns that into the "Unable to locate" message that was set in
     * advance.
     */
    public String getLocalizedString(String identifier) {
        String result = String.format("Unable to locate resource for %s", identifier);

        try {
            String packageName = CodebookApplication.getInstance().getPackageName();
            int resId = CodebookApplication.getInstance().getResources().getIdentifier(identifier, "string", packageName);
            result = CodebookApplication.getInstance().getString(resId);
        } catch (Resources.NotFoundException ex) {
            Timber.tag(TAG).e(ex ,"Unable to locate localized resource for string identifier:%s", identifier);
        }

        return result;
    }

    public InMemoryLoggingTree getLoggingTree() {
        return inMemoryLoggingTree;
    }

    public void launchSupportEmail() {
        String supportAddress = getString(R.string.settings_support_email_address);
        String recipients[] = { supportAddress };
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The activity is started from the application context, not an activity, so the new-task
        // flag is required.
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        // The body starts with the app version, schema version, manufacturer, model and OS
        // release, so support sees them without asking.
        String emailBody = String.format("Codebook for Android %s schema %s\nDevice:%s %s\nAndroid OS:%s\n\nHow can we help you?\n\n", CodebookApplication.getInstance().getVersion(), ApplicationMigrationStore.CURRENT_SCHEMA_VERSION, android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE);
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

        startActivity(emailIntent);
    }

    public void launchUrlInExternalBrowser(String url) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(browserIntent);
    }

    public void setSkippedLoginOnResume(boolean skippedLoginOnResume) {
        this.skippedLoginOnResume = skippedLoginOnResume;
    }

    public boolean getSkippedLoginOnResume() {
        return skippedLoginOnResume;
    }

    public void resetSkippedLoginOnResume() {
        setSkippedLoginOnResume(false);
    }

    /**
     * Returns the service's shared instance, so onCreate and every other caller observe and use
     * the same object.
     */
    public SubscriptionService getSubscriptionService() {
        return SubscriptionService.getInstance(this);
    }

    /**
     * Loads the sync key only when none is in memory yet and the repository reports that one is
     * stored; setSyncKey then posts the sticky availability event.
     */
    public void setupApplicationContext() {
        final ZeteticSyncRepository syncRepository = new ZeteticSyncRepository();

        final SyncKey syncKey = getSyncKey();
        if(syncKey == null) {
            final boolean syncKeyExists = syncRepository.syncKeyExists();
            if (syncKeyExists) {
                setSyncKey(syncRepository.getSyncKey());
            }
        }
    }

    /**
     * BIND_AUTO_CREATE starts both services if needed; their fields are filled in later by the
     * asynchronous connection callbacks.
     */
    public void startApplicationServices() {
        Intent clearClipboardServiceIntent = new Intent(this, ClearClipboardService.class);
        Intent statisticsReportingServiceIntent = new Intent(this, StatisticsReportingService.class);
        bindService(clearClipboardServiceIntent, clearClipboardServiceConnection, Context.BIND_AUTO_CREATE);
        bindService(statisticsReportingServiceIntent, statisticsReportingServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The flag works the opposite way to the names: disabling the timeout passes true, which adds
     * keep-screen-on, and enabling it clears that flag.
     */
    public void enableScreenTimeout(Activity activity) {
		setScreenTimeout(activity, false);
	}

	public void disableScreenTimeout(Activity activity) {
		setScreenTimeout(activity, true);
	}

	private void setScreenTimeout(Activity activity, boolean enable) {

		// A null activity or window is ignored without an error.
		if(activity != null) {
			final Window activityWindow = activity.getWindow();
			if(activityWindow != null) {
				if(enable) {
					activityWindow.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					activityWindow.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		}
	}

	public void unlockApplication() {
		Timber.tag(TAG).d("Application is unlocked");
		applicationLocked = false;
	}

	/**
	 * Sets the lock flag, flushes queued statistics, then opens the home screen from the given
	 * activity so the app leaves the foreground. The flag stays set until unlockApplication runs.
	 */
	public void lockApplication(FragmentActivity activity) {
		Timber.tag("Authentication").d("Application is locked");
		applicationLocked = true;

		flushEventQueue();

		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		activity.startActivity(startMain);
	}

	@Override
	public File getCodebookApplicationDatabasePath() {
		return getDatabasePath(DATABASE_NAME);
	}

    public File getRemoteDatabasePath() { return getDatabasePath(LOCAL_DROPBOX_DATABASE_NAME); }

    /**
     * ArrayList.remove(Object) drops the existing entry before the class is appended again, so the
     * list holds each class once, with the latest launch last.
     */
    public void trackLaunchedActivity(Class activity) {
        if (runningActivities.contains(activity)) {
            runningActivities.remove(activity);
        }

        runningActivities.add(activity);
    }

    /**
     * Capability answers are constants here; each one is a fixed true or false for this
     * application class.
     */
    public boolean isDropboxSupported() {
        return true;
    }

    public boolean isLocalWiFiSupported() {
        return true;
    }

    public boolean isGooglePlaySupported() {
        return true;
    }

	public boolean isCloudConnectSupported() {
		return false;
	}

    public boolean isCodebookCloudSupported() {
        return true;
    }

	public boolean isAllowStatisticsCollectionSupported(){ return true; }

	public boolean isFIPSCheckSupported() {
        return false;
    }

	public boolean isPasswordRequirementSupported() {
        return false;
    }

	public boolean isLicenceVerificationSupported() {
	    return true;
	}

	public boolean isTrialPeriodSupported() {
	    return false;
	}

	/**
	 * The event is posted sticky, so subscribers that register later still receive whether a key
	 * is available; passing null announces that no key is available.
	 */
	@Override public void setSyncKey(SyncKey syncKey) {
		this.syncKey = syncKey;

        // Anything listening for the sync key event needs to be notified
		EventBus.getDefault().postSticky(new SyncKeyAvailableEvent(syncKey != null));
	}

    @Override
    public SyncKey getSyncKey() { return syncKey; }

    public boolean getSyncInProgress() {
        return syncInProgress;
    }

    public void setSyncInProgress(boolean syncInProgress) {
        this.syncInProgress = syncInProgress;
    }

    /**
     * Removes the stored key through the repository only; the key held in memory stays as it is
     * until setSyncKey is called.
     */
    public void deleteSyncKey() {
        ZeteticSyncRepository syncRepository = new ZeteticSyncRepository();
        syncRepository.deleteSyncKey();
    }

    public String getEntryToCopy() {
        return entryIdToCopy;
    }

    public void setEntryToCopy(String statusRecordUid) { entryIdToCopy = statusRecordUid; }

    public void setPasswordChangeRequiredListener(DialogInterface.OnClickListener passwordChangeRequiredListener) {
        this.passwordChangeRequiredListener = passwordChangeRequiredListener;
    }

    public DialogInterface.OnClickListener getPasswordChangeRequiredListener() {
        return passwordChangeRequiredListener;
    }

    private DialogInterface.OnClickListener passwordChangeRequiredListener;

    /**
     * Loads the asset on first use and reuses it for the rest of the process.
     */
    public Typeface getFontAwesomeTypeFace() {
	    if(fontAwesomeTypeFace == null) {
            AssetManager assetManager = getAssets();
            fontAwesomeTypeFace = Typeface.createFromAsset(assetManager, "fontawesome-webfont-4.7.0.ttf");
        }

	    return fontAwesomeTypeFace;
    }

    public Typeface getMonospacedFont() {
		if(fontMonospace == null) {
			AssetManager assetManager = getAssets();
			fontMonospace = Typeface.createFromAsset(assetManager, "DejaVuSansMono.ttf");
		}

    	return fontMonospace;
	}

	public Date getTrialEndDate() {
        return BuildConfig.getTrialEndDate;
    }

    public void setEntrySegmentView(EntrySegmentView entrySegmentView) {
	    this.entrySegmentView = entrySegmentView;
    }

    public EntrySegmentView getEntrySegmentView() { return entrySegmentView; }

    public boolean getNavigationIsShown() { return navigationIsShown; }

    @Override
    public DateTime getFirstInstallDateTime() {
        // Defaults to the current time, so a failed package lookup returns now instead of null.
        DateTime firstInstallTime = DateTime.now();

        try {
            String packageName = getPackageName();
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            firstInstallTime = new DateTime(new Instant(packageInfo.firstInstallTime));
        } catch (Exception e) {
            Timber.tag(TAG).e(e, "Failed to retrieve first install date time");
        }

        return firstInstallTime;
    }

    /**
     * The cast is unchecked, so a wrong target type fails with ClassCastException where the caller
     * assigns the result, not here.
     */
    public <T> T getService(final String serviceName) {
        return (T) getBaseContext().getSystemService(serviceName);
    }

    public void setRootSyncDirectory(File syncDirectory) {
        this.syncDirectory = syncDirectory;
    }

    @Override
    public String getRootSynchronizationDirectory() { return this.syncDirectory.getAbsolutePath(); }

    @Override
    public String getApplicationCloudDirectory() {
        return this.cloudDirectory.getAbsolutePath();
    }

    @Override
    public String getLocalNetworkDirectory() {
        return this.localNetworkDirectory.getAbsolutePath();
    }

    @Override
    public String getCodebookCloudDirectory() { return this.codebookCloudDirectory.getAbsolutePath(); }

    @Override
    public boolean isFirstTimeRun() {
    	return firstTimeRun;
	}

	/**
	 * The changesets database and the sync log both live directly in the sync root directory.
	 */
	@Override public String getChangesetsFilename() {
        return Path.combine(getRootSynchronizationDirectory(), "changesets.db");
    }

    @Override public SyncOperation getCurrentSyncOperation() {
        return currentSyncOperation;
    }

    @Override
    public void setCurrentSyncOperation(SyncOperation operation) {
        this.currentSyncOperation = operation;
    }

    /**
     * Wraps the nullable field, so callers get an absent value after resetCurrentSyncOperation has
     * cleared it.
     */
    public Optional<ConflictAuthority> getConflictAuthority() { return Optional.fromNullable(conflictAuthority); }

    public void setConflictAuthority(ConflictAuthority authority) { this.conflictAuthority = authority; }

    public void resetCurrentSyncOperation() {
        this.currentSyncOperation = SyncOperation.Sync;
        this.conflictAuthority = null;
    }

    @Override public File getSyncLogPath() {
        return new File(Path.combine(getRootSynchronizationDirectory(), "sync-log.txt"));
    }

    public String getClipboardText() {
        try {
            final ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = clipboardManager.getPrimaryClip();

            // Only the first clip item is read. A non-text item has null text, and the exception
            // this causes falls into the catch, which returns an empty string.
            if(clipData != null && clipData.getItemCount() > 0) {
                ClipData.Item item = clipData.getItemAt(0);

                if (item != null) {
                    return item.getText().toString();
                }
            }

            return "";
        } catch (Exception exception) {
            Timber.tag(TAG).i(exception, "Failed to get clipboard text");
            return "";
        }
    }

    @Override
    public void setClipboardText(String text) {
        final ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is left empty; only the text is set.
        ClipData clipData = ClipData.newPlainText("", text);

        // Mark the copied text as sensitive so the system does not preview it
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean("android.content.extra.IS_SENSITIVE", true);
            clipData.getDescription().setExtras(extras);
        }

        clipboardManager.setPrimaryClip(clipData);
    }

    @Override public Clock getClock() { return this.clock; }

    public void setClock(Clock clock) { this.clock = clock; }

    @Override public FileSystem getFileSystem() {
        return fileSystem;
    }

    @Override public DateTime getLastRestoredAtUtcTimestamp() {
        // Loaded lazily from settings; while the stored value is null, every call queries the
        // repository again.
        if(lastRestoredAtUtcTimestamp == null) {
            lastRestoredAtUtcTimestamp = settingsRepository.getLastRestoredAtUtcTimestamp();
        }

        return lastRestoredAtUtcTimestamp;
    }

    /**
     * Updates the memory copy and the persisted setting together, so a later lazy load returns the
     * same value.
     */
    @Override
    public void setLastRestoredAtUtcTimestamp(DateTime timestamp) {
        lastRestoredAtUtcTimestamp = timestamp;
        settingsRepository.setLastRestoredAtUtcTimestamp(lastRestoredAtUtcTimestamp);
    }

    @Override public ApplicationExecutors getApplicationExecutors() {
        return applicationExecutors;
    }

    public void setApplicationExecutors(ApplicationExecutors applicationExecutors) {
        this.applicationExecutors = applicationExecutors;
    }

    public NsdRegistry getNsdRegistry() { return nsdRegistry; }

    public InMemoryLogStore getInMemoryLogStore() {
        return inMemoryLogStore;
    }

    /**
     * The trace passes its bytes to storeTraceBytes through the callback; any exception is logged
     * instead of propagating to the caller.
     */
    @Override public void storeTrace(TraceListener trace) {
        try {
            trace.flush((bytes) -> storeTraceBytes(bytes));
        } catch (Exception ex) {
            Timber.tag(TAG).e(ex, "Failed to flush trace data");
        }
    }

    private void storeTraceBytes(byte[] traceBytes) {
        final FileSystem fileSystem = getFileSystem();
        final String logPathString = getSyncLogPath().getAbsolutePath();
        // fileExists returns an Either, so a failed check is logged and the bytes are dropped,
        // while an existing or newly created file is written.
        final Either fileExistsResult = fileSystem.fileExists(logPathString);

        if(fileExistsResult.hasValue()) {
            final boolean logPathExists = (Boolean) fileExistsResult.getValue();
            if (!logPathExists) {
                fileSystem.createFile(logPathString);
            }

            fileSystem.writeFile(logPathString, traceBytes);
        } else {
            Timber.tag(TAG).e("Error checking for log file:%s", fileExistsResult.getError());
        }
    }

    /**
     * Returns absent when the main database file does not exist or when stopping throws; otherwise
     * it returns whatever the data store reports as the session's maximum change sequence number.
     */
    public Optional<Long> stopSessionTracking() {
        Optional<Long> sessionEndMaxChangeSequenceNumber = Optional.absent();

        try {
            final File dbPath = this.getDatabasePath(CodebookApplication.DATABASE_NAME);
            final boolean dbExists = dbPath.exists();
            if(dbExists) {
                sessionEndMaxChangeSequenceNumber = new DefaultDataStore().stopSessionTracking();
            }
        } catch (Exception exception) {
            Timber.tag(TAG).i(exception, "Error occurred stopping session tracking");
        }

        return sessionEndMaxChangeSequenceNumber;
    }

	public boolean deviceSupportsCamera() {
		try {
			// Any failure asking the package manager is logged and treated as no camera.
			return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		} catch(Exception e) {
			Timber.e(e, "Failed to determine if device supports a camera");
		}
			
		return false;
	}

	public boolean isAccessibilityServiceEnabled(Class<? extends AccessibilityService> serviceClass) {
		try {
			AccessibilityManager accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
			List<AccessibilityServiceInfo> enabledServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

			// A service counts as enabled only when both its package name and class name match, so
			// a service with the same class name from another app does not count.
			for(AccessibilityServiceInfo enabledService : enabledServices) {
				ServiceInfo enabledServiceInfo = enabledService.getResolveInfo().serviceInfo;

				if(
					enabledServiceInfo.packageName.equals(getPackageName())
					&& 
					enabledServiceInfo.name.equals(serviceClass.getName())
				) {
					return true;
				}
			}
		} catch(Exception e) {
			Timber.d("Failed to determine if accessibility service is available");
		}
			 		 
		return false;	
	}

	public void displayBiometricAuthenticationError(View view, String message) {
        // Shows a long-duration bar with an error icon, the warning background and white 18sp
        // message text.
        final TSnackbar snackBar = TSnackbar.make(view, message, TSnackbar.LENGTH_LONG);
        snackBar.setIconLeft(R.drawable.ic_error_24px, 50);
        snackBar.setIconPadding(10);
        snackBar.setActionTextColor(Color.WHITE);
        final View snackBarView = snackBar.getView();

        snackBarView.setBackgroundColor(CodebookApplication.getInstance().getResources().getColor(R.color.warningColor));

        TextView textView = snackBarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(CodebookApplication.getInstance().getResources().getColor(R.color.white));
        textView.setTextSize(18);
        snackBar.show();

    }

	public boolean getCodebookCloudSyncReportingAvailability() {
		return this.codebookCloudSyncReportingAvailability;
	}

	/**
	 * Posted sticky, so a subscriber that registers later still receives the current availability.
	 */
	public void setCodebookCloudSyncReportingAvailability(boolean codebookCloudSyncReportingAvailability) {
		this.codebookCloudSyncReportingAvailability = codebookCloudSyncReportingAvailability;
		EventBus.getDefault().postSticky(new SyncReportingAvailabilityEvent(this.codebookCloudSyncReportingAvailability));
	}

    public Spanned getHtmlByResourceId(final int resourceId, final Object... arguments) {

        Spanned htmlText;

        // From API 24 the flag-taking fromHtml overload is used with legacy mode; older versions
        // use the single-argument form. In both cases the string resource is filled with the
        // arguments first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            htmlText = Html.fromHtml(String.format(getString(resourceId), arguments), Html.FROM_HTML_MODE_LEGACY);
        } else {
            htmlText = Html.fromHtml(String.format(getString(resourceId), arguments));
        }

        return htmlText;
    }

	public CodebookCloudClient getCodebookCloudClient() { return this.codebookCloudClient; }

    public void setCodebookCloudClient(CodebookCloudClient client) {
        this.codebookCloudClient = client;
    }

    /**
     * Assigned in initializeOnCreate and replaceable through setCloudAccountService. The steward
     * keeps the instance it was built with.
     */
    private CodebookCloudAccountService cloudAccountService;
}
