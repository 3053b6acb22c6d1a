/*
 * Holds one entry's pairing of view elements to fields, plus the element that had focus. The pairs
 * are pushed into an AutofillDataBinder, and the field for any element can be looked up.
 */
package net.zetetic.strip.services.autofill;

import com.google.common.base.Optional;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.zetetic.strip.models.Entry;
import net.zetetic.strip.models.Field;

public class AutofillResult <TElement> {
    private final Map<TElement, Field> elementToFieldMap;
    private final Entry entry;
    private final TElement focusedElement;

    public AutofillResult(Entry entry, TElement focusedElement) {
        this.entry = entry;
        this.focusedElement = focusedElement;
        // ConcurrentHashMap rejects null keys and null values, and its iteration order is
        // unspecified, so binders receive the pairs in no fixed order.
        elementToFieldMap = new ConcurrentHashMap<>();
    }

    public void add(TElement element, Field field) {
        // Adding the same element again replaces its field.
        elementToFieldMap.put(element, field);
    }

    /**
     * A null binder does nothing. Otherwise prepare runs first, then bind for each pair, and
     * complete always runs in finally even if a bind call throws.
     */
    public void bindValues(AutofillDataBinder<TElement> binder) {
        if(binder == null) return;
        try {
            binder.prepare();
            for(Map.Entry<TElement, Field> entry: elementToFieldMap.entrySet()) {
                binder.bind(entry.getKey(), entry.getValue());
            }
        }
        finally {
            binder.complete();
        }
    }

    public boolean containsMatches() {
        return !elementToFieldMap.isEmpty();
    }

    public Entry getEntry() {
        return this.entry;
    }

    public Optional<Field> getFieldForFocusedElement() {
        return this.getFieldForFocusedElement(this.focusedElement);
    }

    public TElement getFocusedElement() {
        return this.focusedElement;
    }

    public Map<TElement, Field> getMapping() {
        return this.elementToFieldMap;
    }

    /**
     * Linear scan using equals on the keys; returns absent when the element was never paired with
     * a field.
     */
    public Optional<Field> getFieldForFocusedElement(TElement element) {
        for (Map.Entry<TElement, Field> entry: this.elementToFieldMap.entrySet()) {
            if(entry.getKey().equals(element)) {
                return Optional.of(entry.getValue());
            }
        }
        return Optional.absent();
    }

    /**
     * Binds a single supplied pair with the same prepare and complete bracketing, without using
     * the stored mapping.
     */
    public void bindValues(AutofillDataBinder<TElement> binder, TElement element, Field field) {
        if(binder == null) return;
        try {
            binder.prepare();
                binder.bind(element, field);
        }
        finally {
            binder.complete();
        }
    }
}
