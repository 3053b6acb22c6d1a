/*
 * Runtime-retained annotation for fields that tags each one with an AutofillIdentifierType key,
 * readable through reflection.
 */
package net.zetetic.strip.models;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AutofillIdentifier {
    AutofillIdentifierType key();
}
