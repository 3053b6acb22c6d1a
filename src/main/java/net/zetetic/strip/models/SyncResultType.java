/*
 * The three ways a sync can end: success, error or cancellation.
 */
package net.zetetic.strip.models;

public enum SyncResultType {
    Success,
    Error,
    Cancel
}
