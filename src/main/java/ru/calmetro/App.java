/*
 * Acts as the process-wide Application singleton that holds the app's shared state. That state is
 * the museum catalogue ("universe"), loaded from disk and refreshed from the server, plus a
 * QR-code-to-museum map persisted on disk, lazily cached settings and user/registration info, and
 * in-app billing state. onCreate starts the sharing service and billing setup; a successful setup
 * queries the inventory asynchronously and fills purchasedProducts. Exhibit lookups try the
 * in-memory QR map, then exhibit files on disk, then the server, and write what they get back to
 * disk. initUniverse must have run before findMuseumOnDisk and getExhibitByQRCodeFromDisk, which
 * read the universe field directly rather than through getUniverse. StaticLoader turns download
 * requests into intents for DownloadService.
 */
package ru.calmetro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabException;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

import ru.calmetro.download.DownloadService;
import ru.calmetro.model.Audio;
import ru.calmetro.model.Author;
import ru.calmetro.model.Exhibit;
import ru.calmetro.model.ExhibitObject;
import ru.calmetro.model.Image;
import ru.calmetro.model.Museum;
import ru.calmetro.model.ObjectType;
import ru.calmetro.model.RegistrationInfo;
import ru.calmetro.model.ServerClient;
import ru.calmetro.model.Universe;
import ru.calmetro.model.UserInfo;
import ru.calmetro.model.Video;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.provider.SQLHelper;
import ru.calmetro.service.MetaDownloadService;
import ru.calmetro.sharing.SharingService;
import ru.calmetro.utils.ImageLoader;
import ru.calmetro.utils.StorageUtils;
import ru.calmetro.utils.UniverseUtils;
import ru.calmetro.utils.Utils;

public class App extends Application {
    private static final String TAG = "CalmeTroApp";
    /**
     * Created in onCreate, so getHelper, purchaseMuseum, consumeMuseum and initAvailableProducts
     * all rely on onCreate having run first.
     */
    private OpenIabHelper mHelper;
    public static final int RC_REQUEST = 10001; // arbitrary request code for the purchase dialog
    /**
     * Published by the constructor under the App.class lock; getInstance returns null until the
     * Application object has been constructed.
     */
    private static App instance;
    /**
     * Created lazily by getLoader; constructing it also starts DownloadService.
     */
    private StaticLoader staticLoader;
    private Settings settings;
    //this holds SMART BOX museum IDs
    private String smartboxMuseumId;
    /**
     * Null until getUniverse or initUniverse loads it; it stays null if the disk holds no
     * catalogue and the server gives none.
     */
    private Universe universe;
    /**
     * Maps QR code to museum id. initMapping loads it lazily from disk, and every putMapping
     * writes the whole map back to disk.
     */
    private Map<String, String> qrCodesMapping;
    /**
     * Cached lazily from preferences by getUserInfo; setUserInfo replaces only the in-memory copy.
     */
    private UserInfo info;
    private RegistrationInfo registrationInfo;

    public static final int TYPE_EXHIBIT = 0;
    public static final int TYPE_OBJECT = 1;
    public static final int TYPE_ROOM = 2;
    public static final int TYPE_TOUR = 3;
    /**
     * Set in onCreate, so it is null before the Application is created.
     */
    public static String packageName;

    /**
     * Filled by initAvailableProducts, museum rows first and exhibit rows second. When an exhibit
     * and a museum share an id, the exhibit's sku wins.
     */
    private Map<String, String> availableProducts = new HashMap<String, String>();//mapping museum/exhibit id to sku
    /**
     * Set from a background thread started by initAvailableProducts; getMuseumPrice returns null
     * until that thread has finished.
     */
    private Inventory inventory;
    /**
     * Grows only through mGotInventoryListener here; getPurchasedProducts hands out this same live
     * set, not a copy.
     */
    private Set<String> purchasedProducts = new HashSet<String>();
    private String currentMuseumId;


    /**
     * Locks on the class, as the constructor does, so a caller on another thread sees the
     * published instance.
     */
    public static synchronized App getInstance() {
        return instance;
    }

    /**
     * Static shortcut to the lazily built Settings; it needs the Application to be constructed
     * already.
     */
    public static synchronized Settings settings() {
        return getInstance().getSettings();
    }

