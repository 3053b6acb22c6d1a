/*
 * Outcome of pushing a changeset: accepted, or rejected because of a conflict.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

public enum PushChangesetState {
    Ok,
    Conflict
}
