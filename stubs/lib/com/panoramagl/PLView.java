/*
 * Stand-in for PanoramaGL's PLView (an OpenGL panorama renderer, not served here). It is the
 * Activity the 360 view extends: it keeps the panorama it is given and its blocked state, and
 * draws nothing.
 */
package com.panoramagl;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import javax.microedition.khronos.opengles.GL10;

public class PLView extends Activity {

    private PLIPanorama panorama;
    private boolean blocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }

    /**
     * No GL surface exists here.
     */
    public GL10 getCurrentGL() {
        return null;
    }

    public void setBlocked(boolean blocked) {
        // The flag is only stored, since no touch or sensor input exists here for it to block.
        this.blocked = blocked;
    }

    public void reset() {
        if (panorama != null) {
            panorama.setRotationWith(0, 0);
        }
    }

    public void setPanorama(PLIPanorama panorama) {
        this.panorama = panorama;
    }

    public PLIPanorama getPanorama() {
        return panorama;
    }
}
