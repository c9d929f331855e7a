/*
 * Stand-in for PanoramaGL's cubic panorama: keeps the image given for each face.
 */
package com.panoramagl;

import com.panoramagl.enumeration.PLCubeFaceOrientation;

import java.util.EnumMap;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class PLCubicPanorama extends PLPanoramaBase {

    private final Map<PLCubeFaceOrientation, PLImage> faces =
            new EnumMap<PLCubeFaceOrientation, PLImage>(PLCubeFaceOrientation.class);

    public void setImage(GL10 gl, PLImage image, PLCubeFaceOrientation face) {
        // The GL argument is ignored, and nothing is uploaded as a texture.
        faces.put(face, image);
    }

    public PLImage getImage(PLCubeFaceOrientation face) {
        return faces.get(face);
    }
}
