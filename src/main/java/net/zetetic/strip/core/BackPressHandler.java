/*
 * Handles a back press; the boolean reports the result to the caller.
 */
package net.zetetic.strip.core;

public interface BackPressHandler {
     boolean onBackPress();
}
