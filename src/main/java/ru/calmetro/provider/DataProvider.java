/*
 * Exposes the app's SQLite tables through content URIs under one authority: each path is
 * registered in the shared UriMatcher with an integer code, and query, insert, bulkInsert, delete
 * and update switch on that code to pick a table or join. The database comes from the SQLHelper
 * built in onCreate; reads use the readable handle, and every write runs inside a transaction on
 * the writable handle, so it commits or rolls back as a whole. Deleting museums or exhibits first
 * removes their dependent rows in other tables within that same transaction. Query cursors are
 * registered for change notification on the requested URI.
 */
package ru.calmetro.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import ru.calmetro.model.MediaTypes;
import ru.calmetro.model.ObjectType;

public class DataProvider extends ContentProvider {

    /**
     * Codes the matcher returns for each registered path; every switch below keys on them, so they
     * must stay distinct from each other and from UriMatcher.NO_MATCH (-1), which the 0..16 range
     * guarantees.
     */
    private static final int COUNTRIES_INDEX = 0;
    private static final int MUSEUM_INDEX = 1;
    private static final int EXHIBIT_INDEX = 2;
    private static final int STRINGS_INDEX = 3;
    private static final int LOCATION_INDEX = 4;
    private static final int PANORAMAS_INDEX = 5;
    private static final int WORK_TIME_INDEX = 6;
    private static final int WORK_DAY_INDEX = 7;
    private static final int MEDIA_INDEX = 8;
    private static final int PANORAMAS_MUSEUM_INDEX = 9;
    private static final int CONTACTS_INDEX = 10;
    private static final int PHONES_INDEX = 11;
    private static final int UNIVERSE_INDEX = 12;
    private static final int EXHIBIT_CHANGE_INDEX = 13;
    private static final int EXHIBIT_PARENT_INDEX = 14;
    private static final int MEDIA_GROUPS_INDEX = 15;
    private static final int MUSEUM_MAP_INDEX = 16;
    /**
     * Authority under which every URI of this provider is built; CONTENT_URI is the base that each
     * path constant below is appended to.
     */
    public static final String AUTHORITY = "ru.calmetro.isaak.dataprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    /**
     * Column lists offered to callers for common reads; they are plain arrays, so a caller's query
     * returns columns in exactly this order and reads them by position.
     */
    public static final String[] MEDIA_PROJECTION = new String[]{"lang", "type", "URL", "size", "objectId"};
    public static final String[] IMAGE_PROJECTION = new String[]{"URL", "size", "objectId", "left", "_top", "right", "bottom"};
    public static final String[] STRINGS_PROJECTION = new String[]{"lang", "value", SQLHelper.STRINGS_TABLE.getObjectId()};
    public static final String[] PANORAMA_PROJECTION = new String[]{"_id", "angleUp", "angleDown", "panorama_url"};
    /**
     * Built from the column names SQLHelper gives for the exhibits table, so it follows any change
     * made there; ExhibitSuggestionsProvider reads only the id column.
     */
    public static final String[] EXHIBITS_PROJECTION = new String[]{SQLHelper.EXHIBITS_TABLE.getId(),
            SQLHelper.EXHIBITS_TABLE.getAudioGuideId(),
            SQLHelper.EXHIBITS_TABLE.getContactsId(),
            SQLHelper.EXHIBITS_TABLE.getIsFree(),
            SQLHelper.EXHIBITS_TABLE.getLocationId(),
            SQLHelper.EXHIBITS_TABLE.getMuseumId(),
            SQLHelper.EXHIBITS_TABLE.getPrice(),
            SQLHelper.EXHIBITS_TABLE.getQrCode(),
            SQLHelper.EXHIBITS_TABLE.getRating(),
            SQLHelper.EXHIBITS_TABLE.getSku(),
            SQLHelper.EXHIBITS_TABLE.getType(),
            SQLHelper.EXHIBITS_TABLE.getWorkTimeId(),
            SQLHelper.EXHIBITS_TABLE.getIsVisible()};

