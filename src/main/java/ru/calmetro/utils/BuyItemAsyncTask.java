/*
 * Runs a purchase request off the UI thread and reports its progress to a listener. onStart fires
 * before the request. The returned user info is saved to preferences, and onFinish with the item
 * id follows whatever the outcome. Failures go to onError, with code 0 for network errors or a
 * code parsed from an IllegalArgumentException message. Unlike onStart and onFinish, onError runs
 * on the background thread. Context and listener are held weakly, so a step is skipped once its
 * target is gone.
 */
package ru.calmetro.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.client.ClientProtocolException;

import ru.calmetro.App;
import ru.calmetro.model.ServerClient;
import ru.calmetro.model.UserInfo;

public class BuyItemAsyncTask extends AsyncTask<Void, Void, UserInfo> {
	
	private final String itemId;
	private final boolean type;
	
	private final WeakReference<Context> context;
	private final WeakReference<BuyTransactionListener> listener;

	public BuyItemAsyncTask(Context context, String itemId, boolean type,
			BuyTransactionListener listener) {
		
		this.itemId = itemId;
		this.type = type;
		
		this.context = new WeakReference<Context>(context);
		this.listener = new WeakReference<BuyTransactionListener>(listener);
		
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if (this.listener.get() != null) {
			this.listener.get().onStart();
		}
		
	}

	@Override
	protected UserInfo doInBackground(Void... params) {
		UserInfo info = null;
		try {
			if (context.get() != null) {
				info = ServerClient.buyItem(Utils.getInstallId(context.get()),
						App.getInstance().getUserInfo().auth_code, itemId, type);
			}
			
			
			if(context.get() != null) {
				Utils.writeUserInfoToPrefs(context.get(), info);
			}
			
		} catch (ClientProtocolException e) {
			if (listener.get() != null) {
				listener.get().onError(0);
			}
		} catch (IOException e) {
			if (listener.get() != null) {
				listener.get().onError(0);
			}
		} catch (IllegalArgumentException e) {
			if (listener.get() != null) {
				// The exception message must be a plain integer, or parseInt throws
				// NumberFormatException out of the task.
				listener.get().onError(Integer.parseInt(e.getMessage()));
			}
		}
		return info;
	}

	@Override
	protected void onPostExecute(UserInfo result) {
		super.onPostExecute(result);
		
		if (listener.get() != null) {
			// Reached after errors too, when result may be null, so this call alone does not mean
			// the purchase succeeded.
			listener.get().onFinish(itemId);
		}
	}

}
