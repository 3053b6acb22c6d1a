/*
 * Static helpers that build composite predicates and evaluate them; every predicate class calls
 * back here for both chaining and testing. The testAnyOf, testBothOf and testNotOf methods only
 * forward to testEither, testBoth and testNot.
 */
package net.zetetic.strip.core;

import java.util.Objects;

public abstract class Predicates {

    public static Predicate andOf(Predicate first, Predicate second) {
        // requireNonNull rejects a null second operand when the predicate is built, not later when
        // it is tested.
        return new AndPredicate(first, Objects.requireNonNull(second));
    }

    public static Predicate negationOf(Predicate predicate) {
        return new NegatePredicate(predicate);
    }

    public static Predicate orOf(Predicate first, Predicate second) {
        return new OrPredicate(first, Objects.requireNonNull(second));
    }

    public static boolean testBoth(Predicate first, Predicate second, Object value) {
        return first.test(value) && second.test(value);
    }

    public static boolean testNot(Predicate predicate, Object value) {
        return !predicate.test(value);
    }

    public static boolean testEither(Predicate first, Predicate second, Object value) {
        return first.test(value) || second.test(value);
    }

    public static boolean testAnyOf(Predicate first, Predicate second, Object value) {
        return Predicates.testEither(first, second, value);
    }

    public static boolean testBothOf(Predicate first, Predicate second, Object value) {
        return Predicates.testBoth(first, second, value);
    }

    public static boolean testNotOf(Predicate predicate, Object value) {
        return Predicates.testNot(predicate, value);
    }

    public static Predicate isEqualTo(Object target) {
        // A null target gets IsNullPredicate because EqualsPredicate calls equals on its stored
        // value.
        return target == null ? new IsNullPredicate() : new EqualsPredicate(target);
    }

    public static boolean isNull(Object value) {
        return value == null;
    }

    public static boolean equalTo(Object source, Object target) {
        // source must be non-null; a null target reaches equals, which by the Object contract
        // returns false.
        return source.equals(target);
    }
}
