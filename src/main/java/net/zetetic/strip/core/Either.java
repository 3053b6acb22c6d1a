/*
 * Holds either an error of type TA or a value of type TB in Guava Optionals, and each factory
 * fills exactly one side. andThen passes the value on to the next step, or short-circuits with the
 * same error. getError and getValue call Optional.get, which throws on the absent side, so check
 * errorExists or hasValue first.
 */
package net.zetetic.strip.core;

import com.google.common.base.Optional;

public class Either<TA, TB> {
	private final Optional<TA> error;
	private final Optional<TB> value;

	public Either(Optional<TA> err, Optional<TB> val) {
		super();

		this.error = err;
		this.value = val;
	}

	public static <TA, TB> Either<TA, TB> error(TA error) {
		// Optional.of rejects null, so both factories throw NullPointerException when given a null
		// argument.
		return new Either<>(Optional.of(error), Optional.absent());
	}

	public static <TA, TB> Either<TA, TB> value(TB value) {
		return new Either<>(Optional.absent(), Optional.of(value));
	}

	public <TC> Either<TA, TC> andThen(Func<TB, Either<TA, TC>> continuation) {
		if (this.errorExists()) {
			// The same instance is returned with its type cast. Its value side is absent, so
			// nothing ever reads a value of the new type.
			return (Either<TA, TC>)this;
		}

		return continuation.invoke(this.getValue());
	}

	public boolean errorExists() {
		return this.error.isPresent();
	}

	public TA getError() {
		return this.error.get();
	}

	public TB getValue() {
		return this.value.get();
	}

	public boolean hasValue() {
		return !this.errorExists();
	}

	@Override
	public String toString(){
		if(this.hasValue()){
			return this.getValue().toString();
		}
		return this.getError().toString();
	}
}
