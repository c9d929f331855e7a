/*
 * Opens Museum360ViewActivity with a panorama id and waits for getPanorama to go from null to a
 * built panorama once its images download. A spherical panorama needs one image, a cubic one needs
 * an image for each face, and an image the server fails to deliver ends in the network error
 * toast.
 */
package ru.calmetro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.panoramagl.PLCubicPanorama;
import com.panoramagl.PLSphericalPanorama;
import com.panoramagl.enumeration.PLCubeFaceOrientation;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.calmetro.isaak.R;
import ru.calmetro.museum.Museum360ViewActivity;

public class PanoramaTest extends AppTestBase {

    private Museum360ViewActivity open360(String panorama) throws Exception {
        launchToMuseumList();
        return open(Museum360ViewActivity.class, new Intent().putExtra("panorama", panorama));
    }

    @Test
    public void sphericalPanoramaIsBuiltOnceItsImageIsDownloaded() throws Exception {
        Museum360ViewActivity view = open360("1291");
        // There is no panorama until the image download finishes.
        assertNull(view.getPanorama());
        // The cast is done inside until, which returns once the panorama is no longer null.
        PLSphericalPanorama sphere = until(() -> (PLSphericalPanorama) view.getPanorama());
        assertNotNull(sphere.getImage().getBitmap());
    }

    @Test
    public void anImageTheServerFailsIsReported() throws Exception {
        // Failing the sphere image of panorama 1291 must lead to the network error toast.
        server.fail("/media/129/sphere.png");
        open360("1291");
        until(() -> context.getString(R.string.error_network).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cubicPanoramaGetsAllSixFaces() throws Exception {
        Museum360ViewActivity view = open360("1301");
        PLCubicPanorama cube = until(() -> (PLCubicPanorama) view.getPanorama());
        // Every face orientation in the enum must have its image set.
        for (PLCubeFaceOrientation face : PLCubeFaceOrientation.values()) {
            assertNotNull(cube.getImage(face));
        }
    }
}
