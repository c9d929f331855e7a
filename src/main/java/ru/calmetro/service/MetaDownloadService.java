/*
 * Downloads museum and exhibit data from the server and stores it in the app's content provider
 * tables, with some of it also written to files on storage. onHandleIntent chooses a branch from
 * the intent action. The universe branch refreshes the stored change marker, replaces the received
 * museums through updateMuseums and insertMuseums, and merges the reply into the universe that App
 * holds before writing it to disk. The exhibits branch runs updateExhibits four times for one
 * museum (rooms, exhibits, objects, tours), then writes fixed map points and notifies observers.
 * All row builders share the column layout of getMediaToInsert and getStringsToInsert, and media
 * groups take their ids from the static counter behind newGroupId.
 */
package ru.calmetro.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.calmetro.App;
import ru.calmetro.model.ExhibitObject;
import ru.calmetro.model.ExhibitType;
import ru.calmetro.model.Image;
import ru.calmetro.model.MediaContainer;
import ru.calmetro.model.MediaTypes;
import ru.calmetro.model.Museum;
import ru.calmetro.model.ObjectType;
import ru.calmetro.model.ServerClient;
import ru.calmetro.model.StringTypes;
import ru.calmetro.model.Universe;
import ru.calmetro.model.Video;
import ru.calmetro.model.WorkTime;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.provider.SQLHelper;
import ru.calmetro.utils.Mapper;
import ru.calmetro.utils.StorageUtils;
import ru.calmetro.utils.UniverseUtils;
import ru.calmetro.utils.Utils;

/**
 * As an IntentService it handles each intent on one background worker thread, one intent after
 * another, so the two branches never run at the same time within one service instance.
 */
public class MetaDownloadService extends IntentService {

    /**
     * Refreshes the universe marker, the museum rows and the universe file; this branch reads no
     * extras from the intent.
     */
    public static final String UNIVERSE_ACTION = "load.universe.action";
    /**
     * Loads rooms, exhibits, objects and tours for the museum whose id is in the "museum" string
     * extra.
     */
    public static final String EXHIBITS_ACTION = "load.exhibits.action";

    public static final String LOAD_MAPS_ACTION = "load.maps.action";

