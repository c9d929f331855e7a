/*
 * A two-button confirmation dialog that shows a given text, with the platform's OK and Cancel
 * labels. Listeners must be set before the first show, because onCreate reads them once to wire up
 * the buttons. OK runs only the caller's listener, so that listener must dismiss the dialog if it
 * should close. Cancel falls back to dismiss when no listener was set.
 */
package ru.calmetro.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import ru.calmetro.isaak.R;

public class OkButtonDialog extends Dialog implements View.OnClickListener {

    private final String text;
    private final Context context;
    /**
     * Optional Cancel handler; when it is null, the button just dismisses.
     */
    private View.OnClickListener dismissListener;
    /**
     * OK handler; when none was set, the button gets a null listener and clicks have no effect.
     */
    private View.OnClickListener listener;

    public OkButtonDialog(final Context context, final String text) {
        super(context);
        this.text = text;
        this.context = context;
    }

    public void setOkButtonListener(final View.OnClickListener listener) {
        this.listener = listener;
    }

    public void setCancelButtonListener(final View.OnClickListener listener) {
        this.dismissListener = listener;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ok_dialog);

        final TextView textView = (TextView) findViewById(R.id.text);
        textView.setText(text);

        final TextView okButton = (TextView) findViewById(R.id.ok_button);
        // Labels come from the platform's own ok and cancel strings, so they follow the device
        // language.
        okButton.setText(android.R.string.ok);

        okButton.setOnClickListener(listener);

        final TextView cancelButton = (TextView) findViewById(R.id.cancel_button);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(dismissListener != null ? dismissListener
                : new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        dismiss();
                    }
                });
        getWindow().setBackgroundDrawable(
                context.getResources().getDrawable(R.drawable.visiting_hours_background));
    }

    @Override
    public void onClick(final View v) {
        dismiss();
    }
}
