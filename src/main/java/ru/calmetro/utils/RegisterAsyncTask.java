/*
 * Sends an email and a hashed password to the server, together with the install id and anonymous
 * id, on a background thread. On success it saves the credentials and the returned user info to
 * preferences. Start, error and finish are reported to a weakly held listener.
 */
package ru.calmetro.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.client.ClientProtocolException;

import ru.calmetro.model.RegistrationInfo;
import ru.calmetro.model.ServerClient;
import ru.calmetro.model.UserInfo;

public class RegisterAsyncTask extends AsyncTask<Void, Void, UserInfo> {

    private final String email;

    private final String password;

    private final WeakReference<Context> context;

    private final WeakReference<BuyTransactionListener> listener;

    public RegisterAsyncTask(Context context, String email, String password, BuyTransactionListener listener) {
        this.email = email;
        this.password = password;
        this.context = new WeakReference<Context>(context);
        this.listener = new WeakReference<BuyTransactionListener>(listener);
    }

    @Override
    protected UserInfo doInBackground(Void... params) {
        UserInfo userInfo = null;
        try {
            if (context.get() != null) {
                // The password is hashed as MD5 of the password plus a fixed suffix, and the same
                // hash is stored below, so both lines must use the same suffix.
                userInfo = ServerClient.requestUserInfo(Utils.getInstallId(context.get()), email, Utils.toMD5(password + "hedgehog"), Utils.getAnonimusId(context.get()));
            }

            // Reached only if the request did not throw, so a failed request saves nothing.
            if (context.get() != null) {
                RegistrationInfo registrationInfo = new RegistrationInfo();
                registrationInfo.email = email;
                registrationInfo.password = Utils.toMD5(password + "hedgehog");
                Utils.writeRegistrationInfoToPrefs(context.get(), registrationInfo);
                Utils.writeUserInfoToPrefs(context.get(), userInfo);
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
            // The exception message is expected to be a numeric error code, and network failures
            // report 0.
            if (listener.get() != null) {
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
            // The result is not passed on; the listener always gets null.
            listener.get().onFinish(null);
        }
    }
}
