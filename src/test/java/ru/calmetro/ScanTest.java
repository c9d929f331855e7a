/*
 * Drives the camera screen end to end. Each test opens it from a museum list, a museum or an
 * author screen, then feeds it either a QR bitmap built by qrImage or a typed audio-guide number,
 * and checks which ExhibitActivity opens and with which "exhibit" extra. camera() and scanner()
 * are the shared path: the first waits for a live CameraActivity, and the second takes the zxing
 * CaptureActivity fragment out of it so frames can be pushed by hand. Codes of museums not yet
 * loaded are answered by the server, and an unknown number must end in a toast.
 */
package ru.calmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.calmetro.author.AuthorActivity;
import ru.calmetro.camera.CameraActivity;
import ru.calmetro.exhibit.ExhibitActivity;
import ru.calmetro.isaak.R;
import ru.calmetro.model.Author;
import ru.calmetro.museum.MuseumActivity;
import ru.calmetro.museum.MuseumsListActivity;

public class ScanTest extends AppTestBase {

    /**
     * Renders text as a 200 by 200 QR bitmap, one pixel per matrix cell, so the scanner gets it as
     * a camera frame; it is static so SettingsTest can reuse it.
     */
    static Bitmap qrImage(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixels = new int[200 * 200];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Row-major index: pixel (x, y) sits at y * 200 + x, so (3, 1) lands at 203; set
                // cells become opaque black and the rest opaque white.
                pixels[y * 200 + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, 200, 200, Bitmap.Config.ARGB_8888);
    }

    /**
     * Waits for the newest activity to be a CameraActivity that is not finishing, so a camera
     * screen closing after an earlier scan in the same test is not picked up.
     */
    private CameraActivity camera() throws Exception {
        return until(() -> host.getLast() instanceof CameraActivity && !host.getLast().isFinishing()
                ? (CameraActivity) host.getLast() : null);
    }

    private static CaptureActivity scanner(CameraActivity camera) {
        // The scanner is the fragment in R.id.fragment; the cast relies on the layout putting a
        // CaptureActivity there.
        return (CaptureActivity) camera.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Test
    public void qrCodeShownToTheCameraOpensItsExhibit() throws Exception {
        MuseumsListActivity list = launchToMuseumList();
        loadExhibits("129");
        list.findViewById(R.id.museum_scanButton).performClick();
        CaptureActivity scanner = scanner(camera());

        // A blank frame holds no code, so onFrame returns false and no exhibit opens before the
        // real code is shown.
        assertFalse(scanner.getCameraManager().onFrame(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        scanner.getCameraManager().onFrame(qrImage("QR-2424"));

        ExhibitActivity exhibit = opened(ExhibitActivity.class);
        assertEquals("2424", exhibit.getIntent().getStringExtra("exhibit"));

        // A code of a museum not loaded yet is found on the server; its exhibit names no known authors.
        list.findViewById(R.id.museum_scanButton).performClick();
        scanner(camera()).getCameraManager().onFrame(qrImage("QR-2434"));
        // Compared against exhibit so the screen from the first scan, still on top until the new
        // one arrives, is not taken for the second result.
        ExhibitActivity found = until(() -> host.getLast() instanceof ExhibitActivity && host.getLast() != exhibit
                ? (ExhibitActivity) host.getLast() : null);
        assertEquals("2434", found.getIntent().getStringExtra("exhibit"));
        found.findViewById(R.id.authorButton).performClick();
        ListView authors = ShadowDialog.getLatestDialog().findViewById(R.id.authorsListView);
        // The exhibit's authors dialog opens with an empty list rather than failing on authors it
        // cannot find.
        assertEquals(0, authors.getAdapter().getCount());
    }

    @Test
    public void audioGuideNumberFindsTheExhibitOnTheServerAndAnUnknownOneSaysSo() throws Exception {
        launchToMuseumList();
        // Opened directly with museum "130" and no loadExhibits, so the typed number can only be
        // resolved through the server.
        MuseumActivity museum = open(MuseumActivity.class, new Intent().putExtra("museum", "130"));
        museum.findViewById(R.id.museum_scanButton).performClick();
        CameraActivity camera = camera();
        // The numpad button switches the camera screen to typed entry; IME_ACTION_DONE below
        // submits the number the way the keyboard's done key would.
        camera.findViewById(R.id.numpad).performClick();
        EditText number = camera.findViewById(R.id.numpadTextView);
        number.setText("3");
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);

        ExhibitActivity exhibit = opened(ExhibitActivity.class);
        // Number "3" in museum "130" resolves to exhibit "2435".
        assertEquals("2435", exhibit.getIntent().getStringExtra("exhibit"));
        // The statistics name the number typed.
        until(() -> server.getScans().stream().anyMatch(s -> s.getAsJsonArray("scans").toString().contains("{\"3\":")));

        museum.findViewById(R.id.museum_scanButton).performClick();
        EditText unknown = camera().findViewById(R.id.numpadTextView);
        unknown.setText("99");
        unknown.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // "99" matches no exhibit, so the only sign is the exhibitIsNotFound toast; until is
        // needed because the answer comes back later.
        until(() -> context.getString(R.string.exhibitIsNotFound).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void scanFromTheAuthorScreenOpensTheFoundExhibit() throws Exception {
        launchToMuseumList();
        loadExhibits("129");
        // Author "1" comes from the universe that loadExhibits("129") filled, so the author screen
        // has data to show.
        Author author = App.getInstance().getUniverse().getAuthorById("1");
        AuthorActivity screen = open(AuthorActivity.class, new Intent().putExtra("author", author));
        // Waits for the name to appear so the screen has finished loading before its scan button
        // is pressed.
        until(() -> ((TextView) screen.findViewById(R.id.author_name)).getText().length() > 0);

        screen.findViewById(R.id.author_scanButton).performClick();
        scanner(camera()).getCameraManager().onFrame(qrImage("QR-2430"));

        ExhibitActivity exhibit = opened(ExhibitActivity.class);
        assertEquals("2430", exhibit.getIntent().getStringExtra("exhibit"));
    }
}
