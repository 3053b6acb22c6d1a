/*
 * Carries the state of one sync run: the configuration, the sync key and user, the server high
 * watermark, the local and remote changeset numbers, flags about refresh and locking, and a timing
 * context. Contexts are normally made by Builder, which fills its HighWaterMarkStatus and
 * ChangesetRemote through its setters and then copies everything into a TimingSyncContext. Some
 * answers are derived rather than stored: isFirstTimeSyncing comes from remote_csn, and
 * shouldApplyToTempDatabaseForLaterDiffing combines it with the operation and the refresh flags.
 * validate checks that the required parts are present before a sync relies on them.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import net.zetetic.strip.core.ApplicationContext;
import net.zetetic.strip.core.Path;
import net.zetetic.strip.core.Result;
import net.zetetic.strip.core.Timing;
import net.zetetic.strip.core.TimingContext;
import net.zetetic.strip.models.ChangesetRemote;
import net.zetetic.strip.models.SyncConfiguration;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.models.SyncOperation;

public class SyncContext {

    protected final ApplicationContext application;
    public final SyncConfiguration syncConfiguration;
    protected boolean firstTimeSyncing;
    protected boolean firstSyncAfterRefresh;
    protected boolean additionalClientSyncAfterRefresh;
    public SyncKey syncKey;
    public CodebookCloudUser user;
    public HighWaterMarkStatus highWaterMarkStatus;
    public ChangesetRemote changesetRemote;
    /**
     * Built from the application clock in the constructor; startTiming uses it unless a subclass
     * overrides that method.
     */
    private final TimingContext timingContext;
    protected boolean acquiredSyncLock;

    /**
     * Public and not set by Builder, so it starts at 0 for a built context.
     */
    public long localChangesSinceLastSync;
    /**
     * Written only through setFirstChangesetIsOverwrite; build leaves it false.
     */
    private boolean firstChangesetIsOverwrite;

    /**
     * Collects the values for a context. The high watermark and CSN setters write into objects
     * created in the Builder constructor, and build hands those same objects to the context.
     */
    public static class Builder {
        private final ApplicationContext application;
        private final HighWaterMarkStatus highWaterMarkStatus;
        private final ChangesetRemote changesetRemote;
        private final SyncConfiguration configuration;

        private Timing timing;
        private boolean firstTimeSyncing;
        private boolean firstSyncAfterRefresh;
        private boolean additionalClientSyncAfterRefresh;
        private boolean acquiredSyncLock;
        private SyncKey syncKey;
        private CodebookCloudUser user;

        /**
         * Creates fresh HighWaterMarkStatus and ChangesetRemote holders, so the watermark and CSN
         * setters can be called in any order before build.
         */
        public Builder(ApplicationContext application, SyncConfiguration configuration) {
            this.application = application;
            this.configuration = configuration;
            this.highWaterMarkStatus = new HighWaterMarkStatus();
            this.changesetRemote = new ChangesetRemote();
        }

        /**
         * Always returns a TimingSyncContext, so startTiming on the result gives back the Timing
         * passed to setTiming, or null if setTiming was never called. Calling build twice shares
         * the same watermark and changeset objects between both contexts.
         */
        public SyncContext build() {
            SyncContext syncContext = new TimingSyncContext(application, configuration, timing);
            syncContext.highWaterMarkStatus = highWaterMarkStatus;
            syncContext.changesetRemote = changesetRemote;
            syncContext.firstTimeSyncing = firstTimeSyncing;
            syncContext.firstSyncAfterRefresh = firstSyncAfterRefresh;
            syncContext.additionalClientSyncAfterRefresh = additionalClientSyncAfterRefresh;
            syncContext.acquiredSyncLock = acquiredSyncLock;
            syncContext.syncKey = syncKey;
            syncContext.user = user;
            return syncContext;
        }

        public Builder setAcquiredSyncLock(boolean acquiredLock) {
            this.acquiredSyncLock = acquiredLock;
            return this;
        }

        public Builder setAdditionalClientSyncAfterRefresh(boolean additionalClientSyncAfterRefresh) {
            this.additionalClientSyncAfterRefresh = additionalClientSyncAfterRefresh;
            return this;
        }

        public Builder setFirstSyncAfterRefresh(boolean isFirstSyncAfterRefresh) {
            this.firstSyncAfterRefresh = isFirstSyncAfterRefresh;
            return this;
        }

        public Builder setFirstTimeSync(boolean isFirstTimeSync) {
            this.firstTimeSyncing = isFirstTimeSync;
            return this;
        }

        /**
         * Writes into the builder's HighWaterMarkStatus, which getServerHwm reads back after
         * build.
         */
        public Builder setHighWatermark(long highWaterMark) {
            highWaterMarkStatus.highWaterMark = highWaterMark;
            return this;
        }

        public Builder setLocalCsn(long localCsn) {
            changesetRemote.local_csn = localCsn;
            return this;
        }

        /**
         * A remote_csn of 0 makes isFirstTimeSyncing true, so leaving this unset marks the run as
         * a first sync.
         */
        public Builder setRemoteCsn(long remoteCsn) {
            changesetRemote.remote_csn = remoteCsn;
            return this;
        }

        public Builder setSyncKey(SyncKey syncKey) {
            this.syncKey = syncKey;
            return this;
        }

        public Builder setTiming(Timing timing) {
            this.timing = timing;
            return this;
        }

        public Builder setUser(CodebookCloudUser user) {
            this.user = user;
            return this;
        }
    }

    public SyncContext(ApplicationContext application, SyncConfiguration configuration) {
        this.application = application;
        this.syncConfiguration = configuration;
        this.timingContext = new TimingContext(application.getClock());
    }

    /**
     * An instance method that does not use this; it returns a new Builder for the given arguments.
     */
    public SyncContext.Builder Builder(ApplicationContext application, SyncConfiguration configuration) {
        return new SyncContext.Builder(application, configuration);
    }

    /**
     * Each of the three file path getters names a fixed .db file inside the application's cloud
     * directory, so every context of one application resolves to the same paths.
     */
    public String getChangesetOutputFilePath() {
        return Path.combine(application.getCodebookCloudDirectory(), "changesets-output" + ".db");
    }

    public long getLocalCsn() {
        return changesetRemote.local_csn;
    }

    public long getMaxCsnOfSeenChangesets() {
        return changesetRemote.remote_csn;
    }

    public String getMergeChangesetFilePath() {
        return Path.combine(application.getCodebookCloudDirectory(), "codebook-convert-to-changeset" + ".db");
    }

    public long getServerHwm() {
        return highWaterMarkStatus.highWaterMark;
    }

    public String getStripTempFilePath() {
        return Path.combine(application.getCodebookCloudDirectory(), "strip-temp" + ".db");
    }

    public TimingContext getTimingContext() {
        return this.timingContext;
    }

    public boolean hasSyncLock() {
        return this.acquiredSyncLock;
    }

    public boolean isAdditionalClientSyncAfterRefresh() {
        return this.additionalClientSyncAfterRefresh;
    }

    public boolean isFirstSyncAfterRefresh() {
        return this.firstSyncAfterRefresh;
    }

    /**
     * Derived from remote_csn == 0, not from the firstTimeSyncing field that the Builder sets.
     */
    public boolean isFirstTimeSyncing() {
        return this.changesetRemote.remote_csn == 0;
    }

    public void setAcquiredSyncLock(boolean acquiredLock) {
        this.acquiredSyncLock = acquiredLock;
    }

    public void setAdditionalClientSyncAfterRefresh(boolean additionalClientSyncAfterRefresh) {
        this.additionalClientSyncAfterRefresh = additionalClientSyncAfterRefresh;
    }

    public void setFirstChangesetIsOverwrite(boolean isOverwrite) {
        this.firstChangesetIsOverwrite = isOverwrite;
    }

    public void setFirstSyncAfterRefresh(boolean firstSyncAfterRefresh) {
        this.firstSyncAfterRefresh = firstSyncAfterRefresh;
    }

    /**
     * True when a first sync runs a Sync or Overwrite operation, or when either refresh flag is
     * set. For example, remote_csn 5 with both refresh flags false returns false, while remote_csn
     * 0 with operation Sync returns true.
     */
    public boolean shouldApplyToTempDatabaseForLaterDiffing() {
        if (isFirstTimeSyncing() && (syncConfiguration.getOperation() == SyncOperation.Sync || syncConfiguration.getOperation() == SyncOperation.Overwrite)) {
            return true;
        } else if (this.firstSyncAfterRefresh) {
            return true;
        } else if (this.additionalClientSyncAfterRefresh) {
            return true;
        } else {
            return false;
        }
    }

    public Timing startTiming(String operationName) {
        return this.timingContext.start(operationName);
    }

    /**
     * Checks in a fixed order and reports only the first missing part; a context with no sync key
     * and no user fails with Sync Key is null.
     */
    public Result<Boolean> validate() {
        if (syncConfiguration == null) {
            return Result.Failure(new net.zetetic.strip.core.Error("Sync configuration is null"));
        } else if (syncKey == null) {
            return Result.Failure(new net.zetetic.strip.core.Error("Sync Key is null"));
        } else if (highWaterMarkStatus == null) {
            return Result.Failure(new net.zetetic.strip.core.Error("High watermark status is null"));
        } else if (changesetRemote == null) {
            return Result.Failure(new net.zetetic.strip.core.Error("Changeset remote is null"));
        } else if (user == null) {
            return Result.Failure(new net.zetetic.strip.core.Error("User is null"));
        } else {
            return Result.Success(true);
        }
    }

    // Hands out the timing given to the builder instead of starting a new one
    private static class TimingSyncContext extends SyncContext {
        /**
         * Supplied by the builder, and null when setTiming was not called.
         */
        private final Timing timing;

        public TimingSyncContext(ApplicationContext application, SyncConfiguration config, Timing timing) {
            super(application, config);
            this.timing = timing;
        }

        /**
         * Returns the one builder timing for every operation name and never starts a new timing on
         * timingContext.
         */
        @Override
        public Timing startTiming(String taskName) {
            return this.timing;
        }
    }
}
