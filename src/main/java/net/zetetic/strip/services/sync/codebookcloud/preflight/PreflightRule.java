/*
 * A single preflight check run against a shared sync context; it may read and update fields of the
 * context and returns a status saying whether syncing may proceed.
 */
package net.zetetic.strip.services.sync.codebookcloud.preflight;

import androidx.annotation.NonNull;

import net.zetetic.strip.services.sync.codebookcloud.models.PreflightStatus;
import net.zetetic.strip.services.sync.codebookcloud.models.SyncContext;

public interface PreflightRule {
    PreflightStatus evaluate(@NonNull SyncContext context);
}
