/*
 * Empty abstract base type with no members or behaviour.
 */
package net.zetetic.strip.controllers.fragments.onboarding;

public abstract class OnboardingBaseScreen {
}
