/*
 * Empty abstract class with no members; it cannot be instantiated directly.
 */
package net.zetetic.strip.services.autofill;

public abstract class AutofillConstants {
}
