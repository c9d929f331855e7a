/*
 * Activity that shows a museum panorama on the PanoramaGL view, first making sure its image files
 * are on disk. onCreate reads the panorama's pitch limits and main URL and the URLs of its media
 * rows. It then either builds the panorama at once or asks DownloadService for the missing files.
 * A broadcast receiver, registered between onStart and onStop, forwards download results to a
 * main-thread handler, which either rechecks the files and builds the panorama once none are
 * missing, or shows a network error. Touch drags rotate the panorama within the stored pitch
 * range.
 */
package ru.calmetro.museum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.panoramagl.PLCubicPanorama;
import com.panoramagl.PLIPanorama;
import com.panoramagl.PLImage;
import com.panoramagl.PLSphericalPanorama;
import com.panoramagl.PLView;
import com.panoramagl.enumeration.PLCubeFaceOrientation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import ru.calmetro.download.DownloadService;
import ru.calmetro.isaak.R;
import ru.calmetro.model.ObjectType;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.provider.SQLHelper;
import ru.calmetro.utils.StorageUtils;
import ru.calmetro.utils.Utils;

public class Museum360ViewActivity extends PLView {

    private PLIPanorama panorama = null;
    /**
     * Last touch position, used to turn each move into a rotation delta.
     */
    private float oldX, oldY;
    /**
     * Media URLs of the panorama in query order; six or more select the cubic layout, whose faces
     * come from the first six.
     */
    private ArrayList<String> urls = new ArrayList<String>();
    private ProgressBar progressBar;
    private String panoramaUrl = null;
    /**
     * Pitch limits read from the panorama row with their signs flipped.
     */
    private int minTop;
    private int maxBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addContentView(progressBar, params);
        progressBar.setVisibility(View.VISIBLE);
        // Panorama row id passed by the caller; it keys both queries below.
        String museumPanoramaId = getIntent().getStringExtra("panorama");

        Cursor cursor = null, mediaC = null;
        try {
            cursor = getContentResolver().query(DataProvider.PANORAMAS_URI, DataProvider.PANORAMA_PROJECTION,
                    "_id = ?", new String[]{museumPanoramaId}, null);
            if (cursor.moveToNext()) {
                // Columns 1 and 2 are negated into pitch limits: stored values 60 and -60 give
                // minTop -60 and maxBottom 60.
                minTop = -cursor.getInt(1);
                maxBottom = -cursor.getInt(2);
                panoramaUrl = cursor.getString(3);
            } else {
                finish();
            }

            mediaC = getContentResolver().query(DataProvider.MEDIA_URI, DataProvider.MEDIA_PROJECTION,
                    SQLHelper.MEDIA_TABLE.getObjectId() + " = ?  AND " +
                            SQLHelper.MEDIA_TABLE.getObjectType() + " = ?",
                    new String[]{museumPanoramaId, String.valueOf(ObjectType.TYPE_PANORAMA.getId())}, null);

            while (mediaC.moveToNext()) {
                // This local shadows the field, so the field keeps the URL from the panorama row.
                String panoramaUrl = mediaC.getString(2);
                urls.add(panoramaUrl);
            }

            //проверка существования данного контента
            Set<String> urlSet = new HashSet<String>(urls);
            urlSet.add(panoramaUrl);
            // The set starts as every file the panorama needs. After checkContentExists it is read
            // as the files still missing, so an empty set means all are on disk, and anything left
            // is handed to the download service.
            Utils.checkContentExists(this, urlSet);
            if (urlSet.isEmpty()) {
                initPanoramas();
            } else {
                Intent i = new Intent(this, DownloadService.class);
                i.putExtra("url", new ArrayList<String>(urlSet));
                // The download is not awaited here; completion arrives through receiver while the
                // activity is started.
                startService(i);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (mediaC != null) {
                mediaC.close();
            }
        }
    }

