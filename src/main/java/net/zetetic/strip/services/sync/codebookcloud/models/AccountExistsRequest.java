/*
 * Holds one email address, which Gson writes under the JSON key "email" when the request body is
 * serialized.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the account_exists request.
 */
public class AccountExistsRequest {

    @SerializedName("email")
    private final String email;

    public AccountExistsRequest(String email) {
        this.email = email;
    }
}
