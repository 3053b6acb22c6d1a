/*
 * The two outcomes a Result can carry; Result.hasValue is true only for Success.
 */
package net.zetetic.strip.core;

public enum ResultStatus {
	Success,
	Failure
}
