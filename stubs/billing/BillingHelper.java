// Stand-in for the store (Google Play Billing): answers unpaid, records launched purchases, completes none by itself.
package billing;

import android.app.Activity;

import java.util.List;
import java.util.Map;

public class BillingHelper {
    private static BillingHelper last;
    private static String lastLaunched;
    private PurchaseListener listener;

    public BillingHelper(Activity activity, List<String> inAppIds, List<String> consumableIds, List<String> subscriptionIds, String licenseKey, boolean enableLogging) {
        last = this;
        lastLaunched = null;
    }

    public void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

    // Only records the product id: no purchase follows.
    public void launchPurchaseFlow(Activity activity, String productId) {
        lastLaunched = productId;
    }

    // For tests: the helper made last, and the product id whose purchase was launched last.
    public static BillingHelper getLast() {
        return last;
    }

    public static String getLastLaunched() {
        return lastLaunched;
    }

    // For tests: hand the listener what the store would.
    public void deliverPurchase(PurchaseInfo purchase) {
        listener.onPurchaseCompleted(purchase);
    }

    public void deliverPrices(Map<String, ProductPrice> prices) {
        listener.onPricesLoaded(prices);
    }
}
