/*
 * Contract for a model with a string id and a presence check.
 */
package net.zetetic.strip.models;

public interface Identity {
    boolean exists();
    String getId();
    void setId(String id);
}
