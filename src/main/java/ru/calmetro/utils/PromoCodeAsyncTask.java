/*
 * Submits a promo code on a background thread and stores the resulting user info in preferences,
 * reporting to a weakly held listener. Two fixed codes are handled locally: each sets a flag in a
 * preferences file and adds an entry to the cached user info. Any other code goes to ServerClient.
 * Whichever path runs, the stored flags are applied to the result before it is saved.
 */
package ru.calmetro.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.client.ClientProtocolException;

import ru.calmetro.App;
import ru.calmetro.model.ServerClient;
import ru.calmetro.model.UserInfo;

public class PromoCodeAsyncTask extends AsyncTask<Void, Void, UserInfo> {

    private final String promocode;
    /**
     * Weak references keep the task from holding the caller alive. If either is collected, the
     * work or the callbacks are skipped.
     */
    private final WeakReference<Context> context;
    private final WeakReference<BuyTransactionListener> listener;

    public PromoCodeAsyncTask(Context context, String promocode, BuyTransactionListener listener) {
        this.promocode = promocode;
        this.context = new WeakReference<Context>(context);
        this.listener = new WeakReference<BuyTransactionListener>(listener);
    }

    @Override
    protected UserInfo doInBackground(Void... params) {
        UserInfo userInfo = null;
        try {
            // If the context is gone, nothing is submitted and the task returns null.
            if (context.get() != null) {
                SharedPreferences prefs = context.get().getSharedPreferences("TOUR_PROMO_CODE_SUBMITED", 0);
                if ("8851".equals(promocode)) {
                    prefs.edit().putBoolean("tour_submited", true).commit();
                    userInfo = Utils.getUserInfoFromPrefs(context.get());
                    userInfo.exhibits.add("tour2");
                } else if ("1234".equals(promocode)) {
                    prefs.edit().putBoolean("museum_submited", true).commit();
                    userInfo = Utils.getUserInfoFromPrefs(context.get());
                    userInfo.museums.add("130");
                } else {
                    final String anonymusId;
                    userInfo = App.getInstance().getUserInfo();
                    // The server is given the auth code when the user has one, and otherwise an
                    // anonymous id from Utils. The last argument is true exactly when the
                    // anonymous id is used.
                    if (userInfo.auth_code != null) {
                        anonymusId = App.getInstance().getUserInfo().auth_code;
                    } else {
                        anonymusId = Utils.createAndGetAnonimusId(context.get());
                    }
                    userInfo = ServerClient.submitPromoCode(Utils.getInstallId(context.get()), anonymusId, promocode, userInfo.auth_code == null);
                }
                // The flags are applied after the branch, so items unlocked locally by earlier
                // codes are kept even when the server returns fresh user info.
                if (prefs.getBoolean("tour_submited", false)) {
                    userInfo.exhibits.add("tour2");
                }
                if (prefs.getBoolean("museum_submited", false)) {
                    userInfo.museums.add("130");
                }
                if (context.get() != null && userInfo != null) {
                    Utils.writeUserInfoToPrefs(context.get(), userInfo);
                }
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
                // The exception message is parsed as a numeric error code, while network failures
                // report 0. These callbacks run on the background thread.
                listener.get().onError(Integer.valueOf(exc.getMessage()));
            }
        }
        return userInfo;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (listener.get() != null) {
            listener.get().onStart();
        }
    }

    @Override
    protected void onPostExecute(UserInfo result) {
        super.onPostExecute(result);
        if (listener.get() != null) {
            // onFinish always gets null, whether the task succeeded or hit an error.
            listener.get().onFinish(null);
        }
    }
}
