/*
 * Wraps the guide server's JSON API in static calls. Each call builds a list of name/value
 * parameters, sends it through sendGet or sendPost, and decodes the body with Gson into a
 * CommonResponse envelope whose data is handed back. sendGet checks connectivity, appends a ptype
 * field, can add an MD5 signature over the sorted parameters, and uses a fresh client per call;
 * sendPost reuses the shared static client. Both return null for non-200 replies and unwrap gzip
 * bodies. Promo and purchase calls log in again through requestUserInfo when the server reports an
 * expired session, then retry.
 */
package ru.calmetro.model;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

import ru.calmetro.App;
import ru.calmetro.utils.Utils;

/**
 * Holds only static state: the endpoint addresses, the status code strings and one shared HTTP
 * client. No instance is ever needed. Every endpoint constant is concatenated from SERVER_ADDRESS
 * when the class loads, so the system property must be set before ServerClient is first touched.
 */
public class ServerClient {

    /**
     * Log tag used by sendPost, sendGet and requestMuseumID when they report failed requests.
     */
    private static final String TAG = "ServerClient";
    //SERVER ADDRESS: the system property "calmetro.server" points the app at another server
    public static final String SERVER_ADDRESS = System.getProperty("calmetro.server", "https://api.exhibit-guide.example");

    //INSTALLATION ID
    public static final String INSTALLATION_ID_URL = SERVER_ADDRESS + "/v3/Auth/getInstallId/json";

    //GET LANGUAGES LIST URL
    public static final String LANGUAGES_LIST_URL = SERVER_ADDRESS + "/v3/Universe/getLangList/json";

    //GET COUNTRIES LIST
    public static final String COUNTRIES_LIST_URL = SERVER_ADDRESS + "/v3/Universe/getcountriesList/json";

    //GET UNIVERSE UPDATES
    public static final String UNIVERSE_UPDATES_URL = SERVER_ADDRESS + "/v3/updates/getuniverseupdates/json";

    //GET MUSEUM EXHIBITS UPDATES
    public static final String MUSEUM_EXHIBITS_UPDATES_URL = SERVER_ADDRESS + "/v3/Exhibit/ListByMuseumChanged/json";

    //GET USER INFO
    public static final String GET_USER_INFO = SERVER_ADDRESS + "/v3/Auth/user/json";

    //GET PASSWORD REMINDER
    public static final String REQUEST_PASSWORD = SERVER_ADDRESS + "/v3/auth/reminder/json";

    //SUBMIT PROMO CODE
    public static final String PROMO_CODE = SERVER_ADDRESS + "/v3/shop/promocode/json";

    //SUBMIT PAY CODE
    public static final String SUBMIT_PAYCODE = SERVER_ADDRESS + "/v3/shop/paycode/json";

    //BUY EXHIBIT OR MUSEUM
    public static final String BUY_ITEM = SERVER_ADDRESS + "/v3/shop/buyitem/json";

    //GET AUTHORS LIST
    public static final String AUTHORS_LIST_URL = SERVER_ADDRESS + "/v3/museum/getauthorsbyids/json";

    //GET CONTENT TYPES LIST
    public static final String CONTENT_TYPE_LIST_URL = SERVER_ADDRESS + "/v3/Universe/getContentTypesList/json";

    //GET MUSEUM LIST URL
    public static final String MUSEUM_LIST_URL = SERVER_ADDRESS + "/v3/Museum/List/json";

    //GET MUSEUM EXHIBITS LIST
    public static final String EXHIBITS_BY_MUSEUM_URL = SERVER_ADDRESS + "/v3/exhibit/listbymuseum/json";

    /**
     * Endpoint read by requestMuseumRooms, which sends it unsigned with a museum_id and changed
     * value.
     */
    public static final String MUSEUM_ROOMS = SERVER_ADDRESS + "/v3/exhibit/roomByMuseum/json";

    /**
     * Endpoint read by requestMuseumObject, the one list call that returns an empty list instead
     * of throwing when no body comes back.
     */
    public static final String MUSEUM_OBJECTS = SERVER_ADDRESS + "/v3/Objects/listByMuseum/json";

    //GET EXHIBIT BY QR CODE
    public static final String EXHIBIT_BY_QR_CODE_URL = SERVER_ADDRESS + "/v3/exhibit/getByqrcode/json";

    //GET EXHIBIT BY AUDIO GUID
    public static final String EXHIBIT_BY_AUDIO_GUIDE_URL = SERVER_ADDRESS + "/v3/exhibit/getByAudioGuid/json";

    //POST SCAN STATISTIC
    public static final String POST_SCANS_STATISTIC_URL = SERVER_ADDRESS + "/v3/Stats/Scans/json";

    //GET MUSEUM ID
    public static final String SMARTBOX_MUSEUM_ID = SERVER_ADDRESS + "/v3/Smartbox/getMuseumID/json";

    //COMMON CODES
    public static final String CODE_SUCCESS = "1";
    /**
     * Status compared in submitPromoCode and buyItem; seeing it makes them fetch a new auth_code
     * through requestUserInfo and call themselves again.
     */
    public static final String SESSEION_EXPIRED_ERROR = "101";
    public static final String CODE_ALREADY_USED_ERROR = "105";

    /**
     * Shared by every sendPost call; sendGet ignores it and builds its own client. Its
     * ThreadSafeClientConnManager lets several threads post through it at once.
     */
    private static DefaultHttpClient client = buildHttpClient(true);

