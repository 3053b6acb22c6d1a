/*
 * Runs Codebook Cloud account flows on the shared CodebookCloudClient: account creation, login by
 * credentials, authorization id or a stored magic link, subscription refresh and sign-out. A
 * successful login forces sync mode to CodebookCloud, refreshes the user profile and subscription,
 * then posts StewardStartServiceEvent to start the sync service. Account creation refreshes only
 * the profile. While SetupWizardService reports setup in progress, the credential flows skip
 * starting the service and park the email and password on that wizard singleton instead.
 * Subscription status is kept in memory and published as a sticky event; signOut stops the service
 * and resets that status.
 */
package net.zetetic.strip.services.sync.codebookcloud;

import org.greenrobot.eventbus.EventBus;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.ResultStatus;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.helpers.Collections;
import net.zetetic.strip.helpers.DefaultRandomSource;
import net.zetetic.strip.models.Category;
import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.Field;
import net.zetetic.strip.models.FieldType;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.models.SyncModeType;
import net.zetetic.strip.repositories.CategoryRepository;
import net.zetetic.strip.repositories.EntryRepository;
import net.zetetic.strip.repositories.FieldRepository;
import net.zetetic.strip.repositories.FieldTypeRepository;
import net.zetetic.strip.repositories.LocalSettingsRepository;
import net.zetetic.strip.repositories.PersistableRepository;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.services.SetupWizardService;
import net.zetetic.strip.services.sync.codebookcloud.events.MagicLinkLoginCompleted;
import net.zetetic.strip.services.sync.codebookcloud.events.MagicLinkLoginStarted;
import net.zetetic.strip.services.sync.codebookcloud.events.RemoveCodebookCloudHaltingErrorEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.StewardStartServiceEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.StewardStopServiceEvent;
import net.zetetic.strip.services.sync.codebookcloud.events.SubscriptionStatusEvent;
import net.zetetic.strip.services.sync.codebookcloud.models.AuthenticationStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.CodebookCloudUser;
import net.zetetic.strip.services.sync.codebookcloud.models.CreateAccountRequest;
import net.zetetic.strip.services.sync.codebookcloud.models.MagicLink;
import net.zetetic.strip.services.sync.codebookcloud.models.OAuthAuthenticationResult;
import net.zetetic.strip.services.sync.codebookcloud.models.SubscriptionStatus;

import timber.log.Timber;

public class CodebookCloudAccountService {
    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * Set through setMagicLink and cleared by loginWithMagicLink after one use.
     */
    private MagicLink magicLink;
    private LocalSettingsRepository settingsRepository;
    private ZeteticSyncRepository syncKeyRepository;
    /**
     * Stays noSubscription until refreshSubscription succeeds; signOut sets it back to
     * noSubscription.
     */
    private SubscriptionStatus subscriptionStatus = SubscriptionStatus.noSubscription();
    /**
     * Fetched from the application singleton once, when this service is built.
     */
    private final CodebookCloudClient client = CodebookApplication.getInstance().getCodebookCloudClient();

    /**
     * Repositories are assigned through the setters, which can replace them later.
     */
    public CodebookCloudAccountService() {
        setSettingsRepository(new LocalSettingsRepository());
        setSyncKeyRepository(new ZeteticSyncRepository());
    }

    /**
     * Only a failed creation returns Failure. If the follow-up authentication fails, that is only
     * logged, and the method still returns Success(true), saves the credential entry and posts the
     * start event.
     */
    public Result<Boolean> createAccountWithDetails(String email, String password, String firstName, String lastName) {
        CreateAccountRequest request = new CreateAccountRequest(email, password, firstName, lastName);
        Result<Boolean> result = client.createAccount(request);
        if (result.getStatus() == ResultStatus.Failure) {
            Timber.tag(TAG)
                    .e("An error occurred while creating and setting up the account: %s", result.getError());
            return result;
        }
        // Runs before authenticating, so sync mode is CodebookCloud even if the login that follows
        // fails.
        ensureSyncPreferenceIsCodebookCloud();
        // Once the account has been successfully created, we attempt to authenticate with the provided details
        OAuthAuthenticationResult authResult = client.authenticateWithLoginCredentials(email, password);
        if (authResult.getAuthenticationStatus() == AuthenticationStatus.Authenticated) {
            refreshUserProfile();
        } else {
            Timber.tag(TAG)
                    .e("Failed to authorize newly created account: %s", authResult.getError());
        }
        // Outside setup, a sync key is made only when none exists, then the credential entry is
        // written and the sync service started.
        if (!SetupWizardService.getInstance().setupInProgress) {
            if (!getSyncKeyRepository().syncKeyExists()) {
                Timber.tag(TAG)
                        .i("Creating a new Sync Key...");
                generateSyncKey();
                Timber.tag(TAG)
                        .i("New Sync Key generated");
                // Tells the wizard singleton that a key was made by this call.
                SetupWizardService.getInstance().syncKeyGenerated = true;
            }
            saveCredentialsToEntry(email, password);
            raiseStartServiceEvent();
        }
        else {
            // Setup is still in progress: store the account information so it can be saved later
            SetupWizardService setupWizardService = SetupWizardService.getInstance();
            // Kept on the wizard singleton until setup can persist them later.
            setupWizardService.codebookCloudEmail = email;
            setupWizardService.codebookCloudPassword = password;
        }
        return Result.Success(true);
    }

