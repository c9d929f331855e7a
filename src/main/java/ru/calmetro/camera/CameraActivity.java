/*
 * Lets the user return a code to the calling screen, either through the embedded capture fragment
 * or by typing it on a numpad. Two selector views switch between the scanner frame, which uses
 * landscape, and the numpad frame, which uses portrait. A static flag remembers the last choice,
 * so a new or recreated instance opens in the same mode. Pressing Done on the text field calls
 * onQrDecoded, which returns the text and the museum id as the result and finishes. Back returns a
 * cancelled result.
 */
package ru.calmetro.camera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import ru.calmetro.isaak.R;
import ru.calmetro.utils.Utils;

public class CameraActivity extends FragmentActivity {

    /**
     * Static, so it outlives this instance within the process. onCreate reads it to reopen in the
     * mode last chosen, including after an orientation change recreates the activity. It starts
     * true, so the scanner is the default.
     */
    private static boolean lastSelectedQRCode = true;

    /**
     * The capture fragment from the layout; onKeyDown reaches its camera manager to switch the
     * torch.
     */
    CaptureActivity captureactivity;
    private EditText textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so any change it makes to the context applies to the layout
        // inflated next.
        Utils.changeLocale(getBaseContext());
        setContentView(R.layout.capture_layout);
        captureactivity = (CaptureActivity) getSupportFragmentManager().findFragmentById(
                R.id.fragment);
        Intent intent = getIntent();
        // May be null; then the navigation bar is hidden and only the scanner frame is shown (see
        // below).
        final String museumId = intent.getStringExtra("museum");
        this.textView = (EditText) findViewById(R.id.numpadTextView);
        textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits, and the typed text takes the same result path as
                // onQrDecoded. Other actions return false and keep the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onQrDecoded(v.getText().toString(), museumId);
                    return true;
                }
                return false;
            }
        });

        final View scannerFrame = findViewById(R.id.scannerFrame);
        final View nupadFrame = findViewById(R.id.numpadFrame);
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        final View numpadSelector = findViewById(R.id.numpad);
        final View qrCodeSelector = findViewById(R.id.scanner);
        numpadSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numpadSelector.setSelected(true);
                qrCodeSelector.setSelected(false);
                scannerFrame.setVisibility(View.GONE);
                nupadFrame.setVisibility(View.VISIBLE);
                textView.requestFocus();
                imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
                // Set here so that if the portrait request recreates the activity, onCreate
                // reopens the numpad.
                lastSelectedQRCode = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        });

        qrCodeSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                numpadSelector.setSelected(false);
                qrCodeSelector.setSelected(true);
                imm.hideSoftInputFromWindow(textView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
                nupadFrame.setVisibility(View.GONE);
                scannerFrame.setVisibility(View.VISIBLE);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                lastSelectedQRCode = true;
            }
        });

        // Without a museum id, the navigation bar is hidden and no orientation is requested, so
        // the scanner is the only mode. The static flag is left as it is.
        if (museumId == null) {
            final View navBar = findViewById(R.id.navigationBar);
            navBar.setVisibility(View.GONE);
            nupadFrame.setVisibility(View.GONE);
            scannerFrame.setVisibility(View.VISIBLE);
        } else if (lastSelectedQRCode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            qrCodeSelector.setSelected(true);
            nupadFrame.setVisibility(View.GONE);
            scannerFrame.setVisibility(View.VISIBLE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            numpadSelector.setSelected(true);
            scannerFrame.setVisibility(View.GONE);
            nupadFrame.setVisibility(View.VISIBLE);

            // Focus and keyboard are requested after 500 ms rather than at once, letting the new
            // window settle first; a soft-input request made before the window has focus may be
            // ignored.
            Handler hander = new Handler();
            hander.postDelayed(new Runnable() {
                public void run() {
                    textView.requestFocus();
                    imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 500);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for keys consumed here, so the system does not act on them; other keys get
        // the default handling.
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume up turns the torch on and volume down turns it off, instead of changing
                // the volume.
                this.captureactivity.getCameraManager().setTorch(true);
                handled = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                this.captureactivity.getCameraManager().setTorch(false);
                handled = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                setResult(Activity.RESULT_CANCELED);
                this.finish();
                handled = true;
                break;
            // Focus and camera keys are consumed without action, so their default behaviour does
            // not run while this screen is open.
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;

        }
        return handled;
    }

    /**
     * Puts the text under "SCAN_RESULT_MANUAL" and the museum id, possibly null, under "museum".
     * It then sets RESULT_OK and finishes, so the caller receives both values together.
     */
    public void onQrDecoded(String url, String museumId) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("SCAN_RESULT_MANUAL", url);
        returnIntent.putExtra("museum", museumId);
        setResult(RESULT_OK, returnIntent);
        this.finish();
    }
}
