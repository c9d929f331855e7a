/*
 * Drives the exhibit screen end to end on top of the app's test base. Each test walks the launch
 * to the museum list, loads one museum's exhibits, and opens ExhibitActivity with the museum and
 * exhibit extras. It then waits for the exhibit name to fill before touching any view. One test
 * follows the audio button from a download progress to playback, moves playback with a tap on the
 * seek bar, and opens the cached video in VideoActivity. The other drives the image flipper's
 * cancel, swipe and tap handling and checks the extras ImageFlipperFullScreenActivity receives.
 */
package ru.calmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.calmetro.exhibit.ExhibitActivity;
import ru.calmetro.exhibit.ImageFlipperContainer;
import ru.calmetro.isaak.R;
import ru.calmetro.model.Image;
import ru.calmetro.utils.ImageFlipperFullScreenActivity;

public class ExhibitScreenTest extends AppTestBase {

    /**
     * A non-empty exhibit name is the readiness signal, because views read before the exhibit data
     * arrives would still hold their layout defaults.
     */
    private ExhibitActivity openExhibit(String museum, String exhibit) throws Exception {
        launchToMuseumList();
        loadExhibits(museum);
        ExhibitActivity activity = open(ExhibitActivity.class,
                new Intent().putExtra("museum", museum).putExtra("exhibit", exhibit));
        until(() -> ((TextView) activity.findViewById(R.id.exhibitName)).getText().length() > 0);
        return activity;
    }

    /**
     * Reads, through the Robolectric shadow, the resource id the view's current drawable was built
     * from, so icon state can be compared with R.drawable ids.
     */
    private static int drawableRes(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void audioIsDownloadedThenPlaysAndVideoOpensOnceCached() throws Exception {
        ExhibitActivity exhibit = openExhibit("129", "2422");
        assertEquals("Main iconostasis", ((TextView) exhibit.findViewById(R.id.exhibitName)).getText().toString());
        assertEquals("About Main iconostasis.", ((TextView) exhibit.findViewById(R.id.exhibitDescription)).getText().toString());
        assertEquals(View.GONE, exhibit.findViewById(R.id.buyButtonLayout).getVisibility());

        AtomicReference<MediaPlayer> audio = new AtomicReference<>();
        // The create listener keeps the MediaPlayer the screen builds, so the test can read its
        // position after the seek.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> audio.set(created));
        ImageView play = exhibit.findViewById(R.id.buttonPlay);
        play.performClick();
        // Right after the click the audio is not local yet, so the download progress shows; the
        // pause icon appearing later marks the start of playback.
        assertEquals(View.VISIBLE, exhibit.findViewById(R.id.downloadAudioProgress).getVisibility());
        until(() -> drawableRes(play) == R.drawable.button_pause_selector);

        // A tap in the middle of the seek bar moves the playback there.
        SeekBar seekBar = exhibit.findViewById(R.id.seekBar);
        long now = SystemClock.uptimeMillis();
        float x = seekBar.getWidth() / 2f, y = seekBar.getHeight() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Multiplying before dividing keeps the integer result: progress 50 of max 100 gives 1000
        // * 50 / 100 = 500, while dividing first would give 0 and fail the next check.
        int position = 1000 * seekBar.getProgress() / seekBar.getMax();
        assertTrue(position > 0);
        // Idling the main looper runs the work the tap posted, so the player has taken the seek
        // before its position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.get().getCurrentPosition() >= position);

        // until returns the first non-null value of its supplier, so this waits until the video
        // button turns visible and then hands that button back.
        View video = until(() -> exhibit.findViewById(R.id.videoButton).getVisibility() == View.VISIBLE
                ? exhibit.findViewById(R.id.videoButton) : null);
        video.performClick();
        VideoActivity player = opened(VideoActivity.class);
        // The expected URL is built from the calmetro.server system property, so it follows
        // whatever server base the test setup uses.
        assertEquals(System.getProperty("calmetro.server") + "/media/129/video.mp4",
                player.getIntent().getSerializableExtra("videoUrls"));
    }

    @Test
    public void aTapOnTheImagesOpensThemFullScreen() throws Exception {
        ExhibitActivity exhibit = openExhibit("129", "2423");
        ViewGroup images = exhibit.findViewById(R.id.exhibitImage);
        // Waits for the ViewFlipper inside the image container that holds both of the exhibit's
        // images; before loading finishes it can be missing or hold fewer children.
        ViewFlipper flipper = until(() -> {
            for (int i = 0; i < images.getChildCount(); i++) {
                if (images.getChildAt(i) instanceof ViewFlipper && ((ViewFlipper) images.getChildAt(i)).getChildCount() == 2) {
                    return (ViewFlipper) images.getChildAt(i);
                }
            }
            return null;
        });
        // A gesture a scrolling parent takes over ends in a cancel, which is no tap.
        long now = SystemClock.uptimeMillis();
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_CANCEL, 50, 50, 0));
        // After pending work runs, the exhibit must still be the last activity, proving the
        // cancelled gesture started nothing.
        host.step();
        assertTrue(host.getLast() == exhibit);
        // A drag to the left shows the other image, a tap opens it full screen.
        int next = (flipper.getDisplayedChild() + 1) % 2;
        // A down at x 150 and an up at x 50 make a 100-pixel drag to the left, which the flipper
        // treats as a swipe rather than a tap.
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_DOWN, 150, 50, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(next, flipper.getDisplayedChild());
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // The 2-pixel move between down and up is small enough that the flipper still treats the
        // gesture as a tap.
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 52, 50, 0));

        ImageFlipperFullScreenActivity full = opened(ImageFlipperFullScreenActivity.class);
        // The full-screen activity gets both image URLs, and its own flipper opens on the image
        // that was showing.
        assertEquals(2, full.getIntent().getStringArrayListExtra("urls").size());
        ViewGroup fullImages = full.findViewById(R.id.fullScreenFlipper);
        assertEquals(next, ((ViewFlipper) fullImages.getChildAt(0)).getDisplayedChild());

        // Images set again show the first one, and a tap opens that one.
        full.finish();
        // Waiting for destruction makes the exhibit the top activity again before the next
        // touches.
        until(full::isDestroyed);
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now + 160, MotionEvent.ACTION_DOWN, 150, 50, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now + 170, MotionEvent.ACTION_UP, 50, 50, 0));
        assertEquals(next, flipper.getDisplayedChild());
        // Rebuilds the same two images, without crops, from the URLs the full-screen activity
        // received, so the container is given its current content again.
        List<Image> again = new ArrayList<>();
        for (String url : full.getIntent().getStringArrayListExtra("urls")) {
            again.add(new Image(url, null));
        }
        ((ImageFlipperContainer) images).setFeatureItems(again, R.drawable.exhibit_stub, null);
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_DOWN, 50, 50, 0));
        flipper.dispatchTouchEvent(MotionEvent.obtain(now, now + 250, MotionEvent.ACTION_UP, 52, 50, 0));
        // The new full-screen activity is told apart from the finished one by identity, since both
        // have the same class.
        ImageFlipperFullScreenActivity second = until(() -> host.getLast() instanceof ImageFlipperFullScreenActivity
                && host.getLast() != full ? (ImageFlipperFullScreenActivity) host.getLast() : null);
        // A start of 0 shows that setting the images reset the flipper to its first image; -1 is
        // only the default for a missing extra.
        assertEquals(0, second.getIntent().getIntExtra("start", -1));
    }
}
