/*
 * Offers two ways to supply a pay code: typing it and sending it with the submit button or the
 * keyboard's Done action, or scanning it by launching the camera screen. Typed codes go to a
 * PromoCodeAsyncTask with the caller's BuyTransactionListener. The scan path starts CameraActivity
 * through the hosting activity, so the scan result reaches that activity, not this dialog. Each
 * path hides the keyboard, clears the field and dismisses, so the field is empty next time.
 */
package ru.calmetro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ru.calmetro.camera.CameraActivity;
import ru.calmetro.isaak.R;
import ru.calmetro.utils.BuyTransactionListener;
import ru.calmetro.utils.PromoCodeAsyncTask;

/**
 * Defines paycode submition dialog.
 */
public class SubmitPaycodeDialog extends Dialog implements View.OnClickListener{

    private final Activity activity;
    private final BuyTransactionListener listener;
    /**
     * Set in onCreate and read by the click and editor listeners, which can only fire after that.
     */
    private EditText payCodeText;

    public SubmitPaycodeDialog(Activity activity, BuyTransactionListener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.submit_paycode_dialog);

        payCodeText = (EditText) findViewById(R.id.payCode);
        // Declared final so the anonymous listeners below can capture it.
        final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        View scan = findViewById(R.id.scann_button);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CameraActivity.class);
                intent.setAction("com.calmetro.SCAN");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                // Request code 1 is the value the activity's onActivityResult receives for this
                // launch; the action and SCAN_MODE extra are passed to CameraActivity as they are.
                activity.startActivityForResult(intent, 1);
                imm.hideSoftInputFromWindow(payCodeText.getWindowToken(), 0);
                //clean paycode input
                payCodeText.setText("");
                //dismiss dialog
                dismiss();
            }
        });

        View submit = findViewById(R.id.submit_button);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is sent as typed, with no empty or format check, so an empty field
                // still starts a task.
                String payCode = payCodeText.getText().toString();
                PromoCodeAsyncTask task = new PromoCodeAsyncTask(getContext(), payCode, listener);
                task.execute();

                imm.hideSoftInputFromWindow(payCodeText.getWindowToken(), 0);
                //clean paycode input
                payCodeText.setText("");
                //dismiss dialog
                dismiss();
            }
        });

        payCodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    imm.hideSoftInputFromWindow(payCodeText.getWindowToken(), 0);
                    String payCode = payCodeText.getText().toString();
                    PromoCodeAsyncTask task = new PromoCodeAsyncTask(getContext(), payCode, listener);
                    task.execute();
                    //get keyboard in default state
                    imm.hideSoftInputFromWindow(payCodeText.getWindowToken(), 0);
                    //clean paycode input
                    payCodeText.setText("");
                    //dismiss dialog
                    dismiss();

                    handled = true;
                }
                return handled;
            }
        });


        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.visiting_hours_background));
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
}
