/*
 * Declares an empty abstract base type with no members and no behavior.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

public abstract class OnboardingScreenBase {

}
