/*
 * Stand-in for OpenIAB's IabException.
 */
package org.onepf.oms.appstore.googleUtils;

public class IabException extends Exception {

    /**
     * The message is taken from toString, so it begins with "IabResult: " and ends with the bare
     * response number, and the result itself is not kept; OpenIAB's IabException takes the
     * result's getMessage and keeps the result for getResult.
     */
    public IabException(IabResult result) {
        super(result.toString());
    }
}
