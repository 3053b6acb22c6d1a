/*
 * Promotion attached to a product listing, bound by Gson from JSON. It describes a discount,
 * either as a fixed amount in cents or as a percentage, over a duration given by a length and a
 * period, and carries style and legacy_offer as received.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import com.google.gson.annotations.SerializedName;

public class PromotionOffer {
    @SerializedName(value="amount_off_in_cents")
    public int AmountOffInCents;
    @SerializedName(value="description")
    public String Description;
    @SerializedName("duration_length")
    public int DurationLength;
    @SerializedName("duration_period")
    public String DurationPeriod;
    @SerializedName("id")
    public String Id;
    @SerializedName("legacy_offer")
    public boolean LegacyOffer;
    @SerializedName("name")
    public String Name;
    @SerializedName("percent_off")
    public int PercentOff;
    @SerializedName("style")
    public String Style;
}
