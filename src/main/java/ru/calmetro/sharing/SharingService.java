/*
 * Posts queued share messages to VK, Facebook and Twitter, then uploads queued scan statistics,
 * with all work running one job at a time on a background executor. Each start rebuilds the three
 * network clients and checks connectivity. When offline, it registers a connectivity receiver that
 * repeats the posting once a network appears. When online, messages are popped from disk, filtered
 * by the intent's delete extras and posted to each network that has a valid session. Anything
 * still unsent is written back to disk, and SharingActivity is opened for any network that needs a
 * login.
 */
package ru.calmetro.sharing;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.calmetro.model.Image;
import ru.calmetro.model.Scans;
import ru.calmetro.model.ServerClient;
import ru.calmetro.model.SharingMessage;
import ru.calmetro.sharing.fb.Facebook;
import ru.calmetro.sharing.fb.SessionStore;
import ru.calmetro.sharing.twitter.Twitter;
import ru.calmetro.sharing.vk.Vkontakte;
import ru.calmetro.utils.StatisticUtils;
import ru.calmetro.utils.StorageUtils;
import ru.calmetro.utils.Utils;

import twitter4j.StatusUpdate;

public class SharingService extends Service {

    public static final String TAG = "SharingService";

    private ConnectivityManager connectivityManager;
    private Facebook facebook;
    private Twitter twitter;
    private Vkontakte vkontakte;
    private String sharingDirectory;
    private NetworkStateReceiver networkStateReceiver;
    /**
     * Static and single-threaded, so start jobs and receiver jobs run strictly one after another,
     * even across service instances; the network clients set in process are used only from this
     * thread.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Read from the executor thread and from the receiver on the main thread alike.
        connectivityManager = (ConnectivityManager)
                getSystemService(Service.CONNECTIVITY_SERVICE);
        sharingDirectory = StorageUtils.getSharingDirectoryPath(this);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Posting does network and disk I/O, so it is kept off the main thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                process(intent);
            }
        });
        // A restarted sticky service may get a null intent, which postMessages accepts.
        return START_STICKY;
    }

    private void process(Intent intent){
        // Clients are rebuilt on every start, so a session logged in through SharingActivity since
        // the last run is picked up.
        facebook = new Facebook("FACEBOOK_APP_ID");
        SessionStore.restore(facebook, this);
        vkontakte = new Vkontakte(this);
        twitter = new Twitter(this);
        if (!isNetworkConnected()) {
            // The null check keeps repeated offline starts from registering a second receiver; the
            // service stays running until a connectivity change lets it post.
            if (networkStateReceiver == null) {
                networkStateReceiver = new NetworkStateReceiver();
                registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } else {
            // postMessages may already have called terminateService; statistics are still sent
            // afterwards.
            postMessages(intent);
            postStatistics();
            terminateService();
        }
    }

    private void postMessages(Intent serviceIntent) {
        try {
            // Files are deleted as they are read, so any message that is not written back below is
            // lost.
            List<SharingMessage> messages = SharingUtils.popMessagesFromDisk(sharingDirectory,true);
            if (serviceIntent != null) {
                Iterator<SharingMessage> iterator = messages.iterator();
                while (iterator.hasNext()) {
                    SharingMessage message = iterator.next();
                    // A delete extra drops the whole message, even one that also targets another
                    // network, and because its file is already gone it is dropped for good.
                    if (serviceIntent.hasExtra("delete_vk") && message.isToVkontakte()) {
                        iterator.remove();
                    } else if (serviceIntent.hasExtra("delete_fb") && message.isToFacebook()) {
                        iterator.remove();
                    } else if (serviceIntent.hasExtra("delete_tw") && message.isToTwitter()) {
                        iterator.remove();
                    }
                }
            }
            // A network is tried only when some message targets it and its session is valid; each
            // successful post clears that network's flag on the message.
            if (hasVkMessages(messages) && vkontakte.isSessionValid()) {
                postMessagesToVK(messages);
            }
            if (hasFbMessages(messages) && facebook.isSessionValid()) {
                postMessagesToFB(messages);
            }
            if (hasTwitterMessages(messages) && twitter.isSessionValid()) {
                postMessagesToTW(messages);
            }
            // Example: a message for VK and Facebook whose VK post succeeded while the Facebook
            // session was invalid keeps only its Facebook flag, so it is written back and a
            // Facebook login is requested.
            List<SharingMessage> notSharedMessages = getNotSharedMessages(messages);
            if (notSharedMessages.isEmpty()) {
                terminateService();
            } else {
                SharingUtils.flushMessagesToDisk(notSharedMessages, sharingDirectory);
                boolean toVK = hasVkMessages(notSharedMessages);
                boolean toFB = hasFbMessages(notSharedMessages);
                boolean toTW = hasTwitterMessages(notSharedMessages);
                // If every remaining network has a valid session, so the posts themselves failed,
                // no login screen opens and the messages wait on disk for a later run.
                loginToNetworks(toVK, toFB, toTW);
            }
        } catch (FileNotFoundException ex) {
            Log.e(TAG,"Message file is not found",ex);
        } catch (IOException ex) {
            Log.e(TAG,"Flush messages to disk error.",ex);
        }
    }

    private void postStatistics() {
        Scans scans = null;
        try {
            // Popping removes the scans from disk, so on failure they are added back to be retried
            // on a later run.
            scans = StatisticUtils.popScansFromDisk(StorageUtils.getStoragePath(this));
            if (scans != null) {
                boolean success = ServerClient.postScansStatistic(scans);
                if (!success) {
                    StatisticUtils.addScan(this, scans);
                }
            }
        } catch (FileNotFoundException ex) {
            Log.e(TAG,"Statistics file is not found.",ex);
        } catch (IOException ex) {
            Log.e(TAG,"Statistics is not sent.",ex);
            StatisticUtils.addScan(this, scans);
        }
    }

    private List<SharingMessage> getNotSharedMessages(List<SharingMessage> messages) {
        List<SharingMessage> result = new ArrayList<>();
        for (SharingMessage message : messages) {
            // Posting clears a network's flag on success, so any flag still set means that network
            // has not yet received the message.
            if (message.isToVkontakte() || message.isToFacebook() || message.isToTwitter()) {
                result.add(message);
            }
        }
        return result;
    }

    private void postMessagesToVK(List<SharingMessage> messages) {
        for (SharingMessage message : messages) {
            if (message.isToVkontakte()) {
                String wallComment = SharingUtils.buildVkWallPost(message);
                File imageFile = getImageFile(message);
                Log.d(TAG,"Image file: " + (imageFile != null ? imageFile.getPath() : "image is missing"));
                // The link is the exhibit's QR code with "/image" appended; a location is passed
                // only when a museum is set.
                boolean success = vkontakte.postToWall(wallComment,
                        Utils.getQrCode(this, message.getExhibit()) + "/image",
                        message.getMuseum() != null ? Utils.getMuseumLocation(this, message.getMuseum()) : null,
                        imageFile);
                // The flag stays set only on failure, so getNotSharedMessages keeps the message
                // for a retry.
                message.setToVkontakte(!success);
            }
        }
    }

    private void postMessagesToFB(List<SharingMessage> messages) {
        for (SharingMessage message : messages) {
            if (message.isToFacebook()) {
                // Only FileNotFoundException and IOException mark the post as failed.
                boolean success = true;
                File imageFile = getImageFile(message);
                Bundle parameters = SharingUtils.buildFbWallPost(message,imageFile);
                try {
                    String request = facebook.request("me/feed", parameters, "POST");
                    Log.d(TAG,"Facebook response:" + request);
                } catch (FileNotFoundException ex) {
                    success = false;
                    Log.e(TAG,"File not found.", ex);
                } catch (MalformedURLException ex) {
                    Log.e(TAG,"Wrong URL", ex);
                } catch (IOException ex) {
                    success = false;
                    Log.e(TAG,"Open url error." ,ex);
                }
                message.setToFacebook(!success);
            }
        }
    }

    private void postMessagesToTW(List<SharingMessage> messages) {
        for (SharingMessage message : messages) {
            if (message.isToTwitter()) {
                File imageFile = getImageFile(message);
                StatusUpdate status = SharingUtils.buildTweet(this, message, imageFile);
                boolean success = twitter.sendTweet(status);
                message.setToTwitter(!success);
            }
        }
    }

    private File getImageFile(SharingMessage message){
        // Candidates are the exhibit's images in order, each looked up in the content directory
        // under the Utils.toMD5 of its URL, stopping at the first that exists. When none exists,
        // the last candidate path is returned anyway, and null only when the exhibit has no
        // images.
        List<Image> images = Utils.getExhibitImages(this, message.getExhibit());
        String imagePath = StorageUtils.getContentDirectoryPath(this);
        File imageFile = null;
        for (Image image : images) {
            imageFile = new File(imagePath + File.separator + Utils.toMD5(image.getUrl()));
            if (imageFile.isFile()) {
                break;
            }
        }
        return imageFile;
    }

    private boolean loginToNetworks(boolean vk, boolean fb, boolean tw) {
        boolean needLogin = false;
        // One activity launch covers every network that needs a login; FLAG_ACTIVITY_NEW_TASK is
        // needed because the activity is started from a Service context.
        Intent intent = new Intent(this, SharingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A network gets a login extra only when it has pending messages and its session is
        // invalid.
        if (!vkontakte.isSessionValid() && vk) {
            intent.putExtra("loginToVK", true);
            needLogin = true;
        }
        if (!facebook.isSessionValid() && fb) {
            intent.putExtra("loginToFB", true);
            needLogin = true;
        }
        if (!twitter.isSessionValid() && tw) {
            intent.putExtra("loginToTW", true);
            needLogin = true;
        }
        if (needLogin) {
            startActivity(intent);
            terminateService();
        }
        // Returns whether SharingActivity was opened, in which case the service has already been
        // asked to stop.
        return needLogin;
    }

    private boolean hasVkMessages(List<SharingMessage> messages) {
        // Stops at the first match; an empty list gives false, as in the two checks below.
        boolean result = false;
        for (SharingMessage message : messages) {
            if (message.isToVkontakte()) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean hasFbMessages(List<SharingMessage> messages) {
        boolean result = false;
        for (SharingMessage message : messages) {
            if (message.isToFacebook()) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean hasTwitterMessages(List<SharingMessage> messages) {
        boolean result = false;
        for (SharingMessage message : messages) {
            if (message.isToTwitter()) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean isNetworkConnected() {
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // There is no active network info when the device has no network at all.
        return netInfo != null && netInfo.isConnected();
    }

    private void terminateService() {
        List<SharingMessage> messages = null;
        try {
            // A peek with delete set to false, so pending messages stay on disk.
            messages = SharingUtils.popMessagesFromDisk(sharingDirectory,false);
        } catch (FileNotFoundException ex) {
            Log.e(TAG,"Message file is not found",ex);
        }
        // Only looks: the scans stay on disk for postStatistics.
        Scans scans = StatisticUtils.loadScansFromDisk(StorageUtils.getStoragePath(this));
        // The receiver stays registered while messages or scans are pending, so a later
        // connectivity change can still post them; a failed peek counts as no messages.
        if ((messages == null || messages.isEmpty()) && scans == null && networkStateReceiver != null) {
            unregisterReceiver(networkStateReceiver);
            networkStateReceiver = null;
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Unregisters whatever is still registered, pending work or not, since the receiver cannot
        // outlive the service.
        if (networkStateReceiver != null) {
            unregisterReceiver(networkStateReceiver);
            networkStateReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Registered only while offline. onReceive runs on the main thread, so the posting is handed
     * to the executor thread, which does all the service's work in turn.
     */
    class NetworkStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Broadcasts that report no connection are ignored. Unlike process, this job does not
            // itself call terminateService after statistics, although postMessages may.
            if (isNetworkConnected()) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        postMessages(intent);
                        postStatistics();
                    }
                });
            }
        }
    }
}
