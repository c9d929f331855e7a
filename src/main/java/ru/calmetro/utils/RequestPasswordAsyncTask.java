/*
 * Asks the server to send the password for an email, on a background thread. The install id comes
 * from the weakly held context. Start, error and finish go to a weakly held listener, and finish
 * is reported even after an error.
 */
package ru.calmetro.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.client.ClientProtocolException;

import ru.calmetro.model.ServerClient;

public class RequestPasswordAsyncTask extends AsyncTask<Void, Void, Void> {

    private final String email;

    private final WeakReference<Context> context;

    private final WeakReference<BuyTransactionListener> listener;

    public RequestPasswordAsyncTask(Context context, String email, BuyTransactionListener listener) {
        this.email = email;
        this.context = new WeakReference<Context>(context);
        this.listener = new WeakReference<BuyTransactionListener>(listener);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener.get() != null) {
            listener.get().onStart();
        }
    }

    @Override
    protected Void doInBackground(Void... nothing) {
        try {
            // If the context has been collected, no request is made, but onFinish still fires.
            if (context.get() != null) {
                ServerClient.requestPassword(Utils.getInstallId(context.get()), email);
            }
        } catch (ClientProtocolException exc) {
            if (listener.get() != null) {
                listener.get().onError(0);
            }
        } catch (IOException exc) {
            if (listener.get() != null) {
                listener.get().onError(0);
            }
        } catch (IllegalArgumentException exc) {
            if (listener.get() != null) {
                // The message is parsed as a numeric error code; network failures report 0
                // instead.
                listener.get().onError(Integer.parseInt(exc.getMessage()));
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        if (listener.get() != null) {
            listener.get().onFinish(null);
        }
    }
}