    /**
     * Request installation Id for this session
     *
     * @param imeiCode
     * @param osVersion
     * @return
     * @throws IOException
     */
    public static String requestInstallId(String imeiCode, String osVersion) throws IOException {
        // Goes through the String[] overload, so the array is read as name/value pairs, here IMEI
        // and OS_version. The POST carries no ptype field and no signature.
        InputStream inputStream = sendPost(INSTALLATION_ID_URL, new String[]{
                "IMEI", imeiCode,
                "OS_version", osVersion}
        );
        // A non-200 reply gives a null stream. Unlike most calls here, this one returns null in
        // that case rather than throwing.
        if (inputStream != null) {
            Gson gson = new Gson();
            InputStreamReader isReader = new InputStreamReader(inputStream);

            // The anonymous TypeToken subclass keeps the generic type
            // CommonResponse<InstallationId> at runtime. Without it Gson could not know what to
            // build for the data field.
            Type responseType = new TypeToken<CommonResponse<InstallationId>>() {
            }.getType();
            CommonResponse<InstallationId> response = gson.fromJson(isReader, responseType);
            InstallationId id = response.getData();
            // An envelope without data also ends in null, so callers must treat null as "no id
            // obtained".
            if (id != null) {
                return id.getInstallId();
            }
        }
        // Reached both when no body came back and when the data field was empty.
        return null;
    }

    /**
     * request calmetro languages list
     *
     * @param installationId
     * @return
     * @throws IOException
     */
    public static List<Map<String, String>> requestLanguages(String installationId) throws IOException {
        // install_id is optional on every request here and is left out entirely when null, not
        // sent as an empty value.
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if (installationId != null) parameters.add(new BasicNameValuePair("install_id", installationId));
        // Signed GET. Both sendGet and the signature step append to this list, so the list is not
        // reusable after the call.
        InputStream inputStream = sendGet(LANGUAGES_LIST_URL, parameters, true);
        // Here a missing body, caused by a non-200 status, becomes an IOException naming the
        // endpoint, so callers see one failure type.
        if (inputStream == null) throw new IOException("No answer from " + LANGUAGES_LIST_URL);

        Gson gson = new Gson();
        InputStreamReader isReader = new InputStreamReader(inputStream);

        // Each language arrives as a plain string map, so Gson needs no model class for it.
        Type responseType = new TypeToken<CommonResponse<List<Map<String, String>>>>() {
        }.getType();
        CommonResponse<List<Map<String, String>>> response = gson.fromJson(isReader, responseType);
        // May be null when the envelope carries no data; the status code is not checked.
        return response.getData();
    }

    /**
     * request calmetro countries list
     *
     * @param installationId
     * @return
     * @throws IOException
     */
    public static List<Map<String, String>> requestCountries(String installationId) throws IOException {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if (installationId != null) parameters.add(new BasicNameValuePair("install_id", installationId));
        // Signed like requestLanguages. The reply is decoded into the same list-of-maps shape.
        InputStream inputStream = sendGet(COUNTRIES_LIST_URL, parameters, true);
        if (inputStream == null) throw new IOException("No answer from " + COUNTRIES_LIST_URL);

        Gson gson = new Gson();
        InputStreamReader isReader = new InputStreamReader(inputStream);

        Type responseType = new TypeToken<CommonResponse<List<Map<String, String>>>>() {
        }.getType();
        CommonResponse<List<Map<String, String>>> response = gson.fromJson(isReader, responseType);
        // Returned as-is; the status code is not inspected.
        return response.getData();
    }

    /**
     * request univers changes
     *
     * @param installationId
     * @return
     * @throws IOException
     */
    public static Universe requestUniverseUpdates(String installationId, String changed) throws IOException {
        // Both install_id and changed are optional and are omitted when null.
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if (installationId != null) parameters.add(new BasicNameValuePair("install_id", installationId));
        if (changed != null) parameters.add(new BasicNameValuePair("changed", changed));
        // Sent unsigned, so no sig parameter is appended to the query.
        InputStream inputStream = sendGet(UNIVERSE_UPDATES_URL, parameters, false);
        if (inputStream == null) throw new IOException("No answer from " + UNIVERSE_UPDATES_URL);
        Gson gson = new Gson();
        InputStreamReader isReader = new InputStreamReader(inputStream);

        Type responseType = new TypeToken<CommonResponse<Universe>>() {
        }.getType();
        CommonResponse<Universe> response = gson.fromJson(isReader, responseType);
        return response.getData();
    }

    /**
     * request museum exhibits changes
     *
     * @param installationId
     * @return
     * @throws IOException
     */
    public static List<ExhibitObject> requestMuseumExhibitsUpdates(String installationId, String museumId, String changed) throws IOException {
        // museum_id is always added, even when null, while install_id and changed are skipped when
        // null.
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if (installationId != null) parameters.add(new BasicNameValuePair("install_id", installationId));
        parameters.add(new BasicNameValuePair("museum_id", museumId));
        if (changed != null) parameters.add(new BasicNameValuePair("changed", changed));
        // Unlike requestMuseumExhibits, this variant is signed and takes changed as a String.
        InputStream inputStream = sendGet(MUSEUM_EXHIBITS_UPDATES_URL, parameters, true);
        if (inputStream == null) throw new IOException("No answer from " + MUSEUM_EXHIBITS_UPDATES_URL);

        Gson gson = new Gson();
        InputStreamReader isReader = new InputStreamReader(inputStream);

        // The token makes Gson build Exhibit elements, which are returned under the ExhibitObject
        // list type.
        Type responseType = new TypeToken<CommonResponse<List<Exhibit>>>() {
        }.getType();
        CommonResponse<List<ExhibitObject>> response = gson.fromJson(isReader, responseType);
        return response.getData();
    }

