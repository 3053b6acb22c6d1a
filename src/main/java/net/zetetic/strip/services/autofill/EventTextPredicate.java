/*
 * Adapts AutofillAccessibilityService.isContentChangeInPackage to the Predicate interface, binding
 * text, event and flag so only the candidate package string varies per test.
 */
package net.zetetic.strip.services.autofill;

import android.view.accessibility.AccessibilityEvent;

import net.zetetic.strip.core.Predicate;

public final class EventTextPredicate implements Predicate{

    public final String text;
    public final AccessibilityEvent event;
    public final boolean flag;

    public EventTextPredicate(String text, AccessibilityEvent event, boolean flag) {
        this.text = text;
        this.event = event;
        this.flag = flag;
    }

    /**
     * Candidate must be a String; other types throw ClassCastException.
     */
    public final boolean test(Object candidate) {
        return AutofillAccessibilityService.isContentChangeInPackage(this.text, this.event, this.flag, (String) candidate);
    }
}