    /**
     * Single path segments; each is both appended to CONTENT_URI below and registered in the
     * constructor, so a public URI constant and its matcher entry always share the same string.
     * Only these bare paths are registered, so a URI with an extra segment, such as one returned
     * by insert, yields NO_MATCH.
     */
    private static final String COUNTRIES_PATH = "countries";
    private static final String MUSEUM_PATH = "museums";
    private static final String WORK_TIME_PATH = "work_time";
    private static final String WORK_DAY_PATH = "work_day";
    private static final String EXHIBIT_PATH = "exhibits";
    private static final String STRINGS_PATH = "strings";
    private static final String LOCATION_PATH = "location";
    private static final String PANORAMAS_PATH = "panoramas";
    private static final String PANORAMAS_MUSEUM_PATH = "panorama_museum";
    private static final String MEDIA_PATH = "media";
    private static final String CONTACTS_PATH = "contacts";
    private static final String PHONES_PATH = "phones";
    private static final String UNIVERSE_PATH = "univese";
    private static final String EXHIBIT_CHANGE_PATH = "exhibit_change";
    private static final String EXHIBIT_PARENT_PATH = "exhibt_parent";
    private static final String MEDIA_GROUPS_PATH = "meida_group";
    private static final String MUSEUM_MAP_PATH = "museum_map";

    /**
     * Shared by all instances; the root code NO_MATCH is what match returns for any URI not
     * registered in the constructor.
     */
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    public static final Uri COUNTRIES_URI = Uri.withAppendedPath(CONTENT_URI, COUNTRIES_PATH);
    public static final Uri MUSEUM_URI = Uri.withAppendedPath(CONTENT_URI, MUSEUM_PATH);
    public static final Uri EXHIBIT_URI = Uri.withAppendedPath(CONTENT_URI, EXHIBIT_PATH);
    public static final Uri STRINGS_URI = Uri.withAppendedPath(CONTENT_URI, STRINGS_PATH);
    public static final Uri LOCATION_URI = Uri.withAppendedPath(CONTENT_URI, LOCATION_PATH);
    public static final Uri PANORAMAS_URI = Uri.withAppendedPath(CONTENT_URI, PANORAMAS_PATH);
    public static final Uri WORK_TIME_URI = Uri.withAppendedPath(CONTENT_URI, WORK_TIME_PATH);
    public static final Uri WORK_DAY_URI = Uri.withAppendedPath(CONTENT_URI, WORK_DAY_PATH);
    public static final Uri MEDIA_URI = Uri.withAppendedPath(CONTENT_URI, MEDIA_PATH);
    public static final Uri PANORAMAS_MUSEUMS_URI = Uri.withAppendedPath(CONTENT_URI, PANORAMAS_MUSEUM_PATH);
    public static final Uri CONTACTS_URI = Uri.withAppendedPath(CONTENT_URI, CONTACTS_PATH);
    public static final Uri PHONES_URI = Uri.withAppendedPath(CONTENT_URI, PHONES_PATH);
    public static final Uri UNIVERSE_URI = Uri.withAppendedPath(CONTENT_URI, UNIVERSE_PATH);
    public static final Uri EXHIBIT_CHANGED_URI = Uri.withAppendedPath(CONTENT_URI, EXHIBIT_CHANGE_PATH);
    public static final Uri EXHIBIT_PARENT_URI = Uri.withAppendedPath(CONTENT_URI, EXHIBIT_PARENT_PATH);
    public static final Uri MEDIA_GROUPS_URI = Uri.withAppendedPath(CONTENT_URI, MEDIA_GROUPS_PATH);
    public static final Uri MUSEUM_MAP_URI = Uri.withAppendedPath(CONTENT_URI, MUSEUM_MAP_PATH);

    /**
     * Set in onCreate; every query and write method dereferences it, so none can run before
     * onCreate.
     */
    private SQLHelper helper;

