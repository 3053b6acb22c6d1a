/*
 * Profile of the signed-in cloud user as returned in JSON, bound by Gson to private fields; the
 * setters let code change those values after parsing.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import com.google.gson.annotations.SerializedName;

public class ProfileResponse {

    @SerializedName("user_id")
    private String userId;
    /**
     * The JSON key is name, and the value is exposed through getUsername.
     */
    @SerializedName("name")
    private String username;
    @SerializedName("is_account_owner")
    private boolean isAccountOwner;

    public String getUserId() {
        return this.userId;
    }

    public String getUsername() {
        return this.username;
    }

    public boolean isAccountOwner() {
        return this.isAccountOwner;
    }

    public void setAccountOwner(boolean isOne) {
        this.isAccountOwner = isOne;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String userName) {
        this.username = userName;
    }
}
