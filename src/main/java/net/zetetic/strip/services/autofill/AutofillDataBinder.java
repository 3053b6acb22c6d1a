/*
 * Writes fields into elements, bracketed by a prepare call and a complete call.
 */
package net.zetetic.strip.services.autofill;

import net.zetetic.strip.models.Field;

public interface AutofillDataBinder <TElement> {
    void prepare();
    void bind(TElement element, Field field);
    void complete();
}
