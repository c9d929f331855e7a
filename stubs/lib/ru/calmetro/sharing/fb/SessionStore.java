/*
 * Stand-in for the Facebook SDK example's session store: keeps the token in the preferences.
 */
package ru.calmetro.sharing.fb;

import android.content.Context;

public class SessionStore {

    private static final String PREFS = "facebook-session";

    public static boolean save(Facebook session, Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("access_token", session.getAccessToken()).commit();
    }

    public static boolean restore(Facebook session, Context context) {
        session.setAccessToken(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("access_token", null));
        return session.isSessionValid();
    }
}
