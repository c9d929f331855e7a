/*
 * Defines the SQLite schema of the app's content database, which is stored under the name "musuem"
 * at schema version 2. onCreate runs every CREATE statement once on a fresh database. onUpgrade
 * only empties two tables when coming from version 1. The nested classes hold table and column
 * names, and their getters return table-qualified names such as "media.URL". With those names,
 * queries that join several tables, like the museums id with the media URL in the suggestion
 * provider, name each column without ambiguity. The CREATE statements are literal text, so each
 * column constant must be kept in step with its statement by hand.
 */
package ru.calmetro.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class SQLHelper extends SQLiteOpenHelper {
    public static final String COMMA = ", ";

    private static final String TEXT = " TEXT ";

    private static final String INT = " INTEGER ";

    private static final String INT_NOT_NULL = " INTEGER NOT NULL ";

    private static final String TEXT_NOT_NULL = " TEXT NOT NULL ";

    private static final String TEXT_PRIMARY_KEY = " text primary key ";

    private static final String INTEGER_PRIMARY_KEY = " integer primary key ";

    private static final String INTEGER_PRIMARY_KEY_AUTOINCREMENT = " integer primary key autoincrement ";

    private static final String ON_CONFLICT_REPLACE = " on conflict replace ";

    private static final String ON_CONFLICT_ROLLBACK = " on conflict rollback ";

    /**
     * unique(child, parent) on conflict replace means that inserting the same child and parent
     * pair again removes the older row. The pair is kept once, with the newest parentType and
     * _order.
     */
    public static final String CREATE_EXHIBIT_PARENT_TABLE = "create table exhibit_parent(parent TEXT NOT NULL , child TEXT NOT NULL , parentType TEXT NOT NULL , _order INTEGER NOT NULL , unique(child, parent) on conflict replace );";

    /**
     * Has a single changed column with no key. onUpgrade from version 1 deletes its rows.
     */
    public static final String CREATE_UNIVERSE_TABLE = "create table universe(changed TEXT );";

    /**
     * _id is assigned by autoincrement. work_day rows refer to it through work_time_id, but no
     * foreign key is declared, so that link is kept only by the code that writes the rows.
     */
    public static final String CREATE_WORK_TIME = "create table work_time(_id integer primary key autoincrement , time_zone TEXT )";
    /**
     * Holds one row per day name and language. start and end are TEXT and may be null, while
     * day_name and work_time_id are required.
     */
    public static final String CREATE_WORK_DAY = "create table work_day(work_time_id INTEGER NOT NULL , lang TEXT , day_name TEXT NOT NULL , start TEXT , end TEXT );";
    /**
     * _id is generated on insert. The phones table lists the numbers in its own rows.
     */
    public static final String CREATE_CONTACTS_TABLE = "create table contacts(_id integer primary key autoincrement , email TEXT , http TEXT );";
    /**
     * The phone column has no declared type, so SQLite stores each value as it is given, with no
     * type conversion. Several rows may share one contactId because no uniqueness is declared.
     */
    public static final String CREATE_PHONES_TABLE = "create table phones(contactId INTEGER NOT NULL , phone);";
    /**
     * Latitude and longitude are kept as TEXT, so any numeric use must parse them.
     */
    public static final String CREATE_LOCATION = "create table locations(_id integer primary key autoincrement , lat TEXT , long TEXT , description TEXT );";
    /**
     * _id is a text primary key, so the country ids are strings.
     */
    private static final String CREATE_COUNTRY = "create table countries(_id text primary key , iso TEXT );";
    /**
     * _id is a text primary key, so museum ids are strings. The names museum_locaiton_id and
     * paymnet_card_allowed are spelled exactly the same way in MUSEUMS_TABLE, and both sides must
     * change together. The suggestion provider reads only rows where visible equals "1".
     */
    private static final String CREATE_MUSEUM = "create table museums (_id text primary key , country_id TEXT , visible INTEGER , tours_amount INTEGER , android_product_sku TEXT , object_amount INTEGER , museum_cost INTEGER , workTimeId INTEGER , museum_locaiton_id INTEGER , exhibit_amount INTEGER , linkTicket TEXT , linkShop TEXT , linkGuestcard TEXT , is_18_required INTEGER , contactsId INTEGER , distance INTEGER , hasMap INTEGER , changed TEXT , paymnet_card_allowed INTEGER , payment_promo_code_allowed INTEGER , map_shift_x INTEGER , map_shift_y INTEGER );";
    /**
     * type, qrcode, museumID and free are NOT NULL, so an insert that omits any of them fails.
     * museumID holds a museum _id as text.
     */
    private static final String CREATE_EXHIBITS = "create table exhibits(_id text primary key , workTimeID INTEGER , type INTEGER NOT NULL , sku TEXT , rating TEXT , qrcode TEXT NOT NULL , exhibit_cost TEXT , museumID TEXT NOT NULL , museum_location_id INTEGER , free INTEGER NOT NULL , contactsId INTEGER , visible INTEGER , audioguid INTEGER );";
    private static final String CREATE_TABLE = "create table ";

    private static final String UNIQUE = "unique";

    /**
     * _id is not a primary key, but unique(_id) on conflict replace means that re-inserting a
     * panorama with the same id overwrites the old row.
     */
    public static final String CREATE_PANORAMAS = "create table panoramas(_id TEXT NOT NULL , panorama_url TEXT , angleDown TEXT , angleUp TEXT , unique(_id) on conflict replace );";
    /**
     * Holds one row per museum and panorama pair; inserting the pair again replaces the old row
     * instead of adding another.
     */
    public static final String CREATE_PANORAMA_MUSEUM_TABLE = "create table panoramas_museums(museumId TEXT NOT NULL , panoramaId TEXT NOT NULL , unique(museumId, panoramaId) on conflict replace );";

    /**
     * Holds one x,y position per museum and exhibit pair. Inserting the pair again replaces the
     * old position.
     */
    public static final String CREATE_MUSEUM_MAP_TABLE = "create table museum_map(museumId TEXT NOT NULL , exhibitId TEXT NOT NULL , x INTEGER NOT NULL , y INTEGER NOT NULL , unique(museumId, exhibitId) on conflict replace );";

    /**
     * The unique key is URL, type, objectId and object_type, and lang is not part of it. Storing
     * the same URL for the same object and type under another language therefore replaces the
     * earlier row instead of adding one. The crop edges are the columns left, _top, right and
     * bottom.
     */
    public static final String CREATE_MEDIAS = "create table media(objectId INTEGER NOT NULL , object_type INTEGER NOT NULL , lang TEXT , type INTEGER NOT NULL , URL TEXT , size INTEGER , _order INTEGER , _group_id TEXT NOT NULL , left INTEGER , _top INTEGER , right INTEGER , bottom INTEGER , unique(URL, type, objectId, object_type) on conflict replace )";

    /**
     * No unique constraint is declared, so inserting the same object, type and language twice
     * keeps both rows.
     */
    public static final String CREATE_STRINGS = "create table strings(objectId INTEGER NOT NULL , object_type INTEGER NOT NULL , lang TEXT NOT NULL , type INTEGER NOT NULL , value TEXT )";

    /**
     * changed defaults to 0 when it is omitted. unique(museumId) on conflict replace keeps at most
     * one row per museum, holding the latest value written.
     */
    public static final String CREATE_EXHIBIT_CHANGE_TABLE = "create table exhibit_updates(changed TEXT  default 0, museumId TEXT NOT NULL , unique(museumId) on conflict replace );";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored old version the
     * next time the database is opened.
     */
    private static final int version = 2;

    public SQLHelper(Context context) {
        // "musuem" is the database file name. Changing it makes the helper open a different, empty
        // database.
        super(context, "musuem", null, version);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file does not exist yet, inside a
     * transaction, so a failing statement leaves no partial schema. No statement declares
     * REFERENCES, so the order of the statements does not matter.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(CREATE_MUSEUM);
        database.execSQL(CREATE_COUNTRY);
        database.execSQL(CREATE_EXHIBITS);
        database.execSQL(CREATE_STRINGS);
        database.execSQL(CREATE_MEDIAS);
        database.execSQL(CREATE_LOCATION);
        database.execSQL(CREATE_WORK_TIME);
        database.execSQL(CREATE_WORK_DAY);
        database.execSQL(CREATE_PANORAMAS);
        database.execSQL(CREATE_PANORAMA_MUSEUM_TABLE);
        database.execSQL(CREATE_CONTACTS_TABLE);
        database.execSQL(CREATE_PHONES_TABLE);
        database.execSQL(CREATE_UNIVERSE_TABLE);
        database.execSQL(CREATE_EXHIBIT_CHANGE_TABLE);
        database.execSQL(CREATE_EXHIBIT_PARENT_TABLE);
        database.execSQL(CREATE_MUSEUM_MAP_TABLE);
    }

    /**
     * Going from version 1 deletes every row of universe and museums but keeps their tables; all
     * other tables and their data stay. For any other oldVersion this method changes nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion == 1) {
            database.delete(UNIVERSE_TABLE.TABLE_NAME, null, null);
            database.delete(MUSEUMS_TABLE.TABLE_NAME, null, null);
        }
    }

    /**
     * Inherits the four shared column names and adds getters qualified with "strings.". For
     * example, getLang() returns "strings.lang", which tells it apart from media.lang in a join.
     */
    public static class STRINGS_TABLE extends BASE_MULTI_LANGUAGE_TABLE {
        public static final String TABLE_NAME = "strings";

        public static String getObjectId() {
            return TABLE_NAME + "." + ObjectId;
        }

        public static String getObjectType() {
            return TABLE_NAME + "." + OBJECT_TYPE;
        }

        public static String getType() {
            return TABLE_NAME + "." + TYPE;
        }

        public static String getLang() {
            return TABLE_NAME + "." + LANG;
        }

        /**
         * Holds the text itself for one object, language and type.
         */
        public static final String VALUE = "value";

        public static String getValue() {
            return TABLE_NAME + "." + VALUE;
        }
    }

    /**
     * _ID comes from BaseColumns and is "_id", so getId() returns "panoramas._id".
     */
    public static class PANORAMAS_TABLE implements BaseColumns {
        public static final String TABLE_NAME = "panoramas";

        public static String getId() {
            return TABLE_NAME + "." + _ID;
        }

        /**
         * The angle columns are declared as TEXT, so they come back as strings.
         */
        public static final String PANORAMA_URL = "panorama_url";
        public static final String ANGLE_UP = "angleUp";
        public static final String ANGLE_DOWN = "angleDown";

        public static String getPanoramaUrl() {
            return TABLE_NAME + "." + PANORAMA_URL;
        }

        public static String getAngleUp() {
            return TABLE_NAME + "." + ANGLE_UP;
        }

        public static String getAngleDown() {
            return TABLE_NAME + "." + ANGLE_DOWN;
        }
    }

    /**
     * Maps an exhibit to its x,y point on a museum's map; the schema keeps one point per museum
     * and exhibit pair.
     */
    public static class MUSEUM_MAP_TABLE {

        public static final String TABLE_NAME = "museum_map";

        public static final String MUSEUM_ID = "museumId";

        public static String getMuseumId() {
            return TABLE_NAME + "." + MUSEUM_ID;
        }

        public static final String EXHIBIT_ID = "exhibitId";

        public static String getExhibitId() {
            return TABLE_NAME + "." + EXHIBIT_ID;
        }

        public static final String COORDINATE_X = "x";

        public static String getCoordinateX() {
            return TABLE_NAME + "." + COORDINATE_X;
        }

        public static final String COORDINATE_Y = "y";

        public static String getCoordinateY() {
            return TABLE_NAME + "." + COORDINATE_Y;
        }

    }

    /**
     * Links museums to panoramas many-to-many, one row per pair.
     */
    public static class PANORAMAS_MUSEUM_CONNECTION_TABLE {
        public static final String TABLE_NAME = "panoramas_museums";
        public static final String MUSEUM_ID = "museumId";

        public static String getMuseumId() {
            return TABLE_NAME + "." + MUSEUM_ID;
        }

        public static final String PANORAMA_ID = "panoramaId";

        public static String getPanoramaId() {
            return TABLE_NAME + "." + PANORAMA_ID;
        }
    }

    /**
     * Shares its objectId, object_type, type and lang columns with STRINGS_TABLE, and its getters
     * qualify them with "media.". The suggestion provider selects getUrl(), which returns
     * "media.URL".
     */
    public static class MEDIA_TABLE extends BASE_MULTI_LANGUAGE_TABLE {
        public static final String TABLE_NAME = "media";

        public static String getObjectId() {
            return TABLE_NAME + "." + ObjectId;
        }

        public static String getObjectType() {
            return TABLE_NAME + "." + OBJECT_TYPE;
        }

        public static String getType() {
            return TABLE_NAME + "." + TYPE;
        }

        public static String getLang() {
            return TABLE_NAME + "." + LANG;
        }

        public static final String URL = "URL";
        public static final String SIZE = "size";
        public static final String ORDER = "_order";
        public static final String GROUP_ID = "_group_id";
        public static final String CROP_LEFT = "left";
        /**
         * The top edge is stored as "_top" with a leading underscore, unlike left, right and
         * bottom, so the constant should be used rather than typed by hand.
         */
        public static final String CROP_TOP = "_top";
        public static final String CROP_RIGHT = "right";
        public static final String CROP_BOTTOM = "bottom";

        public static String getUrl() {
            return TABLE_NAME + "." + URL;
        }

        public static String getSize() {
            return TABLE_NAME + "." + SIZE;
        }

        public static String getOrder() {
            return TABLE_NAME + "." + ORDER;
        }

        public static String getGroupId() {
            return TABLE_NAME + "." + GROUP_ID;
        }

        public static String getCropLeft() {
            return TABLE_NAME + "." + CROP_LEFT;
        }

        public static String getCropTop() {
            return TABLE_NAME + "." + CROP_TOP;
        }

        public static String getCropRight() {
            return TABLE_NAME + "." + CROP_RIGHT;
        }

        public static String getCropBottom() {
            return TABLE_NAME + "." + CROP_BOTTOM;
        }

    }

    /**
     * Both the strings and media tables declare these four columns under these exact names.
     * Subclasses reach the constants through inheritance and add their own table prefix.
     */
    public static class BASE_MULTI_LANGUAGE_TABLE {
        public static final String ObjectId = "objectId";
        public static final String OBJECT_TYPE = "object_type";
        public static final String TYPE = "type";
        public static final String LANG = "lang";
    }

    /**
     * Holds the column names of the locations table.
     */
    public static class LOCAITON_TABLE implements BaseColumns {
        public static final String TABLE_NAME = "locations";

        /**
         * Returns the text "locations._id", typed as Object rather than String, so callers get a
         * String only through concatenation or toString().
         */
        public static Object getId() {
            return TABLE_NAME + "." + _ID;
        }

        public static final String LATITUDE = "lat";
        public static final String LONGITUDE = "long";
        public static final String DESCRIPTION = "description";

        public static String getLatitude() {
            return TABLE_NAME + "." + LATITUDE;
        }

        public static String getLongitude() {
            return TABLE_NAME + "." + LONGITUDE;
        }

        public static String getDescription() {
            return TABLE_NAME + "." + DESCRIPTION;
        }
    }

    public static class WORK_TIME_TABLE implements BaseColumns {
        public static final String TABLE_NAME = "work_time";

        /**
         * The column is "time_zone"; only the Java identifiers use the TIME_ZOME spelling.
         */
        public static final String TIME_ZOME = "time_zone";

        public static String getTimeZome() {
            return TABLE_NAME + "." + TIME_ZOME;
        }
    }

    /**
     * Holds the day rows of a work_time entry, linked through work_time_id; unlike the other table
     * classes, its name does not end in _TABLE.
     */
    public static class WORK_DAY {
        public static final String TABLE_NAME = "work_day";

        public static final String WORK_TIME_ID = "work_time_id";

        public static String getWorkTimeId() {
            return TABLE_NAME + "." + WORK_TIME_ID;
        }

        public static final String LANG = "lang";
        public static final String DAY_NAME = "day_name";

        public static String getDayName() {
            return TABLE_NAME + "." + DAY_NAME;
        }

        public static String getLang() {
            return TABLE_NAME + "." + LANG;
        }

        public static final String START = "start";
        public static final String END = "end";

        public static String getStart() {
            return TABLE_NAME + "." + START;
        }

        public static String getEnd() {
            return TABLE_NAME + "." + END;
        }
    }

    /**
     * Has no qualified getters, so a join with another table that also has an _id column has to
     * qualify these names itself.
     */
    public static class CONTACTS_TABLE implements BaseColumns {
        public static final String TABLE_NAME = "contacts";

        public static final String EMAIL = "email";
        public static final String HTTP = "http";
    }

    /**
     * Several phone rows may carry the same contactId.
     */
    public static class PHONES_TABLE {
        public static final String TABLE_NAME = "phones";

        public static final String CONTACT_ID = "contactId";

        public static String getContactId() {
            return TABLE_NAME + "." + CONTACT_ID;
        }

        public static final String PHONE = "phone";

        public static String getPhone() {
            return TABLE_NAME + "." + PHONE;
        }
    }

    /**
     * _ID is the text primary key of countries, and iso is a separate column.
     */
    public static class COUNTRYES_TABLE implements BaseColumns {
        public static final String TABLE_NAME = "countries";
        public static final String ISO_CODE = "iso";

        public static String getIsoCode() {
            return TABLE_NAME + "." + ISO_CODE;
        }
    }

    public static class EXHIBITS_TABLE implements BaseColumns {
        public static final String TABLE_NAME = "exhibits";
        /**
         * This is "workTimeID" with a capital D, while museums use "workTimeId". SQLite treats
         * identifiers without regard to case, so both spellings reach the same column.
         */
        public static final String WORK_TIME_ID = "workTimeID";
        public static final String TYPE = "type";
        public static final String SKU = "sku";
        public static final String RATING = "rating";
        public static final String QR_CODE = "qrcode";
        public static final String PRICE = "exhibit_cost";
        public static final String MUSEUM_ID = "museumID";
        /**
         * This is the correctly spelled museum_location_id, which differs from
         * museums.museum_locaiton_id.
         */
        public static final String LOCATION_ID = "museum_location_id";
        public static final String IS_FREE = "free";
        public static final String CONTACTS_ID = "contactsId";
        public static final String IS_VISIBLE = "visible";
        public static final String AUDIO_GUIDE_ID = "audioguid";

        public static String getMuseumId() {
            return TABLE_NAME + "." + MUSEUM_ID;
        }

        public static String getQrCode() {
            return TABLE_NAME + "." + QR_CODE;
        }

        public static String getPrice() {
            return TABLE_NAME + "." + PRICE;
        }

        public static String getAudioGuideId() {
            return TABLE_NAME + "." + AUDIO_GUIDE_ID;
        }

        public static String getType() {
            return TABLE_NAME + "." + TYPE;
        }

        public static String getIsFree() {
            return TABLE_NAME + "." + IS_FREE;
        }

        public static String getSku() {
            return TABLE_NAME + "." + SKU;
        }

        public static String getRating() {
            return TABLE_NAME + "." + RATING;
        }

        public static String getWorkTimeId() {
            return TABLE_NAME + "." + WORK_TIME_ID;
        }

        public static String getContactsId() {
            return TABLE_NAME + "." + CONTACTS_ID;
        }

        public static String getLocationId() {
            return TABLE_NAME + "." + LOCATION_ID;
        }

        public static String getId() {
            return TABLE_NAME + "." + _ID;
        }

        public static String getIsVisible() {
            return TABLE_NAME + "." + IS_VISIBLE;
        }
    }

    /**
     * Some constant names do not match their column names; hasTours, for example, maps to
     * "tours_amount". Always go by the string values.
     */
    public static class MUSEUMS_TABLE implements BaseColumns {
        public static final String TABLE_NAME = "museums";
        public static final String countryId = "country_id";
        public static final String visible = "visible";
        public static final String hasTours = "tours_amount";
        public static final String sku = "android_product_sku";
        public static final String objectsAmount = "object_amount";
        public static final String museumCost = "museum_cost";
        public static final String WORK_TIME_ID = "workTimeId";
        public static final String MUSEUM_LOCATION_ID = "museum_locaiton_id";
        public static final String exhibitAmount = "exhibit_amount";
        public static final String linkTicket = "linkTicket";
        public static final String linkShop = "linkShop";
        public static final String linkGuestcard = "linkGuestcard";
        public static final String isAgeRestricted = "is_18_required";
        public static final String CONTACTS_ID = "contactsId";
        public static final String distance = "distance";
        public static final String HAS_MAP = "hasMap";
        public static final String changed = "changed";
        public static final String PAYMENT_CARD_ALLOWED = "paymnet_card_allowed";
        public static final String PAYMENT_PROMO_CODE_ALLOWED = "payment_promo_code_allowed";
        public static final String INITIAL_MAP_SHIFT_X = "map_shift_x";
        public static final String INITIAL_MAP_SHIFT_Y = "map_shift_y";


        /**
         * Returns "museums._id", which the suggestion provider selects next to media.URL.
         */
        public static String getId(){
            return TABLE_NAME + "." + _ID;
        }

        public static String getIsAgeRestricted(){
            return TABLE_NAME + "." + isAgeRestricted;
        }

        public static String getChanged() {
            return TABLE_NAME + "." + changed;
        }

        /**
         * Returns "museums.visible", the column behind the suggestion provider's visible = "1"
         * filter.
         */
        public static String getVisible(){
            return TABLE_NAME + "." + visible;
        }

        public static String getMuseumCost(){
            return TABLE_NAME + "." + museumCost;
        }

        public static String getExhibitAmount(){
            return TABLE_NAME + "." + exhibitAmount;
        }

        public static String getHasTours(){
            return TABLE_NAME + "." + hasTours;
        }

        public static String getObjectsAmount(){
            return TABLE_NAME + "." + objectsAmount;
        }

        public static String getCountryId(){
            return TABLE_NAME + "." + countryId;
        }

        public static String getLinkShop() {
            return TABLE_NAME + "." + linkShop;
        }

        public static String getLinkTicket() {
            return TABLE_NAME + "." + linkTicket;
        }

        public static String getLinkGuestcard() {
            return TABLE_NAME + "." + linkGuestcard;
        }

        public static String getSku() {
            return TABLE_NAME + "." + sku;
        }

        /**
         * Returns "museums.workTimeId". The getters here use the same table-dot-column pattern as
         * the other table classes.
         */
        public static String getWORK_TIME_ID() {
            return TABLE_NAME + "." + WORK_TIME_ID;
        }

        public static String getCONTACTS_ID() {
            return TABLE_NAME + "." + CONTACTS_ID;
        }

        public static String getMUSEUM_LOCATION_ID() {
            return TABLE_NAME + "." + MUSEUM_LOCATION_ID;
        }

        public static String getHasMap() {
            return TABLE_NAME + "." + HAS_MAP;
        }
    }

    /**
     * Holds only the table and column names, with no getters; onUpgrade uses TABLE_NAME to clear
     * it.
     */
    public static class UNIVERSE_TABLE {
        public static final String TABLE_NAME = "universe";
        public static final String CHANGED = "changed";
    }

    /**
     * Names the exhibit_updates table, which keeps one changed value per museum because of its
     * unique museumId key.
     */
    public static class EXHIBIT_CHANGED {
        public static final String TABLE_NAME = "exhibit_updates";
        public static final String CHANGED = "changed";
        public static final String MUSEUM_ID = "museumId";

        public static String getMuseumId() {
            return TABLE_NAME + "." + MUSEUM_ID;
        }

        public static String getChanged() {
            return TABLE_NAME + "." + CHANGED;
        }
    }

    /**
     * Holds parent and child ids with a parent type and an _order value.
     */
    public static class EXHIBIT_PARENT {
        public static final String TABLE_NAME = "exhibit_parent";
        public static final String PARENT_ID = "parent";

        public static String getParentId() {
            return TABLE_NAME + "." + PARENT_ID;
        }

        public static final String CHILD_ID = "child";

        public static String getChildId() {
            return TABLE_NAME + "." + CHILD_ID;
        }

        public static final String PARENT_TYPE = "parentType";

        public static String getParentType() {
            return TABLE_NAME + "." + PARENT_TYPE;
        }

        /**
         * The _order name is shared with MEDIA_TABLE.ORDER, so use getOrder() to qualify it when
         * both tables appear in one query.
         */
        public static final String ORDER = "_order";

        public static String getOrder() {
            return TABLE_NAME + "." + ORDER;
        }
    }

}
