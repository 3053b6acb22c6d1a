/*
 * Tests whether a field has the same id as one stored field, passing both to EntryEditor.hasSameId
 * for the check.
 */
package net.zetetic.strip.controllers.fragments;

import net.zetetic.strip.core.Predicate;
import net.zetetic.strip.models.Field;

public final class FieldPredicate implements Predicate<Field> {
    public final Field field;

    public FieldPredicate(Field field) {
        this.field = field;
    }

    @Override
    public final boolean test(Field field) {
        return EntryEditor.hasSameId(this.field, field);
    }
}
