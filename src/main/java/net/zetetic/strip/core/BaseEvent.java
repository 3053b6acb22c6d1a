/*
 * Empty abstract class with no fields or methods; subclasses supply everything.
 */
package net.zetetic.strip.core;

public abstract class BaseEvent {
}
