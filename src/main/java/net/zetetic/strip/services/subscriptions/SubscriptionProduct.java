/*
 * Turns a product's subscription offers into the list of plans shown to the user, one per base
 * plan. Offers are split into base plans and special offers, and each base plan is replaced by the
 * offer that shares its base plan id. The list is then sorted by base plan id in descending order
 * where the API level allows. Finally the first plan gets its percent savings against the second.
 */
package net.zetetic.strip.services.subscriptions;

import android.os.Build;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class SubscriptionProduct {
    protected final ProductDetails productDetails;
    private final List<SubscriptionPlan> plans;

    public SubscriptionProduct(ProductDetails productDetails) {
        this.productDetails = productDetails;
        List<ProductDetails.SubscriptionOfferDetails> subscriptionOffers = productDetails.getSubscriptionOfferDetails();
        List<SubscriptionPlan> basePlans = new ArrayList<>();
        HashMap<String, SubscriptionPlan> introPlansByBaseId = new HashMap<>();
        // With no offer details the plan list stays empty.
        if (subscriptionOffers != null) {
            for (ProductDetails.SubscriptionOfferDetails offerDetails : subscriptionOffers) {
                SubscriptionPlan plan = new SubscriptionPlan(offerDetails);
                // Offers with a non-null getOfferId() are keyed by getBasePlanId(), the same value a plan returns from
                // getBasePlanId. A later offer with the same key replaces an earlier one, and one
                // with no matching base plan is dropped.
                if (offerDetails.getOfferId() == null) {
                    basePlans.add(plan);
                } else {
                    introPlansByBaseId.put(offerDetails.getBasePlanId(), plan);
                }
            }
        }

        plans = new ArrayList<>();
        List<SubscriptionPlan> sortedBasePlans = basePlans;
        // Before sorting, plans follow the order of the base plans in the offer list.
        for (SubscriptionPlan basePlan : sortedBasePlans) {
            if (introPlansByBaseId.containsKey(basePlan.getBasePlanId())) {
                plans.add(introPlansByBaseId.get(basePlan.getBasePlanId()));
            } else {
                plans.add(basePlan);
            }
        }

        // List.sort and Comparator.comparing need Android N, so older releases keep the unsorted
        // order. Reversed string order puts an id ending in "yearly" before one with the same
        // prefix ending in "monthly".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            plans.sort(Comparator.comparing(SubscriptionPlan::getBasePlanId).reversed());
        }

        // Only the first plan gets a savings value; with fewer than two plans, every plan stays at
        // 0.
        if (plans.size() > 1) {
            SubscriptionPlan primary = plans.get(0);

            int percentSavings = primary.percentSavingsOverPlan(plans.get(1));
            primary.setPercentSavings(percentSavings);
        }
    }

    public String getDescription() {
        return productDetails.getDescription();
    }

    public List<SubscriptionPlan> getPlans() {
        return plans;
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    public String getProductId() {
        return productDetails.getProductId();
    }

    public String getTitle() {
        return productDetails.getTitle();
    }
}
