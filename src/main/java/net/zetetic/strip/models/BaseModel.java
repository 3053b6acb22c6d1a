/*
 * Adds created and updated timestamp strings to BaseIdentity; subclasses override the supports
 * methods to opt out of either.
 */
package net.zetetic.strip.models;

public abstract class BaseModel extends BaseIdentity {
    public String createdAt;
    public String updatedAt;

    public boolean supportsCreatedAt(){
        return true;
    }
    public boolean supportsUpdatedAt(){
        return true;
    }
}