    /**
     * request list of content types
     *
     * @param installationId
     * @return
     * @throws IOException
     */
    public static List<String> requestContentType(String installationId) throws IOException {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if (installationId != null) parameters.add(new BasicNameValuePair("install_id", installationId));
        // Signed GET whose data is a flat list of strings.
        InputStream inputStream = sendGet(CONTENT_TYPE_LIST_URL, parameters, true);
        if (inputStream == null) throw new IOException("No answer from " + CONTENT_TYPE_LIST_URL);

        Gson gson = new Gson();
        InputStreamReader isReader = new InputStreamReader(inputStream);

        Type responseType = new TypeToken<CommonResponse<List<String>>>() {
        }.getType();
        CommonResponse<List<String>> response = gson.fromJson(isReader, responseType);
        return response.getData();
    }

    /**
     * request museum list
     *
     * @param installationId
     * @return
     * @throws IOException
     */
    public static List<Museum> requestMuseums(String installationId) throws IOException {
        // Same pattern as the other list calls: optional install_id, signed GET, and IOException
        // when no body comes back.
        List<NameValuePair> parameters = new ArrayList<>();
        if (installationId != null) parameters.add(new BasicNameValuePair("install_id", installationId));
        InputStream inputStream = sendGet(MUSEUM_LIST_URL, parameters, true);
        if (inputStream == null) throw new IOException("No answer from " + MUSEUM_LIST_URL);

        Gson gson = new Gson();
        InputStreamReader isReader = new InputStreamReader(inputStream);

        // Gson builds Museum elements from the data array. A missing array gives null, not an
        // empty list.
        Type responseType = new TypeToken<CommonResponse<List<Museum>>>() {
        }.getType();
        CommonResponse<List<Museum>> response = gson.fromJson(isReader, responseType);
        return response.getData();
    }

    /**
     * Logs in by POST and returns the session data; submitPromoCode and buyItem read auth_code
     * from the result. Status "100" is thrown as IllegalArgumentException carrying the code.
     * Status "115" clears the stored anonymous id and repeats the call without auth_anonim. Any
     * other status returns the data, possibly null.
     */
    public static UserInfo requestUserInfo(String installationId, String login, String passwordHash, String anonimusId) throws IOException {
        // No signature is computed, since sendPost never signs; login and pass_hash are always
        // added, even when null.
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if (installationId != null) parameters.add(new BasicNameValuePair("install_id", installationId));
        parameters.add(new BasicNameValuePair("login", login));
        parameters.add(new BasicNameValuePair("pass_hash", passwordHash));
        // auth_anonim is sent only when an anonymous id exists, which is also how the "115" retry
        // drops it.
        if (anonimusId != null) {
            parameters.add(new BasicNameValuePair("auth_anonim", anonimusId));
        }

        // The login and password hash go in the request body, never in the address
        InputStream inputStream = sendPost(GET_USER_INFO, parameters);
        if (inputStream == null) throw new IOException("No answer from " + GET_USER_INFO);

        Gson gson = new Gson();
        InputStreamReader isReader = new InputStreamReader(inputStream);

        Type responseType = new TypeToken<CommonResponse<UserInfo>>() {
        }.getType();
        CommonResponse<UserInfo> response = gson.fromJson(isReader, responseType);

        if ("100".equals(response.getStatusCode())) {
            throw new IllegalArgumentException(response.getStatusCode());
        } else if ("115".equals(response.getStatusCode())) {
            // Clears the stored id first so later calls through Utils.getAnonimusId no longer
            // supply the rejected value.
            Utils.resetAnonimusId(App.getInstance());

            // The retry passes null, so the repeated request carries no auth_anonim field.
            return requestUserInfo(installationId, login, passwordHash, null);
        } else
            return response.getData();
    }

    /**
     * Applies a promo code and returns the updated UserInfo when the status is CODE_SUCCESS. With
     * anonimus true, auth_code is sent under auth_anonim and no login happens up front. Otherwise
     * a null auth_code is first replaced by logging in with the stored registration email and
     * password. On SESSEION_EXPIRED_ERROR the method logs in and calls itself with the fresh code.
     * Any other status, such as CODE_ALREADY_USED_ERROR, is thrown as IllegalArgumentException
     * whose message is the code.
     */
    public static UserInfo submitPromoCode(String installationId, String auth_code, String promocode,
                                           boolean anonimus) throws IOException {
        UserInfo session;
        // Only a null code triggers login here; an empty string is sent as-is, unlike buyItem,
        // which also treats "" as missing.
        if (null == auth_code && !anonimus) {
            session = requestUserInfo(installationId,
                    App.getInstance().getRegistrationInfo().email,
                    App.getInstance().getRegistrationInfo().password,
                    Utils.getAnonimusId(App.getInstance()));
            auth_code = session.auth_code;
        }

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if (installationId != null) parameters.add(new BasicNameValuePair("install_id", installationId));
        parameters.add(new BasicNameValuePair("promocode", promocode));
        // The parameter name depends on the flag: anonymous sessions send auth_anonim, others send
        // auth_code.
        parameters.add(new BasicNameValuePair(anonimus ? "auth_anonim" : "auth_code" , auth_code));

        InputStream inputStream = sendGet(PROMO_CODE, parameters, true);
        if (inputStream == null) throw new IOException("No answer from " + PROMO_CODE);

        Gson gson = new Gson();
        InputStreamReader isReader = new InputStreamReader(inputStream);

        Type responseType = new TypeToken<CommonResponse<UserInfo>>() {
        }.getType();

        CommonResponse<UserInfo> response = gson.fromJson(isReader, responseType);
        // The recursive call carries the new code. If the server keeps answering with this status,
        // the method keeps logging in and retrying.
        if (SESSEION_EXPIRED_ERROR.equals(response.getStatusCode())) {
            session = requestUserInfo(installationId,
                    App.getInstance().getRegistrationInfo().email,
                    App.getInstance().getRegistrationInfo().password,
                    Utils.getAnonimusId(App.getInstance()));
            return submitPromoCode(installationId, session.auth_code, promocode, anonimus);
        } else
            if (CODE_SUCCESS.equals(response.getStatusCode()))
            return response.getData();
        else
            throw new IllegalArgumentException(response.getStatusCode());
    }

