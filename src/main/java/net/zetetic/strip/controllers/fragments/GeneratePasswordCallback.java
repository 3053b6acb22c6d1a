package net.zetetic.strip.controllers.fragments;

import net.zetetic.strip.core.Either;

/**
 * Lets a suggestion list ask its host for a new password.
 */
public interface GeneratePasswordCallback {
    /**
     * Returns either an Error or the generated password.
     */
    Either<Error, String> generatePassword();
}
