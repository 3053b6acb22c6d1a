/*
 * A single password rule that checks a value and returns a ValidationResult.
 */
package net.zetetic.strip.models;

public interface PasswordRequirement {
    ValidationResult validate(String value);
}