    /**
     * Buys a museum or an exhibit, chosen by the museum flag, and returns the updated UserInfo. A
     * null or empty auth_code is replaced by logging in with the stored registration details. The
     * expired-session handling and success check match submitPromoCode: re-login and retry on
     * SESSEION_EXPIRED_ERROR, data on CODE_SUCCESS, and IllegalArgumentException with the status
     * code otherwise.
     */
    public static UserInfo buyItem(String installationId, String auth_code, String itemId, boolean museum) throws IOException {
        UserInfo session = null;
        if (null == auth_code || auth_code.equals("")) {
            session = requestUserInfo(installationId,
                    App.getInstance().getRegistrationInfo().email,
                    App.getInstance().getRegistrationInfo().password,
                    Utils.getAnonimusId(App.getInstance()));
            auth_code = session.auth_code;
        }

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if (installationId != null) parameters.add(new BasicNameValuePair("install_id", installationId));
        parameters.add(new BasicNameValuePair("auth_code", auth_code));
        // The server receives the literal "museum" or "exhibit" in type. For example, museum=true
        // and itemId "52" send type=museum&item_id=52.
        parameters.add(new BasicNameValuePair("type", museum ? "museum" : "exhibit"));
        parameters.add(new BasicNameValuePair("item_id", itemId));
        InputStream inputStream = sendGet(BUY_ITEM, parameters, true);
        if (inputStream == null) throw new IOException("No answer from " + BUY_ITEM);

        Gson gson = new Gson();
        InputStreamReader isReader = new InputStreamReader(inputStream);

        Type responseType = new TypeToken<CommonResponse<UserInfo>>() {
        }.getType();

        CommonResponse<UserInfo> response = gson.fromJson(isReader, responseType);
        // Re-login uses the stored credentials and the current anonymous id, then recurses with
        // the new auth_code.
        if (SESSEION_EXPIRED_ERROR.equals(response.getStatusCode())) {
            session = requestUserInfo(installationId,
                    App.getInstance().getRegistrationInfo().email,
                    App.getInstance().getRegistrationInfo().password,
                    Utils.getAnonimusId(App.getInstance()));
            return buyItem(installationId, session.auth_code, itemId, museum);
        } else
            if (CODE_SUCCESS.equals(response.getStatusCode()))
            return response.getData();
        else
            throw new IllegalArgumentException(response.getStatusCode());
    }

    /**
     * Asks the server to send a password reminder for the login. Nothing is returned on success;
     * any status other than CODE_SUCCESS is thrown as IllegalArgumentException carrying the code.
     */
    public static void requestPassword(String installationId, String login) throws IOException {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if (installationId != null) parameters.add(new BasicNameValuePair("install_id", installationId));
        parameters.add(new BasicNameValuePair("login", login));
        InputStream inputStream = sendGet(REQUEST_PASSWORD, parameters, true);
        if (inputStream == null) throw new IOException("No answer from " + REQUEST_PASSWORD);

        Gson gson = new Gson();
        InputStreamReader isReader = new InputStreamReader(inputStream);

        // The data is decoded as Integer only to satisfy the envelope; its value is never read.
        Type responseType = new TypeToken<CommonResponse<Integer>>() {
        }.getType();
        CommonResponse<Integer> response = gson.fromJson(isReader, responseType);

        if (!CODE_SUCCESS.equals(response.getStatusCode()))
            throw new IllegalArgumentException(response.getStatusCode());
    }

    /**
     * Fetches authors for a set of ids, joined into one comma-separated author_ids value for a
     * signed GET.
     */
    public static List<Author> requestAuthors(String installationId, List<String> ids) throws IOException {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if (installationId != null) parameters.add(new BasicNameValuePair("install_id", installationId));
        StringBuilder idsStringBuilder = new StringBuilder();
        // The separator is added after every id except the last. ["3","7","9"] becomes "3,7,9",
        // and an empty list sends an empty author_ids.
        for (int i=0; i<ids.size(); i++) {
            String id = ids.get(i);
            idsStringBuilder.append(id);
            if(i!=ids.size()-1) {
                idsStringBuilder.append(",");
            }
        }
        parameters.add(new BasicNameValuePair("author_ids", idsStringBuilder.toString()));
        InputStream inputStream = sendGet(AUTHORS_LIST_URL, parameters, true);
        if (inputStream == null) throw new IOException("No answer from " + AUTHORS_LIST_URL);

        Gson gson = new Gson();
        InputStreamReader isReader = new InputStreamReader(inputStream);

        Type responseType = new TypeToken<CommonResponse<List<Author>>>() {
        }.getType();
        CommonResponse<List<Author>> response = gson.fromJson(isReader, responseType);
        return response.getData();
    }

