/*
 * Keeps the VK token bundle in its own private preferences file. saveAccessToken writes all four
 * keys at once, getAccessTokenParams returns them in KEYS order, and resetAccessToken empties the
 * file.
 */
package ru.calmetro.sharing.vk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The VK access token kept in the preferences: token, expires_in (s), user id and the time it was
 * saved (ms).
 */
public class VkSession {

    private static final String PREFS = "vk_session";
    /**
     * Order matters: the returned array is indexed like KEYS, and saveAccessToken writes by index.
     */
    private static final String[] KEYS = {"access_token", "expires_in", "user_id", "saved_time"};

    private final SharedPreferences preferences;

    public VkSession(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * @return [token, expires_in, user id, time saved in ms], or null when no token is saved
     */
    public String[] getAccessTokenParams() {
        // Only the presence of the token decides; the other entries may still be null in the
        // result.
        if (preferences.getString(KEYS[0], null) == null) {
            return null;
        }
        String[] params = new String[KEYS.length];
        for (int i = 0; i < KEYS.length; i++) {
            params[i] = preferences.getString(KEYS[i], null);
        }
        return params;
    }

    public void saveAccessToken(String accessToken, String expiresIn, String userId) {
        // Example: expires_in "86400" saved at t ms runs out at t + 86400000 ms; commit writes
        // synchronously.
        preferences.edit().putString(KEYS[0], accessToken).putString(KEYS[1], expiresIn)
                .putString(KEYS[2], userId)
                .putString(KEYS[3], String.valueOf(System.currentTimeMillis())).commit();
    }

    public void resetAccessToken() {
        // clear empties the whole vk_session file, not just the four keys.
        preferences.edit().clear().commit();
    }
}
