package purchase.cafe;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the Bazaar billing helper's Inventory: the purchases owned, by sku. */
public class Inventory {
    /**
     * Keeps purchases only; the real Inventory also holds sku details.
     */
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    Inventory() {}

    public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }

    public List<Purchase> getAllPurchases() { return new ArrayList<>(mPurchaseMap.values()); }

    public void addPurchase(Purchase p) { mPurchaseMap.put(p.getSku(), p); }
}
