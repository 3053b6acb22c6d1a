/*
 * Holds the string constant Authentication for shared use as a name.
 */
package net.zetetic.strip.core;

public class Tags {
	public static final String Authentication = "Authentication";
}
