/*
 * Models the user's cloud-sync subscription as parsed by Gson and turns it into display text, a
 * Google Play management link and availability checks. Two shared instances, noSubscription and
 * remoteError, are returned for those two results, and both have needsRefresh set. equals and
 * hashCode ignore needsRefresh, so statuses that differ only in that flag count as equal. Display
 * text comes from string resources through the CodebookApplication singleton, so the display
 * methods need that instance to exist.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

import org.joda.time.format.DateTimeFormat;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.Objects;

import net.zetetic.strip.R;
import net.zetetic.strip.helpers.CodebookApplication;

import org.joda.time.DateTime;

public class SubscriptionStatus {
    @SerializedName("is_available")
    public boolean isAvailable;
    @SerializedName("is_active")
    public boolean isActive;
    /**
     * Boxed epoch milliseconds; a value of 0 means no expiry date, which
     * getDisplayStatusDescription reports with its own text.
     */
    @SerializedName("expiration")
    public Long expiration = 0L;
    @SerializedName("auto_renew")
    public boolean autoRenew;
    /**
     * Defaults to StoreTypeZetetic when the JSON omits the key; isGoogleSubscription checks for
     * StoreTypeGoogle.
     */
    @SerializedName("store_type")
    public String storeType = StoreTypeZetetic;
    @SerializedName("is_account_owner")
    public boolean isAccountOwner;
    @SerializedName("product_id")
    public String productId;
    @SerializedName("plan_id")
    private String planId;
    private boolean needsRefresh = false;

    /**
     * A null storeType falls back to StoreTypeZetetic, so isGoogleSubscription and equals always
     * see a concrete code.
     */
    private SubscriptionStatus(boolean isActive, boolean isAvailable, long expiration, boolean autoRenew, String storeType, boolean isAccountOwner, boolean needsRefresh, String productId) {
        this.isActive = isActive;
        this.isAvailable = isAvailable;
        this.expiration = expiration;
        this.autoRenew = autoRenew;
        this.storeType = storeType == null ? StoreTypeZetetic : storeType;
        this.isAccountOwner = isAccountOwner;
        this.needsRefresh = needsRefresh;
        this.productId = productId;
    }

    /**
     * Gson can construct objects through this no-arg constructor, which keeps the field defaults
     * for keys that are absent from the JSON.
     */
    public SubscriptionStatus() { }

    private static final String StoreTypeZetetic = "Z";
    private static final String StoreTypeGoogle = "G";

    private String getString(int resId) {
        return CodebookApplication.getInstance().getString(resId);
    }

    /**
     * Not active, not available, account owner, and needing a refresh. The same object is returned
     * on every call, so calling setNeedsRefresh or setPlanId on it changes it for every holder.
     */
    private static final SubscriptionStatus noSubscription = new SubscriptionStatus(false, false, 0, false, null, true, true, null);

    public static SubscriptionStatus noSubscription() {
        return noSubscription;
    }

    /**
     * Active and available like a working subscription, so isCodebookCloudSyncAvailable is true
     * for it, but expiration is 0 and needsRefresh is set.
     */
    private static final SubscriptionStatus remoteError = new SubscriptionStatus(true, true, 0, false, null, true, true, null);

    public static SubscriptionStatus remoteError() {
        return remoteError;
    }

    /**
     * Compares every serialized field, including productId and planId, and ignores needsRefresh.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SubscriptionStatus)) {
            return false;
        }
        SubscriptionStatus subscriptionStatus = (SubscriptionStatus)obj;
        return (this.isAvailable == subscriptionStatus.isAvailable) &&
                (this.isActive == subscriptionStatus.isActive) &&
                (this.isAccountOwner == subscriptionStatus.isAccountOwner) &&
                (this.autoRenew == subscriptionStatus.autoRenew) &&
                (Objects.equals(this.expiration, subscriptionStatus.expiration)) &&
                (Objects.equals(this.productId, subscriptionStatus.productId)) &&
                (Objects.equals(this.planId, subscriptionStatus.planId)) &&
                (Objects.equals(this.storeType, subscriptionStatus.storeType));
    }

    public String getDisplayStatus() {
        if (!this.isAvailable) {
            return getString(R.string.feature_unavailable);
        }
        return this.isActive ? getString(R.string.active) : getString(R.string.inactive);
    }

    public String getDisplayStatusDescription() {
        if (!this.isAvailable) {
            return getString(R.string.sub_description_not_available);
        }
        if (!this.isActive) {
            return getString(R.string.sub_description_active);
        }
        // An expiration of zero means the active subscription has no end date to show.
        if (this.expiration == 0L) {
            return getString(R.string.sub_description_active_no_expiration);
        }

        // The chosen resource is a format string whose single placeholder receives the
        // medium-style expiration date.
        String baseString = this.autoRenew ? getString(R.string.sub_description_active_auto_renew) : getString(R.string.sub_description_active_with_expiration);
        String expirationString = getExpirationDateString();

        return String.format(baseString, expirationString);

    }

    /**
     * Reads expiration as epoch milliseconds and prints it in medium style for the device's
     * default locale.
     */
    public String getExpirationDateString() {
        DateTime dateTime = new DateTime(this.expiration);
        return DateTimeFormat.mediumDate().withLocale(Locale.getDefault()).print(dateTime);
    }

    /**
     * A null productId is formatted as the text null in the sku parameter.
     */
    public Uri getGooglePlayUri() {
        return Uri.parse(String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s", this.productId, "com.example.app"));
    }

    public boolean getNeedsRefresh() {
        return this.needsRefresh;
    }

    public String getPlanId() {
        return this.planId;
    }

    public String getProductId() {
        return this.productId == null ? "Unavailable" : this.productId;
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields that equals compares, leaving out productId and planId, so
        // objects that are equal still hash alike.
        return Objects.hash(this.isActive, this.isAvailable, this.expiration, this.autoRenew, this.storeType, this.isAccountOwner);
    }

    /**
     * Sync needs both flags to be true; remoteError passes this check and noSubscription does not.
     */
    public boolean isCodebookCloudSyncAvailable() {
        return this.isAvailable && this.isActive;
    }

    public boolean isGoogleSubscription() {
        if (this.storeType == null) {
            return false;
        }
        return storeType.equals(StoreTypeGoogle);
    }

    public void setNeedsRefresh(boolean refresh) {
        this.needsRefresh = refresh;
    }

    public void setPlanId(String pid) {
        this.planId = pid;
    }

    @Override
    public String toString() {
        return String.format("isActive: %b, isAvailable: %s, expiration: %d, autoRenew: %b, storeType: %s, isAccountOwner: %b, productId: %s, planId: %s, needsRefresh: %b",
                this.isActive,
                this.isAvailable,
                this.expiration,
                this.autoRenew,
                this.storeType,
                this.isAccountOwner,
                this.productId,
                this.planId,
                this.needsRefresh);
    }
}
