/*
 * Declares an empty abstract base type that has no members or behavior.
 */
package net.zetetic.strip.controllers.fragments;

public abstract class AbstractFragment
{
}
