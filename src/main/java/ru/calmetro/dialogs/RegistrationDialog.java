/*
 * Collects an email entered twice and a password, checks them locally, and on success starts a
 * RegisterAsyncTask with the listener and closes. The checks run in order: email format, then that
 * both emails match, then a password of at least 8 characters. The first failure shows a toast and
 * leaves the dialog open. dismiss is overridden to hide the soft keyboard for every field before
 * closing.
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
import ru.calmetro.utils.RegisterAsyncTask;

public class RegistrationDialog extends Dialog implements View.OnClickListener {

    private final Context context;
    private final BuyTransactionListener listener;

    public RegistrationDialog(final Context context, final BuyTransactionListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.registration_dialog);
        final View submitButton = findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                final EditText email = (EditText) findViewById(R.id.emailTextView);
                final EditText emailRepeat = (EditText) findViewById(R.id.email2TextView);
                final EditText password = (EditText) findViewById(R.id.password);
                final String emailString = email.getText().toString();
                final String emailRepeatString = emailRepeat.getText().toString();
                if (!RegistrationDialog.isValidEmail(emailString)) {
                    Toast.makeText(context, R.string.invalidEmailError, 2000).show();
                } else if (!emailString.equals(emailRepeatString)) {
                    Toast.makeText(context, R.string.emailsDoNotMatchError, 2000).show();
                } else {
                    final String passwordString = password.getText().toString();
                    // Checks length only: a 7-character password is rejected, and any 8-character
                    // one is accepted.
                    if (passwordString.length() < 8) {
                        Toast.makeText(context, R.string.tooWeakPassword, 2000).show();
                    } else {
                        // The task is started and the dialog closes right away; the listener is
                        // handed to the task rather than called here.
                        final RegisterAsyncTask task = new RegisterAsyncTask(context, emailString,
                                passwordString, listener);
                        task.execute();
                        dismiss();
                    }
                }
            }
        });
        getWindow().setBackgroundDrawable(
                context.getResources().getDrawable(R.drawable.visiting_hours_background));
    }

    /**
     * Dialog.cancel ends in dismiss, so Back and the closes from onClick and a successful submit
     * all hide the keyboard here. The fields are looked up again because they are not kept as
     * members.
     */
    @Override
    public void dismiss() {
        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        final EditText email = (EditText) findViewById(R.id.emailTextView);
        final EditText emailRepeat = (EditText) findViewById(R.id.email2TextView);
        final EditText password = (EditText) findViewById(R.id.password);
        // Each field's window token is passed in turn; hiding has no effect for a field that does
        // not hold the keyboard.
        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(emailRepeat.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
        super.dismiss();
    }

    @Override
    public void onClick(final View v) {
        dismiss();
    }

    /**
     * Null returns false. Otherwise the whole string must match the platform email pattern, so a
     * value with surrounding spaces fails.
     */
    public final static boolean isValidEmail(final CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }
}
