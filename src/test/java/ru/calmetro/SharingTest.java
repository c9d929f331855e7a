/*
 * Covers posting to social networks. A message sent from SharingActivity is queued as a file in
 * the sharing directory; SharingService reads that queue, asks for any missing sign-ins through a
 * second SharingActivity, and posts once signed in. Tests also write the queue directly with
 * flushMessagesToDisk and read it back with popMessagesFromDisk, and they check posts through vk
 * or through log lines under each network's tag. Scan statistics sent through StatisticUtils are
 * checked as they reach the server.
 */
package ru.calmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import ru.calmetro.isaak.R;
import ru.calmetro.model.SharingMessage;
import ru.calmetro.sharing.SharingActivity;
import ru.calmetro.sharing.SharingService;
import ru.calmetro.sharing.SharingUtils;
import ru.calmetro.sharing.twitter.Twitter;
import ru.calmetro.utils.StatisticUtils;
import ru.calmetro.utils.StorageUtils;
import ru.calmetro.utils.Utils;

public class SharingTest extends AppTestBase {

    @Test
    public void queuedMessageIsPostedAfterSigningInToTheChosenNetworks() throws Exception {
        // Collected from here on, so anything thrown while the service and the screens run fails
        // the test at the end.
        List<Throwable> crashes = catchCrashes();
        launchToMuseumList();
        SharingActivity share = open(SharingActivity.class,
                new Intent().putExtra("exhibit", "2422").putExtra("museum", "129"));
        ((EditText) share.findViewById(R.id.sharingMessageText)).setText("Look at this iconostasis");
        ((ToggleButton) share.findViewById(R.id.toggleFB)).setChecked(true);
        ((ToggleButton) share.findViewById(R.id.toggleTwitter)).setChecked(true);
        ((ToggleButton) share.findViewById(R.id.toggleVK)).setChecked(true);
        share.findViewById(R.id.share_send).performClick();
        // The toast appears at once on send, while posting happens later in the service.
        assertEquals(context.getString(R.string.shareMessageAddedToQueue), ShadowToast.getTextOfLatestToast());

        // The service finds no sessions, asks for the sign-ins, then posts once signed in.
        SharingActivity login = until(() -> host.getLast() != share && host.getLast() instanceof SharingActivity
                ? (SharingActivity) host.getLast() : null);
        // One sign-in screen carries all three flags, one for each chosen network.
        assertTrue(login.getIntent().getBooleanExtra("loginToFB", false));
        assertTrue(login.getIntent().getBooleanExtra("loginToTW", false));
        assertTrue(login.getIntent().getBooleanExtra("loginToVK", false));
        // Matched with endsWith because the VK post may put other text before the user's words.
        until(() -> vk.getPosts().stream().anyMatch(post -> post.endsWith("Look at this iconostasis")));
        String queue = StorageUtils.getSharingDirectoryPath(context);
        // Waits for the sign-in screen to close and for the queue on disk to be empty, which means
        // every queued message was handled.
        until(() -> login.isFinishing() && SharingUtils.popMessagesFromDisk(queue, false).isEmpty());
        // A new Twitter object sees a valid session, so the sign-in lasts beyond the screen that
        // made it.
        assertTrue(new Twitter(context).isSessionValid());
        // The sign-in screen, which has no exhibit, loads no image for one.
        assertEquals(List.of(), crashes);
    }

    @Test
    public void aVkSignInAskedForAgainWhileSignedInEndsAsTheFirstDid() throws Exception {
        launchToMuseumList();
        // Opened with only loginToVK; the screen signs in and finishes by itself.
        SharingActivity first = open(SharingActivity.class, new Intent().putExtra("loginToVK", true));
        until(first::isFinishing);
        // A second VK sign-in while already signed in must also finish rather than stay open.
        SharingActivity again = open(SharingActivity.class, new Intent().putExtra("loginToVK", true));
        until(again::isFinishing);
    }

    @Test
    public void givingUpTwoNetworksDropsTheirMessageAndKeepsTheOthersWithTheExhibitsImage() throws Exception {
        launchToMuseumList();
        loadExhibits("129");
        String queue = StorageUtils.getSharingDirectoryPath(context);
        // "Drop me" goes only to Facebook and Twitter, and "Keep me" only to VK.
        SharingUtils.flushMessagesToDisk(List.of(message("Drop me", false, true, true),
                message("Keep me", true, false, false)), queue);
        // delete_fb and delete_tw make the service give up those two networks, so the message
        // meant only for them has nowhere left to go.
        context.startService(new Intent(context, SharingService.class)
                .putExtra("delete_fb", true).putExtra("delete_tw", true));
        until(() -> vk.getPosts().stream().anyMatch(post -> post.contains("Keep me")));
        // Neither the Facebook log nor the Twitter log ever mentions the dropped text.
        assertTrue(ShadowLog.getLogsForTag("Facebook").stream().noneMatch(log -> log.msg.contains("Drop me")));
        assertTrue(ShadowLog.getLogsForTag("Twitter").stream().noneMatch(log -> log.msg.contains("Drop me")));
        // The post goes with one of exhibit 2422's images.
        String image = Utils.toMD5(System.getProperty("calmetro.server") + "/media/129/exhibit2.png");
        // The SharingService log line ends with the MD5 of exhibit2.png's URL, the same naming the
        // downloaded content files use.
        assertTrue(ShadowLog.getLogsForTag(SharingService.TAG).stream().anyMatch(log -> log.msg.endsWith(image)));
    }

    @Test
    public void aHalfWrittenQueueFileKeepsNoOtherMessageFromBeingRead() throws Exception {
        String queue = StorageUtils.getSharingDirectoryPath(context);
        SharingUtils.flushMessagesToDisk(List.of(message("Readable", true, false, false)), queue);
        // A file cut off in the middle of its JSON sits beside the good one; reading has to skip
        // it and still return the other.
        Files.write(new File(queue, "9999999999999").toPath(), "{\"userMessage\": \"Half".getBytes());

        List<SharingMessage> popped = SharingUtils.popMessagesFromDisk(queue, true);
        assertEquals(1, popped.size());
        assertEquals("Readable", popped.get(0).getUserMessage());
    }

    /**
     * Builds a queued message for exhibit "2422" of museum "129", flagged for the chosen networks.
     */
    private static SharingMessage message(String text, boolean toVk, boolean toFacebook, boolean toTwitter) {
        SharingMessage message = new SharingMessage();
        message.setUserMessage(text);
        message.setToVkontakte(toVk);
        message.setToFacebook(toFacebook);
        message.setToTwitter(toTwitter);
        message.setExhibit("2422");
        message.setMuseum("129");
        return message;
    }

    @Test
    public void scanStatisticsGoToTheServer() throws Exception {
        launchToMuseumList();
        // Sends one scan of "QR-2425" at a fixed time for install "install-1".
        StatisticUtils.postScan(context, "install-1", "QR-2425", 1700000300000L);
        // Picks this install's call out of all the statistics calls, since the app may send scans
        // of its own.
        JsonObject sent = until(() -> server.getScans().stream()
                .filter(s -> "install-1".equals(s.get("install_id").getAsString())).findFirst().orElse(null));
        // The scans array holds objects that map a code to its time, sent as a string.
        assertEquals("1700000300000", sent.getAsJsonArray("scans").get(0).getAsJsonObject().get("QR-2425").getAsString());
    }
}
