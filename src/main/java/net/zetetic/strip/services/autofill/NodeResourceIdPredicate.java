/*
 * Binds an accessibility node and tests each candidate name with
 * AutofillAccessibilityService.matchesPackageName; a non-String candidate throws
 * ClassCastException.
 */
package net.zetetic.strip.services.autofill;

import android.view.accessibility.AccessibilityNodeInfo;

import net.zetetic.strip.core.Predicate;

public final class NodeResourceIdPredicate implements Predicate {

    public final AccessibilityNodeInfo node;

    public NodeResourceIdPredicate(AccessibilityNodeInfo node) {
        this.node = node;
    }

    public final boolean test(Object name) {
        return AutofillAccessibilityService.matchesPackageName(this.node, (String) name);
    }
}
