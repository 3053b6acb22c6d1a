/*
 * Holds the intent action string broadcast when the screen turns off.
 */
package net.zetetic.strip.helpers;

public class AndroidConstants {
    public static final String SCREEN_OFF = "android.intent.action.SCREEN_OFF";
}
