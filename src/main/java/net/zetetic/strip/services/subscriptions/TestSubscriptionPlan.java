/*
 * A hand-settable SubscriptionPlan: each getter override returns a private field that only its
 * matching setter writes. Every value the plan reports can therefore be fixed directly, including
 * the offer token that SubscriptionService puts into billing flow parameters. Nothing is validated
 * or derived; values are returned exactly as they were stored.
 */
package net.zetetic.strip.services.subscriptions;

public class TestSubscriptionPlan extends SubscriptionPlan {

    /**
     * Fields keep the Java defaults of null, false and 0.0f until their setter runs, so an unset
     * plan returns null from every String getter.
     */
    private String billingPeriod;
    private String billingPeriodIsoCode;
    private String description;
    private String formattedPrice;
    private boolean introOfferAvailable;
    private String introOfferDuration;
    private boolean introOfferFree;
    private String introOfferPrice;
    private float numericPrice;
    private String offerToken;
    private String productId;
    private String title;

    @Override
    public String getBillingPeriod() {
        return billingPeriod;
    }

    @Override
    public String getBillingPeriodIsoCode() {
        return billingPeriodIsoCode;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getFormattedPrice() {
        return formattedPrice;
    }

    @Override
    public String getIntroOfferDuration() {
        return introOfferDuration;
    }

    @Override
    public String getIntroOfferPrice() {
        return introOfferPrice;
    }

    @Override
    public float getNumericPrice() {
        return numericPrice;
    }

    @Override
    public String getOfferToken() {
        return offerToken;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isIntroOfferAvailable() {
        return introOfferAvailable;
    }

    @Override
    public boolean isIntroOfferFree() {
        return introOfferFree;
    }

    /**
     * Writes the basePlanId field inherited from SubscriptionPlan, whose getter is not overridden
     * here. SubscriptionService reads the base plan id to choose the replacement mode when
     * changing plans.
     */
    public void setBasePlanId(String basePlanId) {
        this.basePlanId = basePlanId;
    }

    public void setBillingPeriod(final String billingPeriod) {
        this.billingPeriod = billingPeriod;
    }

    public void setBillingPeriodIsoCode(final String billingPeriodIsoCode) {
        this.billingPeriodIsoCode = billingPeriodIsoCode;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public void setFormattedPrice(final String formattedPrice) {
        this.formattedPrice = formattedPrice;
    }

    public void setIntroOfferAvailable(final boolean introOfferAvailable) {
        this.introOfferAvailable = introOfferAvailable;
    }

    public void setIntroOfferDuration(final String introOfferDuration) {
        this.introOfferDuration = introOfferDuration;
    }

    public void setIntroOfferFree(final boolean introOfferFree) {
        this.introOfferFree = introOfferFree;
    }

    public void setIntroOfferPrice(final String introOfferPrice) {
        this.introOfferPrice = introOfferPrice;
    }

    /**
     * Stored independently of formattedPrice; nothing here keeps the two consistent.
     */
    public void setNumericPrice(float numericPrice) {
        this.numericPrice = numericPrice;
    }

    public void setOfferToken(final String offerToken) {
        this.offerToken = offerToken;
    }

    public void setTitle(final String title) {
        this.title = title;
    }
}
