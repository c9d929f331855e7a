/*
 * Shows one museum exhibit with its name, description, image flipper, narration audio and seek
 * bar, a looping audio4d track and a video button, and sells access to the exhibit. initValues
 * restarts a set of cursor loaders keyed by the id constants. Each finished cursor fills fields
 * and rebuilds the matching views, and any media urls it names go to the app loader for download.
 * Download broadcasts become numbered messages for the handler, which updates progress bars,
 * starts narration once its file lands, or re-evaluates which buttons to show. Narration state is
 * kept in audioPlayer, currentAudioPosition and audioStarted, and a Timer task refreshes the seek
 * bar. Purchases by store billing or promo code hide the buy layout, and inside a tour the arrow
 * buttons chain activities.
 */
package ru.calmetro.exhibit;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimeZone;
import java.util.TimerTask;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;

import ru.calmetro.App;
import ru.calmetro.VideoActivity;
import ru.calmetro.author.AuthorActivity;
import ru.calmetro.camera.CameraActivity;
import ru.calmetro.isaak.R;
import ru.calmetro.dialogs.DialogsFactory;
import ru.calmetro.model.Author;
import ru.calmetro.model.Exhibit;
import ru.calmetro.model.ExhibitObject;
import ru.calmetro.model.Image;
import ru.calmetro.model.Museum;
import ru.calmetro.model.MediaTypes;
import ru.calmetro.model.ObjectType;
import ru.calmetro.model.StringTypes;
import ru.calmetro.model.UserInfo;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.provider.SQLHelper;
import ru.calmetro.settings.SettingsActivity;
import ru.calmetro.sharing.SharingActivity;
import ru.calmetro.utils.AudioPlayerActivity;
import ru.calmetro.utils.BuyTransactionListener;
import ru.calmetro.utils.PromoCodeAsyncTask;
import ru.calmetro.utils.StorageUtils;
import ru.calmetro.utils.TextProgressBar;
import ru.calmetro.utils.UniverseUtils;
import ru.calmetro.utils.Utils;

public class ExhibitActivity extends FragmentActivity implements AudioPlayerActivity, Utils.LanguageChooserListener {

    private static final String TAG = "ExhibitActivity";
    /**
     * Loader ids: TOUR_ID, TOUR_LIST_ID and MUSEUM_ID share one id space with the constants
     * declared further down (0 to 6). Every value from 0 to 9 must stay distinct, or restartLoader
     * would reuse another query's loader.
     */
    private static final int TOUR_ID = 7;
    private static final int TOUR_LIST_ID = 8;
    /**
     * Nine-patch picture frame loaded in onCreate and handed to the image flipper together with
     * the images.
     */
    private NinePatchDrawable mask;
    /**
     * One Timer per activity runs the seek bar refresh tasks. releasePlayers and onDestroy cancel
     * it.
     */
    private Timer seekBarUpdateTimer = new Timer();
    private BroadcastReceiver languageChooseReceiver;
    /**
     * Urls the handler crosses off when a file fails to load (message 2). Once the set is empty,
     * the media buttons are rebuilt.
     */
    private Set<String> toLoad = new HashSet<String>();
    /**
     * Cleared through setShouldPauseAudio to keep narration playing through the next onPause.
     * onResume sets it back to true.
     */
    private boolean shouldPauseAudio = true;
    /**
     * Limits the not-enough-storage toast to one per resume: message 1 sets it and onResume clears
     * it.
     */
    private boolean hasShownStorageError;
    private static final int MUSEUM_ID = 9;

    /**
     * Inflating the layout again creates fresh views with none of the old text, listeners or
     * visibility, so initValues must rerun in full. It restarts every loader to fetch strings
     * under the new locale and reattaches all button listeners.
     */
    @Override
    public void onLanguageChanged() {
        // refresh all strings (like name & description)
        setContentView(R.layout.exhibit_screen);
        initValues();
    }

    /**
     * Runs after downloads finish, or once every failed file is accounted for. The audio4d and
     * video buttons show only when their cached file exists, so running these again picks up newly
     * cached files.
     */
    private void reinitScreenContent() {
        initAudio4dButton();
        initAudioPlayerButton();
        initVideoButton();
    }

