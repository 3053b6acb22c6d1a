/*
 * Gson-mapped price for one country: a display string and a numeric double. The capitalised Java
 * fields map to camelCase JSON keys.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"SpellCheckingInspection"})
public class LocalizedPrice {
    @SerializedName("countryCode")
    public String CountryCode;

    @SerializedName("displayPrice")
    public String DisplayPrice;

    @SerializedName("numericPrice")
    public double NumericPrice;
}