    /**
     * The name passed to the superclass names the worker thread.
     */
    public MetaDownloadService() {
        super("MetaDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The install id is sent with every server request in both branches.
        String installId = Utils.getInstallId(this);
        // Only IOException is caught. A failing request ends the branch at that point, any writes
        // already made stay in place, and initAvailableProducts is not called for that intent.
        try {
            if (UNIVERSE_ACTION.equals(intent.getAction())) {
                // The stored marker, or "0" when none is stored, is passed to the server with the
                // request.
                String lastUniverseChange = getLastUniverseChange();
                Universe universe = ServerClient.requestUniverseUpdates(installId, lastUniverseChange);
                // Every universe row is deleted before the new marker goes in, so the table holds
                // only the marker from this reply, and the next request sends that one.
                getContentResolver().delete(DataProvider.UNIVERSE_URI, null, null);
                ContentValues universeChanged = new ContentValues();
                universeChanged.put("changed", universe.getChanged());
                getContentResolver().insert(DataProvider.UNIVERSE_URI, universeChanged);

                updateMuseums(universe.getMuseums());
                // App.getUniverse reads the universe file; an update is merged into what it holds.
                Universe stored = App.getInstance().getUniverse();
                // When App holds no universe, the received universe is written as the whole file
                // content; otherwise the merged stored copy is written.
                if (stored != null) {
                    stored.updateUniverse(universe);
                }
                UniverseUtils.writeUniverseToDisk(StorageUtils.getStoragePath(this), stored != null ? stored : universe);
                // Runs last in the branch, after the museum rows and the universe file have been
                // written.
                App.getInstance().initAvailableProducts();

            } else if (EXHIBITS_ACTION.equals(intent.getAction())) {
                // getStringExtra returns null when the extra is absent, and that value is then
                // used as the museum id everywhere below.
                String museumId = intent.getStringExtra("museum");
                Log.i("META", "Load exhibits for " + museumId);
                // Zero when no change time is stored for this museum. The same value goes to the
                // rooms, exhibits and objects requests and is recorded after each of them.
                long lastChange = getLastExhibtisDownloadTime(this, museumId);
                // The start of this load, in seconds as the server's change times, is stored with
                // the last list, once every request has answered.
                long loadTime = System.currentTimeMillis() / 1000;
                // Rooms go first. updateExhibits stores each room's child ids as links, in the
                // order the server lists them.
                List<ExhibitObject> rooms = ServerClient.requestMuseumRooms(installId, museumId, lastChange);
                updateExhibits(this, museumId, rooms, ExhibitType.TYPE_ROOM, lastChange);

                List<ExhibitObject> exhibits = ServerClient.requestMuseumExhibits(installId, museumId, lastChange);
                updateExhibits(this, museumId, exhibits, ExhibitType.TYPE_EXHIBIT, lastChange);
                // Kept on disk too, where the exhibit screen finds the authors an exhibit names;
                // the stored exhibits that did not change stay there.
                Set<ExhibitObject> storedExhibits = UniverseUtils.loadExhibitObjectFromDisk(StorageUtils.getStoragePath(this), museumId, "", 1);
                // removeAll uses ExhibitObject equality to drop old copies that the reply
                // replaces, and the rest are appended to the received list. When nothing is read
                // from disk, only the received exhibits are written.
                if (storedExhibits != null) {
                    storedExhibits.removeAll(exhibits);
                    exhibits.addAll(storedExhibits);
                }
                UniverseUtils.writeExhibitsToDisk(StorageUtils.getStoragePath(this), museumId, exhibits, "");

                // Objects are stored like exhibits but are not added to the file on disk.
                List<ExhibitObject> objects = ServerClient.requestMuseumObject(installId, museumId, lastChange);
                updateExhibits(this, museumId, objects, ExhibitType.TYPE_OBJECT, lastChange);

                List<ExhibitObject> tours = ServerClient.requestMuseumTours(installId, museumId, lastChange);
                // Tours, like rooms, get child links in updateExhibits.
                updateExhibits(this, museumId, tours, ExhibitType.TYPE_TOUR, loadTime);

                // map points are hardcoded for the supported museums
                updateMaps(this, museumId);

                // Observers of these four tables are notified here, once every list and the map
                // points have been stored.
                getContentResolver().notifyChange(DataProvider.EXHIBIT_URI, null);
                getContentResolver().notifyChange(DataProvider.EXHIBIT_PARENT_URI, null);
                getContentResolver().notifyChange(DataProvider.STRINGS_URI, null);
                getContentResolver().notifyChange(DataProvider.MEDIA_URI, null);

                App.getInstance().initAvailableProducts();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the map points of museum "130" (ten rows) or "129" (eleven rows) with fixed pairs
     * of exhibit id and x/y values. For any other museum id the method returns before touching the
     * table, so that museum's stored points stay as they are.
     */
    private static void updateMaps(Context context, String museumId) {
        ContentValues[] contentValues = null;
        if ("130".equals(museumId)) {
            // The array size must match the number of slots filled below; an unfilled slot would
            // stay null inside the bulk insert.
            contentValues = new ContentValues[10];

            ContentValues val1 = new ContentValues();
            val1.put("museumId", museumId);
            val1.put("exhibitId", "2433");
            val1.put("x", 333);
            val1.put("y", 1080);
            contentValues[0] = val1;

            ContentValues val2 = new ContentValues();
            val2.put("museumId", museumId);
            val2.put("exhibitId", "2434");
            val2.put("x", 600);
            val2.put("y", 1160);
            contentValues[1] = val2;

            ContentValues val3 = new ContentValues();
            val3.put("museumId", museumId);
            val3.put("exhibitId", "2435");
            val3.put("x", 600);
            val3.put("y", 960);
            contentValues[2] = val3;

            ContentValues val4 = new ContentValues();
            val4.put("museumId", museumId);
            val4.put("exhibitId", "2436");
            val4.put("x", 333);
            val4.put("y", 840);
            contentValues[3] = val4;

            ContentValues val5 = new ContentValues();
            val5.put("museumId", museumId);
            val5.put("exhibitId", "2437");
            val5.put("x", 333);
            val5.put("y", 570);
            contentValues[4] = val5;

            ContentValues val6 = new ContentValues();
            val6.put("museumId", museumId);
            val6.put("exhibitId", "2438");
            val6.put("x", 600);
            val6.put("y", 570);
            contentValues[5] = val6;

            ContentValues val7 = new ContentValues();
            val7.put("museumId", museumId);
            val7.put("exhibitId", "2439");
            val7.put("x", 860);
            val7.put("y", 570);
            contentValues[6] = val7;

            ContentValues val8 = new ContentValues();
            val8.put("museumId", museumId);
            val8.put("exhibitId", "2441");
            val8.put("x", 860);
            val8.put("y", 1160);
            contentValues[7] = val8;

            ContentValues val9 = new ContentValues();
            val9.put("museumId", museumId);
            val9.put("exhibitId", "2440");
            val9.put("x", 860);
            val9.put("y", 840);
            contentValues[8] = val9;

            ContentValues val10 = new ContentValues();
            val10.put("museumId", museumId);
            val10.put("exhibitId", "2442");
            val10.put("x", 860);
            val10.put("y", 1340);
            contentValues[9] = val10;
        } else if ("129".equals(museumId)) {

            // Eleven slots here, one for each point filled below.
            contentValues = new ContentValues[11];
            ContentValues val1 = new ContentValues();
            val1.put("museumId", museumId);
            val1.put("exhibitId", "2422");
            val1.put("x", 930);
            val1.put("y", 1203);
            contentValues[0] = val1;

            ContentValues val2 = new ContentValues();
            val2.put("museumId", museumId);
            val2.put("exhibitId", "2423");
            val2.put("x", 960);
            val2.put("y", 1470);
            contentValues[1] = val2;

            ContentValues val3 = new ContentValues();
            val3.put("museumId", museumId);
            val3.put("exhibitId", "2424");
            val3.put("x", 695);
            val3.put("y", 1500);
            contentValues[2] = val3;

            ContentValues val4 = new ContentValues();
            val4.put("museumId", museumId);
            val4.put("exhibitId", "2425");
            val4.put("x", 425);
            val4.put("y", 1500);
            contentValues[3] = val4;

            ContentValues val5 = new ContentValues();
            val5.put("museumId", museumId);
            val5.put("exhibitId", "2426");
            val5.put("x", 600);
            val5.put("y", 1308);
            contentValues[4] = val5;

            ContentValues val6 = new ContentValues();
            val6.put("museumId", museumId);
            val6.put("exhibitId", "2427");
            val6.put("x", 660);
            val6.put("y", 855);
            contentValues[5] = val6;

            ContentValues val7 = new ContentValues();
            val7.put("museumId", museumId);
            val7.put("exhibitId", "2428");
            val7.put("x", 642);
            val7.put("y", 1068);
            contentValues[6] = val7;

            ContentValues val8 = new ContentValues();
            val8.put("museumId", museumId);
            val8.put("exhibitId", "2429");
            val8.put("x", 995);
            val8.put("y", 855);
            contentValues[7] = val8;

            ContentValues val9 = new ContentValues();
            val9.put("museumId", museumId);
            val9.put("exhibitId", "2430");
            val9.put("x", 660);
            val9.put("y", 530);
            contentValues[8] = val9;

            ContentValues val10 = new ContentValues();
            val10.put("museumId", museumId);
            val10.put("exhibitId", "2431");
            val10.put("x", 250);
            val10.put("y", 935);
            contentValues[9] = val10;

            ContentValues val11 = new ContentValues();
            val11.put("museumId", museumId);
            val11.put("exhibitId", "2432");
            val11.put("x", 250);
            val11.put("y", 730);
            contentValues[10] = val11;
        }
        // Null means the museum has no fixed points.
        if (contentValues == null)
            return;

        // Deleting first, scoped to this museum, makes the insert replace this museum's points
        // rather than add to them; other museums' points are untouched.
        context.getContentResolver().delete(DataProvider.MUSEUM_MAP_URI, "museumId = ?", new String[]{museumId});
        context.getContentResolver().bulkInsert(DataProvider.MUSEUM_MAP_URI, contentValues);
        context.getContentResolver().notifyChange(DataProvider.MUSEUM_MAP_URI, null);
    }

    /**
     * @param exhibits - new list of exhibit
     * @param exhibitType - room, exhibit, object or tour
     *                 Records the update time and inserts the exhibits with their related data
     */
    public static void updateExhibits(Context context, final String museumId,
                                      List<ExhibitObject> exhibits, final ExhibitType exhibitType, long lastUpdate) {
        // The timestamp row is written before the empty check, so an empty or null list still
        // records lastUpdate for this museum. onHandleIntent passes the time read before the
        // requests to the first three calls and the start of the load to the last.
        ContentValues updateValues = new ContentValues();
        // Builds every row for the list before writing. Work time and location rows are inserted
        // one at a time, because their generated ids, read from the last path segment of the
        // returned Uri, go into the exhibit row. Strings, work days, media and exhibit rows
        // collect in lists and are written by four bulk inserts at the end.
        updateValues.put("changed", lastUpdate);
        updateValues.put("museumId", museumId);
        context.getContentResolver().insert(DataProvider.EXHIBIT_CHANGED_URI, updateValues);

        // With nothing received, nothing is deleted, so the stored exhibits of this type stay as
        // they are.
        if (exhibits == null || exhibits.isEmpty())
            return;

        // Only ids are needed; Utils.getInClause turns them, with the exhibits table id column,
        // into the selection for the delete below.
        List<String> newExhibitsIds = Utils.map(exhibits, new Mapper<ExhibitObject, String>() {
            @Override
            public String map(ExhibitObject object) {
                return object.getId();
            }
        });
        String inClause = Utils.getInClause(newExhibitsIds, SQLHelper.EXHIBITS_TABLE.getId());

        // remove stored copies of the received exhibits, with their strings, media and links
        context.getContentResolver().delete(DataProvider.EXHIBIT_URI, inClause, null);

        // insert new data

        ArrayList<ContentValues> stringsContentValues = new ArrayList<>();
        ArrayList<ContentValues> mediaValues = new ArrayList<>();
        ArrayList<ContentValues> workDayValues = new ArrayList<>();
        ArrayList<ContentValues> exhibitsValues = new ArrayList<>();

        for (ExhibitObject exhibit : exhibits) {
            // Only rooms and tours carry child links.
            if (exhibitType == ExhibitType.TYPE_TOUR || exhibitType == ExhibitType.TYPE_ROOM) {
                // foreach new room or tour save children
                ArrayList<ContentValues> connectionContentValues = new ArrayList<>();
                // _order counts from 0 for each parent, so children [a, b, c] get 0, 1 and 2 in
                // list order.
                int orderCount = 0;
                for (String childId : exhibit.getChildExhibits()) {
                    ContentValues vals = new ContentValues();
                    vals.put("parent", exhibit.getId());
                    vals.put("child", childId);
                    vals.put("parentType", exhibitType.getId());
                    vals.put("_order", orderCount++);
                    connectionContentValues.add(vals);
                }
                // Each parent's links go in by their own bulk insert right away rather than with
                // the lists written at the end; a parent with no children gives an empty insert.
                context.getContentResolver().bulkInsert(DataProvider.EXHIBIT_PARENT_URI,
                        connectionContentValues.toArray(new ContentValues[connectionContentValues.size()]));
            }

            // The row is added to the list before it is filled, so the later puts of workTimeID
            // and museum_location_id still reach the row that gets inserted.
            ContentValues exhitVals = new ContentValues();
            exhibitsValues.add(exhitVals);

            exhitVals.put("_id", exhibit.getId());
            exhitVals.put("audioguid", exhibit.getAudioGuide());
            exhitVals.put("qrcode", exhibit.getQrCode());
            exhitVals.put("type", exhibitType.getId());

            exhitVals.put("sku", exhibit.getSku());
            exhitVals.put("rating", exhibit.getRating());
            exhitVals.put("exhibit_cost", exhibit.getPrice());
            // Booleans are stored as 1 or 0, here and for visible.
            exhitVals.put("free", exhibit.isFree() ? 1 : 0);
            exhitVals.put("museumID", museumId);
            exhitVals.put("visible", exhibit.isVisible() ? 1 : 0);
            Log.i("Meta", "adding " + App.getInstance().getSettings().getPrefferedString(exhibit.getName()));
            WorkTime workTime = exhibit.getWorkTime();
            if (workTime != null) {
                ContentValues workContentValues = new ContentValues();
                workContentValues.put("time_zone", workTime.getTimezone());
                // Inserted right away so the generated id can be read and written into the work
                // days, the description strings and the exhibit row below.
                Uri workTimeUri = context.getContentResolver().insert(
                        DataProvider.WORK_TIME_URI, workContentValues);
                String work_time_id = workTimeUri.getLastPathSegment();

                stringsContentValues.addAll(getStringsToInsert(workTime.getDescription(),
                        StringTypes.TYPE_DESCRIPTION, ObjectType.TYPE_WORK_TIME, work_time_id));

                if (workTime.getDays() != null) {
                    // One work-day row per interval: a day with two intervals gives two rows with
                    // the same day_name and work_time_id.
                    for (Map.Entry<String, ArrayList<WorkTime.WorkDay>> day : workTime.getDays().entrySet()) {
                        String dayName = day.getKey();
                        ArrayList<WorkTime.WorkDay> workListForDay = day.getValue();
                        for (WorkTime.WorkDay workDay : workListForDay) {
                            ContentValues workDayContentValues = new ContentValues();
                            workDayContentValues.put("work_time_id", work_time_id);
                            workDayContentValues.put("day_name", dayName);
                            workDayContentValues.put("start", workDay.getStart());
                            workDayContentValues.put("end", workDay.getEnd());
                            workDayValues.add(workDayContentValues);
                        }
                    }
                }

                exhitVals.put("workTimeID", work_time_id);
            }

            if (exhibit.getLocation() != null) {
                ContentValues locContentValues = new ContentValues();
                locContentValues.put("description", exhibit.getLocation().getLocationDescription());
                locContentValues.put("lat", exhibit.getLocation().getLatitude());
                locContentValues.put("long", exhibit.getLocation().getLongitude());
                // Inserted right away for the same reason as the work time: the exhibit row stores
                // the generated id.
                Uri insertLocationUri = context.getContentResolver().insert(
                        DataProvider.LOCATION_URI, locContentValues);
                String location_id = insertLocationUri.getLastPathSegment();

                exhitVals.put("museum_location_id", location_id);
            }

            if (exhibit.getAudios() != null) {
                // Audios are a map keyed by language, and all of one exhibit's audios share one
                // new group id.
                mediaValues.addAll(getMediasToInsert(exhibit.getAudios(),
                        MediaTypes.TYPE_AUDIO, ObjectType.TYPE_EXHIBIT, exhibit.getId(), newGroupId()));
            }
            if (exhibit.getVideo() != null) {
                // Each video map gets its own group id, so a list of two maps makes two groups.
                for (Map<String, Video> videos : exhibit.getVideo())
                    mediaValues.addAll(getMediasToInsert(videos,
                            MediaTypes.TYPE_VIDEO, ObjectType.TYPE_EXHIBIT, exhibit.getId(), newGroupId()));
            }
            // An Audio4D without a URL is skipped; one that is kept uses order 0 and group 0.
            if (exhibit.getAudio4D() != null && !TextUtils.isEmpty(exhibit.getAudio4D().getAudioUrl())) {
                mediaValues.add(getMediaToInsert(exhibit.getAudio4D(),
                        MediaTypes.TYPE_AUDIO4D, ObjectType.TYPE_EXHIBIT, exhibit.getId(), 0, 0L));
            }
            if (exhibit.getImageList() != null) {
                // Images share group 0 and are numbered 0, 1, 2 in list order; getImageToInsert
                // adds the crop edges when there are any.
                int order = 0;
                for (Image image : exhibit.getImageList()) {
                    mediaValues.add(getImageToInsert(image, MediaTypes.TYPE_IMAGE,
                            ObjectType.TYPE_EXHIBIT, exhibit.getId(), order++, 0L));
                }
            }
            if (exhibit.getPreviewUrl() != null) {
                // The preview row has size 0 and no language.
                mediaValues.add(getMediaToInsert(exhibit.getPreviewUrl(), 0, null,
                        MediaTypes.TYPE_PREVIEW, ObjectType.TYPE_EXHIBIT, exhibit.getId(), 0, 0L));
            }

            if (exhibit.getDescription() != null) {
                // Each map gives one string row per language entry; the name and the description
                // use the same object id but different string types.
                stringsContentValues.addAll(getStringsToInsert(exhibit.getDescription(), StringTypes.TYPE_DESCRIPTION,
                        ObjectType.TYPE_EXHIBIT, exhibit.getId()));
            }
            if (exhibit.getName() != null) {
                stringsContentValues.addAll(getStringsToInsert(exhibit.getName(), StringTypes.TYPE_NAME, ObjectType.TYPE_EXHIBIT, exhibit.getId()));
            }
        }

        // After the loop, the bulk inserts run in this order: strings, work days, media, and the
        // exhibit rows last.
        context.getContentResolver().bulkInsert(DataProvider.STRINGS_URI,
                stringsContentValues.toArray(new ContentValues[stringsContentValues.size()]));
        context.getContentResolver().bulkInsert(DataProvider.WORK_DAY_URI,
                workDayValues.toArray(new ContentValues[workDayValues.size()]));
        context.getContentResolver().bulkInsert(DataProvider.MEDIA_URI,
                mediaValues.toArray(new ContentValues[mediaValues.size()]));
        context.getContentResolver().bulkInsert(DataProvider.EXHIBIT_URI,
                exhibitsValues.toArray(new ContentValues[exhibitsValues.size()]));
    }

    private void updateMuseums(List<Museum> museums) {
        // An empty list returns before any delete, so stored museums stay. Otherwise every
        // received museum is deleted by id and then written again by insertMuseums.
        if (museums.size() == 0) {
            return;
        }

        List<String> newMuseumsIds = Utils.map(museums, new Mapper<Museum, String>() {
            @Override
            public String map(Museum museum) {
                return museum.getId();
            }
        });
        String inClause = Utils.getInClause(newMuseumsIds, SQLHelper.MUSEUMS_TABLE.getId());

        // remove stored copies of the received museums
        getContentResolver().delete(DataProvider.MUSEUM_URI, inClause, null);

        // insert fresh museums
        insertMuseums(museums);
    }

    // =========== UNIVERSE ===========================

    private String getLastUniverseChange() {
        // Returns the changed column of the first row as a string, or "0" when the table is empty;
        // the finally block closes the cursor on both paths.
        Cursor universeCursor = null;
        try {
            universeCursor = getContentResolver().query(DataProvider.UNIVERSE_URI,
                    new String[]{"changed"}, null, null, null);
            if (universeCursor.moveToNext()) {
                return universeCursor.getString(0);
            }
            return "0";
        } finally {
            if (universeCursor != null) {
                universeCursor.close();
            }
        }
    }

    // ============== MUSEUMS ==============

    private void insertMuseums(List<Museum> museums) {
        // Collects rows for museums, strings, work days, panoramas, panorama links and media. Only
        // work time and location rows are inserted one at a time, for their generated ids; six
        // bulk inserts and the notifications follow the loop.
        ArrayList<ContentValues> museumsValues = new ArrayList<>();
        ArrayList<ContentValues> stringsContentValues = new ArrayList<>();

        ArrayList<ContentValues> panoramaValues = new ArrayList<>();
        ArrayList<ContentValues> panoramaConnectionValues = new ArrayList<>();

        ArrayList<ContentValues> mediaValues = new ArrayList<>();
        ArrayList<ContentValues> workDayValues = new ArrayList<>();

        for (Museum museum : museums) {
            // Only museums "129" and "130" get rows. Any other received museum was already deleted
            // by id in updateMuseums and gets no row back.
            if (!"129".equals(museum.getId())
                    && !"130".equals(museum.getId()))
                continue;

            ContentValues museumContentValues = new ContentValues();
            museumsValues.add(museumContentValues);

            museumContentValues.put("_id", museum.getId());
            museumContentValues.put("changed", museum.getChanged());
            museumContentValues.put("visible", museum.isVisible() ? 1 : 0);
            museumContentValues.put("tours_amount", museum.hasTours());
            museumContentValues.put("android_product_sku", museum.getSku());
            museumContentValues.put("exhibit_amount", museum.getExhibitsCount());
            museumContentValues.put("object_amount", museum.getObjectAmount());
            museumContentValues.put("museum_cost", museum.getMuseumCost());
            museumContentValues.put("linkTicket", museum.getLinkTicket());
            museumContentValues.put("linkGuestcard", museum.getLinkGuestcard());
            museumContentValues.put("linkShop", museum.getLinkShop());
            museumContentValues.put("is_18_required", museum.getAgeRestricted());
            museumContentValues.put("country_id", museum.getCountryId());
            museumContentValues.put("hasMap", museum.getMaps() ? 1 : 0);
            // A missing "market" or "code" key in the purchase map stores false for that flag.
            museumContentValues.put("paymnet_card_allowed", museum.getPurchase().containsKey("market") ? museum.getPurchase().get("market") : false);
            museumContentValues.put("payment_promo_code_allowed", museum.getPurchase().containsKey("code") ? museum.getPurchase().get("code") : false);

            museumContentValues.put("map_shift_x", museum.getInitialShiftX());
            museumContentValues.put("map_shift_y", museum.getInitialShiftY());

            WorkTime workTime = museum.getWorkTime();
            if (workTime != null) {
                ContentValues workContentValues = new ContentValues();
                workContentValues.put("time_zone", workTime.getTimezone());
                // Inserted right away so its generated id can go into the work days, the
                // description strings and the workTimeId column.
                Uri workTimeUri = getContentResolver().insert(
                        DataProvider.WORK_TIME_URI, workContentValues);
                String work_time_id = workTimeUri.getLastPathSegment();

                stringsContentValues.addAll(getStringsToInsert(
                        workTime.getDescription(), StringTypes.TYPE_DESCRIPTION, ObjectType.TYPE_WORK_TIME, work_time_id));

                if (workTime.getDays() != null) {
                    // As for exhibits, each interval of a day becomes its own work-day row.
                    for (Map.Entry<String, ArrayList<WorkTime.WorkDay>> day : workTime.getDays().entrySet()) {
                        String dayName = day.getKey();
                        ArrayList<WorkTime.WorkDay> workListForDay = day.getValue();
                        for (WorkTime.WorkDay workDay : workListForDay) {
                            ContentValues workDayContentValues = new ContentValues();
                            workDayContentValues.put("work_time_id", work_time_id);
                            workDayContentValues.put("day_name", dayName);
                            workDayContentValues.put("start", workDay.getStart());
                            workDayContentValues.put("end", workDay.getEnd());
                            workDayValues.add(workDayContentValues);
                        }
                    }
                }

                museumContentValues.put("workTimeId", work_time_id);
            }

            // prepare panorama
            if (museum.getPanoramas() != null) {
                // Each panorama gives one panorama row and one row linking it to this museum.
                for (Museum.Panorama panorama : museum.getPanoramas()) {
                    ContentValues panVal = new ContentValues();
                    panVal.put("_id", panorama.getPanorama_id());
                    panVal.put("angleDown", panorama.getAngleDown());
                    panVal.put("angleUp", panorama.getAngleUp());
                    panVal.put("panorama_url", panorama.getPanorama_url());
                    panoramaValues.add(panVal);

                    ContentValues panConnsVal = new ContentValues();
                    panConnsVal.put("museumId", museum.getId());
                    panConnsVal.put("panoramaId", panorama.getPanorama_id());
                    panoramaConnectionValues.add(panConnsVal);

                    if (panorama.getPanoramaImages() != null) {
                        // Each panorama image takes a fresh group id and a position counted from
                        // 0, unlike exhibit images, which all share group 0.
                        int imgPosition = 0;
                        for (Image img : panorama.getPanoramaImages()) {
                            mediaValues.add(getMediaToInsert(img, MediaTypes.TYPE_IMAGE,
                                    ObjectType.TYPE_PANORAMA, panorama.getPanorama_id(), imgPosition++, newGroupId()));
                        }
                    }
                }
            }

            if (museum.getAudioUrls() != null) {
                // All of a museum's audios share one group id.
                mediaValues.addAll(getMediasToInsert(museum.getAudioUrls(),
                        MediaTypes.TYPE_AUDIO, ObjectType.TYPE_MUSEUM, museum.getId(), newGroupId()));
            }

            if (museum.getLogoUrl() != null) {
                // The logo is stored as a preview row with size 0 and no language.
                mediaValues.add(getMediaToInsert(museum.getLogoUrl(), 0, null,
                        MediaTypes.TYPE_PREVIEW, ObjectType.TYPE_MUSEUM, museum.getId(), 0, 0L));
            }

            if (museum.getDescription() != null) {
                stringsContentValues.addAll(getStringsToInsert(museum.getDescription(),
                        StringTypes.TYPE_DESCRIPTION, ObjectType.TYPE_MUSEUM, museum.getId()));
            }
            if (museum.getName() != null) {
                stringsContentValues.addAll(getStringsToInsert(museum.getName(), StringTypes.TYPE_NAME,
                        ObjectType.TYPE_MUSEUM, museum.getId()));
            }

            if (museum.getLocation() != null) {
                ContentValues locContentValues = new ContentValues();
                locContentValues.put("description", museum.getLocation().getLocationDescription());
                locContentValues.put("lat", museum.getLocation().getLatitude());
                locContentValues.put("long", museum.getLocation().getLongitude());
                // The generated location id is stored under the museum_locaiton_id key, spelled as
                // it stands here.
                Uri insertLocationUri = getContentResolver().insert(
                        DataProvider.LOCATION_URI, locContentValues);
                String locaion_id = insertLocationUri.getLastPathSegment();

                museumContentValues.put("museum_locaiton_id", locaion_id);
            }
        }

        // Strings and work days go in first, then panoramas and their museum links, then media,
        // and the museum rows last.
        getContentResolver().bulkInsert(DataProvider.STRINGS_URI,
                stringsContentValues.toArray(new ContentValues[stringsContentValues.size()]));
        getContentResolver().bulkInsert(DataProvider.WORK_DAY_URI,
                workDayValues.toArray(new ContentValues[workDayValues.size()]));

        // panoramas
        getContentResolver().bulkInsert(DataProvider.PANORAMAS_URI,
                panoramaValues.toArray(new ContentValues[panoramaValues.size()]));
        getContentResolver().bulkInsert(DataProvider.PANORAMAS_MUSEUMS_URI,
                panoramaConnectionValues.toArray(new ContentValues[panoramaConnectionValues.size()]));

        getContentResolver().bulkInsert(DataProvider.MEDIA_URI,
                mediaValues.toArray(new ContentValues[mediaValues.size()]));
        getContentResolver().bulkInsert(DataProvider.MUSEUM_URI,
                museumsValues.toArray(new ContentValues[museumsValues.size()]));

        // Observers of all six written tables are notified after every bulk insert has run.
        getContentResolver().notifyChange(DataProvider.MUSEUM_URI, null);
        getContentResolver().notifyChange(DataProvider.STRINGS_URI, null);
        getContentResolver().notifyChange(DataProvider.WORK_DAY_URI, null);
        getContentResolver().notifyChange(DataProvider.PANORAMAS_URI, null);
        getContentResolver().notifyChange(DataProvider.PANORAMAS_MUSEUMS_URI, null);
        getContentResolver().notifyChange(DataProvider.MEDIA_URI, null);
    }

    // ====== STRING WITH DIFFERENT LANGUAGES ====
    private static List<ContentValues> getStringsToInsert(Map<String, String> map, StringTypes type, ObjectType objectType,
                                                          String id) {
        // One row per language entry: for example, {en: "Hall", de: "Saal"} gives two rows, with
        // lang en and de and the same type, object type and id. A null map gives an empty list.
        List<ContentValues> contentValues = new ArrayList<>();
        if (map != null)
            for (Map.Entry<String, String> stringStringEntry : map.entrySet()) {
                ContentValues vals = new ContentValues();
                vals.put("lang", stringStringEntry.getKey());
                vals.put("value", stringStringEntry.getValue());
                vals.put("type", type.getId());
                vals.put("object_type", objectType.getId());
                vals.put("objectId", id);
                contentValues.add(vals);
            }

        return contentValues;
    }

    /**
     * The last group id handed out. It is static, so all calls in the process share it, and it
     * starts at 0.
     */
    private static long lastGroupId;

    /**
     * A media group id of its own: the current time, or one past the last id when that is later,
     * so groups written within one millisecond stay apart.
     */
    private static synchronized long newGroupId() {
        // For example, with lastGroupId 1000 and a clock reading of 1000 this returns 1001, and a
        // second call in that millisecond returns 1002; once the clock reads 2000, the id jumps to
        // 2000.
        lastGroupId = Math.max(lastGroupId + 1, System.currentTimeMillis());
        return lastGroupId;
    }

    private static List<ContentValues> getMediasToInsert(Map<String, ? extends MediaContainer> map, MediaTypes type,
                                                         ObjectType objectType, String objectId, long groupId) {
        // The map key becomes lang. Entries with an empty or null URL are skipped and take no
        // order, so {en: url1, fr: "", de: url2} gives orders 0 and 1, following the map's
        // iteration order.
        List<ContentValues> contentValues = new ArrayList<>();
        if (map != null) {
            int order = 0;
            for (Map.Entry<String, ? extends MediaContainer> s : map.entrySet()) {
                if (!TextUtils.isEmpty(s.getValue().getUrl()))
                    contentValues.add(getMediaToInsert(s.getValue().getUrl(), s.getValue().getSize(), s.getKey(),
                            type, objectType, objectId, order++, groupId));
            }
        }

        return contentValues;
    }

    private static ContentValues getMediaToInsert(MediaContainer mediaContainer, MediaTypes type,
                                                  ObjectType objectType, String objectId,
                                                  int order, long groupId) {
        // Builds the same row as the full builder, using the container's URL and size and no
        // language.
        return getMediaToInsert(mediaContainer.getUrl(), mediaContainer.getSize(), null,
                type, objectType, objectId, order, groupId);
    }

    private static ContentValues getMediaToInsert(String url, int size, String lang,
                                                  MediaTypes type, ObjectType objectType,
                                                  String objectId, int order,
                                                  long groupId) {
        // Every media row in this class uses these column names. lang may be null, and groupId 0
        // is used for rows that are not grouped.
        ContentValues vals = new ContentValues();
        vals.put("URL", url);
        vals.put("lang", lang);
        vals.put("size", size);
        vals.put("type", type.getId());
        vals.put("object_type", objectType.getId());
        vals.put("objectId", objectId);
        vals.put("_group_id", groupId);
        vals.put("_order", order);
        return vals;
    }

    private static ContentValues getImageToInsert(Image image, MediaTypes type,
                                                  ObjectType objectType, String objectId,
                                                  int order, long groupId) {
        // The crop columns stay unset when the image has no crop rectangle.
        ContentValues values = getMediaToInsert(image.getUrl(), image.getSize(), null,
                type, objectType, objectId, order, groupId);

        final Rect cropRect = image.getCropRect();
        if (cropRect != null) {
            values.put("left", cropRect.left);
            values.put("_top", cropRect.top);
            values.put("right", cropRect.right);
            values.put("bottom", cropRect.bottom);
        }
        return values;
    }

    // ============ utility static methods ================

    public static long getLastExhibtisDownloadTime(Context context, String museumId) {
        // Returns the changed value of the first row for this museum, or 0 when there is none, and
        // closes the cursor in finally. updateExhibits inserts such a row on every call, and this
        // method reads whichever row the query returns first.
        Cursor exhibitCursor = null;
        try {
            exhibitCursor = context.getContentResolver().query(DataProvider.EXHIBIT_CHANGED_URI,
                    new String[]{"changed"},
                    "museumId = ?",
                    new String[]{museumId}, null);
            if (exhibitCursor.moveToNext()) {
                return exhibitCursor.getLong(0);
            }
            return 0L;
        } finally {
            if (exhibitCursor != null) {
                exhibitCursor.close();
            }
        }
    }
}
