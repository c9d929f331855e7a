/*
 * Asks for an email address and, if it matches the platform email pattern, starts a
 * RequestPasswordAsyncTask with it and the given listener, then closes. Otherwise a toast reports
 * the invalid address and the dialog stays open. dismiss is overridden to hide the soft keyboard
 * first.
 */
package ru.calmetro.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import ru.calmetro.isaak.R;
import ru.calmetro.utils.BuyTransactionListener;
import ru.calmetro.utils.RequestPasswordAsyncTask;

public class RequestPasswordDialog extends Dialog implements View.OnClickListener {

    private final Context context;
    private final BuyTransactionListener listener;

    public RequestPasswordDialog(Context context, BuyTransactionListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.forgot_password_dialog);
        final View submitButton = findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                final EditText email = (EditText) findViewById(R.id.emailTextView);

                final String emailString = email.getText().toString();
                // Checks format only; nothing here checks whether the address is registered.
                if (!isValidEmail(emailString)) {
                    Toast.makeText(context, R.string.invalidEmailError, 2000).show();
                } else {

                    // The task is started and the dialog dismissed without waiting; the listener
                    // is handed to the task, not called here.
                    final RequestPasswordAsyncTask task = new RequestPasswordAsyncTask(context,
                            emailString, listener);
                    task.execute();
                    dismiss();
                }
            }
        });
        getWindow().setBackgroundDrawable(
                context.getResources().getDrawable(R.drawable.visiting_hours_background));
    }

    /**
     * Dialog.cancel ends in dismiss, so closing with Back also hides the keyboard here.
     */
    @Override
    public void dismiss() {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        final EditText email = (EditText) findViewById(R.id.emailTextView);
        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
        super.dismiss();
    }

    @Override
    public void onClick(final View v) {
        dismiss();
    }

    /**
     * Same check as RegistrationDialog.isValidEmail: null gives false, otherwise the whole value
     * must match Patterns.EMAIL_ADDRESS.
     */
    public final static boolean isValidEmail(final CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}
