/*
 * Gson-mapped changeset payload whose snake_case JSON keys map onto camelCase fields. Unlike
 * ChangesetFile, receivedAt stays a raw string, so a reader must parse it into a date itself.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import com.google.gson.annotations.SerializedName;

public class ChangesetPayload {
    @SerializedName("client")
    public String client;

    @SerializedName("part")
    public long part;

    @SerializedName("max_csn")
    public long maxCsn;

    @SerializedName("schema_version")
    public int schemaVersion;

    @SerializedName("change")
    public String change;

    @SerializedName("is_overwrite")
    public boolean isOverwrite;

    @SerializedName("received_at")
    public String receivedAt;
}