    /**
     * requesmMuseum exhibits
     *
     * @param installationId
     * @param museumId
     * @return
     */
    public static List<ExhibitObject> requestMuseumExhibits(String installationId, String museumId) throws IOException {
        // Delegates with 0 as the changed value, so the request always carries changed=0.
        return requestMuseumExhibits(installationId, museumId, 0);
    }

    /**
     * Request museum exhibits since last update
     *
     * @param installationId
     * @param museumId
     * @param lastupdate
     * @return
     * @throws IOException
     */
    public static List<ExhibitObject> requestMuseumExhibits(String installationId,
                                                            String museumId,
                                                            long lastupdate) throws IOException {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if (installationId != null) parameters.add(new BasicNameValuePair("install_id", installationId));
        parameters.add(new BasicNameValuePair("museum_id", museumId));
        // lastupdate is sent as its decimal string, for example 1500 becomes "1500", and the value
        // is always present.
        parameters.add(new BasicNameValuePair("changed", String.valueOf(lastupdate)));

        // Unsigned GET. The token below makes Gson build Exhibit elements for the ExhibitObject
        // list.
        InputStream inputStream = sendGet(EXHIBITS_BY_MUSEUM_URL, parameters, false);
        if (inputStream == null) throw new IOException("No answer from " + EXHIBITS_BY_MUSEUM_URL);
        Gson gson = new Gson();
        InputStreamReader isReader = new InputStreamReader(inputStream);

        Type responseType = new TypeToken<CommonResponse<List<Exhibit>>>() {
        }.getType();
        CommonResponse<List<ExhibitObject>> response = gson.fromJson(isReader, responseType);
        return response.getData();
    }

    /**
     * Fetches a museum's objects the same way as requestMuseumExhibits, but a missing body, caused
     * by a non-200 status, yields an empty list instead of an IOException. A missing connection
     * still throws from sendGet.
     */
    public static List<ExhibitObject> requestMuseumObject(String installationId, String museumId, long lastupdate) throws IOException {
        List<NameValuePair> parameters = new ArrayList<>();
        if (installationId != null) parameters.add(new BasicNameValuePair("install_id", installationId));
        parameters.add(new BasicNameValuePair("museum_id", museumId));
        parameters.add(new BasicNameValuePair("changed", String.valueOf(lastupdate)));

        InputStream inputStream = sendGet(MUSEUM_OBJECTS, parameters, false);
        List<ExhibitObject> result;
        if (inputStream != null) {
            Gson gson = new Gson();
            InputStreamReader isReader = new InputStreamReader(inputStream);

            // The token makes Gson build MuseumObject elements while the variable is typed as an
            // ExhibitObject list.
            Type responseType = new TypeToken<CommonResponse<List<MuseumObject>>>() {}.getType();
            CommonResponse<List<ExhibitObject>> response = gson.fromJson(isReader, responseType);
            // Data can still be null here when the envelope has none, so only a missing body is
            // guaranteed to give an empty list.
            result = response.getData();
        } else {
            result = new ArrayList<>();
        }
        return result;
    }

    /**
     * Rooms come from their own endpoint but are decoded as Exhibit elements, with the same
     * unsigned, changed-based query as the exhibit list.
     */
    public static List<ExhibitObject> requestMuseumRooms(String installationId, String museumId, long lastupdate) throws IOException {
        List<NameValuePair> parameters = new ArrayList<>();
        if (installationId != null) parameters.add(new BasicNameValuePair("install_id", installationId));
        parameters.add(new BasicNameValuePair("museum_id", museumId));
        parameters.add(new BasicNameValuePair("changed", String.valueOf(lastupdate)));

        InputStream inputStream = sendGet(MUSEUM_ROOMS, parameters, false);
        if (inputStream == null) throw new IOException("No answer from " + MUSEUM_ROOMS);
        Gson gson = new Gson();
        InputStreamReader isReader = new InputStreamReader(inputStream);

        Type responseType = new TypeToken<CommonResponse<List<Exhibit>>>() {}.getType();
        CommonResponse<List<ExhibitObject>> response = gson.fromJson(isReader, responseType);
        return response.getData();
    }

