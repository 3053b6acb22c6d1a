/*
 * Gson binds the error and error_description keys of an OAuth error body to these two public
 * fields.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import com.google.gson.annotations.SerializedName;

public class OAuthError {
    @SerializedName("error")
    public String error;

    @SerializedName("error_description")
    public String errorDescription;
}
