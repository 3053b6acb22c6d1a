package net.zetetic.strip.helpers;

import android.os.Bundle;

/**
 * Typed reads from an arguments Bundle that return the caller's default when the bundle is null or
 * lacks the key.
 */
public class ArgumentHelper {
    /**
     * Gets a Boolean value from the provided bundle of arguments given a key. If a mapping cannot be
     * established for the provided key, the provided defaultValue will be returned
     *
     * @param arguments - Arguments bundle containing value mappings
     * @param key - Key to retrieve the value for
     * @param defaultValue - Default value to return if no mapping can be established
     * @return Either the Boolean value mapped to the provided key in the arguments provided or the defaultValue if one cannot be found
     */
    public static boolean getBoolean(Bundle arguments, String key, boolean defaultValue){
        if(arguments == null){ return defaultValue; }
        // containsKey is checked first because getBoolean returns false for a missing key, which
        // would look the same as a stored false.
        return (arguments.containsKey(key) ? arguments.getBoolean(key) : defaultValue);
    }
    /**
     * Gets an Integer value from the provided bundle of arguments given a key. If a mapping cannot be
     * established for the provided key, the provided defaultValue will be returned
     *
     * @param arguments - Arguments bundle containing value mappings
     * @param key - Key to retrieve the value for
     * @param defaultValue - Default value to return if no mapping can be established
     * @return Either the Integer value mapped to the provided key in the arguments provided or the defaultValue if one cannot be found
     */
    public static Integer getInteger(Bundle arguments, String key, Object defaultValue){
        if(arguments == null){ return (Integer)defaultValue; }
        // getInt returns 0 for a missing key, so presence is checked first. The default is cast to
        // Integer, so it must be an Integer or null, and a null default returns null rather than
        // 0.
        return (arguments.containsKey(key) ? arguments.getInt(key) : (Integer)defaultValue);
    }

    /**
     * Gets a String value from the provided bundle of arguments given a key. If a mapping cannot be
     * established for the provided key, the provided defaultValue will be returned
     *
     * @param arguments - Arguments bundle containing value mappings
     * @param key - Key to retrieve the value for
     * @param defaultValue - Default value to return if no mapping can be established
     * @return Either the String value mapped to the provided key in the arguments provided or the defaultValue if one cannot be found
     */
    public static String getString(Bundle arguments, String key, String defaultValue){
        if(arguments == null){ return defaultValue; }
        // A key that is present but mapped to null returns null, not the default.
        return (arguments.containsKey(key) ? arguments.getString(key) : defaultValue);
    }

}