    /**
     * Never touches the network: installationId and lastupdate are ignored. Any museumId other
     * than "52" gives an empty list.
     */
    public static List<ExhibitObject> requestMuseumTours(String installationId, String museumId, long lastupdate) throws IOException {
        List<ExhibitObject> tours = new ArrayList<>();
        //Tours are built locally, only for museum 52
        if ("52".equals(museumId)) {

            // Each tour is an Exhibit flagged with setTour(true). It has per-language name and
            // description maps keyed "ru" and "en", and its ordered id list goes to
            // setRoomExhibit.
            Exhibit tour1 = new Exhibit();
            tour1.setTour(true);
            Map<String, String> tourName = new HashMap<>();
            tourName.put("ru", "Обзораня экскурсия");
            tourName.put("en", "Tour 1");
            tour1.setName(tourName);
            tour1.setMuseumId("52");
            Map<String, String> description = new HashMap<>();
            description.put("ru", "Описание обзораной экскурсии");
            description.put("en", "Tour 1 description");
            tour1.setDescription(description);
            tour1.setExhibit_id("tour1");
            tour1.setQRCOde("sdfdfvdfsvdsfvdvdfvzfv");
            ArrayList<String> exhibitList = new ArrayList<>();
            exhibitList.add("2374");
            exhibitList.add("859");
            exhibitList.add("2369");
            exhibitList.add("860");
            exhibitList.add("2370");
            exhibitList.add("853");
            exhibitList.add("2371");
            exhibitList.add("861");
            exhibitList.add("2372");
            exhibitList.add("862");
            exhibitList.add("2373");
            exhibitList.add("863");
            tour1.setRoomExhibit(exhibitList);
            // The first tour is marked free and has no cost or SKU; tour2 and tour3 set
            // setFree(false) and a cost of 4.55.
            tour1.setFree(true);
            tour1.setVisible("false");
            tours.add(tour1);

            Exhibit tour2 = new Exhibit();
            tour2.setTour(true);
            Map<String, String> tourName2 = new HashMap<>();
            tour2.setMuseumId("52");
            // Only tour2 gets a SKU string.
            tour2.setSku("ru.calmetro.item52.tour2");
            tourName2.put("ru", "Вазы");
            tourName2.put("en", "Tour 2");
            tour2.setName(tourName2);
            tour2.setQRCOde("sdfdfvdfsvdsfvdvdfvzfv1");
            Map<String, String> description2 = new HashMap<>();
            description2.put("ru", "Описание экскурсии Вазы");
            description2.put("en", "Tour 2 description");
            tour2.setDescription(description2);
            tour2.setExhibit_id("tour2");
            ArrayList<String> exhibitList2 = new ArrayList<>();
            // In tours 2 and 3 the id list starts with the tour's own exhibit id before the
            // exhibit ids; tour1's list contains only exhibit ids.
            exhibitList2.add("tour2");
            exhibitList2.add("853");
            exhibitList2.add("852");
            exhibitList2.add("859");
            exhibitList2.add("858");
            tour2.setRoomExhibit(exhibitList2);
            tour2.setFree(false);
            tour2.setExhibit_cost(4.55);
            tour2.setVisible("false");
            tours.add(tour2);

            Exhibit tour3 = new Exhibit();
            tour3.setTour(true);
            Map<String, String> tourName3 = new HashMap<>();
            tour3.setMuseumId("52");
            tourName3.put("ru", "Живопись");
            tourName3.put("en", "Tour 3");
            tour3.setName(tourName3);
            Map<String, String> description3 = new HashMap<>();
            description3.put("ru", "Описание экскурсии живопись");
            description3.put("en", "Tour 3 description");
            tour3.setDescription(description3);
            tour3.setExhibit_id("tour3");
            tour3.setQRCOde("sdfdfvdfsvdsfvdvdfvzfv2");
            ArrayList<String> exhibitList3 = new ArrayList<>();
            exhibitList3.add("tour3");
            exhibitList3.add("857");
            exhibitList3.add("839");
            exhibitList3.add("856");
            exhibitList3.add("838");
            // Here the free flag and visibility are set before the id list, unlike the other two
            // tours; the order of these setters does not affect the result.
            tour3.setFree(false);
            tour3.setVisible("false");
            tour3.setRoomExhibit(exhibitList3);
            tour3.setExhibit_cost(4.55);
            tours.add(tour3);
        }
        return tours;
    }

    /**
     * Request exhibit by qrcode
     *
     * @param installationId
     * @param qrCode
     * @return
     * @throws IOException
     */
    public static Exhibit requestExhibitByQrCode(String installationId, String qrCode) throws IOException {
        // Looks up a single exhibit by the scanned text, sent unsigned as qr_code_text.
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if (installationId != null) parameters.add(new BasicNameValuePair("install_id", installationId));
        parameters.add(new BasicNameValuePair("qr_code_text", qrCode));
        InputStream inputStream = sendGet(EXHIBIT_BY_QR_CODE_URL, parameters, false);
        if (inputStream == null) throw new IOException("No answer from " + EXHIBIT_BY_QR_CODE_URL);
        Gson gson = new Gson();
        InputStreamReader isReader = new InputStreamReader(inputStream);

        Type responseType = new TypeToken<CommonResponse<Exhibit>>() {
        }.getType();
        CommonResponse<Exhibit> response = gson.fromJson(isReader, responseType);
        // Null when the envelope carries no exhibit; the status code is not checked.
        return response.getData();
    }

    /**
     * request exhibit by audio guide guid
     *
     * @param installationId
     * @param audioGuideGuid
     * @param museumid
     * @return
     * @throws IOException
     */
    public static Exhibit requestExhibitByAudioGuide(String installationId, String audioGuideGuid,
                                                     String museumid) throws IOException {
        // The exhibit is found by the guide id plus museum_id, sent unsigned.
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if (installationId != null) parameters.add(new BasicNameValuePair("install_id", installationId));
        parameters.add(new BasicNameValuePair("audioguid", audioGuideGuid));
        parameters.add(new BasicNameValuePair("museum_id", museumid));
        InputStream inputStream = sendGet(EXHIBIT_BY_AUDIO_GUIDE_URL, parameters, false);
        if (inputStream == null) throw new IOException("No answer from " + EXHIBIT_BY_AUDIO_GUIDE_URL);
        Gson gson = new Gson();
        InputStreamReader isReader = new InputStreamReader(inputStream);

        Type responseType = new TypeToken<CommonResponse<Exhibit>>() {
        }.getType();
        CommonResponse<Exhibit> response = gson.fromJson(isReader, responseType);
        return response.getData();
    }

