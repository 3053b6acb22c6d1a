/*
 * Wraps one Google Play subscription offer as a plan for display and price comparison. The
 * constructor splits the offer's pricing phases into an optional introductory phase and a main
 * phase. Period, price and description getters read the main phase, and the intro offer getters
 * read the introductory one, with "P1M" and "P1Y" mapped to localized strings. yearlyCost and
 * percentSavingsOverPlan compare plans by yearly cost, and percentSavings holds a value set from
 * outside.
 */
package net.zetetic.strip.services.subscriptions;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

import timber.log.Timber;

public class SubscriptionPlan {
    /**
     * Stays 0 unless setPercentSavings is called.
     */
    private int percentSavings = 0;
    protected String basePlanId;
    private String offerToken;
    private ProductDetails.PricingPhase introductoryPhase;
    private ProductDetails.PricingPhase mainPhase;
    private final String TAG = getClass().getSimpleName();

    private String getString(int id, Object... args) {
        return CodebookApplication.getInstance().getString(id, args);
    }

    public SubscriptionPlan() {}

    public SubscriptionPlan(ProductDetails.SubscriptionOfferDetails subscriptionOffer) {
        basePlanId = subscriptionOffer.getBasePlanId();
        offerToken = subscriptionOffer.getOfferToken();
        List<ProductDetails.PricingPhase> pricingPhases = subscriptionOffer.getPricingPhases().getPricingPhaseList();
        // With two or more phases, the first is the introductory price and the second the main
        // one; any later phases are ignored. An empty phase list throws.
        if (pricingPhases.size() > 1) {
            introductoryPhase = pricingPhases.get(0);
            mainPhase = pricingPhases.get(1);
        } else {
            mainPhase = pricingPhases.get(0);
        }
    }

    public String getBasePlanId() {
        return basePlanId;
    }

    public String getBillingPeriod() {
        // Unknown codes are logged and returned unchanged, so a caller may get a raw ISO period
        // such as "P6M".
        String period = mainPhase.getBillingPeriod();
        switch (period) {
            case "P1M":
                period = getString(R.string.billing_period_1_month);
                break;
            case "P1Y":
                period = getString(R.string.billing_period_1_year);
                break;
            default:
                Timber.tag(TAG).e("Unexpected ISO period code: %s", period);
        }
        return period;
    }

    public String getBillingPeriodIsoCode() {
        return this.mainPhase.getBillingPeriod();
    }

    public String getDescription() {
        String period = mainPhase.getBillingPeriod();
        // Stays null for any period other than "P1M" and "P1Y".
        String description = null;
        switch (period) {
            case "P1M":
                description = getString(R.string.account_settings_purchase_description_monthly);
                break;
            case "P1Y":
                description = getString(R.string.account_settings_purchase_description_yearly);
                break;
            default:
                Timber.tag(TAG).e("Unexpected ISO period code: %s", period);
        }
        return description;
    }

    public String getFormattedIntroOffer() {
        // Requires an introductory phase: isIntroOfferFree reads it without a null check, so check
        // isIntroOfferAvailable first.
        String duration = getIntroOfferDuration();
        if (this.isIntroOfferFree()) {
            return getString(R.string.subscription_free_offer, duration);
        } else {
            return getString(R.string.subscription_offer, getIntroOfferPrice(), duration);
        }

    }

    public String getFormattedPrice() {
        return mainPhase.getFormattedPrice();
    }

    public String getIntroOfferDuration() {
        if (introductoryPhase == null) {
            return null;
        }

        // Example: a three-cycle monthly intro picks billing_period_2_or_more_months and fills the
        // template with 3 and that string. A one-cycle yearly intro uses billing_period_1_year
        // with 1.
        int billingCycleCount = introductoryPhase.getBillingCycleCount();
        String billingPeriod = introductoryPhase.getBillingPeriod();
        int resource = -1;

        switch (billingPeriod) {
            case "P1M":
                resource = billingCycleCount > 1 ?
                        R.string.billing_period_2_or_more_months :
                        R.string.billing_period_1_month;
                break;
            case "P1Y":
                resource = billingCycleCount > 1 ?
                        R.string.billing_period_2_or_more_years :
                        R.string.billing_period_1_year;
                break;
            default:
        }
        // For an unknown period the raw ISO code goes into the template.
        if (resource > -1) {
            billingPeriod = getString(resource);
        } else {
            Timber.tag(TAG).w("Returning ISO period code in lieu of a localized billing period");
        }
        return getString(R.string.subscription_intro_offer_duration_template,
                billingCycleCount, billingPeriod);
    }

    public String getIntroOfferPrice() {
        if (this.introductoryPhase == null) {
            return null;
        }
        return this.introductoryPhase.getFormattedPrice();
    }

    protected float getNumericPrice() {
        // Example: 4,990,000 micros gives 4.99; the float result may carry a small rounding error.
        long price = mainPhase.getPriceAmountMicros();
        return (float) price / 1000000;
    }

    public String getOfferToken() {
        return offerToken;
    }

    public int getPercentSavings() {
        return percentSavings;
    }

    public String getTitle() {
        // The title is chosen by the ending of the base plan id, not by the billing period.
        if (this.basePlanId.endsWith("yearly")) {
            return getString(R.string.subscription_plan_annual_title);
        } else if (this.basePlanId.endsWith("monthly")) {
            return getString(R.string.subscription_plan_monthly_title);
        }
        Timber.tag(TAG).e("No localized string available for productId %s", this.basePlanId);
        return null;
    }

    public boolean isIntroOfferAvailable() {
        return this.introductoryPhase != null;
    }

    public boolean isIntroOfferFree() {
        return this.introductoryPhase.getPriceAmountMicros() == 0;
    }

    public int percentSavingsOverPlan(SubscriptionPlan otherPlan) {
        // The result is (other yearly cost minus ours) divided by the other cost, times 100,
        // truncated toward zero. Example: ours at 29.99 a year against 4.99 a month (59.88 a year)
        // gives 29.89 / 59.88, about 0.499, so 49. A negative value means this plan costs more. If
        // the other cost is 0, the float division gives an infinity or NaN, which the cast turns
        // into an int extreme or 0.
        float ourYearlyCost = yearlyCost();
        float otherYearlyCost = otherPlan.yearlyCost();
        float percentChange = otherYearlyCost - ourYearlyCost;
        percentChange /= otherYearlyCost;
        return (int) (percentChange * 100);
    }

    public void setPercentSavings(int percentSavings) {
        this.percentSavings = percentSavings;
    }

    public float yearlyCost() {
        // Uses the main phase only, so an intro price never affects the result; unknown periods
        // yield 0.
        float cost = getNumericPrice();
        String period = getBillingPeriodIsoCode();
        switch (period) {
            case "P1M":
                cost = 12.0f * cost;
                break;
            case "P1Y":
                break;
            default:
                cost = 0;
        }
        return cost;
    }
}
