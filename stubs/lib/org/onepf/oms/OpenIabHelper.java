/*
 * Stand-in for OpenIAB's billing helper (a store billing service, not served here). No store
 * answers here: setup succeeds, no SKU is ever owned, and every purchase flow ends without a
 * purchase, so everything on sale stays unpaid.
 */
package org.onepf.oms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.onepf.oms.appstore.googleUtils.IabException;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

import java.util.List;

public class OpenIabHelper {

    public OpenIabHelper(Context context, java.util.Map<String, String> storeKeys) {
    }

    public void startSetup(IabHelper.OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."),
                new Inventory());
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        return new Inventory();
    }

    /**
     * Unlike OpenIAB, which opens the store's purchase screen, this answers at once with
     * user-cancelled and no purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            IabHelper.OnIabPurchaseFinishedListener listener, String payload) {
        listener.onIabPurchaseFinished(new IabResult(IabHelper.IABHELPER_USER_CANCELLED,
                "No store to buy " + sku + " from."), null);
    }

    /**
     * Always throws item-not-owned, where OpenIAB would consume the purchase with the store.
     */
    public void consume(Purchase purchase) throws IabException {
        throw new IabException(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED,
                "Item not owned: " + purchase.getSku()));
    }

    /**
     * No purchase flow waits for an activity result here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