    /**
     * Post scans statistic
     *
     * @param statistic
     * @return
     * @throws IOException
     */
    public static boolean postScansStatistic(Scans statistic) throws IOException {
        // The whole Scans object is serialized and sent as a single form field named json. The
        // same Gson instance later decodes the reply.
        Gson gson = new Gson();
        String json = gson.toJson(statistic);

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        NameValuePair pair = new BasicNameValuePair("json", json);
        parameters.add(pair);

        // Sent by POST through the shared client, so there is no connectivity check and no ptype
        // field.
        InputStream inputStream = sendPost(POST_SCANS_STATISTIC_URL, parameters);
        if (inputStream == null) throw new IOException("No answer from " + POST_SCANS_STATISTIC_URL);
        InputStreamReader isReader = new InputStreamReader(inputStream);

        Type responseType = new TypeToken<CommonResponse<String>>() {
        }.getType();
        CommonResponse<String> response = gson.fromJson(isReader, responseType);
        // True only when the data is exactly the string "true"; any other value, or null, gives
        // false.
        return "true".equals(response.getData());
    }

    /**
     * Returns the id of the museum reported by the Smartbox endpoint, or null. IOExceptions from
     * sendGet and malformed JSON are caught and turned into null instead of being thrown.
     */
    public static String requestMuseumID(String installationId) {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        if (installationId != null) parameters.add(new BasicNameValuePair("install_id", installationId));

        InputStream inputStream = null;
        try {
            // The IOException can come from the connectivity check or from the request itself;
            // both are logged with the stack trace.
            inputStream = sendGet(SMARTBOX_MUSEUM_ID, parameters, false);
        } catch (IOException e) {
            Log.d(TAG, "Cannot determine museumId, e: " + Log.getStackTraceString(e));
            return null;
        }
        if (inputStream == null) return null;
        Gson gson = new Gson();
        InputStreamReader isReader = new InputStreamReader(inputStream);

        Type responseType = new TypeToken<CommonResponse<Museum>>(){}.getType();

        CommonResponse<Museum> response = null;
        try {
            // A JsonSyntaxException leaves response null, which the final line turns into a null
            // result.
            response = gson.fromJson(isReader, responseType);
        } catch (JsonSyntaxException je) {
            je.printStackTrace();
        }
        // Both the envelope and its data must be present before getId is read.
        return response!=null && response.getData()!=null?response.getData().getId():null;
    }

    /**
     * Turns a flat array of alternating names and values into pairs. For example,
     * {"IMEI","x","OS_version","y"} gives IMEI=x and OS_version=y. A null or empty array gives an
     * empty list, and an odd length throws IllegalArgumentException.
     */
    public static List<NameValuePair> asHttpParams(String[] params) {
        List<NameValuePair> parameters;

        if (params == null || params.length == 0) {
            parameters = new ArrayList<>(0);
        } else {
            if ((params.length % 2) != 0) {
                throw new IllegalArgumentException("arg could contains only couples of name : value");
            }
            // Each pair uses two slots, so the list is sized to half the array length.
            parameters = new ArrayList<>(params.length / 2);

            for (int iParam = 0; iParam < params.length; iParam += 2) {
                parameters.add(new BasicNameValuePair(params[iParam], params[iParam + 1]));
            }
        }

        return parameters;
    }

    /**
     * Send post with url and parameters
     *
     * @param url
     * @return
     * @throws IOException
     */
    public static InputStream sendPost(final String url, final String[] params) throws IOException {
        // Converts the String[] pairs first, so an odd-length array fails before any request is
        // made.
        final List<NameValuePair> httpParams = asHttpParams(params);
        return sendPost(url, httpParams);
    }


