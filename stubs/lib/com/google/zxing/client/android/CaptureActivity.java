/*
 * Stand-in for zxing's Android scanner screen (the camera is a device that is not here). It is
 * the support Fragment that capture_layout places. Its camera takes frames as images handed to
 * it; each frame is decoded with zxing core, and a code found answers the activity as zxing's
 * scanner does: RESULT_OK with the text in the extra SCAN_RESULT.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Fragment {

    private final CameraManager cameraManager = new CameraManager(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(getActivity());
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    /**
     * Looks for a code in one camera frame. A frame without one leaves the scanner running.
     *
     * @return true when a code was found and handed to the activity
     */
    public boolean decode(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        Result result;
        try {
            // The whole frame is decoded at once, on the calling thread and with no hints. zxing's
            // scanner decodes on its own thread and reads only the viewfinder's framing rectangle.
            result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
        } catch (NotFoundException e) {
            return false;
        }
        Activity activity = getActivity();
        Intent intent = new Intent();
        intent.putExtra("SCAN_RESULT", result.getText());
        intent.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString());
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
        return true;
    }
}
