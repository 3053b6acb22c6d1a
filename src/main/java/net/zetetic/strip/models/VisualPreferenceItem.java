/*
 * Wraps a value of any type; getValue casts it unchecked to whatever type the caller asks for, so
 * a wrong type fails only where the result is used.
 */
package net.zetetic.strip.models;

public class VisualPreferenceItem {
    private final Object Value;

    public VisualPreferenceItem(Object value) {
        this.Value = value;
    }

    public <T> T getValue() {
        return (T) this.Value;
    }
}
