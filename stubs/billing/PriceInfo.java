// Stand-in for a store product's price (Google Play Billing's product details) as BillingHelper hands it over.
package billing;

public class PriceInfo {
    private final String formattedPrice;
    private final String currency;

    public PriceInfo(String formattedPrice, String currency) {
        this.formattedPrice = formattedPrice;
        this.currency = currency;
    }

    public String getFormattedPrice() {
        return formattedPrice;
    }

    public String getCurrency() {
        return currency;
    }
}