    /**
     * A fresh task is built each time because a cancelled TimerTask cannot be scheduled again.
     * Callers cancel the old task and schedule this one on seekBarUpdateTimer.
     */
    private TimerTask createTimerTask() {
        return new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer thread. It only reads player state here and posts the view
                // updates to the UI thread below.
                if (audioPlayer != null && audioPlayer.isPlaying()) {
                    final int currentPosition = audioPlayer.getCurrentPosition();
                    final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
                    // The integer arithmetic happens before the float multiply. With max 100,
                    // position 30000 ms and duration 120000 ms, 100 * 30000 / 120000 gives 25.
                    final int progress = (int) (seekBar.getMax() * currentPosition
                            / audioPlayer.getDuration() * 1.0f);
                    Date d = new Date();
                    d.setTime(currentPosition);
                    SimpleDateFormat timeFormat = new SimpleDateFormat("m:ss");
                    // A duration, not a time of day: no zone offset applies.
                    timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    int duration = audioPlayer.getDuration();
                    // Remaining time as a positive span. Position 30000 and duration 120000 give
                    // 90000 ms, shown as -1:30. At or past the end, no minus sign is added.
                    int end = Math.abs(currentPosition - duration);
                    d.setTime(end);
                    final String endTimeText;
                    if (currentPosition < duration) {
                        endTimeText = "-" + timeFormat.format(d);
                    } else {
                        endTimeText = timeFormat.format(d);
                    }
                    // Views may only be touched on the UI thread, so the computed text and
                    // progress are handed over in a Runnable.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            TextView endTimeView = (TextView) findViewById(R.id.remainsTime);
                            endTimeView.setText(endTimeText);
                            seekBar.setProgress(progress);
                        }
                    });
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Hide the window title.
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.exhibit_screen);

        // Saved state wins over the launching intent for the exhibit and museum ids. The intent is
        // the fallback on a first launch.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("exhibit")) {
                exhibitId = savedInstanceState.getString("exhibit");
            }
        }
        if (exhibitId == null) {
            exhibitId = this.getIntent().getExtras().getString("exhibit");
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("museum")) {
                museumId = savedInstanceState.getString("museum");
            }
        }
        if (museumId == null) {
            museumId = this.getIntent().getStringExtra("museum");
        }
        // The tour id comes only from the intent. The forward button passes it along with the next
        // exhibit's id.
        if (tourId == null) {
            tourId = this.getIntent().getStringExtra("tour");
        }
        if (exhibitId == null && tourId != null) { // first loading of tour
            exhibitId = Utils.getFirstExhibit(this, tourId);
        }
        Resources res = getResources();
        mask = (NinePatchDrawable) res.getDrawable(R.drawable.picture_frame);
        // Both receivers are registered here, before initValues starts the loaders that queue
        // downloads, and are unregistered in onDestroy.
        languageChooseReceiver = new Utils.LanguageChooseActionReceiver(this);
        registerReceiver(languageChooseReceiver, new IntentFilter("change_language"));
        IntentFilter filter = new IntentFilter();
        filter.addAction("loadFinishedAction");
        filter.addAction("errorAction");
        filter.addAction("noSpaceLeftAction");
        filter.addAction("noConnectionAction");
        // Only the finished and update actions are matched by name in the receiver. The error,
        // no-space and no-connection actions reach it through their error extra.
        filter.addAction("updateAction");

        registerReceiver(downloadBroadcastReceiver, filter);
        initValues();

    }

    public void initValues() {
        setupLayoutParams();
        initPlayer();
        // Each restart runs its query again with the current ids and locale, and results may
        // arrive in any order. Every onLoadFinished case redraws its own views from the fields it
        // has so far.
        getSupportLoaderManager().restartLoader(MUSEUM_ID, null, cursorLoaderCallback);
        getSupportLoaderManager().restartLoader(EXHIBIT_ID, null, cursorLoaderCallback);
        getSupportLoaderManager().restartLoader(EXHIBIT_NAME_ID, null, cursorLoaderCallback);
        getSupportLoaderManager().restartLoader(EXHIBIT_DESCRIPTION_ID, null, cursorLoaderCallback);
        getSupportLoaderManager().restartLoader(IMAGES_ID, null, cursorLoaderCallback);
        getSupportLoaderManager().restartLoader(AUDIO_ID, null, cursorLoaderCallback);
        getSupportLoaderManager().restartLoader(AUDIO4D_ID, null, cursorLoaderCallback);
        getSupportLoaderManager().restartLoader(VIDEO_ID, null, cursorLoaderCallback);
        // Outside a tour, initTourButtons hides both arrows at once. Inside one, it waits for the
        // TOUR_LIST_ID cursor, because it needs tourList.
        if (tourId != null) {
            getSupportLoaderManager().restartLoader(TOUR_ID, null, cursorLoaderCallback);
            getSupportLoaderManager().restartLoader(TOUR_LIST_ID, null, cursorLoaderCallback);
        } else {
            initTourButtons();
        }

        initShareButton();
        initAuthorButton();
        initScanButton();
        initMenuButton();
    }

    /**
     * One callback serves every loader. The loader id picks the query in onCreateLoader and the
     * field to fill in onLoadFinished.
     */
    private class CursorLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle loaderBundle) {
            CursorLoader loader = null;
            switch (id) {
                case EXHIBIT_ID:
                case TOUR_ID:
                    // The tour itself is a row of the exhibits table, so the same is-free query
                    // serves both, keyed by exhibit or tour id plus the museum id.
                    String exhibitQueryId = (id == EXHIBIT_ID) ? exhibitId : tourId;
                    loader = new CursorLoader(ExhibitActivity.this, DataProvider.EXHIBIT_URI, new String[] {
                            SQLHelper.EXHIBITS_TABLE.getIsFree(),
                    }, SQLHelper.EXHIBITS_TABLE.getId() + " = ? AND " + SQLHelper.EXHIBITS_TABLE.getMuseumId()
                            + " = ?",
                            new String[] {
                                    exhibitQueryId,
                                    museumId
                            }, null);
                    break;
                case MUSEUM_ID:
                    // Reads the two payment flags in column order: column 0 for card payment and
                    // column 1 for promo codes, as onLoadFinished expects.
                    loader = new CursorLoader(ExhibitActivity.this,
                            DataProvider.MUSEUM_URI,
                            new String[] {
                                    "paymnet_card_allowed",
                                    "payment_promo_code_allowed",
                            },
                            SQLHelper.MUSEUMS_TABLE.getId() + " = ?", new String[] {
                                    museumId
                            }, null);
                    break;
                case EXHIBIT_NAME_ID:
                case EXHIBIT_DESCRIPTION_ID:
                    // Name and description share one query and differ only in string type. All
                    // matching rows come back, and onLoadFinished lets the settings choose among
                    // them.
                    int stringType = (id == EXHIBIT_NAME_ID) ? StringTypes.TYPE_NAME.getId()
                            : StringTypes.TYPE_DESCRIPTION.getId();
                    loader = new CursorLoader(ExhibitActivity.this,
                            DataProvider.STRINGS_URI,
                            DataProvider.STRINGS_PROJECTION,
                            SQLHelper.STRINGS_TABLE.getObjectId() + " = ?" +
                                    " AND " + SQLHelper.STRINGS_TABLE.getObjectType() + " = ?" +
                                    " AND " + SQLHelper.STRINGS_TABLE.getType() + " = ?",
                            new String[] {
                                    exhibitId, String.valueOf(ObjectType.TYPE_EXHIBIT.getId()),
                                    String.valueOf(stringType)
                            },
                            null);
                    break;

                case IMAGES_ID: // images
                case AUDIO_ID:
                case AUDIO4D_ID:
                case VIDEO_ID:
                    // Each media kind selects rows of its own type. Only images use
                    // IMAGE_PROJECTION, which onLoadFinished reads as a url in column 0 and four
                    // coordinates in columns 3 to 6.
                    MediaTypes media_type = null;
                    String[] projection = DataProvider.MEDIA_PROJECTION;
                    switch (id) {
                        case IMAGES_ID:
                            media_type = MediaTypes.TYPE_IMAGE;
                            projection = DataProvider.IMAGE_PROJECTION;
                            break;
                        case AUDIO_ID:
                            media_type = MediaTypes.TYPE_AUDIO;
                            break;
                        case AUDIO4D_ID:
                            media_type = MediaTypes.TYPE_AUDIO4D;
                            break;
                        case VIDEO_ID:
                            media_type = MediaTypes.TYPE_VIDEO;
                            break;
                    }
                    loader = new CursorLoader(ExhibitActivity.this,
                            DataProvider.MEDIA_URI,
                            projection,
                            SQLHelper.MEDIA_TABLE.getObjectId() + " = ? " +
                                    " AND " + SQLHelper.MEDIA_TABLE.getObjectType() + " = ?" +
                                    " AND " + SQLHelper.MEDIA_TABLE.getType() + " = ?",
                            new String[] {
                                    exhibitId, String.valueOf(ObjectType.TYPE_EXHIBIT.getId()),
                                    String.valueOf(media_type.getId())
                            },
                            null);
                    break;
                case TOUR_LIST_ID:

                    // Lists the child exhibit ids of the tour, ordered by _order descending.
                    // initTourButtons finds the neighbours of the current exhibit in this list.
                    loader = new CursorLoader(ExhibitActivity.this,
                            DataProvider.EXHIBIT_PARENT_URI,
                            new String[] { "child" },
                            SQLHelper.EXHIBIT_PARENT.getParentId() + " = ?",
                            new String[] { tourId }, "_order desc ");
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> id, Cursor cursor) {
            // This local set, not the field of the same name, collects the urls named by this one
            // cursor. It is handed to the app loader after the switch.
            Set<String> toLoad = new HashSet<String>();
            switch (id.getId()) {
                case MUSEUM_ID:
                    // With no museum row, both flags stay false, so the purchase dialog gets no
                    // listener for either payment kind.
                    if (cursor.moveToNext()) {
                        isMarketAllowed = cursor.getInt(0) > 0;
                        isPromoCodeAllowed = cursor.getInt(1) > 0;
                        checkIfAudioIsBought();
                    }
                    break;
                case TOUR_ID:
                    if (cursor.moveToNext()) {
                        tourFree = cursor.getInt(0) > 0;
                    }
                    break;
                case EXHIBIT_ID:
                    if (cursor.moveToNext()) {
                        // isFree stays false when the exhibit row is missing. The audio button is
                        // refreshed either way, because its buy state depends on isFree.
                        isFree = cursor.getInt(0) > 0;
                    }
                    initAudioPlayerButton();
                    break;
                case EXHIBIT_NAME_ID: // name
                    // getPrefferedString picks one entry from the map built from columns 0 and 1
                    // of the cursor's rows.
                    name = App.getInstance().getSettings()
                            .getPrefferedString(Utils.createMapFromCursor(cursor, 0, 1));
                    initExhibitName();
                    break;
                case EXHIBIT_DESCRIPTION_ID: // description
                    description = App.getInstance().getSettings().getPrefferedString(
                            Utils.createMapFromCursor(cursor, 0, 1));
                    initExhibitDescription();
                    break;
                case AUDIO4D_ID:
                    // Every audio4d row is queued for download, but audio4d keeps only the last
                    // row's url from column 2.
                    while (cursor.moveToNext()) {
                        audio4d = cursor.getString(2);
                        toLoad.add(audio4d);
                    }
                    initAudio4dButton();
                    break;
                case AUDIO_ID:
                    // With no rows, audio keeps its earlier value (null on a first load), and
                    // initAudioPlayerButton then hides or shows the player.
                    if (cursor.getCount() > 0) {
                        audio = App.getInstance().getSettings()
                                .getPrefferedString(Utils.createMapFromCursor(cursor, 0, 2));
                        toLoad.add(audio);
                    }
                    initAudioPlayerButton();
                    break;
                case TOUR_LIST_ID:
                    // The list is rebuilt from scratch on each load and keeps the loader's
                    // descending _order.
                    tourList = new ArrayList<String>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        String t = cursor.getString(0);
                        tourList.add(t);
                    }
                    initTourButtons();
                    break;
                case IMAGES_ID:
                    images = new ArrayList<Image>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        List<String> coords = null;
                        // A null column 3 means the image has no coordinates. Otherwise columns 3
                        // to 6 are read as four strings.
                        if (!cursor.isNull(3)) {
                            coords = new ArrayList<String>(4);
                            coords.add(cursor.getString(3));
                            coords.add(cursor.getString(4));
                            coords.add(cursor.getString(5));
                            coords.add(cursor.getString(6));
                        }
                        String url = cursor.getString(0);
                        images.add(new Image(url, coords));
                        toLoad.add(url);
                    }
                    initExhibitImage();
                    break;
                case VIDEO_ID:
                    // As for narration, a video is picked only when rows exist. The button then
                    // depends on whether that file is cached.
                    if (cursor.getCount() > 0) {
                        video = App.getInstance().getSettings()
                                .getPrefferedString(Utils.createMapFromCursor(cursor, 0, 2));
                        toLoad.add(video);
                    }
                    initVideoButton();
                    break;
            }
            // startDownloadAudio treats a set that checkContentExists leaves empty as "all files
            // cached", so it is checked before the loader call. The 0 passed here, unlike the
            // narration's loadActionId, makes the finish broadcast go to message 3 rather than to
            // audio start.
            if (!toLoad.isEmpty()) {
                Utils.checkContentExists(ExhibitActivity.this, toLoad);
                App.getInstance().getLoader().loadContent(toLoad, true, 0);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> id) {
        }

    }

    private List<Image> images;
    private String name;
    private String description;
    /**
     * Museum and tour ids come from saved state or the intent in onCreate. A null tourId means the
     * exhibit is shown outside a tour.
     */
    private String museumId;
    private String tourId;
    private List<String> tourList;
    /**
     * Free flags from the exhibit and tour loaders, read by the purchase checks. Both are false
     * until their cursor arrives.
     */
    private boolean isFree;
    private boolean tourFree;
    /**
     * Museum payment options from the MUSEUM_ID loader. A false flag passes a null listener to the
     * purchase dialog.
     */
    private boolean isMarketAllowed;
    private boolean isPromoCodeAllowed;
    private String exhibitId;
    /**
     * Urls of the chosen narration, video and last audio4d row. Each is null until its loader
     * returns rows.
     */
    private String audio;
    private String video;
    private String audio4d;

    @Override
    protected void onResume() {
        super.onResume();
        // The locale is reapplied first, so strings set afterwards use it. The storage toast and
        // pause flags are reset for this visit, and the buy layout is rechecked against the stored
        // purchases.
        Utils.changeLocale(getBaseContext());
        hasShownStorageError = false;
        shouldPauseAudio = true;
        checkIfAudioIsBought();
    }

    private void setupLayoutParams() {
        // The image height comes from Utils in dip and is converted to pixels.
        float h = Utils.calculateImageHeightDip(this);
        int hPix = Utils.convertDipToPixels(this, h);
        View imageView = findViewById(R.id.imageFrame);
        // The image frame spans the full width at the computed height.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, hPix);
        imageView.setLayoutParams(params);
        View scanButton = findViewById(R.id.buttonScan);
        FrameLayout.LayoutParams scanParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
        // The scan button sits at the right with a top margin 12 px short of the image height, so
        // it overlaps the image's bottom edge. For a height that converts to 400 px, the margin is
        // 388.
        scanParams.setMargins(0, Utils.convertDipToPixels(this, h) - 12, 0, 0);
        scanButton.setLayoutParams(scanParams);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the exhibit id is stored. onCreate reads it back before falling back to the intent.
        outState.putSerializable("exhibit", exhibitId);
    }

    @Override
    public void finish() {
        // Players are released before the activity finishes, so narration stops at once when the
        // tour's back button calls finish.
        releasePlayers();
        super.finish();
    }

    /**
     * Translates download broadcasts into numbered handler messages, keeping the view work in
     * handleMessage.
     */
    BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            if ("loadFinishedAction".equals(intent.getAction())) {
                // A finish tagged with loadActionId is the narration file requested by
                // startDownloadAudio, and message 4 starts it. Any other finish rebuilds the media
                // buttons through message 3.
                if (intent.getIntExtra("notificaitonId", 0) == loadActionId) {
                    handler.sendEmptyMessage(4);
                } else {
                    handler.sendEmptyMessage(3);
                }
            } else if (intent.hasExtra("error")) {
                Message m = new Message();
                m.obj = intent.getStringExtra("url");
                m.what = intent.getIntExtra("error", -1);
                handler.removeMessages(m.what);
                handler.sendMessage(m);
            } else if ("updateAction".equals(intent.getAction())) {
                // Progress for other downloads is ignored, and only the narration file moves the
                // bar. A pending older progress message is dropped, so the bar shows the latest
                // value.
                if (intent.getIntExtra("notificaitonId", 0) == loadActionId) {
                    Message m = new Message();
                    m.obj = intent.getDoubleExtra("progress", 0);
                    m.what = 10;
                    handler.removeMessages(10);
                    handler.sendMessage(m);
                }
            }
        }
    };

    private View.OnClickListener authorButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The exhibit, as stored on disk by the metadata load, names its authors; the universe
            // holds them. One not stored there (found on the server by its code, a room, an
            // object) lists none.
            Set<ExhibitObject> stored = UniverseUtils.loadExhibitObjectFromDisk(
                    StorageUtils.getStoragePath(ExhibitActivity.this), museumId, "", 1);
            authorsExhibit = null;
            // A null result is treated as an empty set. The last object whose id matches wins.
            for (ExhibitObject object : stored != null ? stored : new HashSet<ExhibitObject>()) {
                if (object.getId().equals(exhibitId)) {
                    authorsExhibit = (Exhibit) object;
                }
            }
            // With no matching exhibit or no author ids, the list is empty and the dialog still
            // opens. authors and authorsExhibit stay in fields so the item click can read the
            // chosen entry.
            authors = authorsExhibit == null || authorsExhibit.getAuthorsIDs() == null ? new ArrayList<Author>()
                    : App.getInstance().getUniverse().getAuthorsById(authorsExhibit.getAuthorsIDs());
            authorsDialog = DialogsFactory.createAuthorsListDialog(ExhibitActivity.this, authors,
                    onAuthorItemClickListener);
            authorsDialog.show();
        }
    };

    /**
     * Loader ids 0 to 6. TOUR_ID's comment covers the rest of the id space.
     */
    private static final int EXHIBIT_NAME_ID = 1;
    private static final int EXHIBIT_DESCRIPTION_ID = 2;
    private static final int EXHIBIT_ID = 0;
    private static final int IMAGES_ID = 3;
    private static final int AUDIO_ID = 4;
    private static final int AUDIO4D_ID = 5;
    private static final int VIDEO_ID = 6;
    /**
     * Handles download, decoding and scan results on the main thread. Codes 0 to 2 come from
     * download error extras, and 3, 4 and 10 from the receiver. Codes 5, 9 and 11 to 13 are not
     * sent in this class; the handler is also passed to Utils.handleQRCode.
     */
    Handler handler = new Handler() {
        // The pattern # prints no decimals, so progress 0.456 is shown as 46 %.
        DecimalFormat df = new DecimalFormat("#");

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10: // audio download progress
                    TextProgressBar downloadProgressBar = (TextProgressBar) findViewById(R.id.downloadAudioProgressBar);
                    Double downloadProgress = (Double) msg.obj;

                    downloadProgressBar.setText(getResources().getString(R.string.downloading) + " "
                            + df.format(downloadProgress * 100) + " %");
                    // Math.round on the same value keeps the bar in step with its text: 45.6 gives
                    // 46.
                    downloadProgressBar.setProgress((int) Math.round(downloadProgress * 100));
                    break;
                case 3: // data download finished, audio not among it
                    reinitScreenContent();
                    break;
                case 5: // scanned exhibit is ready
                    View progress = findViewById(R.id.progressBar1);
                    progress.setVisibility(View.GONE);
                    // The pair's two strings go unchanged to Utils.startExhibitActivity as the
                    // target of the scan.
                    Pair<String, String> pair = (Pair<String, String>) msg.obj;
                    Utils.startExhibitActivity(ExhibitActivity.this, pair.first, pair.second);
                    break;
                case 9: // scanned exhibit not found
                    View progress2 = findViewById(R.id.progressBar1);
                    progress2.setVisibility(View.GONE);
                    Toast.makeText(ExhibitActivity.this, R.string.exhibitIsNotFound, Toast.LENGTH_LONG).show();
                    break;
                case 4: // audio download finished
                case 13: // audio decoding finished
                    View audioDownloadProgress = findViewById(R.id.downloadAudioProgress);
                    audioDownloadProgress.setVisibility(View.GONE);
                    // A finished download and finished decoding both lead to startAudio, which
                    // prefers the .decoded file when it exists.
                    startAudio();
                    break;
                case 0: // hide the audio download progress
                    audioDownloadProgress = findViewById(R.id.downloadAudioProgress);
                    audioDownloadProgress.setVisibility(View.GONE);
                    break;
                case 1: // not enough storage
                    View audioDownloadProgress2 = findViewById(R.id.downloadAudioProgress);
                    audioDownloadProgress2.setVisibility(View.GONE);
                    if (!hasShownStorageError) {
                        Toast.makeText(ExhibitActivity.this, R.string.no_enough_memory_alert, Toast.LENGTH_LONG)
                                .show();
                        hasShownStorageError = true;
                    }
                    break;
                case 2: // a file failed to load
                    audioDownloadProgress2 = findViewById(R.id.downloadAudioProgress);
                    audioDownloadProgress2.setVisibility(View.GONE);
                    // msg.obj is the failed url from the broadcast. If removing it empties the
                    // field set, the buttons are rebuilt so that files which did load appear.
                    toLoad.remove(msg.obj);
                    if (toLoad.isEmpty()) {
                        reinitScreenContent();
                    }
                    break;
                case 11: // audio decoding started
                    // Decoding reuses the download progress block, restarting it at 0 % with the
                    // decoding label.
                    TextProgressBar loadProgress = (TextProgressBar) findViewById(R.id.downloadAudioProgressBar);
                    View decodeAudioBlock = findViewById(R.id.downloadAudioProgress);
                    decodeAudioBlock.setVisibility(View.VISIBLE);
                    loadProgress.setText(getResources().getString(R.string.decoding) + " 0 %");
                    loadProgress.setProgress(0);
                    break;
                case 12: // audio decoding progress
                    loadProgress = (TextProgressBar) findViewById(R.id.downloadAudioProgressBar);
                    Double decodingProgress = (Double) msg.obj;
                    loadProgress.setText(getResources().getString(R.string.decoding) + " "
                            + df.format(decodingProgress * 100) + " %");
                    loadProgress.setProgress((int) Math.round(decodingProgress * 100));
                    break;
            }

        }
    };

    /**
     * Opens the chosen author with the exhibit and, when the universe's museums include it, the
     * current museum; the last matching museum wins. The dialog is dismissed before the new
     * activity starts.
     */
    private AdapterView.OnItemClickListener onAuthorItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Intent intent = new Intent(ExhibitActivity.this, AuthorActivity.class);
            intent.putExtra("author", authors.get(position));
            intent.putExtra("exhibit", authorsExhibit);
            for (Museum museum : App.getInstance().getUniverse().getMuseums()) {
                if (museum.getId().equals(museumId)) {
                    intent.putExtra("museum", museum);
                }
            }
            authorsDialog.dismiss();
            startActivity(intent);
        }
    };

    /**
     * audioStarted guards startAudio so only one narration player is built. audioUris collects the
     * narration url for startDownloadAudio across taps.
     */
    private boolean audioStarted = false;
    private MediaPlayer audioPlayer;
    private MediaPlayer audio4dPlayer;
    private TimerTask seekBarTimerTask;
    private final Set<String> audioUris = new HashSet<String>();

    private void initShareButton() {
        View shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Sharing receives the exhibit and museum ids as strings.
                Intent intent = new Intent(ExhibitActivity.this, SharingActivity.class);
                Log.d(TAG, "Starting sharing activity");
                intent.putExtra("exhibit", exhibitId);
                intent.putExtra("museum", museumId);
                startActivity(intent);
            }
        });
    }

    private void initAuthorButton() {
        findViewById(R.id.authorButton).setOnClickListener(authorButtonOnClickListener);
    }

    private void initMenuButton() {
        View menuButton = findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ExhibitActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    private void releasePlayers() {
        // Cancels the seek bar timer and releases both players, nulling them so later checks see
        // no player. This runs from finish and again from onDestroy, where null players are
        // skipped.
        seekBarUpdateTimer.cancel();
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
        if (audio4dPlayer != null) {
            audio4dPlayer.release();
            audio4dPlayer = null;
        }
    }

    /**
     * Playback positions in ms, saved on pause or seek. Null means nothing to resume, so a tap
     * builds a new player instead.
     */
    private Integer currentAudioPosition;
    private Integer currentAudio4dPosition;

    /**
     * A tap works in three states: playing pauses, paused with a saved position resumes there, and
     * otherwise a new looping player is built from the cached file. A missing file does nothing.
     */
    private void initAudio4dButton() {
        final ImageView audio4dButton = (ImageView) findViewById(R.id.audio4D);
        // Made visible first, so a button hidden earlier reappears once its file is cached and
        // this method runs again.
        audio4dButton.setVisibility(View.VISIBLE);

        if (!isAudio4dAvailable()) {
            audio4dButton.setVisibility(View.GONE);

        } else {
            // The cache path is fixed when the listener is set, so a new audio4d value takes
            // effect only after this method runs again.
            final String filePath = StorageUtils.getCachedFileName(audio4d, this);
            audio4dButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (audio4dPlayer != null && audio4dPlayer.isPlaying()) {
                        pauseAudio4d(audio4dButton);
                        audio4dButton.setImageResource(R.drawable.button4d_selector);
                    } else if (audio4dPlayer != null && !audio4dPlayer.isPlaying()
                            && currentAudio4dPosition != null) {
                        audio4dPlayer.seekTo(currentAudio4dPosition);
                        audio4dPlayer.start();
                        audio4dButton.setImageResource(R.drawable.button4d_pause_selector);
                    } else {
                        File f = new File(filePath);
                        if (f.isFile()) {
                            // A player whose preparing failed is released before a new one.
                            if (audio4dPlayer != null) {
                                audio4dPlayer.release();
                            }
                            audio4dPlayer = new MediaPlayer();
                            try {
                                audio4dPlayer.setDataSource(filePath);

                                // prepare is synchronous and blocks the UI thread until the file
                                // is ready. A failure is only logged, and the button still
                                // switches to its pause image.
                                audio4dPlayer.prepare();
                                audio4dPlayer.setLooping(true);
                                audio4dPlayer.start();
                            } catch (IOException e) {
                                Log.e(TAG, "Play audio 4D content error", e);
                            }
                            audio4dButton.setImageResource(R.drawable.button4d_pause_selector);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shown only when the cached video file exists. reinitScreenContent calls this again after
     * downloads.
     */
    private void initVideoButton() {
        View videoButton = findViewById(R.id.videoButton);
        videoButton.setVisibility(View.VISIBLE);
        if (!isVideoAvailable()) {
            videoButton.setVisibility(View.GONE);

        } else {
            videoButton.setVisibility(View.VISIBLE);
            videoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ExhibitActivity.this,
                            VideoActivity.class);
                    Bundle extras = new Bundle();
                    // VideoActivity receives the single chosen url under the videoUrls key.
                    extras.putSerializable("videoUrls", video);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Saves the position, so the next tap resumes with seekTo rather than building a new player.
     */
    private void pauseAudio4d(ImageView audio4dButton) {
        if (audio4dPlayer != null) {
            audio4dPlayer.pause();
            currentAudio4dPosition = audio4dPlayer.getCurrentPosition();
            audio4dButton.setImageResource(R.drawable.button4d_selector);
        }
    }

    /**
     * Prefers a sibling file named with a .decoded suffix when present, and otherwise plays the
     * cached download.
     */
    private void startAudio() {
        final String filePath = StorageUtils.getCachedFileName(audio, this);
        ImageView playerButton = (ImageView) findViewById(R.id.buttonPlay);
        String audioFile = filePath;
        final File decoded = new File(filePath + ".decoded");
        if (decoded.exists()) {
            audioFile = decoded.getAbsolutePath();
        }
        startAudio(audioFile, playerButton);
    }

    private void initAudioPlayerButton() {
        if (audio == null) {
            View audioContainer = findViewById(R.id.audioContainer);
            // Inside a tour, INVISIBLE keeps the audio row's space, so the layout stays the same
            // between exhibits. Outside a tour, GONE removes it.
            audioContainer.setVisibility(tourId == null ? View.GONE : View.INVISIBLE);
        } else {
            findViewById(R.id.audioContainer).setVisibility(View.VISIBLE);
            final ImageView playerButton = (ImageView) findViewById(R.id.buttonPlay);
            checkIfAudioIsBought();
            playerButton.setEnabled(true);
            playerButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // startDownloadAudio(false) returns true only when the narration file is
                    // already cached. Otherwise it starts the download and returns false, and the
                    // finish broadcast later calls startAudio through message 4.
                    if (startDownloadAudio(false)) {
                        if (audioPlayer != null && audioPlayer.isPlaying()) {
                            pauseAudio(playerButton);
                        } else if (audioPlayer != null && !audioPlayer.isPlaying()
                                && currentAudioPosition != null) {
                            audioPlayer.seekTo(currentAudioPosition);
                            audioPlayer.start();
                            playerButton.setImageResource(R.drawable.button_pause_selector);
                            seekBarTimerTask = createTimerTask();
                            // A resume schedules refreshes every 10 ms, while startAudio and seeks
                            // use 100 ms.
                            seekBarUpdateTimer.schedule(seekBarTimerTask, 0, 10);
                        } else {
                            startAudio();
                        }
                    }
                }
            });
        }
    }

    /**
     * Called on resume, after the museum flags load and when the audio button is set up. Without a
     * purchase, the buy layout shows and its click offers only the payment kinds the museum
     * allows. With one, the layout is hidden and the play image matches the player state.
     */
    private void checkIfAudioIsBought() {
        View buyButtonLayout = findViewById(R.id.buyButtonLayout);
        ImageView playerButton = (ImageView) findViewById(R.id.buttonPlay);

        if (!Utils.isExhibitPurchased(exhibitId, museumId, isFree)) {
            buyButtonLayout.setVisibility(View.VISIBLE);
            buyButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showPurchaseDialog(ExhibitActivity.this, museumId,
                            isMarketAllowed ? mPurchaseFinishedListener : null,
                            isPromoCodeAllowed ? promoCodeTransactionlistener : null);
                }
            });

        } else {
            buyButtonLayout.setVisibility(View.GONE);
            if (audioPlayer != null && audioPlayer.isPlaying()) {
                playerButton.setImageDrawable(getResources().getDrawable(R.drawable.button_pause_selector));
            } else {
                playerButton.setImageDrawable(getResources().getDrawable(R.drawable.button_play_selector));
            }
        }
    }

    private void startAudio(String filePath, final ImageView playerButton) {

        // audioStarted is set here and cleared only when the file cannot be prepared, so a player
        // is built once per activity. Later taps resume it through seekTo and start in the click
        // handler.
        if (!isFinishing() && !audioStarted) {
            audioStarted = true;
            audioPlayer = new MediaPlayer();
            // Completion resets the saved position to 0, so the next tap resumes from the start
            // via seekTo. The image change is posted to the UI thread.
            audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    currentAudioPosition = 0;
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            playerButton.setImageResource(R.drawable.button_play_selector);
                        }
                    });

                }
            });
            try {
                audioPlayer.setDataSource(filePath);
                audioPlayer.prepare();
                if (currentAudioPosition != null) {
                    audioPlayer.seekTo(currentAudioPosition);
                }
                // The refresh task starts before start is called, and it skips updates until
                // isPlaying is true.
                seekBarTimerTask = createTimerTask();
                seekBarUpdateTimer.schedule(seekBarTimerTask, 0, 100);
            } catch (IOException e) {
                Log.e(TAG, "Play audio content error", e);
                // An unreadable file starts nothing, and a later tap tries again.
                audioPlayer.release();
                audioPlayer = null;
                audioStarted = false;
                return;
            }
            audioPlayer.start();
            playerButton.setImageDrawable(getResources().getDrawable(R.drawable.button_pause_selector));
            playerButton.invalidate();
        }
    }

    /**
     * Saves the position and stops the refresh task. With no player it does nothing, which onPause
     * relies on before any audio has started.
     */
    private void pauseAudio(ImageView playerButton) {
        if (audioPlayer != null) {
            audioPlayer.pause();
            currentAudioPosition = audioPlayer.getCurrentPosition();
            playerButton.setImageResource(R.drawable.button_play_selector);
            if (seekBarTimerTask != null) {
                seekBarTimerTask.cancel();
            }
        }
    }

    private void initExhibitDescription() {
        TextView exhibitDescriptionView = (TextView) findViewById(R.id.exhibitDescription);
        exhibitDescriptionView.setText(description);
    }

    private void initExhibitName() {
        TextView exhibitNameView = (TextView) findViewById(R.id.exhibitName);
        exhibitNameView.setText(name);
    }

    private void initExhibitImage() {
        ImageFlipperContainer imageView = (ImageFlipperContainer) findViewById(R.id.exhibitImage);
        // When the screen shows the tour itself, a fixed tour image replaces the flipper.
        // Otherwise the flipper gets the images, a stub drawable, the frame mask, and this
        // activity as its AudioPlayerActivity.
        if (tourId != null && tourId.equals(exhibitId)) {
            imageView.setVisibility(View.GONE);
            ImageView tourImageView = (ImageView) findViewById(R.id.tour_image);
            tourImageView.setVisibility(View.VISIBLE);
            tourImageView.setImageDrawable(getResources().getDrawable(Utils.getTourImageResId(tourId)));
        } else {
            imageView.setFeatureItems(images, R.drawable.exhibit_stub, mask);
            imageView.setPlayerActivity(this);
        }
    }

    private void initPlayer() {
        final SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are acted on, since the timer's own setProgress calls also fire
                // this listener.
                if (fromUser && audioPlayer != null) {
                    if (audioPlayer.isPlaying()) {
                        // While playing, the refresh task is cancelled first so it cannot
                        // overwrite the dragged progress. Then the player jumps and a new task
                        // starts.
                        seekBarTimerTask.cancel();
                        seekBar.setProgress(progress);
                        // With duration 120000 ms, progress 50 and max 100, this gives 120000 * 50
                        // / 100 = 60000 ms. While paused, only the position is stored, and the
                        // next tap resumes there.
                        currentAudioPosition = (int) (audioPlayer.getDuration() * progress
                                / seekBar.getMax() * 1.0f);
                        audioPlayer.pause();
                        audioPlayer.seekTo(currentAudioPosition);
                        audioPlayer.start();
                        seekBarTimerTask = createTimerTask();
                        seekBarUpdateTimer.schedule(seekBarTimerTask, 0, 100);
                    } else {
                        seekBar.setProgress(progress);
                        currentAudioPosition = (int) (audioPlayer.getDuration() * progress
                                / seekBar.getMax() * 1.0f);
                    }
                    Date d = new Date();
                    d.setTime(currentAudioPosition);
                    SimpleDateFormat timeFormat = new SimpleDateFormat("m:ss");
                    // A duration, not a time of day: no zone offset applies.
                    timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String time = timeFormat.format(d);
                    TextView timeView = (TextView) findViewById(R.id.remainsTime);
                    timeView.setText(time);
                    int duration = audioPlayer.getDuration();
                    int end = Math.abs(currentAudioPosition - duration);
                    d.setTime(end);
                    String endTime;
                    if (currentAudioPosition < duration) {
                        endTime = "-" + timeFormat.format(d);
                    } else {
                        endTime = timeFormat.format(d);
                    }
                    // Both texts go to the same view, so it ends showing the remaining time, for
                    // example -1:00 at 60000 of 120000 ms.
                    TextView endTimeView = (TextView) findViewById(R.id.remainsTime);
                    endTimeView.setText(endTime);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
            }
        });
    }

    private boolean isAudio4dAvailable() {
        // Available means the file is in the local cache, not merely that a url exists.
        return StorageUtils.getCached(audio4d, this) != null;
    }

    private boolean isVideoAvailable() {
        return StorageUtils.getCached(video, this) != null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!App.getInstance().getHelper().handleActivityResult(requestCode, resultCode, data)) {
            // Results the billing helper does not consume are routed by request code. Code 2 is
            // the scanner started from the scan button; code 1 is a promo-code scan whose
            // SCAN_RESULT is redeemed.
            if (requestCode == 2) {
                if (!Utils.handleQRCode(this, handler, requestCode, resultCode, data)) {
                    // When handleQRCode returns false, the spinner shows. Handler messages 5 and 9
                    // hide it again.
                    View progress = findViewById(R.id.progressBar1);
                    progress.setVisibility(View.VISIBLE);
                }
            } else if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
                String payCode = data.getStringExtra("SCAN_RESULT");
                PromoCodeAsyncTask task = new PromoCodeAsyncTask(this, payCode,
                        promoCodeTransactionlistener);
                task.execute();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Tag of the narration download, set to the url's hashCode in startDownloadAudio. It is -1
     * until then, and the receiver compares it with each broadcast's notification id.
     */
    private int loadActionId = -1;

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // Failure and an unverified payload show the same toast and leave the buy layout
            // visible.
            if (result.isFailure()) {
                Toast.makeText(ExhibitActivity.this, "Purchase was not complete", Toast.LENGTH_LONG)
                        .show();
                return;
            }
            if (!App.verifyDeveloperPayload(purchase)) {
                Toast.makeText(ExhibitActivity.this, "Purchase was not complete", Toast.LENGTH_LONG)
                        .show();
                return;
            }

            // Recording the sku lets later purchase checks see it, and the buy layout is hidden at
            // once.
            App.getInstance().getPurchasedProducts().add(purchase.getSku());

            View buyButton = findViewById(R.id.buyButtonLayout);
            buyButton.setVisibility(View.GONE);
        }
    };
    /**
     * For promo codes, onStart snapshots the user's museum list. onFinish hides the buy layout
     * only if the first museum missing from that snapshot is this one.
     */
    private BuyTransactionListener promoCodeTransactionlistener = new BuyTransactionListener() {
        List<String> submittedCodes;
        // Set by onError and reset by onStart, so a failed redemption skips the check in onFinish.
        boolean errorOccured = false;

        @Override
        public void onStart() {
            View progress = findViewById(R.id.progressBar1);
            progress.setVisibility(View.VISIBLE);
            errorOccured = false;
            UserInfo info = App.getInstance().getUserInfo();
            submittedCodes = new ArrayList<String>(info.museums);
        }

        @Override
        public void onFinish(String loadedObjectId) {
            findViewById(R.id.progressBar1).setVisibility(View.GONE);
            if (!errorOccured) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        UserInfo info = App.getInstance().getUserInfo();
                        List<String> newMuseums = new ArrayList<String>(info.museums);

                        for (Iterator<String> museumsIterator = newMuseums.iterator(); museumsIterator
                                .hasNext();) {
                            if (submittedCodes.contains(museumsIterator.next())) {
                                museumsIterator.remove();
                            }
                        }

                        // Example: before [a, b] and after [a, b, c], current museum c hides the
                        // layout, while current museum b does not.
                        if (newMuseums.size() > 0 && museumId.equals(newMuseums.get(0))) {
                            findViewById(R.id.buyButtonLayout).setVisibility(View.GONE);
                        }
                    }
                });

            }
        }

        @Override
        public void onError(final int errorCode) {
            errorOccured = true;
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Error code 0 is reported as no network connection. Any other code is
                    // reported as a code already used.
                    if (errorCode == 0) {
                        Toast.makeText(ExhibitActivity.this, R.string.no_network_connection,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ExhibitActivity.this, R.string.codeAlreadyUsed,
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        // Cancels the timer and unregisters the two receivers registered in onCreate, then
        // releases the players.
        seekBarUpdateTimer.cancel();
        unregisterReceiver(downloadBroadcastReceiver);
        unregisterReceiver(languageChooseReceiver);
        releasePlayers();
        super.onDestroy();
    }

    private Dialog authorsDialog;
    private Exhibit authorsExhibit;
    private List<Author> authors;

    @Override
    public void setShouldPauseAudio(boolean shouldPause) {
        shouldPauseAudio = shouldPause;
    }

    @Override
    protected void onPause() {
        // Pausing stores the narration position, so returning resumes from it.
        if (shouldPauseAudio) {
            ImageView playerButton = (ImageView) findViewById(R.id.buttonPlay);
            pauseAudio(playerButton);
        }
        super.onPause();
    }

    /**
     * Inside a tour this needs tourList from the TOUR_LIST_ID loader. Back finishes this activity
     * and returns to the exhibit that opened it; forward opens the next exhibit as a new activity
     * on top.
     */
    private void initTourButtons() {
        View backwardsButton = findViewById(R.id.tour_backwards);
        View forwardButton = findViewById(R.id.tour_forward);
        if (tourId == null) {
            backwardsButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
        } else {
            backwardsButton.setVisibility(View.VISIBLE);
            forwardButton.setVisibility(View.VISIBLE);
            final Pair<String, String> pair = Utils.getBackwardFarwardExhibits(tourList, exhibitId);
            if (pair.first == null) {
                backwardsButton.setVisibility(View.GONE);
            } else {
                backwardsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
            if (pair.second == null) {
                forwardButton.setVisibility(View.GONE);
            } else {
                // Only the first exhibit of a tour that is neither free nor bought gates the
                // forward button behind the purchase dialog. Both success paths call
                // initTourButtons again, which rechecks the purchase.
                if (pair.first == null && !Utils.isExhibitPurchased(tourId, tourFree)) {
                    // first exhibit at paid tour
                    forwardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.showPurchaseDialog(
                                    ExhibitActivity.this,
                                    museumId,
                                    isMarketAllowed ? new IabHelper.OnIabPurchaseFinishedListener() {
                                        @Override
                                        public void onIabPurchaseFinished(IabResult result,
                                                Purchase info) {
                                            Log.d(TAG, "Purchase finished: " + result + ", purchase: "
                                                    + info);

                                            if (result.isFailure()) {
                                                Toast.makeText(ExhibitActivity.this,
                                                        "Purchase was not complete", Toast.LENGTH_LONG)
                                                        .show();
                                                return;
                                            }
                                            if (!App.verifyDeveloperPayload(info)) {
                                                Toast.makeText(ExhibitActivity.this,
                                                        "Purchase was not complete", Toast.LENGTH_LONG)
                                                        .show();
                                                return;
                                            }
                                            initTourButtons();
                                        }
                                    }
                                            : null,
                                    isPromoCodeAllowed ? new BuyTransactionListener() {
                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onFinish(String loadedObjectId) {
                                            initTourButtons();
                                        }

                                        @Override
                                        public void onError(final int errorCode) {
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    if (errorCode == 0) {
                                                        Toast.makeText(ExhibitActivity.this,
                                                                R.string.no_network_connection,
                                                                Toast.LENGTH_LONG).show();
                                                    } else {
                                                        Toast.makeText(ExhibitActivity.this,
                                                                R.string.codeAlreadyUsed,
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                            : null);
                        }
                    });
                } else {
                    forwardButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tour id is passed on, so the next screen keeps tour mode and
                            // builds its own arrows.
                            Intent intent = new Intent(ExhibitActivity.this, ExhibitActivity.class);
                            intent.putExtra("museum", museumId);
                            intent.putExtra("exhibit", pair.second);
                            intent.putExtra("tour", tourId);
                            startActivity(intent);
                        }
                    });
                }

            }
        }

    }

    private void initScanButton() {
        ImageView scanButton = (ImageView) findViewById(R.id.buttonScan);
        // Opens the camera in QR mode with request code 2, which onActivityResult routes to
        // Utils.handleQRCode.
        scanButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ExhibitActivity.this, CameraActivity.class);
                intent.setAction("com.calmetro.SCAN");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                intent.putExtra("museum", museumId);
                startActivityForResult(intent, 2);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each visible period is an analytics session. The open event carries the museum and
        // exhibit ids through an anonymous map with an instance initializer.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        FlurryAgent.logEvent("Exhibit_Open", new HashMap<String, String>() {
            {
                put("Museum_ID", museumId);
                put("Exhibit_ID", exhibitId);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * audioUris keeps earlier entries, so repeat taps check the same url again. An empty set after
     * checkContentExists means the file is cached: true is returned, and playback starts here only
     * when shouldStart is set.
     */
    private boolean startDownloadAudio(boolean shouldStart) {
        boolean result = true;
        audioUris.add(audio);
        Utils.checkContentExists(this, audioUris);
        if (audioUris.isEmpty()) {
            if (shouldStart) {
                startAudio();
            }
        } else {
            View audioDownloadProgress = findViewById(R.id.downloadAudioProgress);
            audioDownloadProgress.setVisibility(View.VISIBLE);
            TextProgressBar audioDownloadTextView = (TextProgressBar) findViewById(R.id.downloadAudioProgressBar);
            audioDownloadTextView.setTextSize(getResources().getDimension(R.dimen.progressBarSize));
            audioDownloadTextView.setText(getResources().getString(R.string.downloading) + " 0 %");
            // Otherwise the progress block shows 0 %. The download is tagged with the url's
            // hashCode so the receiver can tell its broadcasts apart, and false tells the caller
            // to wait.
            loadActionId = audio.hashCode();
            App.getInstance().getLoader().loadContent(audioUris, true, loadActionId);
            result = false;
        }
        return result;
    }

    /**
     * Created with the activity, so it exists before onCreate calls initValues.
     */
    private CursorLoaderCallback cursorLoaderCallback = new CursorLoaderCallback();
}
