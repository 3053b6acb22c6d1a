/*
 * Contract for testing an accessibility node within a view context and for acting on a matched
 * node.
 */
package net.zetetic.strip.services.autofill;

import android.view.accessibility.AccessibilityNodeInfo;

public interface NodeMatcher {
    boolean matches(AccessibilityViewContext context, AccessibilityNodeInfo node);
    void matched(AccessibilityViewContext context, AccessibilityNodeInfo node);
}
