/*
 * Declares an empty abstract class with no fields or methods.
 */
package net.zetetic.strip.controllers.fragments;

public abstract class FragmentBase {

	
}
