package ru.calmetro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.flurry.android.FlurryAgent;

/**
 * Intent receiver receives broadcasted network connection events
 * and logs the "Offline_Mode" event to Flurry, flagged by whether
 * there is no active connection.
 */
public class NetworkConnectionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivity = (ConnectivityManager) context
		        .getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null active network counts as offline, just like a known but disconnected one. The
		// logged flag is true when offline.
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		FlurryAgent.logEvent("Offline_Mode", info == null || !info.isConnected());
	}
}
