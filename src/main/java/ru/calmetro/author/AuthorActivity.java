/*
 * Shows one author's name, life years, description and images, plus audio, 4D audio and video
 * controls that appear only once their files are cached locally. onStart reads author, exhibit and
 * museum from the intent extras and queues downloads of missing preferred content. It also
 * registers loadedReceiver, so each finished download refreshes the media views through
 * reinitScreenContent on the UI thread. The scan button opens the camera for a QR code, and the
 * result goes through Utils.handleQRCode, which answers through mHandler. Players are stopped in
 * onStop and released in onDestroy.
 */
package ru.calmetro.author;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Set;

import ru.calmetro.App;
import ru.calmetro.VideoActivity;
import ru.calmetro.camera.CameraActivity;
import ru.calmetro.exhibit.ImageFlipperContainer;
import ru.calmetro.isaak.R;
import ru.calmetro.model.Author;
import ru.calmetro.model.Exhibit;
import ru.calmetro.model.Image;
import ru.calmetro.model.Museum;
import ru.calmetro.model.Universe;
import ru.calmetro.players.AudioPlayer;
import ru.calmetro.players.AudioPlayer4D;
import ru.calmetro.sharing.SharingActivity;
import ru.calmetro.utils.StorageUtils;
import ru.calmetro.utils.Utils;

public class AuthorActivity extends Activity {

    private static final String TAG = "AuthorActivity";

    private Author author;

