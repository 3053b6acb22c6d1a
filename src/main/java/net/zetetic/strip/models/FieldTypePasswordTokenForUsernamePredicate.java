package net.zetetic.strip.models;

import net.zetetic.strip.core.Predicate;
import net.zetetic.strip.core.Predicates;

/**
 * A {@link Predicate} that tests hints with {@link FieldType#matchesPasswordTokenForUsername}.
 */
public final class FieldTypePasswordTokenForUsernamePredicate implements Predicate {
    /**
     * The value passed to {@link FieldType} along with each tested hint.
     */
    public final String value;
    /**
     * Creates a new instance of {@code FieldTypePasswordTokenForUsernamePredicate}.
     * @param value The value passed to {@link FieldType} along with each tested hint.
     */
    public FieldTypePasswordTokenForUsernamePredicate(
        final String value
    ) {
        // Stored without checks; null is accepted and forwarded on every test.
        this.value = value;
    }
    /**
     * The method is forwarded to the facade {@link Predicates}.
     * @param that The second predicate.
     * @return The logical AND of both predicates.
     */
    @Override
    public Predicate and(
        final Predicate that
    ) {
        // This predicate is the first operand and that is the second.
        return Predicates.andOf(this,that);
    }
    /**
     * The method is forwarded to the facade {@link Predicates}.
     * @return The logical NOT of this predicate.
     */
    @Override
    public Predicate negate() {
        return Predicates.negationOf(this);
    }
    /**
     * The method is forwarded to the facade {@link Predicates}.
     * @param that The second predicate.
     * @return The logical OR of both predicates.
     */
    @Override
    public Predicate or(
        final Predicate that
    ) {
        // This predicate is the first operand and that is the second.
        return Predicates.orOf(this,that);
    }
    /**
     * Tests the given hint against the value.
     * @param hint The hint, a {@link String}.
     * @return The result of {@link FieldType#matchesPasswordTokenForUsername}.
     * @see Predicate#test(Object)
     */
    @Override
    public final boolean test(
        final Object hint
    ) {
        // The cast throws ClassCastException for a non-String hint; null passes the cast. The
        // value goes first and the hint second.
        return FieldType.matchesPasswordTokenForUsername(
            this.value,
            (String) hint
        );
    }
}