    /**
     * Writes only when the mode differs, so an existing CodebookCloud setting is not rewritten.
     */
    protected void ensureSyncPreferenceIsCodebookCloud() {
        LocalSettingsRepository settings = getSettingsRepository();
        if (settings.getSyncModeType() != SyncModeType.CodebookCloud) {
            settings.setSyncModeType(SyncModeType.CodebookCloud);
        }
    }

    public void generateSyncKey() {
        // 32 random bytes make 256 bits of key material; this method does not check for an
        // existing key, so callers do that first.
        byte[] raw = new DefaultRandomSource().getRandomBytes(32);
        SyncKey key = new SyncKey(raw);
        getSyncKeyRepository().save(key);
        Timber.tag(TAG)
                .i("New Sync Key generated");
    }

    public MagicLink getMagicLink() {
        return magicLink;
    }

    protected LocalSettingsRepository getSettingsRepository() {
        return settingsRepository;
    }

    public SubscriptionStatus getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public ZeteticSyncRepository getSyncKeyRepository() {
        return syncKeyRepository;
    }

    /**
     * Failure is only logged and nothing is returned, so callers cannot see the outcome.
     */
    public void loginWithAuthorizationId(String authorizationId) {
        OAuthAuthenticationResult authResult = client.authenticateWithAuthorizationId(authorizationId);
        if (authResult.getAuthenticationStatus() == AuthenticationStatus.Authenticated) {
            Timber.tag(TAG)
                    .i("Login with authorizationId successful");
            ensureSyncPreferenceIsCodebookCloud();
            refreshUserProfile();
            refreshSubscription();
            raiseStartServiceEvent();
        } else {
            Timber.tag(TAG)
                    .w("Login with authorizationId was not successful");
        }
    }

    /**
     * Unlike account creation, a failed authentication here returns Result.Failure carrying the
     * client's error, and nothing else runs.
     */
    public Result<Boolean> loginWithCredentials(String email, String password) {
        OAuthAuthenticationResult authResult = client.authenticateWithLoginCredentials(email, password);
        if (authResult.getAuthenticationStatus() != AuthenticationStatus.Authenticated) {
            Timber.tag(TAG)
                    .i("Unable to obtain authorization with the provided credentials, error: %s", authResult.getError());
            return Result.Failure(authResult.getError());
        }
        ensureSyncPreferenceIsCodebookCloud();
        refreshUserProfile();
        refreshSubscription();
        // During setup the service, which opens the database, starts once the master password
        // screen has made it and saved the credentials kept here.
        if (!SetupWizardService.getInstance().setupInProgress) {
            raiseStartServiceEvent();
        } else {
            SetupWizardService.getInstance().codebookCloudEmail = email;
            SetupWizardService.getInstance().codebookCloudPassword = password;
        }
        return Result.Success(true);
    }

    /**
     * setMagicLink must have stored a link first; token() is read from it without a null check.
     */
    public void loginWithMagicLink() {
        // Started is posted before the network call and Completed after it on both outcomes, so
        // listeners always see a matched pair.
        EventBus.getDefault().post(new MagicLinkLoginStarted());
        OAuthAuthenticationResult authResult = client.authenticateWithMagicLink(magicLink.token());
        // Cleared right after the token is read, whatever the outcome, so a retry needs a new
        // setMagicLink call.
        magicLink = null;
        if (authResult.getAuthenticationStatus() == AuthenticationStatus.Authenticated) {
            Timber.tag(TAG)
                    .i("Login with magic link token successful");
            ensureSyncPreferenceIsCodebookCloud();
            refreshUserProfile();
            refreshSubscription();
            raiseStartServiceEvent();
        } else {
            Timber.tag(TAG)
                    .w("Login with magic link token was not successful");
        }
        EventBus.getDefault().post(new MagicLinkLoginCompleted(authResult));
    }

    protected void raiseRemoveCodebookCloudHaltingErrorEvent() {
        EventBus.getDefault().post(new RemoveCodebookCloudHaltingErrorEvent());
    }

    protected void raiseStartServiceEvent() {
        EventBus.getDefault().post(new StewardStartServiceEvent());
    }

    protected void raiseStopServiceEvent(boolean disableBackgroundSync) {
        EventBus.getDefault().post(new StewardStopServiceEvent(disableBackgroundSync));
    }

    protected void raiseSubscriptionStatusEvent() {
        // Sticky posting keeps the latest status, so subscribers that register later get it right
        // away.
        EventBus.getDefault().postSticky(new SubscriptionStatusEvent(subscriptionStatus));
    }

