/*
 * Mutable account holder with an email, an id and an account-owner flag that starts false. The
 * one-argument constructor leaves id null, and the no-argument constructor leaves both email and
 * id null for the setters to fill.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

public class CodebookCloudUser
{
    private String email;
    private String id;
    private boolean isAccountOwner = false;

    public CodebookCloudUser() {}

    public CodebookCloudUser(String id, String email) {
        this.id = id;
        this.email = email;
    }

    public CodebookCloudUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public boolean isAccountOwner() {
        return isAccountOwner;
    }

    public void setAccountOwner(boolean accountOwner) {
        isAccountOwner = accountOwner;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(String id) {
        this.id = id;
    }
}
