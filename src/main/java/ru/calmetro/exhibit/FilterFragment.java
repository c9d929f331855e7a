/*
 * Lets a holder ask a fragment to refresh its displayed data.
 */
package ru.calmetro.exhibit;

public interface FilterFragment {
	
	public void notifyDataSetChanged ();
}
