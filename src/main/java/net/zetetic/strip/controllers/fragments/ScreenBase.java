/*
 * Abstract base with no members beyond a public no-argument constructor.
 */
package net.zetetic.strip.controllers.fragments;

public abstract class ScreenBase {

    public ScreenBase()  {
    }
}
