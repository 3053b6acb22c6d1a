/*
 * Preflight rule that fills context.changesetRemote with the stored remote record for the current
 * cloud user, creating and saving one on first use. Lookup is by the user's id, so the user must
 * already be on the context.
 */
package net.zetetic.strip.services.sync.codebookcloud.preflight;

import androidx.annotation.NonNull;

import com.google.common.base.Optional;

import net.zetetic.strip.models.ChangesetRemote;
import net.zetetic.strip.repositories.ChangesetRemotesRepository;
import net.zetetic.strip.services.sync.codebookcloud.models.PreflightStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncContext;

public class ChangesetRemoteRule implements PreflightRule {

    private final ChangesetRemotesRepository remotesRepository;

    public ChangesetRemoteRule(ChangesetRemotesRepository remotesRepository) {

        this.remotesRepository = remotesRepository;
    }

    @Override
    public PreflightStatus evaluate(@NonNull SyncContext context) {
        // context.user is read here without a null check, so CodebookCloudUserRule must have run
        // first.
        Optional<ChangesetRemote> existingRemote = getChangesetRemoteByUUID(context.user.getId());
        // An existing record is reused as stored; only a missing one is built and persisted.
        context.changesetRemote = existingRemote.isPresent() ? existingRemote.get() : initializeAndSaveChangesetRemote(context);
        return PreflightStatus.Success;
    }

    /**
     * Factory hook so subclasses can supply a different ChangesetRemote instance.
     */
    protected ChangesetRemote createChangesetRemote() {
        return new ChangesetRemote();
    }

    public Optional<ChangesetRemote> getChangesetRemoteByUUID(String uuid) {
        return remotesRepository.findByUUID(uuid);
    }

    /**
     * The new remote takes the user's id as uuid and the user's email as identifier, under a fixed
     * display name; it is saved before being placed on the context.
     */
    protected ChangesetRemote initializeAndSaveChangesetRemote(SyncContext context) {
        ChangesetRemote remote  = createChangesetRemote();
        remote.uuid = context.user.getId();
        remote.name = "Codebook Cloud";
        remote.identifier = context.user.getEmail();
        remotesRepository.save(remote);
        return remote;
    }
}