    private Universe universe;
    private TextView nameView;
    private TextView yearsOfLife;
    private TextView descriptionView;
    private Museum museum;
    private Exhibit exhibit;
    private AudioPlayer audioPlayer;
    private View btnScan;
    private AudioPlayer4D audioPlayer4D;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.author_screen);

        setupLayoutParams();

        // Kept only to be passed to the sharing screen.
        universe = App.getInstance().getUniverse();

        nameView = (TextView) findViewById(R.id.author_name);
        yearsOfLife = (TextView) findViewById(R.id.author_years);
        descriptionView = (TextView) findViewById(R.id.author_description);
        View btnBackTop = findViewById(R.id.author_backButton);
        btnBackTop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setupLayoutParams() {
        // Image height is computed in dip, then converted to pixels for the layout.
        float h = Utils.calculateImageHeightDip(this);
        int hPix = Utils.convertDipToPixels(this, h);

        View image = findViewById(R.id.author_image);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, hPix);
        // The image starts 50dp from the top and the scan button at 42dp plus the image height.
        // For example, with h = 200 the image spans 50 to 250dp and the button's top sits at
        // 242dp, overlapping the image bottom by 8dp.
        layoutParams.setMargins(0, Utils.convertDipToPixels(this, 50), 0, 0);
        image.setLayoutParams(layoutParams);

        View scanButton = findViewById(R.id.author_scanButton);
        FrameLayout.LayoutParams scanParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
        scanParams.setMargins(0, Utils.convertDipToPixels(this, 42 + h), 0, 0);
        scanButton.setLayoutParams(scanParams);
    }

    protected void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so refreshes happen only while the screen is
        // visible; the two calls must stay paired.
        registerReceiver(loadedReceiver, new IntentFilter("loadFinishedAction"));

        // Runs on every start, so extras are reread and missing content is re-requested each time
        // the screen returns.
        initValues();
    }

    /**
     * A file of the author's that arrives shows at once.
     */
    private BroadcastReceiver loadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each finished load refreshes every media view, because any of the queued files may
            // be the one that arrived.
            reinitScreenContent();
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(loadedReceiver);
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
        if (audioPlayer4D != null) {
            audioPlayer4D.stop();
        }
    }

    protected void onDestroy() {
        // Only an initialised player is released, and the field is nulled so a later refresh would
        // create a fresh one.
        if (audioPlayer != null && audioPlayer.isInited()) {
            audioPlayer.releasePlayer();
            audioPlayer = null;
        }
        if (audioPlayer4D != null && audioPlayer4D.isInited()) {
            audioPlayer4D.releasePlayer();
            audioPlayer4D = null;
        }
        super.onDestroy();
    }

    private void initValues() {
        // The extras must carry "author", "exhibit" and "museum"; author is used right away, and
        // exhibit is dereferenced when sharing.
        author = (Author) getIntent().getExtras().get("author");
        exhibit = (Exhibit) getIntent().getExtras().get("exhibit");
        museum = (Museum) getIntent().getExtras().get("museum");

        nameView.setText(App.prefString(author.getName()));

        String born = author.getBirthDate();
        String death = author.getDeathDate();

        String years = born + " - " + death;
        yearsOfLife.setText(years);
        descriptionView.setText(App.prefString(author.getDescription()));

        initShareButton(exhibit, museum);

        btnScan = findViewById(R.id.author_scanButton);
        btnScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (audioPlayer != null) {
                    audioPlayer.stop();
                }
                if (audioPlayer4D != null) {
                    audioPlayer4D.stop();
                }
                Intent intent = new Intent(AuthorActivity.this, CameraActivity.class);
                intent.setAction("com.calmetro.SCAN");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                startActivityForResult(intent, 2);
            }
        });

        // Downloads are queued before the first refresh. Files already cached show now, and later
        // ones show when loadedReceiver fires.
        loadContentIfNotExists(author);

        reinitScreenContent();
    }

    private void loadContentIfNotExists(Author author) {
        App app = App.getInstance();
        // After checkContentExists the code treats any URL left in the set as still to be fetched;
        // an empty set starts no load.
        Set<String> urls = app.getUserPreferredContent(author);
        app.checkContentExists(urls);
        if (urls.size() > 0) {
            app.getLoader().loadContent(urls, true, 0);
        }
    }

    private void reinitScreenContent() {
        // Wrapped in runOnUiThread because it touches views, and it is called both from initValues
        // and from loadedReceiver.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initAudioPlayer();
                initAudioPlayer4D();
                initVideoButton();
                initAuthorImage(author);
            }
        });
    }

    private void initAudioPlayer() {
        // The audio URL goes through the settings' preferred-string choice, and getCached
        // returning null hides the whole audio container.
        String preferredUrl = App.settings().getPrefferedString(
                author.getAudioUrl());
        String audioFilepath = StorageUtils.getCached(preferredUrl, this);
        if (audioFilepath != null) {
            findViewById(R.id.audioContainer).setVisibility(View.VISIBLE);
            // An initialised player is kept, so repeated refreshes do not restart playback already
            // in progress.
            if (audioPlayer == null || !audioPlayer.isInited()) {
                audioPlayer = new AudioPlayer(this, findViewById(R.id.audioContainer));
                audioPlayer.initPlayer(audioFilepath);
            }
        } else {
            findViewById(R.id.audioContainer).setVisibility(View.GONE);
        }
    }

    private void initAudioPlayer4D() {
        // Unlike the plain audio, the 4D URL is used as is, without a preferred-string choice.
        String preferredUrl = author.getAudio4DUrl();
        Log.d(TAG, "Audio 4D url:" + preferredUrl);
        String audioFilepath = StorageUtils.getCached(preferredUrl, this);
        Log.d(TAG, "Audio 4D file name:" + audioFilepath);
        if (audioFilepath != null) {
            findViewById(R.id.author_audio4D).setVisibility(View.VISIBLE);
            if (audioPlayer4D == null || !audioPlayer4D.isInited()) {
                audioPlayer4D = new AudioPlayer4D(this, (ImageView) findViewById(R.id.author_audio4D));
                audioPlayer4D.initPlayer(audioFilepath);
            }
        } else {
            findViewById(R.id.author_audio4D).setVisibility(View.GONE);
        }
    }

    private void initAuthorImage(Author author) {
        ImageFlipperContainer image = (ImageFlipperContainer) findViewById(R.id.author_image);
        List<Image> imageList = author.getImageList();
        // author_stub is passed as the drawable used alongside the image list, with null as the
        // third argument.
        image.setFeatureItems(imageList, R.drawable.author_stub, null);
    }

    private void initShareButton(final Exhibit exhibit, final Museum museum) {
        View btnShare = findViewById(R.id.shareButton);
        btnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(AuthorActivity.this, SharingActivity.class);
                Log.d(TAG, "Starting sharing activity");
                // The sharing screen gets the exhibit and museum ids, while author and universe
                // are passed as whole objects.
                intent.putExtra("exhibit", exhibit.getId());
                intent.putExtra("museum", exhibit.getMuseumId());
                intent.putExtra("author", author);
                intent.putExtra("universe", universe);
                startActivity(intent);
            }
        });
    }

    /**
     * Receives the outcome of Utils.handleQRCode. Message 5 carries a pair of two strings passed
     * on to startExhibitActivity, and message 9 means the exhibit was not found; both hide the
     * progress bar.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    findViewById(R.id.progressBar1).setVisibility(View.GONE);
                    Pair<String, String> data = (Pair<String, String>) msg.obj;
                    Utils.startExhibitActivity(AuthorActivity.this, data.first, data.second);
                    break;
                case 9:
                    findViewById(R.id.progressBar1).setVisibility(View.GONE);
                    Toast.makeText(AuthorActivity.this, R.string.exhibitIsNotFound, Toast.LENGTH_LONG)
                            .show();
                    break;
                default:
                    break;
            }
        }
    };

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 matches the camera launch from the scan button.
        if (requestCode == 2) {
            boolean handled = Utils.handleQRCode(this, mHandler, requestCode, resultCode, data);
            if (!handled) {
                // When handleQRCode does not finish the work at once, the progress bar stays up
                // until mHandler receives message 5 or 9.
                findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initVideoButton() {
        final View btnVideo = findViewById(R.id.author_videoButton);
        // Visibility is reset on each refresh, so a video that was cached later becomes visible on
        // the next load broadcast.
        btnVideo.setVisibility(View.VISIBLE);

        if (!isVideoAvailable()) {
            btnVideo.setVisibility(View.GONE);
        } else {
            btnVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent video = new Intent(AuthorActivity.this, VideoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("videoUrls", App.getVideoList(author.getVideo()));
                    video.putExtras(bundle);
                    startActivity(video);
                }
            });
        }
    }

    /**
     * Returns true as soon as any one of the language links has a cached file; an empty list gives
     * false.
     */
    private boolean isVideoAvailable() {
        List<String> langVideoLinkList = App.getVideoList(author.getVideo());
        boolean available = false;
        for (String videoLink : langVideoLinkList) {
            if (StorageUtils.getCached(videoLink, this) != null) {
                available = true;
                break;
            }
        }
        return available;
    }
}
