/*
 * Drives the museum download flow end to end against the content server. The tests cover files
 * landing in the content directory under MD5-of-url names, the downloading state after a museum is
 * reopened mid-download, the progress dialog closing after a language change, error broadcasts for
 * an unreachable file, and the no-network alert. holdMedia(true) keeps media transfers open so a
 * test can act during a download, and endRun releases it again.
 */
package ru.calmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.calmetro.download.DownloadService;
import ru.calmetro.isaak.R;
import ru.calmetro.museum.MuseumActivity;
import ru.calmetro.utils.ProgressHUD;
import ru.calmetro.utils.StorageUtils;
import ru.calmetro.utils.Utils;

public class DownloadTest extends AppTestBase {

    private MuseumActivity openMuseum(String id) throws Exception {
        MuseumActivity museum = open(MuseumActivity.class, new Intent().putExtra("museum", id));
        // Ready means the download button has its listener and the explore layout is visible.
        until(() -> museum.findViewById(R.id.download).hasOnClickListeners()
                && museum.findViewById(R.id.museum_explore_layout).getVisibility() == View.VISIBLE);
        // Each test starts from a museum that is not yet downloaded.
        assertEquals(context.getString(R.string.download), downloadText(museum));
        return museum;
    }

    private static String downloadText(MuseumActivity museum) {
        return ((TextView) museum.findViewById(R.id.download_text)).getText().toString();
    }

    @Test
    public void downloadFetchesTheMuseumsMediaToTheStorageFolder() throws Exception {
        launchToMuseumList();
        loadExhibits("129");
        MuseumActivity museum = openMuseum("129");

        museum.findViewById(R.id.download).performClick();
        // The button's text turning into the delete string marks the download as finished.
        until(() -> downloadText(museum).equals(context.getString(R.string.delete)));

        // Cached names are the MD5 of the full url, so the server base read from the
        // calmetro.server property is part of every hash.
        String media = System.getProperty("calmetro.server") + "/media/129/";
        File file = new File(StorageUtils.getContentDirectoryPath(context), Utils.toMD5(media + "audio_en.wav"));
        // A file that was only partly written would have a different length.
        assertEquals(8044, file.length());
        // Every file the exhibits name, one audio in the chosen language.
        for (String name : new String[]{"exhibit.png", "exhibit2.png", "audio4d.wav", "video.mp4"}) {
            assertTrue(name, new File(StorageUtils.getContentDirectoryPath(context), Utils.toMD5(media + name)).isFile());
        }
    }

    @Test
    public void museumReopenedDuringItsDownloadShowsItRunning() throws Exception {
        launchToMuseumList();
        loadExhibits("130");
        server.holdMedia(true);
        MuseumActivity museum = openMuseum("130");
        // AtomicBoolean because the receiver and the until check share the flag.
        AtomicBoolean started = new AtomicBoolean();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Once set, the flag stays set; starts for other museums are ignored.
                started.set(started.get() || "130".equals(intent.getStringExtra("museum")));
            }
        }, new IntentFilter(DownloadService.LOAD_START_ACTION));
        museum.findViewById(R.id.download).performClick();
        until(started::get);
        // Closing the screen while media is held means the reopened screen can only learn of the
        // download from the running download itself.
        museum.finish();

        MuseumActivity reopened = open(MuseumActivity.class, new Intent().putExtra("museum", "130"));
        // The downloading text on the new screen shows that it found the running download.
        until(() -> downloadText(reopened).equals(context.getString(R.string.downloading)));
    }

    @Test
    public void theDownloadsDialogGoesWhenItEndsAfterTheScreenIsSetUpAgain() throws Exception {
        launchToMuseumList();
        loadExhibits("130");
        server.holdMedia(true);
        MuseumActivity museum = openMuseum("130");
        museum.findViewById(R.id.download).performClick();
        // Exactly one ProgressHUD showing; a setup repeated by the language change must not leave
        // a second one behind.
        until(() -> progressShown() == 1);

        // A new language sets the screen up again during the download.
        context.sendBroadcast(new Intent("change_language"));
        // Its end dismisses the one dialog the screen shows.
        server.holdMedia(false);
        // None showing after the hold is lifted, so the dialog that was shown is the one
        // dismissed.
        until(() -> progressShown() == 0);
    }

    private static long progressShown() {
        // Counts the dialogs shown in this test that are ProgressHUDs still showing.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressHUD && d.isShowing()).count();
    }

    @Test
    public void aFileThatCannotBeFetchedIsReportedAndTriedAgainWhenAskedAgain() throws Exception {
        launchToMuseumList();
        List<Integer> errors = new CopyOnWriteArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                errors.add(intent.getIntExtra(DownloadService.ERROR_CODE_EXTRA, -1));
            }
        }, new IntentFilter(DownloadService.ERROR_ACTION));
        int closedPort;
        // Binding port 0 picks a free port; closing the socket leaves a port nothing listens on,
        // so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        List<String> refused = List.of("http://127.0.0.1:" + closedPort + "/media/none.png");

        App.getInstance().getLoader().loadContent(refused, true, 0);
        until(() -> !errors.isEmpty());
        // Exactly one error, carrying ERROR_MAX_POSSIBLE_ATTEMPTS; -1 would mean the extra was
        // missing.
        assertEquals(List.of(DownloadService.ERROR_MAX_POSSIBLE_ATTEMPTS), errors);
        App.getInstance().getLoader().loadContent(refused, true, 0);
        // A second request is reported again, so a failed file is not remembered as given up for
        // good.
        until(() -> errors.size() == 2);
    }

    @Test
    public void downloadWithoutConnectionShowsTheMessageOnTheOpenScreen() throws Exception {
        launchToMuseumList();
        // Offline is set only after launch, so the museum list has already loaded.
        setOnline(false);

        App.getInstance().getLoader().submitMuseum("129");
        // The alert appears on whichever screen is open, here the museum list.
        AlertDialog dialog = until(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(context.getString(R.string.no_network_connection),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }
}
