/*
 * Stand-in for the Twitter sign-in and posting (a sign-in service, not reached here). The login
 * dialog signs in, answering once the caller's turn is over as the page does, and the session is
 * kept in the preferences; a tweet is taken while signed in.
 */
package ru.calmetro.sharing.twitter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

import twitter4j.StatusUpdate;

public class Twitter {

    public interface TwitterDialogListener {
        void onComplete(String value);

        void onError(String value);

        void onDismiss();
    }

    private final SharedPreferences preferences;
    private TwitterDialogListener listener;

    public Twitter(Context context) {
        preferences = context.getSharedPreferences("twitter-session", Context.MODE_PRIVATE);
    }

    public void setTwitterDialogListener(TwitterDialogListener listener) {
        this.listener = listener;
    }

    public void showLoginDialog() {
        String token = UUID.randomUUID().toString();
        preferences.edit().putString("access_token", token).commit();
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(token));
    }

    public boolean isSessionValid() {
        return preferences.getString("access_token", null) != null;
    }

    public boolean sendTweet(StatusUpdate status) {
        if (!isSessionValid()) {
            return false;
        }
        Log.i("Twitter", "tweet: " + status.getStatus());
        return true;
    }
}
