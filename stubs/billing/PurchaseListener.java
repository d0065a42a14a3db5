// Stand-in for the store's purchase callbacks (Google Play Billing behind BillingHelper).
package billing;

import java.util.Map;

public interface PurchaseListener {
    // productId -> price of each product the store knows.
    void onPricesLoaded(Map<String, ProductPrice> prices);

    void onPurchaseCompleted(PurchaseInfo purchase);

    default void onPurchaseRestored(PurchaseInfo purchase) {
    }

    default void onPurchasePending(PurchaseInfo purchase) {
    }
}