    public App() {
        // Logs the caller's stack trace so it is visible where the Application got constructed.
        Log.i(App.class.getSimpleName(), "CalmeTroApp() called from: " + Utils.printStackTrace());
        synchronized (App.class) {
            instance = this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored before anything else so static code can read the package name after onCreate.
        packageName = this.getPackageName();
        startService(new Intent(this, SharingService.class));
        // Map from store name to that store's public key, handed to OpenIabHelper for its billing
        // setup.
        Map<String, String> keystoreKeys = new HashMap<String, String>();
        keystoreKeys.put("com.google.play", "YOUR_GOOGLE_PLAY_PUBLIC_KEY");
        mHelper = new OpenIabHelper(this, keystoreKeys);

        // Setup is asynchronous. On failure the error is only logged, no inventory is queried, and
        // purchasedProducts stays empty.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                if (!result.isSuccess()) {
                    Log.e(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }
                Log.d(TAG, "Setup successful. Querying inventory.");
                // On success the owned SKUs arrive later through mGotInventoryListener, not inside
                // this callback.
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    /**
     * Adds every SKU the user already owns to purchasedProducts. A failed query only logs, so the
     * set keeps whatever it held before.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            } else {
                purchasedProducts.addAll(inventory.getAllOwnedSkus());
            }
        }
    };

    /**
     * Only logs the message; nothing is shown to the user.
     */
    private static void complain(String message) {
        Log.e(TAG, "Complain " + message);
    }


    /**
     * Loads lazily from the storage path. A missing catalogue leaves the field null, so the next
     * call tries the disk again.
     */
    public synchronized Universe getUniverse() {
        if (universe == null) {
            universe = UniverseUtils.loadUniverseFromDisk(StorageUtils.getStoragePath(this));
        }
        return universe;
    }

    public String getSmartBoxMuseumId() {
        return smartboxMuseumId;
    }

    public void setSmartBoxMuseumId(String id) {
        this.smartboxMuseumId = id;
    }

    /**
     * Frees memory by asking ImageLoader to drop cached images.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i(TAG, "ON LOW MEMORY");
        ImageLoader.getInstance().removeImages(10);
    }

    /**
     * Loads the catalogue and brings it up to date. The ServerClient requests run synchronously,
     * so the caller waits for them. With isOffline true it never contacts the server and only
     * reads the disk.
     */
    public synchronized void initUniverse(boolean isOffline) {
        String installId = Utils.getInstallId(this);
        // Starts MetaDownloadService with the load-universe action; it runs independently of the
        // rest of this method.
        Intent intent = new Intent(this, MetaDownloadService.class);
        intent.setAction("load.universe.action");
        this.startService(intent);

        // Moves content from the old directory to the current one if the old directory is still
        // present.
        File file = new File(StorageUtils.getOldContentDirectoryPath(this));
        if (file.exists()) {
            File dst = new File(StorageUtils.getContentDirectoryPath(this));
            try {
                StorageUtils.moveFile(file, dst);
                // The old storage goes only once its content is moved.
                File old = new File(StorageUtils.getOldStoragePath(this));
                StorageUtils.deleteFile(old);
            } catch (IOException e) {
                // On failure the old storage is kept, so the move is tried again on the next call.
                e.printStackTrace();
            }
        }

        // Uses a marker file named after the versionCode in the storage path to detect a new app
        // version. For example, installed version 12 has a file "12"; after an update to 13, the
        // file "13" is missing, so the stored files are wiped and "13" is created.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = String.valueOf(pInfo.versionCode);
            File versionFile = new File(StorageUtils.getStoragePath(this), version);
            if (!versionFile.exists()) {
                // Offline, the wipe is skipped and no marker is created, so the wipe happens on
                // the first online start instead.
                if (!isOffline) {
                    File dir = new File(StorageUtils.getStoragePath(this));
                    if (dir.exists()) {
                        // Deletes only plain files directly in the storage directory;
                        // subdirectories are kept.
                        for (File child : dir.listFiles()) {
                            if (child.isFile())
                                child.delete();
                        }
                    }
                    versionFile.createNewFile();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Reloads after the possible wipe, so a wiped catalogue comes back as null here.
        universe = UniverseUtils.loadUniverseFromDisk(StorageUtils.getStoragePath(this));

        if (!isOffline) {
            // With no catalogue on disk, the request passes a null change stamp, and the server
            // reply is saved as the whole catalogue.
            if (universe == null) {
                try {
                    universe = ServerClient.requestUniverseUpdates(installId, null);
                    if (universe != null) {
                        Utils.saveSupportedLanguagesToPreferences(this, universe.getLanguages());
                        UniverseUtils.writeUniverseToDisk(StorageUtils.getStoragePath(this), universe);
                    }
                } catch (IOException e) {
                    // Every failure is only logged, so universe stays null and the method returns
                    // normally.
                    Log.e(TAG, "Request universe updates error", e);
                } catch (JsonParseException e) {
                    Log.e(TAG, "JSON is malformed", e);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }
            } else {
                // With a catalogue on disk, only the changes since getChanged() are requested and
                // merged into the loaded catalogue.
                Universe newUniverse = null;
                try {
                    newUniverse = ServerClient.requestUniverseUpdates(installId, universe.getChanged());
                } catch (IOException e) {
                    Log.e(TAG, "Update universe error.", e);
                } catch (JsonParseException e) {
                    Log.e(TAG, "JSON is malformed", e);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage(), e);
                }

                // Languages and the disk copy are rewritten only when the server returned
                // something. Otherwise the catalogue loaded from disk stays in use.
                if (newUniverse != null) {
                    universe.updateUniverse(newUniverse);
                    Utils.saveSupportedLanguagesToPreferences(this, universe.getLanguages());
                    UniverseUtils.writeUniverseToDisk(StorageUtils.getStoragePath(this), universe);
                }
            }
        }
    }

    /**
     * Narrows the given set in place to the URLs that are not cached yet, dropping null and empty
     * ones, so the set must be mutable. For example, {a, b, ""} with only a cached becomes {b}.
     */
    public void checkContentExists(Set<String> urls) {
        List<String> temp = new ArrayList<String>();
        for (String url : urls) {
            if (url != null && url.length() != 0) {
                String fileName = StorageUtils.getCached(url, this);
                if (fileName == null) {
                    temp.add(url);
                }
            }
        }
        urls.clear();
        urls.addAll(temp);
    }


    /**
     * Returns null for a code that is not in the map; it never reads exhibit files or contacts the
     * server.
     */
    public String getMuseumIdByQrCode(String qrCode) {
        initMapping();
        Log.d(TAG, "getMuseumIdByQrCode(" + qrCode + ")");
        return qrCodesMapping.get(qrCode);
    }

    /**
     * Scans each museum's exhibit file for the code. In the first museum that holds it, every
     * exhibit's code is added to the map, and that museum's id is returned. Returns null if no
     * museum has the code.
     */
    public String findMuseumOnDisk(String qrCode) {
        Log.d(TAG, "findMuseumOnDisk(" + qrCode + ")");
        String museumId = null;
        Set<ExhibitObject> museumExhibits = null;
        // Reads the field directly, so initUniverse or getUniverse must have loaded the catalogue
        // first.
        for (Museum museum : universe.getMuseums()) {
            museumExhibits = UniverseUtils.loadExhibitObjectFromDisk(StorageUtils.getStoragePath(this), museum.getId(), "", 1);
            if (museumExhibits == null)
                continue;
            for (ExhibitObject object : museumExhibits) {
                if (object.getQrCode().equals(qrCode)) {
                    putMapping(museumExhibits);
                    return museum.getId();
                }
            }
        }
        return museumId;
    }

    /**
     * Looks up the museum id through the QR map, then through the files on disk. When a museum is
     * found, it searches only that museum's exhibits, cached in museumHolder. Only when no museum
     * is known does it ask the server.
     */
    public ExhibitObject getExhibitByQrCode(String qrCode) {
        String museumId = getMuseumIdByQrCode(qrCode);
        if (museumId == null) {
            museumId = findMuseumOnDisk(qrCode);
        }
        Exhibit result = null;
        if (museumId != null) {
            //if the museum of the QR-code is already loaded to disk, just search for the exhibit by qr code in it

            if (museumId.equals(museumHolder.museumId)) {
                // Exhibits whose download failed are not on disk, and nothing is found there.
                if (museumHolder.exhibits != null) {
                    for (ExhibitObject ob : museumHolder.exhibits) {
                        if (ob.getQrCode().equals(qrCode)) {
                            return ob;
                        }
                    }
                }
            } else {
                // On a cache miss it loads the museum into the static holder and recurses once;
                // the second pass takes the branch above. If the code is absent from that museum,
                // the result is null and the server is never asked.
                museumHolder.museumId = museumId;
                museumHolder.exhibits = UniverseUtils.loadExhibitObjectFromDisk(StorageUtils.getStoragePath(this), museumId, "", 1);
                return getExhibitByQrCode(qrCode);
            }
        } else {
            // No local museum knows the code, so the server is asked. A failed request leaves
            // result null and the method returns null.
            String installId = Utils.getInstallId(this);
            try {
                result = ServerClient.requestExhibitByQrCode(installId, qrCode);
            } catch (IOException e) {
                Log.e(TAG, "Request exhibit from server error,", e);
            }
            Log.d(TAG, "Request exhibit from server:" + result);
            if (result != null) {
                //load the museum's exhibits if they are already present on disk
                Set<ExhibitObject> hs = UniverseUtils.loadExhibitObjectFromDisk(StorageUtils.getStoragePath(this), result.getMuseumId(), "", 1);
                // The code-to-museum entry is stored as soon as the server answers, before any
                // exhibit file is written.
                this.putMapping(result.getQrCode(), result.getMuseumId());
                if (hs != null) {
                    Log.d(TAG, "Museum is cached on the disk");
                    // The museum is already on disk, so the new exhibit is added to the loaded
                    // set, which is written out below.
                    hs.add(result);
                } else {
                    Log.d(TAG, "Create new museum on the disk");
                    final Exhibit finalExhibit = result;
                    // No file for the museum yet, so a background thread fetches all of its
                    // exhibits and writes them. In that thread, contains stays true only when no
                    // fetched exhibit has the same QR code; only then is the server's exhibit
                    // appended.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<ExhibitObject> exhibits = ServerClient.requestMuseumExhibits(Utils.getInstallId(App.this.getApplicationContext()), finalExhibit.getMuseumId());
                                boolean contains = true;
                                for (ExhibitObject object : exhibits) {
                                    if (object.getQrCode().equals(finalExhibit.getQrCode())) {
                                        contains = false;
                                        break;
                                    }
                                }
                                if (contains) {
                                    exhibits.add(finalExhibit);
                                }
                                UniverseUtils.writeExhibitsToDisk(StorageUtils.getStoragePath(App.this.getApplicationContext()), finalExhibit.getMuseumId(), exhibits, "");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                }
                try {
                    UniverseUtils.writeExhibitsToDisk(StorageUtils.getStoragePath(this), result.getMuseumId(), hs, "");
                    Log.d(TAG, "Museum content stored to the disk");
                } catch (IOException e) {
                    // A write failure is only logged, and the server's exhibit is still returned.
                    Log.e(TAG, "Write museum content error. Exhibit:" + result, e);
                }
            }
        }
        return result;
    }

    /**
     * Always asks the server first, unlike the QR lookup, and then stores the answer with the same
     * disk-caching steps as getExhibitByQrCode.
     */
    public ExhibitObject getExhibitByAudioGuide(String audioGuideCode, String museumId) {
        ExhibitObject result = null;
        try {
            result = ServerClient.requestExhibitByAudioGuide(Utils.getInstallId(this), audioGuideCode, museumId);
            // The server knows no exhibit for the code: nothing is stored.
            if (result == null) {
                return null;
            }
            final ExhibitObject finalExhibit = result;
            // Loads the set already on disk for the given museum; null means no file exists yet,
            // so the background fetch below is used.
            Set<ExhibitObject> hs = UniverseUtils.loadExhibitObjectFromDisk(StorageUtils.getStoragePath(this), museumId, "", 1);
            if (hs == null) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            List<ExhibitObject> exhibits = ServerClient.requestMuseumExhibits(Utils.getInstallId(App.this.getApplicationContext()), museumId);
                            // Stays true only when the fetched list lacks the exhibit's QR code;
                            // in that case the exhibit is appended before writing.
                            boolean contains = true;
                            for (ExhibitObject object : exhibits) {
                                if (object.getQrCode().equals(finalExhibit.getQrCode())) {
                                    contains = false;
                                    break;
                                }
                            }
                            if (contains) {
                                exhibits.add(finalExhibit);
                            }
                            UniverseUtils.writeExhibitsToDisk(StorageUtils.getStoragePath(App.this.getApplicationContext()), finalExhibit.getMuseumId(), exhibits, "");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            } else {
                hs.add(finalExhibit);
            }
            UniverseUtils.writeExhibitsToDisk(StorageUtils.getStoragePath(this), museumId, hs, "");
            Log.d(TAG, "Museum content stored to the disk");
        } catch (IOException e) {
            Log.e(TAG, "Write museum content error. Exhibit:" + result, e);
        }
        return result;
    }

    /**
     * Disk-only lookup with no network. If the code is not mapped, the exhibits of every museum
     * are merged and searched. On a hit, putMapping records the codes of every exhibit searched,
     * not just the matching museum's.
     */
    public ExhibitObject getExhibitByQRCodeFromDisk(String qrCode) {
        String museumId = getMuseumIdByQrCode(qrCode);
        Set<ExhibitObject> museumExhibits = new LinkedHashSet<ExhibitObject>();
        if (museumId == null) {
            for (Museum museum : universe.getMuseums()) {
                // Museums without an exhibit file are skipped.
                Set<ExhibitObject> exhibs = UniverseUtils.loadExhibitObjectFromDisk(StorageUtils.getStoragePath(this), museum.getId(), "", 1);
                if (exhibs != null)
                    museumExhibits.addAll(exhibs);
            }
        } else {
            museumExhibits = UniverseUtils.loadExhibitObjectFromDisk(StorageUtils.getStoragePath(this), museumId, "", 1);
        }
        if (museumExhibits != null) {
            for (ExhibitObject exhibit : museumExhibits) {
                if (exhibit.getQrCode().equals(qrCode)) {
                    putMapping(museumExhibits);
                    return exhibit;
                }
            }
        }
        return null;
    }

    /**
     * Searches only the given museum's file and skips exhibits that have no audio-guide code. On a
     * hit, that museum's codes are added to the QR map.
     */
    public ExhibitObject getExhibitByAudioGuideCodeFromDisk(String audioGuideCode, String museumId) {
        Set<ExhibitObject> museumExhibits = UniverseUtils.loadExhibitObjectFromDisk(StorageUtils.getStoragePath(this), museumId, "", 1);
        if (museumExhibits != null) {
            for (ExhibitObject exhibit : museumExhibits) {
                if (exhibit.getAudioGuide() != null && exhibit.getAudioGuide().equals(audioGuideCode)) {
                    putMapping(museumExhibits);
                    return exhibit;
                }
            }
        }
        return null;
    }

    /**
     * Collects the media URLs of a museum's exhibits in two queries. The first gets the exhibit
     * ids of the museum; the second gets the media rows of exhibit type whose objectId is among
     * those ids.
     */
    public Set<String> getExhibitMediaUrls(String museumId) {
        Set<String> returnSet = new HashSet<String>();
        Cursor cursor = null, mediaCursor = null;
        try {
            cursor = this.getContentResolver().query(DataProvider.EXHIBIT_URI, new String[]{"_id"}, "museumID = ?", new String[]{museumId}, null);
            List<String> museumExhibitsIds = new ArrayList<String>(cursor.getCount());
            while (cursor.moveToNext()) {
                museumExhibitsIds.add(cursor.getString(0));
            }
            // Builds the objectId condition from the collected ids through Utils.getInClause.
            String whereIn = Utils.getInClause(museumExhibitsIds, "objectId");

            mediaCursor = this.getContentResolver().query(DataProvider.MEDIA_URI, DataProvider.MEDIA_PROJECTION,
                    whereIn + " AND " + SQLHelper.MEDIA_TABLE.getObjectType() + " = ?",
                    new String[]{String.valueOf(ObjectType.TYPE_EXHIBIT.getId())}, null);
            while (mediaCursor.moveToNext()) {
                // Reads the value at index 2 of MEDIA_PROJECTION as the URL; null and empty values
                // are skipped.
                String url = mediaCursor.getString(2);
                if (!TextUtils.isEmpty(url)) {
                    returnSet.add(url);
                }
            }
        } finally {
            // Both cursors are closed even when a query throws; one that was never opened is still
            // null and is skipped.
            if (cursor != null) {
                cursor.close();
            }
            if (mediaCursor != null) {
                mediaCursor.close();
            }
        }
        return returnSet;
    }

    /**
     * Every mapping reader and writer calls this first. A missing or unreadable file on disk gives
     * an empty map instead of null.
     */
    private void initMapping() {
        if (qrCodesMapping == null) {
            qrCodesMapping = UniverseUtils.loadQrCodesMapFromDisk(StorageUtils.getStoragePath(this));
            if (qrCodesMapping == null) {
                qrCodesMapping = new HashMap<String, String>();
            }
        }
    }

    /**
     * Overwrites any museum already stored for the code, then rewrites the whole map to disk. A
     * failed write is logged and only the in-memory map keeps the change.
     */
    public void putMapping(String qrCode, String museumID) {
        initMapping();
        qrCodesMapping.put(qrCode, museumID);
        try {
            UniverseUtils.writeQrCodesMapToDisk(StorageUtils.getStoragePath(this), qrCodesMapping);
        } catch (IOException e) {
            Log.e(TAG, "Write mapping to disk error", e);
        }
    }

    /**
     * Null exhibits are skipped, and the map is written to disk once after all codes are added.
     */
    public void putMapping(Set<ExhibitObject> exhibits) {
        initMapping();
        for (ExhibitObject object : exhibits) {
            if (object != null)
                qrCodesMapping.put(object.getQrCode(), object.getMuseumId());
        }
        try {
            UniverseUtils.writeQrCodesMapToDisk(StorageUtils.getStoragePath(this), qrCodesMapping);
        } catch (IOException e) {
            Log.e(TAG, "Write mapping to disk error", e);
        }
    }

    /**
     * A single-entry cache of the last museum's exhibits, used only by getExhibitByQrCode. It is
     * static, so one entry serves the whole process; exhibits is null when that museum had no file
     * on disk.
     */
    private static class MuseumHolder {
        public String museumId;
        public Set<ExhibitObject> exhibits;
    }

    private static MuseumHolder museumHolder = new MuseumHolder();

    public Set<String> getUserPreferredContent(ExhibitObject object, boolean exhibitsOnly, boolean anyLanguage) {
        // Returns a new set holding only the URLs, without their sizes.
        return new HashSet<String>(getUserPreferredContentWithSize(object, exhibitsOnly, anyLanguage).keySet());
    }

    /**
     * Maps each download URL to its size. Tours give an empty map. With exhibitsOnly only the
     * preview is listed. anyLanguage chooses between every language's audio and video and the
     * user's preferred one. A URL seen twice keeps the size put last.
     */
    public Map<String, Long> getUserPreferredContentWithSize(ExhibitObject object, boolean exhibitsOnly, boolean anyLanguage) {
        Map<String, Long> urls = new HashMap<String, Long>();
        if (object.isTour()) {
            Log.e(TAG, "Skiping tour!!! Remove this after fixed on server side ");
        } else {
            // The preview's size is not known here, so it is recorded as 0.
            urls.put(object.getPreviewUrl(), 0l);
            if (!exhibitsOnly) {
                List<Image> images = object.getImageList();
                for (Image image : images) {
                    urls.put(image.getUrl(), (long) image.getSize());
                }

                if (!anyLanguage) {
                    // Settings picks the audio for the user's preferred language; if none is
                    // chosen, no narration is added.
                    Audio userSpecific = settings().getPrefferedObject(object.getAudios());
                    if (userSpecific != null) {
                        urls.put(userSpecific.getAudioUrl(), (long) userSpecific.getSize());
                    }
                } else {
                    if (object.getAudios() != null) {
                        for (Audio audio : object.getAudios().values()) {
                            urls.put(audio.getAudioUrl(), (long) audio.getSize());
                        }
                    }
                }

                // The 4D audio is added whenever it exists, whatever the language setting.
                Audio _4D = object.getAudio4D();
                if (_4D != null) {
                    urls.put(_4D.getAudioUrl(), (long) _4D.getSize());
                }

                if (!anyLanguage) {
                    // getVideos keeps the preferred video of each language map and skips maps
                    // without one.
                    List<Video> list = getVideos(object.getVideo());
                    for (Video video : list) {
                        urls.put(video.getVideoUrl(), (long) video.getSize());
                    }
                } else {
                    if (object.getVideo() != null) {
                        for (Map<String, Video> languageVideos : object.getVideo()) {
                            for (Video video : languageVideos.values()) {
                                urls.put(video.getVideoUrl(), (long) video.getSize());
                            }
                        }
                    }
                }
            }
        }
        return urls;
    }

    /**
     * Returns a set with at most one URL, the preferred-language audio, or an empty set if no
     * audio is chosen.
     */
    public Set<String> getUserPreferredAudioContent(ExhibitObject object) {
        Set<String> userSpecific = new HashSet<String>();
        Audio audio = settings().getPrefferedObject(object.getAudios());
        if (audio != null) {
            userSpecific.add(audio.getAudioUrl());
        }
        return userSpecific;
    }

    /**
     * Lists the logo, and unless logoOnly, the preferred audio and the panorama content.
     */
    public Set<String> getUserPreferredContent(Museum museum, boolean logoOnly) {
        Set<String> userSpecific = new HashSet<String>();
        String url = museum.getLogoUrl();
        userSpecific.add(url);

        if (!logoOnly) {
            Audio audio = settings().getPrefferedObject(museum.getAudioUrls());
            if (audio != null) {
                userSpecific.add(audio.getAudioUrl());
            }
            List<Museum.Panorama> panoramaList = museum.getPanoramas();
            if (panoramaList != null) {
                for (Museum.Panorama panorama : panoramaList) {

                    // Each panorama contributes its preview URL, or its panorama URL when it has
                    // no preview.
                    if (panorama.getPreview() != null) {
                        userSpecific.add(panorama.getPreview().getUrl());
                    } else {
                        userSpecific.add(panorama.getPanorama_url());
                    }

                    // Image URLs are added only when there are exactly six images. Otherwise the
                    // panorama URL is added, and the set keeps only one copy if it was already
                    // added above.
                    if ((panorama.getPanoramaImages() != null) && (panorama.getPanoramaImages().size() == 6)) {
                        for (Image image : panorama.getPanoramaImages()) {
                            userSpecific.add(image.getUrl());
                        }
                    } else {
                        userSpecific.add(panorama.getPanorama_url());
                    }
                }
            }
        }

        return userSpecific;
    }

    /**
     * Collects the author's images, preferred-language audio, 4D audio and the preferred video of
     * each language.
     */
    public Set<String> getUserPreferredContent(Author author) {
        Set<String> userSpecific = new HashSet<String>();
        List<String> imageUrls = author.getImageUrls();
        userSpecific.addAll(imageUrls);
        String url = settings().getPrefferedString(author.getAudioUrl());
        userSpecific.add(url);
        url = author.getAudio4DUrl();
        userSpecific.add(url);
        List<String> videoUrls = getVideoList(author.getVideo());
        userSpecific.addAll(videoUrls);
        return userSpecific;
    }

    /**
     * Built once from the base context; the lock keeps two threads from creating two instances.
     */
    public synchronized Settings getSettings() {
        if (settings == null) {
            settings = new Settings(getBaseContext());
        }
        return settings;
    }

    /**
     * The first call creates the loader, which also starts DownloadService.
     */
    public StaticLoader getLoader() {
        if (staticLoader == null) {
            staticLoader = new StaticLoader(this);
        }
        return staticLoader;
    }

    /**
     * Names a cached file by the MD5 of its URL inside the content directory, for example
     * "<content dir>/<md5 of url>".
     */
    public String getCachedFileName(String url) {
        return StorageUtils.getContentDirectoryPath(this) + "/" + Utils.toMD5(url);
    }

    /**
     * Returns the list of urls of the preferred video from each language map of the given videos.
     */
    public static ArrayList<String> getVideoList(List<Map<String, Video>> videosByLang) {
        // A null list gives an empty result, and a language map with no preferred entry adds
        // nothing.
        ArrayList<String> videoList = new ArrayList<String>();
        if (videosByLang != null) {
            for (Map<String, Video> byLang : videosByLang) {
                Video prefered = (Video) prefObject(byLang);
                if (prefered != null) {
                    videoList.add(prefered.getVideoUrl());
                }
            }
        }
        return videoList;
    }

    /**
     * Returns the list of the preferred video from each language map of the given videos.
     */
    public static ArrayList<Video> getVideos(List<Map<String, Video>> videosByLang) {
        // Same selection as getVideoList, but it returns the Video objects instead of their URLs.
        ArrayList<Video> list = new ArrayList<Video>();
        if (videosByLang != null) {
            for (Map<String, Video> byLang : videosByLang) {
                Video prefered = (Video) prefObject(byLang);
                if (prefered != null) {
                    list.add(prefered);
                }
            }
        }
        return list;
    }

    /**
     * Returns the string value for the preferred language.
     *
     * @param lang2value language -> value_string entries
     * @return preferred value
     */
    public static String prefString(Map<String, String> lang2value) {
        return settings().getPrefferedString(lang2value);
    }


    /**
     * Returns Object, so callers cast it to the expected type, as getVideoList does with Video.
     */
    public static Object prefObject(Map<String, ?> lang2value) {
        return settings().getPrefferedObject(lang2value);
    }


    /**
     * Read lazily from preferences; setRegistrationInfo changes only the in-memory value.
     */
    public RegistrationInfo getRegistrationInfo() {
        if (registrationInfo == null) {
            registrationInfo = Utils.getRegistrationInfoFromPrefs(this);
        }
        return registrationInfo;
    }

    public void setRegistrationInfo(RegistrationInfo info) {
        this.registrationInfo = info;
    }

    public UserInfo getUserInfo() {
        if (info == null) {
            info = Utils.getUserInfoFromPrefs(this);
        }
        return info;
    }

    public void setUserInfo(UserInfo info) {
        this.info = info;
    }

    public String getSecureKey() {
        // Appends the device IMEI from Utils to a constant prefix.
        return "SECURE_KEY_PLACEHOLDER" + Utils.getIMEI(this);
    }

    public ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }


    public Map<String, String> getAvailableProducts() {
        return availableProducts;
    }

    public Set<String> getPurchasedProducts() {
        return purchasedProducts;
    }

    public OpenIabHelper getHelper() {
        return mHelper;
    }

    /**
     * Looks up the sku for the museum. A null sku means it is not purchasable or
     * initAvailableProducts has not run, and the method returns false. The purchase result arrives
     * through the given listener, tagged with PAYLOAD.
     */
    public boolean purchaseMuseum(Activity context, String museumId, IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener) {
        String sku = availableProducts.get(museumId);
        if (sku != null) {/*
                if museum is purchaseable*/
            try {
                mHelper.launchPurchaseFlow(context, sku, App.RC_REQUEST,
                        mPurchaseFinishedListener, PAYLOAD);
            } catch (Exception e) {
                // Returns true even when launching failed; the user only sees a toast.
                Toast.makeText(this, "Google play is not setup ptoperly", Toast.LENGTH_SHORT).show();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Queries the inventory synchronously and consumes the owned purchase of the museum's sku. It
     * returns true whenever an sku is known, even if nothing was owned or the query failed.
     */
    public boolean consumeMuseum(String museumId) {
        String sku = availableProducts.get(museumId);
        if (sku != null) {/*
                if museum is purchaseable*/
            try {
                // The false argument queries owned purchases only, without SKU details.
                Inventory inventory = mHelper.queryInventory(false, null);
                Purchase sk = inventory.getPurchase(sku);
                if (sk != null) {
                    mHelper.consume(sk);
                }

            } catch (IabException e) {
                e.printStackTrace();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns null when there is no sku, when the inventory has not been loaded yet, or when it
     * has no details for the sku.
     */
    public String getMuseumPrice(String museumId) {
        String sku = availableProducts.get(museumId);
        if (sku != null) {
            if (inventory != null) {
                SkuDetails details = inventory.getSkuDetails(sku);
                if (details != null) {
                    return details.getPrice();
                }
            }
        }
        return null;
    }

    /**
     * Attached to each purchase flow and compared by verifyDeveloperPayload.
     */
    private static final String PAYLOAD = "nwpayload!!!@#@#";

    /**
     * Accepts only a purchase whose payload equals PAYLOAD exactly; a null payload fails.
     */
    static public boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        return PAYLOAD.equals(payload);
    }

    /**
     * Fills availableProducts from the museum and exhibit tables, skipping rows with a null sku.
     * It then starts a background thread that queries inventory details for every sku and stores
     * the result through setInventory.
     */
    public void initAvailableProducts() {
        Cursor museums = null;
        Cursor exhibits = null;
        try {
            museums = this.getContentResolver().query(DataProvider.MUSEUM_URI,
                    new String[]{SQLHelper.MUSEUMS_TABLE.getId(), SQLHelper.MUSEUMS_TABLE.getSku()}, null, null, null);
            exhibits = this.getContentResolver().query(DataProvider.EXHIBIT_URI,
                    new String[]{SQLHelper.EXHIBITS_TABLE.getId(), SQLHelper.EXHIBITS_TABLE.getSku()}, null, null, null);
            while (museums.moveToNext()) {
                if (museums.getString(1) != null)
                    availableProducts.put(museums.getString(0), museums.getString(1));
            }
            while (exhibits.moveToNext()) {
                if (exhibits.getString(1) != null)
                    availableProducts.put(exhibits.getString(0), exhibits.getString(1));
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The sku list is copied from availableProducts when the thread runs.
                        // Passing true asks for SKU details, which getMuseumPrice later needs.
                        Inventory inv = mHelper.queryInventory(true, new ArrayList<String>(availableProducts.values()));
                        App.this.setInventory(inv);
                    } catch (IabException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } finally {
            // Both cursors are closed even if a query or the loop throws.
            if (museums != null)
                museums.close();
            if (exhibits != null)
                exhibits.close();
        }
    }

    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    /**
     * Turns download commands into intents for DownloadService. Each museum command carries an
     * action and the museum id under the "museum" extra.
     */
    public static class StaticLoader {
        private final Context context;

        public StaticLoader(Context context) {
            this.context = context;
            Intent intent = new Intent(context, DownloadService.class);
            // Starts the service with no extras when the loader is constructed.
            context.startService(intent);
        }

        public void loadContent(Collection<String> content, boolean now, int notificationId) {
            // Copies the collection into an ArrayList, because the intent extra needs one.
            ArrayList<String> url = new ArrayList<String>(content);
            Intent intent = new Intent(context, DownloadService.class);
            intent.putStringArrayListExtra("url", url);
            intent.putExtra("now", now);
            // The extra keys must match what DownloadService reads, spelled exactly as here.
            intent.putExtra("notificaitonId", notificationId);
            context.startService(intent);
        }

        public void remove(Set<String> externalContent) {
            //no-op
        }

        public void discardLoading(Collection<String> urls) {
            //no-op
        }

        public void submitMuseum(String museumId) {
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction("submit_museum");
            intent.putExtra("museum", museumId);
            context.startService(intent);
        }

        public void requestRemoteNotification(String museumId) {
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction("request_remote");
            intent.putExtra("museum", museumId);
            context.startService(intent);
        }

        public void removeRemoteNotification(String museumId) {
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction("remove_remote");
            intent.putExtra("museum", museumId);
            context.startService(intent);
        }

        public void discardLoading(String museumId) {
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction("discard_loading");
            intent.putExtra("museum", museumId);
            context.startService(intent);
        }

        /**
         * Returns nothing; it only sends the isLoading action to the service.
         */
        public void isLoading(String museumId) {
            Intent intent = new Intent(context, DownloadService.class);
            intent.setAction("isLoading");
            intent.putExtra("museum", museumId);
            context.startService(intent);
        }
    }

    public String getCurrentMuseumId() {
        return currentMuseumId;
    }

    public void setCurrentMuseumId(String currentMuseumId) {
        this.currentMuseumId = currentMuseumId;
    }

}
