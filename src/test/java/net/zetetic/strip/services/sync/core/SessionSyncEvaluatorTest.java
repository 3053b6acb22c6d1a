/*
 * Tests CloudSessionSyncEvaluator directly, without WorkManager or a server. Each test starts from
 * Databases.firstRun, builds its own DefaultDataStore and CloudSessionSyncContext, and passes null
 * for any collaborator that its calls leave unused. The tests cover three behaviours: the metadata
 * file attaches only under the sync key it was made with; an exception thrown inside run() becomes
 * a failed result sent through the ErrorReporter; and the GetRemoteSequenceNumber state reads the
 * remote csn from the changesets output file.
 */
package net.zetetic.strip.services.sync.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.zetetic.strip.R;
import net.zetetic.strip.core.DefaultCancellationService;
import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncConfiguration;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.models.SyncOperation;
import net.zetetic.strip.repositories.DataStore;
import net.zetetic.strip.repositories.Databases;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.services.sync.ErrorReporter;
import net.zetetic.strip.services.sync.SessionSyncResultCode;
import net.zetetic.strip.services.sync.SyncTraceListener;
import net.zetetic.strip.services.sync.cloud.CloudSessionSyncContext;
import net.zetetic.strip.services.sync.cloud.CloudSessionSyncDirectoryLocator;
import net.zetetic.strip.services.sync.cloud.CloudSessionSyncEvaluator;
import net.zetetic.strip.services.sync.cloud.CloudSessionSyncState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionSyncEvaluatorTest {

    @After
    public void close() {
        // Closes every database after each test, so the next test's firstRun does not find this
        // test's stores still open.
        Databases.closeAll();
    }

    @Test
    public void aSyncFileIsAttachedOnlyWithTheSyncKeyItWasMadeWith() {
        Databases.firstRun();
        CodebookApplication application = CodebookApplication.getInstance();
        new ZeteticSyncRepository().save(SyncKey.generateNew());
        DataStore store = new DefaultDataStore();
        CloudSessionSyncContext context = new CloudSessionSyncContext();
        // Only createCodebookMetadata and attachCodebookMetadata are called, so most constructor
        // arguments stay null.
        SessionSyncEvaluator<?> evaluator = new CloudSessionSyncEvaluator(application, null, store, context, null, null, null, null, null);
        String metadata = application.getDatabasePath("codebook-metadata.db").getAbsolutePath();
        UUID uuid = evaluator.createCodebookMetadata(metadata, context);

        // A second context carrying a different, new key, used to try to attach the same file.
        CloudSessionSyncContext otherKey = new CloudSessionSyncContext();
        otherKey.setBlobLiteralSyncKey(SyncKey.generateNew().getBlobLiteralSyncKey());
        // The wrong key gives AuthenticationError, and the failed attach leaves no Metadata alias
        // behind.
        assertEquals(SessionSyncResultCode.AuthenticationError, evaluator.attachCodebookMetadata(metadata, application, store, otherKey).getError());
        assertFalse(store.isDatabaseAttached(DatabaseAlias.Metadata));

        // Under the original context the attach succeeds and returns the UUID that
        // createCodebookMetadata returned.
        assertEquals(uuid.toString(), evaluator.attachCodebookMetadata(metadata, application, store, context).getValue());
    }

    /** A run that throws (here in onPrepare: no sync key is kept yet) fails and reports the exception. */
    @Test
    public void anExceptionInsideARunIsReportedAsAFailure() {
        // No sync key is saved here, which makes the run throw the IllegalArgumentException "Sync
        // Key is null".
        Databases.firstRun();
        CodebookApplication application = CodebookApplication.getInstance();
        List<String> errors = new ArrayList<>();
        // Keeps only each format string, so the test compares the whole message the evaluator
        // built and ignores the arguments.
        ErrorReporter reporter = new ErrorReporter(null) {
            @Override
            public void raiseError(String format, Object... arguments) {
                errors.add(format);
            }
        };
        SessionSyncEvaluator<?> evaluator = new CloudSessionSyncEvaluator(application, null, new DefaultDataStore(), new CloudSessionSyncContext(),
                reporter, null, new SyncTraceListener(), null, new DefaultCancellationService());

        assertFalse(evaluator.run().isSuccess());
        // String.format renders the exception through Throwable.toString, so this matches only an
        // IllegalArgumentException carrying the same message.
        String exception = String.format(application.getString(R.string.sync_error_with_exception), new IllegalArgumentException("Sync Key is null"));
        // Exactly one error is reported: the Default string, a blank line, then the formatted
        // exception.
        assertEquals(Collections.singletonList(application.getString(R.string.Default) + "\n\n" + exception), errors);
        for (SessionSyncResultCode code : SessionSyncResultCode.values()) {
            // Each failure code must resolve to a resource string rather than to the "Unable to
            // locate resource" fallback.
            if (code != SessionSyncResultCode.Success) {
                assertNotEquals("Unable to locate resource for " + code, code.toLocalizedString());
            }
        }
    }

    /** Not attached yet, the output file is attached under the sync key for its highest csn, then detached. */
    @Test
    public void theRemoteSequenceNumberIsReadFromTheOutputFileAttachedForIt() {
        Databases.firstRun();
        CodebookApplication application = CodebookApplication.getInstance();
        new ZeteticSyncRepository().save(SyncKey.generateNew());
        DataStore store = new DefaultDataStore();
        CloudSessionSyncContext context = new CloudSessionSyncContext();
        // The output file and the run both use the app's saved key, so the run can attach the file
        // itself.
        context.setBlobLiteralSyncKey(application.getSyncKey().getBlobLiteralSyncKey());
        context.setMaxCSN(3);
        CloudSessionSyncDirectoryLocator locator = new CloudSessionSyncDirectoryLocator(application);
        CloudSessionSyncEvaluator evaluator = new CloudSessionSyncEvaluator(application, null, store, context, null, locator,
                new SyncTraceListener(), new SyncConfiguration(SyncOperation.Sync, Optional.absent()), null);
        // The file is closed after creation, so the state under test finds it not attached.
        evaluator.createChangesetsOutput(locator.getChangesetsOutputFilenamePath(), context.getBlobLiteralSyncKey()).close();

        // From GetRemoteSequenceNumber, the run returns the next state, StoreRemoteCSN.
        assertEquals(CloudSessionSyncState.StoreRemoteCSN, evaluator.run(CloudSessionSyncState.GetRemoteSequenceNumber));
        // The maxCSN of 3, set before the file was made, comes back as the remote csn.
        assertEquals(3, context.getRemoteCSN());
        // The file is detached again once the csn has been read.
        assertFalse(store.isDatabaseAttached("remote"));
    }
}
