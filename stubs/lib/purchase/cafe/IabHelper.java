package purchase.cafe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Bazaar in-app billing helper (IabHelper). No market is bound here: setup fails as on a device
 * without the market, so the app stays unpaid. Only a test's own call to {@link #setTestMarket} puts a market in
 * place; it then owns exactly the purchases the test gave, and never makes one of its own.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_BAD_RESPONSE = -1002;

    /** The stand-in market's owned purchases; null when there is no market (the default). */
    private static List<Purchase> sMarket;

    /** For tests only: installs a market that owns these purchases (null removes it). */
    public static void setTestMarket(List<Purchase> owned) {
        sMarket = owned == null ? null : new ArrayList<>(owned);
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    boolean mSetupDone = false;
    boolean mAsyncInProgress = false;

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupDone = sMarket != null;
        // Answers at once; the real helper answers only after binding the market service.
        listener.onIabSetupFinished(mSetupDone
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
        // Here and in the purchase and consume calls, a helper not set up gets a failure result;
        // the real one throws IllegalStateException.
        if (!mSetupDone || sMarket == null) {
            listener.onQueryInventoryFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Billing service is not set up."), null);
            return;
        }
        Inventory inv = new Inventory();
        for (Purchase p : sMarket) inv.addPurchase(p);
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
    }

    /** Finishes at once: with the test market's purchase of this sku if it owns one, otherwise unpaid. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        Purchase owned = null;
        if (mSetupDone && sMarket != null)
            for (Purchase p : sMarket) if (p.getSku().equals(sku)) owned = p;
        if (owned != null) listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), owned);
        else listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Unable to buy item"), null);
    }

    /** Removes the purchase from the test market, if it owns it. */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        boolean consumed = mSetupDone && sMarket != null && sMarket.remove(purchase);
        listener.onConsumeFinished(purchase, consumed
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume")
                : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned"));
    }

    /** No purchase flow starts an activity here, so no result is this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mSetupDone = false;
    }
}
