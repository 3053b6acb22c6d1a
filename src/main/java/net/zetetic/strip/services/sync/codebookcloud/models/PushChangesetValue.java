/*
 * Result of a changeset push, made only through its two factories: Ok carries a numeric value and
 * Conflict carries none.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

public class PushChangesetValue {

    private final PushChangesetState state;
    /**
     * Not final, because Ok sets it after construction; for Conflict it stays at the default of 0.
     */
    private long value;

    private PushChangesetValue(PushChangesetState state) {
        this.state = state;
    }

    public static PushChangesetValue Conflict() {
        return new PushChangesetValue(PushChangesetState.Conflict);
    }

    public static PushChangesetValue Ok(long value) {
        PushChangesetValue pushChangesetValue = new PushChangesetValue(PushChangesetState.Ok);
        pushChangesetValue.setValue(value);
        return pushChangesetValue;
    }

    private void setValue(long longValue) {
        this.value = longValue;
    }

    public PushChangesetState getState() {
        return this.state;
    }

    public long getValue() {
        return this.value;
    }
}
