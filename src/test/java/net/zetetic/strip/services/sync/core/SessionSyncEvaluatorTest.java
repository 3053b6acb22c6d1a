package net.zetetic.strip.services.sync.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.UUID;

import net.zetetic.strip.helpers.CodebookApplication;
import net.zetetic.strip.models.SyncKey;
import net.zetetic.strip.repositories.DataStore;
import net.zetetic.strip.repositories.Databases;
import net.zetetic.strip.repositories.DefaultDataStore;
import net.zetetic.strip.repositories.ZeteticSyncRepository;
import net.zetetic.strip.services.sync.SessionSyncResultCode;
import net.zetetic.strip.services.sync.cloud.CloudSessionSyncContext;
import net.zetetic.strip.services.sync.cloud.CloudSessionSyncEvaluator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionSyncEvaluatorTest {

    @After
    public void close() {
        Databases.closeAll();
    }

    @Test
    public void aSyncFileIsAttachedOnlyWithTheSyncKeyItWasMadeWith() {
        Databases.firstRun();
        CodebookApplication application = CodebookApplication.getInstance();
        new ZeteticSyncRepository().save(SyncKey.generateNew());
        DataStore store = new DefaultDataStore();
        CloudSessionSyncContext context = new CloudSessionSyncContext();
        SessionSyncEvaluator<?> evaluator = new CloudSessionSyncEvaluator(application, null, store, context, null, null, null, null, null);
        String metadata = application.getDatabasePath("codebook-metadata.db").getAbsolutePath();
        UUID uuid = evaluator.createCodebookMetadata(metadata, context);

        CloudSessionSyncContext otherKey = new CloudSessionSyncContext();
        otherKey.setBlobLiteralSyncKey(SyncKey.generateNew().getBlobLiteralSyncKey());
        assertEquals(SessionSyncResultCode.AuthenticationError, evaluator.attachCodebookMetadata(metadata, application, store, otherKey).getError());
        assertFalse(store.isDatabaseAttached(DatabaseAlias.Metadata));

        assertEquals(uuid.toString(), evaluator.attachCodebookMetadata(metadata, application, store, context).getValue());
    }
}
