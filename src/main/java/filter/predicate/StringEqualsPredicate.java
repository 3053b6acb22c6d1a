/*
 * Predicate that accepts strings equal to one fixed expected value, and combines with other
 * predicates through Predicates.
 */
package filter.predicate;

import net.zetetic.strip.core.Predicate;
import net.zetetic.strip.core.Predicates;

public final class StringEqualsPredicate implements Predicate<String> {
	public final String expected;

	public StringEqualsPredicate(String expected) {
		super();
		this.expected = expected;
	}

	@Override
	public Predicate<String> and(Predicate<? super String> other) {
		return Predicates.andOf(this, other);
	}

	@Override
	public Predicate<String> negate() {
		return Predicates.negationOf(this);
	}

	@Override
	public Predicate<String> or(Predicate<? super String> other) {
		return Predicates.orOf(this, other);
	}

	@Override
	public final boolean test(String arg) {
		return expected.equals(arg);
	}
}
