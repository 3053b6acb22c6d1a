/*
 * Immutable request body whose two private final fields have no getters. They appear under their
 * snake_case keys when Gson serializes the object.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import com.google.gson.annotations.SerializedName;

public class NewDeviceAccessTokenRequest {

    @SerializedName("authorization_id")
    private final String authorizationId;

    @SerializedName("device_name")
    private final String deviceName;

    public NewDeviceAccessTokenRequest(String authorizationId, String deviceName) {
        this.authorizationId = authorizationId;
        this.deviceName = deviceName;
    }
}
