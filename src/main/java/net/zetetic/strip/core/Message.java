/*
 * A field annotation holding one string, kept at runtime so that reflection can read it.
 */
package net.zetetic.strip.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface Message {
	String value();
}
