/*
 * Declares an abstract class that adds no fields or methods.
 */
package net.zetetic.strip.helpers;

public abstract class SchemaHelper {
}
