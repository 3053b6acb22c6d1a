/*
 * Binds a package name; each candidate is cast to HostApplication and checked with
 * AutofillAccessibilityService.matchesApplicationPackage, so other candidate types throw
 * ClassCastException.
 */
package net.zetetic.strip.services.autofill;

import net.zetetic.strip.core.Predicate;

public final class PackageMatchPredicate implements Predicate {

    public final CharSequence packageName;

    public PackageMatchPredicate(CharSequence packageName) {
        this.packageName = packageName;
    }

    public final boolean test(Object application) {
        return AutofillAccessibilityService.matchesApplicationPackage(this.packageName, (HostApplication) application);
    }
}
