/*
 * Stand-in for PanoramaGL's panorama interface: the camera's pitch and yaw.
 */
package com.panoramagl;

public interface PLIPanorama {

    float getPitch();

    float getYaw();

    void setRotationWith(float pitch, float yaw);
}