    /**
     * On failure, a status that already allows sync is kept but marked as needing refresh, and no
     * event is posted. Otherwise it becomes remoteError and is published. Example: noSubscription
     * plus a failed fetch gives a remoteError event.
     */
    public void refreshSubscription() {
        Result<SubscriptionStatus> result = client.getSubscriptionStatus();
        if (result.getStatus() == ResultStatus.Success) {
            setSubscriptionStatus(result.getValue());
            raiseSubscriptionStatusEvent();
        } else {
            Timber.tag(TAG)
                    .w("Failed to fetch subscription status after login, error: %s", result.getError());
            if (subscriptionStatus.isCodebookCloudSyncAvailable()) {
                // Changes the current status object in place, without posting an event.
                subscriptionStatus.setNeedsRefresh(true);
            } else {
                setSubscriptionStatus(SubscriptionStatus.remoteError());
                raiseSubscriptionStatusEvent();
            }
        }
    }

    /**
     * The fetched user is discarded here; only a failed refresh is logged.
     */
    protected void refreshUserProfile() {
        Result<CodebookCloudUser> result = client.refreshUser();
        if (result.getStatus() != ResultStatus.Success) {
            Timber.tag(TAG)
                    .e("Error refreshing user profile: %s", result.getError());
        }
    }

    /**
     * Writes the account as a new "Codebook Cloud" category and entry holding email, password and
     * server hostname. Each call creates new rows and does not look for existing ones.
     */
    public void saveCredentialsToEntry(String email, String password) {
        PersistableRepository<Category> categoryRepository = new CategoryRepository();
        Category category = new Category();
        category.name = "Codebook Cloud";
        category.image = "icon_locks_safe.png";
        // The category is saved before its id is read for the entry, and the entry is saved before
        // its id is copied to the fields.
        categoryRepository.save(category);

        PersistableRepository<Entry> entryRepository = new EntryRepository();
        Entry entry = new Entry();
        entry.name = "Codebook Cloud";
        entry.setImage("icon_computer_gpg.png");
        entry.categoryId = category.getId();
        entryRepository.save(entry);

        FieldTypeRepository fieldTypeRepository = new FieldTypeRepository();
        List<Field> fields = new ArrayList<>();

        Field emailField = new Field();
        emailField.value = email;
        Map<String, String> ModeToDefaultLabelName = FieldType.ModeToDefaultLabelName;
        // The label comes from FieldType.ModeToDefaultLabelName by mode; of the three types, only
        // the password type passes true as the third argument.
        FieldType emailFieldType = fieldTypeRepository.findOrCreateFieldType(ModeToDefaultLabelName.get("email"), "email", false);
        emailField.setFieldType(emailFieldType);
        emailField.typeId = emailFieldType.getId();
        // idx 0, 1 and 2 fix the display order as email, password, hostname.
        emailField.idx = 0L;
        fields.add(emailField);

        Field passwordField = new Field();
        passwordField.value = password;
        FieldType passwordFieldType = fieldTypeRepository.findOrCreateFieldType(ModeToDefaultLabelName.get("password"), "password", true);
        passwordField.setFieldType(passwordFieldType);
        passwordField.typeId = passwordFieldType.getId();
        passwordField.idx = 1L;
        fields.add(passwordField);

        Field hostnameField = new Field();
        // Stores the bare hostname, without scheme or port.
        hostnameField.value = client.getServer().getHostname();
        FieldType hostnameFieldType = fieldTypeRepository.findOrCreateFieldType(ModeToDefaultLabelName.get("url"), "url", false);
        hostnameField.setFieldType(hostnameFieldType);
        hostnameField.typeId = hostnameFieldType.getId();
        hostnameField.idx = 2L;
        fields.add(hostnameField);

        // Used only for its side effect: each field gets the saved entry's id.
        Collections.map(
                fields, field -> field.entryId = entry.id
        );

        FieldRepository fieldRepository = new FieldRepository();
        fieldRepository.save(fields);

        // Runs only after category, entry and fields are all saved.
        CodebookApplication.getInstance().dataModelUpdated();
    }

    public void setMagicLink(@Nullable MagicLink magicLink) {
        this.magicLink = magicLink;
    }

    protected void setSettingsRepository(LocalSettingsRepository settingsRepository) {
        this.settingsRepository = settingsRepository;
    }

    /**
     * The new status is logged through its toString.
     */
    public void setSubscriptionStatus(final SubscriptionStatus subscriptionStatus) {
        Timber.tag(TAG)
                .i("Setting subscription status to: %s", subscriptionStatus);
        this.subscriptionStatus = subscriptionStatus;
    }

    public void setSyncKeyRepository(ZeteticSyncRepository repo) {
        this.syncKeyRepository = repo;
    }

    /**
     * Stops sync first, with background sync disabled, before unlinking the client. It then
     * replaces the sticky status with noSubscription and clears any halting error.
     */
    public void signOut() {
        // Stop background sync
        raiseStopServiceEvent(true);
        // Unlink API client
        client.unlink();
        // Clear subscription status
        subscriptionStatus = SubscriptionStatus.noSubscription();
        raiseSubscriptionStatusEvent();
        // Remove halting error
        raiseRemoveCodebookCloudHaltingErrorEvent();
    }
}
