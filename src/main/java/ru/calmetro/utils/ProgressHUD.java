/*
 * Builds its layout in code, a spinner beside a text view in a horizontal LinearLayout. Instances
 * come only from init, which applies the message, cancelability and cancel listener, then returns
 * the dialog without showing it, so the caller calls show.
 */
package ru.calmetro.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Small modal dialog with a spinner and a message.
 */
public class ProgressHUD extends Dialog {

    private final TextView message;

    private ProgressHUD(Context context) {
        super(context);
        // Must run before setContentView, which follows a few lines below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        // Padding is given in pixels, not dp, so it looks smaller on dense screens.
        layout.setPadding(24, 24, 24, 24);
        layout.addView(new ProgressBar(context));
        message = new TextView(context);
        message.setPadding(24, 0, 0, 0);
        layout.addView(message);
        setContentView(layout);
    }

    /**
     * With a null listener a cancel runs no callback; the dialog still closes if it is cancelable.
     */
    public static ProgressHUD init(Context context, String message, boolean cancelable,
            DialogInterface.OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    public void setMessage(String text) {
        message.setText(text);
    }
}
