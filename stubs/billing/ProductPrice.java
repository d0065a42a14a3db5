// Stand-in for a store product's price with its detail line (Google Play Billing's product details).
package billing;

public class ProductPrice extends PriceInfo {
    private final String priceDetail;

    public ProductPrice(String formattedPrice, String currency, String priceDetail) {
        super(formattedPrice, currency);
        this.priceDetail = priceDetail;
    }

    public String getPriceDetail() {
        return priceDetail;
    }
}
