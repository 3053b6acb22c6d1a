/*
 * Gson-mapped shape of one changeset chunk. Each JSON key is written exactly as its field name, in
 * snake_case. All fields are public and mutable and are filled directly by Gson. Note that
 * total_parts is a long while part and change_size are ints, so comparing them widens part.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"unused", "SpellCheckingInspection"})
public class ChangesetChunk {
    @SerializedName("change")
    public String change;
    @SerializedName("schema_version")
    public int schema_version;
    @SerializedName("is_overwrite")
    public boolean is_overwrite;
    @SerializedName("is_consolidated")
    public boolean is_consolidated;
    @SerializedName("client")
    public String client;
    @SerializedName("part")
    public int part;
    @SerializedName("transaction_id")
    public String transaction_id;
    @SerializedName("total_parts")
    public long total_parts;
    @SerializedName("change_size")
    public int change_size;
    @SerializedName("device_name")
    public String device_name;
}
