/*
 * Stand-in for the VK sign-in page (a sign-in service, not reached here). Shown, it signs the
 * user in and, as a page does, answers once the caller's turn is over with the redirect url that
 * Vkontakte parses: "#access_token=...&expires_in=...&user_id=...".
 */
package ru.calmetro.sharing.vk;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class VkDialog extends Dialog {

    private final Vkontakte.VkDialogListener listener;

    public VkDialog(Context context, String url, Vkontakte.VkDialogListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        dismiss();
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(Vkontakte.CALLBACK_URL
                + "#access_token=" + UUID.randomUUID() + "&expires_in=86400&user_id=1"));
    }
}
