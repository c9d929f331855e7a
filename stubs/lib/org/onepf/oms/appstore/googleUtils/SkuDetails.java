/*
 * Stand-in for OpenIAB's SkuDetails: a SKU's price as the store shows it.
 */
package org.onepf.oms.appstore.googleUtils;

public class SkuDetails {

    private final String price;

    public SkuDetails(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
