/*
 * Binds a package name; each candidate is cast to HostApplication and checked with
 * AutofillAccessibilityService.matchesSupportedApplication, so other candidate types throw
 * ClassCastException.
 */
package net.zetetic.strip.services.autofill;

import net.zetetic.strip.core.Predicate;

public final class TargetApplicationPredicate implements Predicate {

    public final CharSequence packageName;

    public TargetApplicationPredicate(CharSequence packageName) {
        this.packageName = packageName;
    }

    public final boolean test(Object application) {
        return AutofillAccessibilityService.matchesSupportedApplication(this.packageName, (HostApplication) application);
    }
}
