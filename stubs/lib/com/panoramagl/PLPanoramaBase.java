/*
 * Stand-in for PanoramaGL's panorama base: keeps the pitch and yaw it is turned to.
 */
package com.panoramagl;

public abstract class PLPanoramaBase implements PLIPanorama {

    private float pitch;
    private float yaw;

    @Override
    public float getPitch() {
        return pitch;
    }

    @Override
    public float getYaw() {
        return yaw;
    }

    @Override
    public void setRotationWith(float pitch, float yaw) {
        this.pitch = pitch;
        this.yaw = yaw;
    }
}
