// Stand-in for a store purchase (Google Play Billing's Purchase) as BillingHelper hands it over.
package billing;

public class PurchaseInfo {
    private final String productId;
    private final String purchaseToken;
    private final String orderId;

    public PurchaseInfo(String productId, String purchaseToken, String orderId) {
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }
}
