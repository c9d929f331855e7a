/*
 * Purchase callbacks: start, failure with a numeric code, and finish carrying the item id.
 */
package ru.calmetro.utils;

public interface BuyTransactionListener {

	public void onError(int code);
	
	public void onFinish(String exhibitId);
	
	public void onStart();
	
}
