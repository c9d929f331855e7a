/*
 * Shows a title-less sign-in form. Once the entered email passes a format check, it hands the
 * email and password to a RegisterAsyncTask along with the caller's BuyTransactionListener, then
 * closes. The dismiss override hides the soft keyboard for both input fields before the dialog
 * goes, so the successful-submit path also leaves the keyboard down.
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

public class SignInDialog extends Dialog implements View.OnClickListener{

    /**
     * Used for the toast and the background drawable, and passed on to the task; the listener is
     * only forwarded, never called here.
     */
    private final Context context;
    private final BuyTransactionListener listener;

    public SignInDialog(Context context, BuyTransactionListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.signin_dialog);

        View submitButton = findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText email = (EditText) findViewById(R.id.emailTextView);
                EditText password = (EditText) findViewById(R.id.password);
                String emailText = email.getText().toString();
                // The text is not trimmed, so an address typed with a trailing space fails the
                // check. Only the toast appears, and the dialog stays open for another try.
                if (!isValidEmail(emailText)) {
                    Toast.makeText(context, R.string.invalidEmailError, Toast.LENGTH_LONG).show();
                } else {
                    RegisterAsyncTask task = new RegisterAsyncTask(context, emailText, password.getText().toString(), listener);
                    task.execute();
                    dismiss();
                }
            }
        });

        getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.visiting_hours_background));
    }

    /**
     * Dialog dismiss handler.
     */
    @Override
    public void dismiss() {
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText email = (EditText) findViewById(R.id.emailTextView);
        EditText password = (EditText) findViewById(R.id.password);
        // From API doc: If you don't know the id of the window whose soft
        // input state should be modified, use 0.
        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

        super.dismiss();
    }

    /**
     * Ok button click handler.
     *
     * @param v view.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }

    public static final boolean isValidEmail(CharSequence target) {
        if (target == null)
            return false;
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
