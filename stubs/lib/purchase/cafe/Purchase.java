package purchase.cafe;

/** Stand-in for the Bazaar billing helper's Purchase: an owned product (sku) and its purchase token. */
public class Purchase {
    private final String mSku;
    private final String mToken;

    /**
     * Takes sku and token directly; the real Purchase parses them from the market's JSON.
     */
    public Purchase(String sku, String token) {
        mSku = sku;
        mToken = token;
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
}