    /**
     * Passes the download-finished broadcast to the handler, which repeats the file check, and a
     * download error, which it reports.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each finished download triggers a full recheck, so the panorama is built on the
            // first finish broadcast after which no file is missing.
            if ("loadFinishedAction".equals(intent.getAction())) {
                handler.sendEmptyMessage(0);
            } else if ("errorAction".equals(intent.getAction())) {
                // Only a failed image of this panorama is reported.
                String url = intent.getStringExtra(DownloadService.URL_EXTRA);
                if (urls.contains(url) || url.equals(panoramaUrl)) {
                    handler.sendEmptyMessage(1);
                }
            }
        }
    };

    /**
     * Runs on the thread that created the activity, so initPanoramas and the toasts happen there.
     * Message 0 rechecks the files and builds the panorama; message 1 shows the network error.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    //проверка существования данного контента
                    Set<String> urlSet = new HashSet<String>(urls);
                    urlSet.add(panoramaUrl);
                    Utils.checkContentExists(Museum360ViewActivity.this, urlSet);
                    if (urlSet.isEmpty()) {
                        initPanoramas();
                    }
                    break;
                case 1:
                    Toast.makeText(Museum360ViewActivity.this,
                            getText(R.string.error_network), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("loadFinishedAction");
        intentFilter.addAction("errorAction");
        // Registered only while started, so broadcasts that arrive while stopped are missed, and
        // the next check happens only on a later finish broadcast.
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }

    private void initPanoramas() {
        GL10 gl = getCurrentGL();
        String basePath = StorageUtils.getContentDirectoryPath(Museum360ViewActivity.this) + "/";
        // The view stays blocked until a panorama is set. On a failed load it stays blocked with
        // the spinner showing, and only a toast is shown.
        this.setBlocked(true);
        //сферическая панорама
        if (urls.size() < 6) {
            panorama = new PLSphericalPanorama();
            Bitmap image = buildImage(basePath + Utils.toMD5(panoramaUrl));
            if (image != null) {
                ((PLSphericalPanorama) panorama).setImage(gl, PLImage.imageWithBitmap(image));
                this.reset();
                this.setPanorama(panorama);
                this.setBlocked(false);
                progressBar.setVisibility(View.GONE);
            } else {
                Toast errorMessage = Toast.makeText(Museum360ViewActivity.this, R.string.could_not_load_panorama, Toast.LENGTH_LONG);
                errorMessage.show();
            }
        }
        //кубическая панорама
        else {
            panorama = new PLCubicPanorama();
            // Media URLs are mapped by position: 0 front, 1 right, 2 back, 3 left, 4 top, 5
            // bottom. Any URLs past the sixth are ignored.
            Bitmap frontImage = buildImage(basePath + Utils.toMD5(urls.get(0)));
            Bitmap rightImage = buildImage(basePath + Utils.toMD5(urls.get(1)));
            Bitmap backImage = buildImage(basePath + Utils.toMD5(urls.get(2)));
            Bitmap leftImage = buildImage(basePath + Utils.toMD5(urls.get(3)));
            Bitmap topImage = buildImage(basePath + Utils.toMD5(urls.get(4)));
            Bitmap bottomImage = buildImage(basePath + Utils.toMD5(urls.get(5)));

            if (frontImage != null && leftImage != null && backImage != null
                    && rightImage != null && topImage != null && bottomImage != null) {
                ((PLCubicPanorama) panorama).setImage(gl, PLImage.imageWithBitmap(frontImage), PLCubeFaceOrientation.PLCubeFaceOrientationFront);
                ((PLCubicPanorama) panorama).setImage(gl, PLImage.imageWithBitmap(leftImage), PLCubeFaceOrientation.PLCubeFaceOrientationLeft);
                ((PLCubicPanorama) panorama).setImage(gl, PLImage.imageWithBitmap(backImage), PLCubeFaceOrientation.PLCubeFaceOrientationBack);
                ((PLCubicPanorama) panorama).setImage(gl, PLImage.imageWithBitmap(rightImage), PLCubeFaceOrientation.PLCubeFaceOrientationRight);
                ((PLCubicPanorama) panorama).setImage(gl, PLImage.imageWithBitmap(topImage), PLCubeFaceOrientation.PLCubeFaceOrientationUp);
                ((PLCubicPanorama) panorama).setImage(gl, PLImage.imageWithBitmap(bottomImage), PLCubeFaceOrientation.PLCubeFaceOrientationDown);
                this.reset();
                this.setPanorama(panorama);
                this.setBlocked(false);
                progressBar.setVisibility(View.GONE);
            } else {
                Toast errorMessage = Toast.makeText(Museum360ViewActivity.this, R.string.could_not_load_panorama, Toast.LENGTH_LONG);
                errorMessage.show();
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down event is passed on to the view as well, and its position is stored as the origin
        // for the next move.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            super.onTouchEvent(event);
            oldX = event.getX();
            oldY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // the panorama is only created once its images are available
            if (panorama != null) {
                // A 32-pixel upward drag gives a pitch step of 10. The limits are checked against
                // the pitch before the step, so one step may pass a limit, after which only moves
                // back are applied.
                float dY = (oldY - event.getY()) / 3.2f;
                if (panorama.getPitch() <= minTop && dY < 0) {
                    dY = 0;
                }
                if (panorama.getPitch() >= maxBottom && dY > 0) {
                    dY = 0;
                }
                // Moves are handled here alone and not passed to the view; yaw subtracts the
                // horizontal delta divided by 3.2, while pitch adds the vertical one.
                panorama.setRotationWith(panorama.getPitch() + dY, panorama.getYaw() - (oldX - event.getX()) / 3.2f);
            }
            oldX = event.getX();
            oldY = event.getY();
        } else
            super.onTouchEvent(event);
        // Every event is reported as consumed.
        return true;
    }

    /**
     * Returns null when the file is absent, is not a regular file, cannot be opened, or cannot be
     * decoded.
     */
    public static Bitmap buildImage(String path) {
        Bitmap image = null;
        int imageWidth;
        int imageHeight;
        File file = new File(path);
        if (file.exists() && file.isFile()) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first pass reads only the dimensions, without allocating pixels.
                opts.inJustDecodeBounds = true;
                FileInputStream boundsStream = new FileInputStream(file);
                BitmapFactory.decodeStream(boundsStream, null, opts);
                Utils.closeStream(boundsStream);
                imageWidth = opts.outWidth;
                imageHeight = opts.outHeight;

                float kw = ((float) imageWidth) / 1024f;
                float kh = ((float) imageHeight) / 1024f;
                float k = Math.max(kw, kh);
                // Scales the longer side to about 1024. A 4096 x 2048 image gives k = 4 and
                // decodes at 1024 x 512, while 1500 x 1000 rounds 1.46 to 1 and decodes at full
                // size; a result of 0 acts as 1.
                opts.inSampleSize = Math.round(k);
                opts.inJustDecodeBounds = false;
                opts.inPurgeable = true;
                FileInputStream imageStream = new FileInputStream(file);
                image = BitmapFactory.decodeStream(imageStream, null, opts);
                Utils.closeStream(imageStream);
            } catch (FileNotFoundException e) {
            }
        }
        return image;
    }
}
