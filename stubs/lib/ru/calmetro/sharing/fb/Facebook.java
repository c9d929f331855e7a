/*
 * Stand-in for the Facebook SDK's session object (a sign-in service, not reached here).
 * authorize gives a session and, as the sign-in page does, answers once the caller's turn is over;
 * request takes a post and answers with its id.
 */
package ru.calmetro.sharing.fb;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();

        void onDismiss();
    }

    private final String appId;
    private String accessToken;

    public Facebook(String appId) {
        this.appId = appId;
    }

    /**
     * Unlike the SDK, this shows no sign-in, ignores permissions and requestCode, and always
     * completes with a made-up token.
     */
    public void authorize(Activity activity, String[] permissions, int requestCode, DialogListener listener) {
        accessToken = appId + "-" + UUID.randomUUID();
        Bundle values = new Bundle();
        values.putString("access_token", accessToken);
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(values));
    }

    public boolean isSessionValid() {
        return accessToken != null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Unlike the SDK, this sends nothing: it logs the message and returns a random id.
     */
    public String request(String graphPath, Bundle parameters, String httpMethod) throws IOException {
        if (!isSessionValid()) {
            throw new IOException("No session");
        }
        Log.i("Facebook", httpMethod + " " + graphPath + " " + parameters.getString("message"));
        return "{\"id\":\"" + UUID.randomUUID() + "\"}";
    }
}
