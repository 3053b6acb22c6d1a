package net.zetetic.strip.models;

/**
 * A model whose row is identified by a string id; it exists once it has one.
 */
public abstract class BaseIdentity implements Identity {
    public String id;

    @Override
    public boolean exists() {
        return id != null && id.length() > 0;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }
}
