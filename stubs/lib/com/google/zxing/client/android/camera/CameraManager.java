/*
 * Stand-in for zxing's camera manager (the camera is a device that is not here): it keeps the
 * torch state, and a frame is an image handed to it, which goes to the scanner to decode.
 */
package com.google.zxing.client.android.camera;

import android.graphics.Bitmap;

import com.google.zxing.client.android.CaptureActivity;

public class CameraManager {

    private final CaptureActivity scanner;
    private boolean torch;

    public CameraManager(CaptureActivity scanner) {
        this.scanner = scanner;
    }

    public void setTorch(boolean on) {
        // The flag is only recorded, and no light is switched.
        torch = on;
    }

    /**
     * @return true when the frame held a code
     */
    public boolean onFrame(Bitmap frame) {
        return scanner.decode(frame);
    }
}
