/*
 * Holds a purchase token and a product id to be sent for purchase verification, with getters and
 * setters for those two values.
 */
package net.zetetic.strip.services.sync.codebookcloud.models;

public class VerifyPurchaseRequest {

    private String basePlanId;

    private String purchaseToken;

    private String googleProductId;

    /**
     * Only the token and product id are set here; basePlanId keeps its default.
     */
    public VerifyPurchaseRequest(String purchaseToken, String googleProductId) {
        this.purchaseToken = purchaseToken;
        this.googleProductId = googleProductId;
    }

    public String getGoogleProductId() {
        return googleProductId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setGoogleProductId(String googleProductId) {
        this.googleProductId = googleProductId;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
