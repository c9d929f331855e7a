package ru.calmetro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.flurry.android.FlurryAgent;

import java.util.Collections;

/**
 * Intent receiver receives broadcasted network connection events
 * and logs the "Offline_Mode" event to Flurry, with the parameter
 * "offline" telling whether there is no active connection.
 */
public class NetworkConnectionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivity = (ConnectivityManager) context
		        .getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null active network counts as offline, just like a known but disconnected one. The
		// logged "offline" parameter is true then.
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		FlurryAgent.logEvent("Offline_Mode", Collections.singletonMap("offline", String.valueOf(info == null || !info.isConnected())));
	}
}
