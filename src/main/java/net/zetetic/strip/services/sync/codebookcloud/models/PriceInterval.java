/*
 * The billing period of a product, mapped by Gson from the priceInterval string;
 * Product.getAnnualPrice counts None as zero.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import com.google.gson.annotations.SerializedName;

public enum PriceInterval {
    @SerializedName("")
    None,
    @SerializedName("month")
    Month,
    @SerializedName("year")
    Year;
}
