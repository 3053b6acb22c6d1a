/*
 * Top-level JSON body of the product catalog, bound by Gson: whether a free trial is offered, the
 * available products and a promotion offer.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import com.google.gson.annotations.SerializedName;

public class ProductListing {
    @SerializedName(value="is_free_trial_available")
    public boolean IsFreeTrialAvailable;
    @SerializedName(value="products")
    public Product[] Products;
    @SerializedName(value="promotion_offer")
    public PromotionOffer PromotionOffer;
}