    /**
     * POSTs form-encoded parameters through the shared client and returns the response body
     * stream. The caller must read and close that stream. A null parameter list sends a POST with
     * no body. A non-200 status is logged and gives null, not an exception.
     */
    public static InputStream sendPost(final String url, final List<NameValuePair> requestParameters) throws IOException {

        final HttpPost postRequest = new HttpPost(url);
        // Asking for gzip means the body may come back compressed; the Content-Encoding check
        // below decides whether to unwrap it.
        postRequest.setHeader("Accept-Encoding", "gzip");

        if (requestParameters != null) {
            postRequest.setEntity(new UrlEncodedFormEntity(requestParameters));
        }

        try {
            final HttpResponse getResponse = client.execute(postRequest);
            int statusCode = getResponse.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Log.e(TAG, "Error " + statusCode + " for URL " + url);
                return null;
            }

            final HttpEntity getResponseEntity = getResponse.getEntity();

            InputStream is = getResponseEntity.getContent();
            // Only an explicit gzip encoding wraps the stream in GZIPInputStream; any other
            // encoding, or none, is returned raw.
            if (getResponseEntity.getContentEncoding() != null) {
                if ("gzip".equals(getResponseEntity.getContentEncoding().getValue())) {
                    is = new GZIPInputStream(is);
                }
            }
            return is;
        } catch (IOException ioe) {
            // Aborting releases the pooled connection of the shared client before the exception is
            // rethrown to the caller.
            postRequest.abort();
            Log.e(TAG, "Error for URL " + url + "/" + ioe);
            throw ioe;
        }
    }

    /**
     * Always signs the request, since it passes true for addsignature.
     */
    public static InputStream sendGet(String url, String[] params) throws IOException {
        final List<NameValuePair> httpParams = asHttpParams(params);
        return sendGet(url, httpParams, true);
    }

    /**
     * Builds a GET query, optionally signs it, and returns the body stream, or null for a non-200
     * status. It fails fast with IOException when the active network is missing or not connected.
     * Every call builds its own pooling client rather than using the static one.
     */
    public static InputStream sendGet(String url, List<NameValuePair> requestParameters, final boolean addsignature) throws IOException, ClientProtocolException {
        ConnectivityManager cmanager = App.getInstance().getConnectivityManager();
        NetworkInfo info = cmanager.getActiveNetworkInfo();
        // This check runs before any URL building, so an offline device never reaches the server
        // and never has ptype added to its list.
        if (info == null || !info.isConnected()) {
            throw new IOException("No internet connection");
        }
        HttpResponse getResponse;
        if (requestParameters != null) {
            // ptype=a is added to the caller's list before formatting, so it appears in the query
            // and is also covered by the signature.
            requestParameters.add(new BasicNameValuePair("ptype","a"));
            // The query keeps the caller's order; only the signature below uses the sorted order.
            url += "?" + URLEncodedUtils.format(requestParameters, "UTF-8");
        }
        if (addsignature) {
            //sort parameters
            Collections.sort(requestParameters, new Comparator<NameValuePair>() {
                @Override
                public int compare(NameValuePair lhs, NameValuePair rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            });
            // The encoded query length serves only as an initial capacity hint for the builder.
            StringBuilder forSignString = new StringBuilder(URLEncodedUtils.format(requestParameters, "UTF-8").length());

            for (NameValuePair p : requestParameters) {
                // Names and raw, unencoded values are joined with no separator between pairs. For
                // install_id=abc, museum_id=5 and ptype=a, the text is
                // "install_id=abcmuseum_id=5ptype=a", followed by the salt.
                forSignString.append(p.getName()).append("=").append(p.getValue());
            }
            forSignString.append("SIGNATURE_SALT_PLACEHOLDER");
            String sig = Utils.toMD5(forSignString.toString());
            // The query string already exists at this point, so sig is appended with "&".
            url += "&sig=" + sig;
        }
        final HttpGet getRequest = new HttpGet(url);
        getRequest.setHeader("Accept-Encoding", "gzip");
        // The per-call client means the keep-alive pool lives only as long as this request.
        DefaultHttpClient client = buildHttpClient(true);
        try {
            getResponse = client.execute(getRequest);
            int statusCode = getResponse.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                // query string holds credentials, log only the address
                Log.e(TAG, "Error " + statusCode + " for URL " + url.split("\\?")[0]);
                return null;
            }
            final HttpEntity getResponseEntity = getResponse.getEntity();

            InputStream is = getResponseEntity.getContent();
            // Same gzip handling as sendPost: wrap the stream only when the entity declares gzip
            // encoding.
            if (getResponseEntity.getContentEncoding() != null) {
                if ("gzip".equals(getResponseEntity.getContentEncoding().getValue())) {
                    is = new GZIPInputStream(is);
                }
            }
            return is;
        } catch (IOException ioe) {
            // The request is aborted so its connection is released before the IOException is
            // rethrown.
            getRequest.abort();
            Log.e(TAG, "Error  :" + ioe);
            throw ioe;
        } finally {
            // Runs on every exit path, including a return of the body stream, and closes
            // connections of this client's pool that have expired.
            client.getConnectionManager().closeExpiredConnections();
        }
    }

    /**
     * Builds an Apache client with a thread-safe connection manager that serves plain HTTP on port
     * 80 and HTTPS on port 443. Connect and read timeouts are 60 seconds each. poolingEnabled only
     * swaps in the keep-alive strategy below; without it the client's default strategy applies.
     */
    public static DefaultHttpClient buildHttpClient(boolean poolingEnabled) {
        BasicHttpParams params = new BasicHttpParams();

        // Turn off stale checking.
        HttpProtocolParams.setUseExpectContinue(params, true);
        // With stale checking off, pooled connections are not tested before reuse.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);

        // Connection and socket timeout of 60 seconds.
        HttpConnectionParams.setConnectionTimeout(params, 60 * 1000);
        HttpConnectionParams.setSoTimeout(params, 60 * 1000);
        // 8192 * 10 gives a socket buffer of 81920 bytes.
        HttpConnectionParams.setSocketBufferSize(params, 8192 * 10);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80));
        // The library's default SSL socket factory is used unchanged for https.
        final SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory();
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));
        final ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        DefaultHttpClient result = new DefaultHttpClient(cm, params);
        //Keep connections alive for 10 seconds when the server gives no duration
        if (poolingEnabled) {
            result.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
                @Override
                public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
                    // The parent strategy returns -1 when the response gives no keep-alive
                    // duration; only that case is replaced with 10000 milliseconds.
                    long keepAlive = super.getKeepAliveDuration(response, context);
                    if (keepAlive == -1) {
                        keepAlive = 10 * 1000;
                    }
                    return keepAlive;
                }
            });
        }
        return result;
    }

}