    /**
     * Registers each path with its code on the matcher; this must happen before the first match
     * call, otherwise every URI resolves to NO_MATCH.
     */
    public DataProvider() {
        matcher.addURI(AUTHORITY, MUSEUM_PATH, MUSEUM_INDEX);
        matcher.addURI(AUTHORITY, EXHIBIT_PATH, EXHIBIT_INDEX);
        matcher.addURI(AUTHORITY, STRINGS_PATH, STRINGS_INDEX);
        matcher.addURI(AUTHORITY, COUNTRIES_PATH, COUNTRIES_INDEX);
        matcher.addURI(AUTHORITY, LOCATION_PATH, LOCATION_INDEX);
        matcher.addURI(AUTHORITY, PANORAMAS_PATH, PANORAMAS_INDEX);
        matcher.addURI(AUTHORITY, WORK_TIME_PATH, WORK_TIME_INDEX);
        matcher.addURI(AUTHORITY, WORK_DAY_PATH, WORK_DAY_INDEX);
        matcher.addURI(AUTHORITY, MEDIA_PATH, MEDIA_INDEX);
        matcher.addURI(AUTHORITY, PANORAMAS_MUSEUM_PATH, PANORAMAS_MUSEUM_INDEX);
        matcher.addURI(AUTHORITY, CONTACTS_PATH, CONTACTS_INDEX);
        matcher.addURI(AUTHORITY, PHONES_PATH, PHONES_INDEX);
        matcher.addURI(AUTHORITY, UNIVERSE_PATH, UNIVERSE_INDEX);
        matcher.addURI(AUTHORITY, EXHIBIT_CHANGE_PATH, EXHIBIT_CHANGE_INDEX);
        matcher.addURI(AUTHORITY, EXHIBIT_PARENT_PATH, EXHIBIT_PARENT_INDEX);
        matcher.addURI(AUTHORITY, MEDIA_GROUPS_PATH, MEDIA_GROUPS_INDEX);
        matcher.addURI(AUTHORITY, MUSEUM_MAP_PATH, MUSEUM_MAP_INDEX);
    }

