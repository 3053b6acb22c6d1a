/*
 * Matches a string exactly against one expected MIME type, with composition delegated to
 * Predicates.
 */
package net.zetetic.strip.models.attachments;

import net.zetetic.strip.core.Predicate;
import net.zetetic.strip.core.Predicates;

public final class MimeTypePredicate implements Predicate<String> {
	public final String expected;

	public MimeTypePredicate(final String expected) {
		this.expected = expected;
	}

	@Override
	public final boolean test(final String other) {
		// An exact, case-sensitive equals called on other, which must be non-null; a null expected
		// matches nothing.
		return Attachment.isSameString(this.expected, other);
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
}
