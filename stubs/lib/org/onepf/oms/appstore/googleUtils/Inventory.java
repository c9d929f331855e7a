/*
 * Stand-in for OpenIAB's Inventory: no store answers here, so nothing is owned or priced.
 */
package org.onepf.oms.appstore.googleUtils;

import java.util.Collections;
import java.util.List;

public class Inventory {

    /**
     * Always empty, where OpenIAB's lists the SKUs the store reports as owned.
     */
    public List<String> getAllOwnedSkus() {
        return Collections.emptyList();
    }

    public Purchase getPurchase(String sku) {
        return null;
    }

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