    @Override
    public boolean onCreate() {
        // Builds the helper that opens the database; returning true reports that the provider
        // loaded.
        helper = new SQLHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Code for the URI; the switch below turns it into a table or join, and an unknown URI
        // falls through to default.
        int c = matcher.match(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // The readable handle is opened before the switch, so it is obtained even for a URI that
        // ends up returning null.
        SQLiteDatabase db = helper.getReadableDatabase();
        switch (c) {
            case EXHIBIT_CHANGE_INDEX:
                builder.setTables("exhibit_updates");
                break;
            case UNIVERSE_INDEX:
                builder.setTables("universe");
                break;
            case PHONES_INDEX:
                builder.setTables("phones");
                break;
            case CONTACTS_INDEX:
                builder.setTables("contacts");
                break;
            case PANORAMAS_MUSEUM_INDEX:
                builder.setTables("panoramas_museums");
                break;
            case MEDIA_INDEX:
                builder.setTables("media");
                break;
            case COUNTRIES_INDEX:
                builder.setTables("countries");
                break;
            case MUSEUM_INDEX:
                // Each museum row is joined to its location and to its media rows whose object
                // type is museum and media type is preview. Left joins keep museums with no
                // location or no preview, with nulls in those columns; a museum with two preview
                // rows appears twice.
                builder.setTables("museums" +
                    " left join " + "locations" +
                    " on " + SQLHelper.MUSEUMS_TABLE.getMUSEUM_LOCATION_ID() + " = " + SQLHelper.LOCAITON_TABLE.getId() +
                    " left join " + "media" +
                    " on " + SQLHelper.MEDIA_TABLE.getObjectId() + " = " + SQLHelper.MUSEUMS_TABLE.getId() + " AND " + SQLHelper.MEDIA_TABLE.getObjectType() + " = " + ObjectType.TYPE_MUSEUM.getId() +  " AND " + SQLHelper.MEDIA_TABLE.getType() + " = " + MediaTypes.TYPE_PREVIEW.getId()
                );
                break;
            case EXHIBIT_PARENT_INDEX:
                // Joins each link row to the exhibit whose id equals its parent column, so the
                // result carries the parent exhibit's columns; SQLiteQueryBuilder ANDs the
                // caller's selection with this condition.
                builder.setTables("exhibit_parent" + "," + "exhibits");
                builder.appendWhere("parent" + " = " + SQLHelper.EXHIBITS_TABLE.getId());
                break;
            case MUSEUM_MAP_INDEX:
                // Three-way join of map entries with their exhibit and their museum. The
                // appendWhere calls are concatenated verbatim, so the explicit " AND " between
                // them is required; without it the two equalities would run together into invalid
                // SQL.
                builder.setTables("museum_map" +
                        ", " + "exhibits" +
                        ", " + "museums"
                );
                builder.appendWhere(SQLHelper.MUSEUM_MAP_TABLE.getExhibitId() + " = " + SQLHelper.EXHIBITS_TABLE.getId());
                builder.appendWhere(" AND ");
                builder.appendWhere(SQLHelper.MUSEUMS_TABLE.getId() + " = " + SQLHelper.MUSEUM_MAP_TABLE.getMuseumId());
                break;
            case EXHIBIT_INDEX:
                builder.setTables("exhibits");
                break;
            case STRINGS_INDEX:
                builder.setTables("strings");
                break;
            case LOCATION_INDEX:
                builder.setTables("locations");
                break;
            case PANORAMAS_INDEX:
                // A panorama linked to several museums appears once per link, so callers narrow to
                // one museum through the selection on the link table's museum column.
                builder.setTables("panoramas" +
                                ", " +
                                "panoramas_museums"
                );
                builder.appendWhere(SQLHelper.PANORAMAS_TABLE.getId() + " = " + SQLHelper.PANORAMAS_MUSEUM_CONNECTION_TABLE.getPanoramaId());
                break;
            case WORK_TIME_INDEX:
                builder.setTables("work_time");
                break;
            case WORK_DAY_INDEX:
                builder.setTables("work_day");
                break;
            case MEDIA_GROUPS_INDEX:
                // one row per media group
                builder.setTables("media");
                // Passes _group_id as groupBy, which the shared query call below does not, so this
                // case returns early. Columns other than the grouped one come from one row of each
                // group, as SQLite picks it for bare columns.
                Cursor cur = builder.query(db, projection, selection, selectionArgs, "_group_id", null, sortOrder);
                cur.setNotificationUri(getContext().getContentResolver(), uri);
                return cur;
            default:
                // An unregistered URI yields a null cursor rather than an exception.
                return null;
        }
        // Caller's selection, arguments and sort order pass through unchanged; any appendWhere
        // condition set above is combined with the selection by the builder.
        Cursor cu = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets observers of this URI be told to reload when a change is notified on it.
        cu.setNotificationUri(getContext().getContentResolver(), uri);
        return cu;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays null for an unregistered URI; the default branch returns from inside try, so
        // finally ends the transaction without marking it successful.
        Uri uriToRet = null;
        int c = matcher.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            String table = "";
            switch (c) {
                case EXHIBIT_PARENT_INDEX:
                    table = "exhibit_parent";
                    break;
                case MUSEUM_INDEX:
                    table = "museums";
                    break;
                case EXHIBIT_INDEX:
                    table = "exhibits";
                    break;
                case STRINGS_INDEX:
                    table = "strings";
                    break;
                case COUNTRIES_INDEX:
                    table = "countries";
                    break;
                case LOCATION_INDEX:
                    table = "locations";
                    break;
                case PANORAMAS_INDEX:
                    table = "panoramas";
                    break;
                case WORK_TIME_INDEX:
                    table = "work_time";
                    break;
                case WORK_DAY_INDEX:
                    table = "work_day";
                    break;
                case MEDIA_INDEX:
                    table = "media";
                    break;
                case PANORAMAS_MUSEUM_INDEX:
                    table = "panoramas_museums";
                    break;
                case CONTACTS_INDEX:
                    table = "contacts";
                    break;
                case PHONES_INDEX:
                    table = "phones";
                    break;
                case UNIVERSE_INDEX:
                    table = "universe";
                    break;
                case EXHIBIT_CHANGE_INDEX:
                    table = "exhibit_updates";
                    break;
                case MUSEUM_MAP_INDEX:
                    table = "museum_map";
                    break;
                default:
                    return uriToRet;
            }
            // SQLiteDatabase.insert reports failure as -1 instead of throwing, and the transaction
            // is still marked successful in that case.
            long id = db.insert(table, null, values);
            uriToRet = ContentUris.withAppendedId(uri, id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return uriToRet;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int c = matcher.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;

        db.beginTransaction();
        try {
            String table = null;
            switch (c) {
                case EXHIBIT_PARENT_INDEX:
                    table = "exhibit_parent";
                    break;
                case MUSEUM_INDEX:
                    table = "museums";
                    break;
                case EXHIBIT_INDEX:
                    table = "exhibits";
                    break;
                case STRINGS_INDEX:
                    table = "strings";
                    break;
                case COUNTRIES_INDEX:
                    table = "countries";
                    break;
                case LOCATION_INDEX:
                    table = "locations";
                    break;
                case PANORAMAS_INDEX:
                    table = "panoramas";
                    break;
                case WORK_TIME_INDEX:
                    table = "work_time";
                    break;
                case WORK_DAY_INDEX:
                    table = "work_day";
                    break;
                case MEDIA_INDEX:
                    table = "media";
                    break;
                case  PANORAMAS_MUSEUM_INDEX:
                    table =  "panoramas_museums";
                    break;
                case CONTACTS_INDEX:
                    table = "contacts";
                    break;
                case PHONES_INDEX:
                    table = "phones";
                    break;
                case UNIVERSE_INDEX:
                    table = "universe";
                    break;
                case EXHIBIT_CHANGE_INDEX:
                    table = "exhibit_updates";
                    break;
                case MUSEUM_MAP_INDEX:
                    table = "museum_map";
                    break;
            }
            // count increments once per value, including rows insert rejected with -1, so three
            // values return 3 whatever their outcome; an empty array returns 0.
            for (ContentValues v : values) {
                db.insert(
                        table,
                        null,
                        v);
                count++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int c = matcher.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            String table = null;
            switch (c) {
                case UNIVERSE_INDEX: {
                    table = "universe";
                    break;
                }
                case PHONES_INDEX:
                    table = "phones";
                    break;
                case CONTACTS_INDEX:
                    table = "contacts";
                    break;
                case MEDIA_INDEX:
                    table = "media";
                    break;
                case PANORAMAS_MUSEUM_INDEX:
                    table = "panoramas_museums";
                    break;
                case PANORAMAS_INDEX:
                    table = "panoramas";
                    break;
                case STRINGS_INDEX:
                    table = "strings";
                    break;
                case WORK_TIME_INDEX:
                    table = "work_time";
                    break;
                case WORK_DAY_INDEX:
                    table = "work_day";
                    break;
                case COUNTRIES_INDEX:
                    table = "countries";
                    break;
                case MUSEUM_INDEX: {
                    table = "museums";
                    // Children are found by querying museums with the same selection, so this must
                    // run before the main delete below; afterwards the query would match nothing
                    // and the children would be left behind.
                    deleteMuseumChildContent(db, selection,
                            selectionArgs);
                    break;
                }
                case EXHIBIT_PARENT_INDEX:
                    table = "exhibit_parent";
                    break;
                case EXHIBIT_INDEX: {
                    table = "exhibits";
                    // Same ordering rule as for museums: dependent rows are looked up through the
                    // exhibits that are still present.
                    deleteExhibtiChildContent(db, selection,
                            selectionArgs);
                    break;
                }
                case EXHIBIT_CHANGE_INDEX:
                    table = "exhibit_updates";
                    break;
                case MUSEUM_MAP_INDEX:
                    table = "museum_map";
                    break;
                case LOCATION_INDEX:
                    table = "locations";
                    break;
                default:
                    // Unregistered URI: nothing is deleted and 0 is returned; finally ends the
                    // transaction without success.
                    return 0;
            }
            // A null selection deletes every row of the table and returns the number removed.
            count = db.delete(table, selection,
                    selectionArgs);
            // Marking success only here means a failure in a child delete or in this delete rolls
            // back every deletion made in this call.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * For each exhibit matching the caller's selection, removes its work time and work days,
     * location, contacts, its strings and media tagged with the exhibit object type, and the
     * parent links described below. Always returns 0; the caller ignores the result.
     */
    private int deleteExhibtiChildContent(SQLiteDatabase db,
                                          String selection, String[] selectionArgs) {
        String id = "_id";
        String workTime = "workTimeID";
        String location = "museum_location_id";
        String contact = "contactsId";
        // Columns are read back by position 0 to 3, so the order of this projection array must
        // match the getString indexes below.
        Cursor cr = db.query("exhibits", new String[]{id,
                workTime, location, contact}, selection,
                selectionArgs, null, null, null);
        try {
            while (cr.moveToNext()) {
                // An exhibit without work time, location or contacts holds null there, which is
                // bound as "null" and matches no row.
                String wId = cr.getString(0);
                String wTid = String.valueOf(cr.getString(1));
                String wLid = String.valueOf(cr.getString(2));
                String wcId = String.valueOf(cr.getString(3));
                db.delete("work_time", "_id" + " = ?", new String[]{ wTid });
                db.delete("work_day", "work_time_id" + " = ?", new String[]{ wTid });
                db.delete("locations", "_id" + " = ?", new String[]{ wLid });
                // Strings and media are matched on object id and object type together, so a museum
                // whose id equals this exhibit's id keeps its own rows.
                db.delete("strings", SQLHelper.STRINGS_TABLE.getObjectId() + " = ? " + " AND " + SQLHelper.STRINGS_TABLE.getObjectType() + " = ?", new String[]{ wId, String.valueOf(ObjectType.TYPE_EXHIBIT.getId()) } );
                db.delete("media", SQLHelper.MEDIA_TABLE.getObjectId() + " = ? " + " AND " + SQLHelper.MEDIA_TABLE.getObjectType() + " = ?", new String[]{ wId, String.valueOf(ObjectType.TYPE_EXHIBIT.getId()) } );
                db.delete("contacts", "_id" + " = ?"              , new String[]{ wcId } );
                // Removes the links in which this room or tour is the parent, which its reload
                // writes again. Links naming it as a child belong to its room and are kept.
                db.delete("exhibit_parent", "parent" + " = ?"              , new String[]{ wId } );
            }
        } finally {
            // Closing in finally releases the cursor even if one of the deletes throws.
            if (cr != null) {
                cr.close();
            }
        }
        return 0;
    }

    /**
     * Museum counterpart of the exhibit cleanup: removes work time, work days, location, contacts,
     * panorama links, and strings and media tagged with the museum object type. Exhibit parent
     * links are not touched here. Always returns 0.
     */
    private int deleteMuseumChildContent(SQLiteDatabase db,
                                         String selection, String[] selectionArgs) {
        String id = "_id";
        String workTime = "workTimeId";
        String location = "museum_locaiton_id";
        String contact = "contactsId";
        // Columns are read back by position, so the projection order fixes what each getString
        // index holds.
        Cursor cr = db.query("museums", new String[]{id,
                workTime, location, contact}, selection,
                selectionArgs, null, null, null);
        try {
            while (cr.moveToNext()) {
                String wId = cr.getString(0);
                String wTid = cr.getString(1);
                String wLid = cr.getString(2);
                String wcId = cr.getString(3);
                db.delete("work_time", "_id" + " = ?", new String[]{ wTid });
                db.delete("work_day", "work_time_id" + " = ?", new String[]{ wTid });
                db.delete("locations", "_id" + " = ?", new String[]{ wLid });
                // Only the museum-to-panorama links are removed; the panorama rows themselves
                // remain in the panoramas table.
                db.delete("panoramas_museums", SQLHelper.PANORAMAS_MUSEUM_CONNECTION_TABLE.getMuseumId() + " = ?"              , new String[]{ wId } );
                // Object type distinguishes museum rows from exhibit rows that share the same
                // numeric object id.
                db.delete("strings", SQLHelper.STRINGS_TABLE.getObjectId() + " = ? " + " AND " + SQLHelper.STRINGS_TABLE.getObjectType() + " = ?", new String[]{ wId, String.valueOf(ObjectType.TYPE_MUSEUM.getId()) } );
                db.delete("media", SQLHelper.MEDIA_TABLE.getObjectId() + " = ? " + " AND " + SQLHelper.MEDIA_TABLE.getObjectType() + " = ?", new String[]{ wId, String.valueOf(ObjectType.TYPE_MUSEUM.getId()) } );
                db.delete("contacts", "_id" + " = ?"              , new String[]{ wcId } );
            }
        } finally {
            if (cr != null)
                cr.close();
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int c = matcher.match(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        db.beginTransaction();
        try {
            String table = null;
            switch(c) {
                case CONTACTS_INDEX:
                    table = "contacts";
                    break;
                case PANORAMAS_INDEX:
                    table = "panoramas";
                    break;
                case COUNTRIES_INDEX:
                    table = "countries";
                    break;
                case MUSEUM_INDEX:
                    table = "museums";
                    break;
                case PHONES_INDEX:
                    table = "phones";
                    break;
                case EXHIBIT_PARENT_INDEX:
                    table = "exhibit_parent";
                    break;
                case EXHIBIT_INDEX:
                    table = "exhibits";
                    break;
                case STRINGS_INDEX:
                    table = "strings";
                    break;
                case LOCATION_INDEX:
                    table = "locations";
                    break;
                case MEDIA_INDEX:
                    table = "media";
                    break;
                case PANORAMAS_MUSEUM_INDEX:
                    table = "panoramas_museums";
                    break;
                case MUSEUM_MAP_INDEX:
                    table = "museum_map";
                    break;
                case EXHIBIT_CHANGE_INDEX:
                    table = "exhibit_updates";
                    break;
                case WORK_TIME_INDEX:
                    table = "work_time";
                    break;
                case WORK_DAY_INDEX:
                    table = "work_day";
                    break;
                case UNIVERSE_INDEX:
                    table = "universe";
                    break;
            }
            // A null selection updates every row of the table; only the columns present in values
            // are changed.
            count = db.update(table, values,
                    selection, selectionArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }
}
