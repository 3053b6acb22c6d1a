/*
 * Binds a host application and a full resource name; each String candidate is a bare view name
 * passed to HostApplication.matchesViewResourceName, which prefixes the host's package before
 * comparing it with the bound name.
 */
package net.zetetic.strip.services.autofill;

import net.zetetic.strip.core.Predicate;

public final class ViewResourceNamePredicate implements Predicate {

    public final HostApplication hostApplication;

    public final String resourceName;

    public ViewResourceNamePredicate(HostApplication hostApplication, String resourceName) {
        this.hostApplication = hostApplication;
        this.resourceName = resourceName;
    }

    public final boolean test(Object viewName) {
        return HostApplication.matchesViewResourceName(this.hostApplication, this.resourceName, (String) viewName);
    }
}
