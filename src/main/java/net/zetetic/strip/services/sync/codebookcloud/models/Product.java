/*
 * Describes one purchasable subscription as received in JSON, with Gson filling the public fields
 * by their serialized names. getAnnualPrice converts its price to a yearly amount so that products
 * with different billing periods can be compared.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import com.google.gson.annotations.SerializedName;

public class Product {
    @SerializedName(value="currentlySubscribed")
    public boolean CurrentlySubscribed;
    @SerializedName(value="localizedDescription")
    public String LocalizedDescription;
    @SerializedName(value="localizedPrice")
    public LocalizedPrice LocalizedPrice;
    @SerializedName(value="localizedTitle")
    public String LocalizedTitle;
    @SerializedName(value="priceInterval")
    public PriceInterval PriceInterval;
    @SerializedName(value="identifier")
    public String identifier;

    /**
     * Scales the numeric price by the billing period: Month at 4.99 becomes 59.88, Year at 49.99
     * stays 49.99, and None gives 0.0. A null PriceInterval makes the switch throw a
     * NullPointerException.
     */
    public double getAnnualPrice() {
        double amountPerYear;
        switch(PriceInterval) {
            case None:
                amountPerYear = 0.0;
                break;
            case Year:
                amountPerYear = LocalizedPrice.NumericPrice;
                break;
            case Month:
                amountPerYear = LocalizedPrice.NumericPrice * 12;
                break;
            default:
                throw new IncompatibleClassChangeError();
        }
        return amountPerYear;
    }
}
