/*
 * Stand-in for PanoramaGL's spherical panorama: keeps the one image it is given.
 */
package com.panoramagl;

import javax.microedition.khronos.opengles.GL10;

public class PLSphericalPanorama extends PLPanoramaBase {

    private PLImage image;

    public void setImage(GL10 gl, PLImage image) {
        // The GL argument is ignored.
        this.image = image;
    }

    public PLImage getImage() {
        return image;
    }
}
