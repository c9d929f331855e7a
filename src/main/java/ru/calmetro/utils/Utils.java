/*
 * Collects static helpers for the app: sorting comparators, network and device checks, distance
 * math and formatting, file and stream handling, content-provider queries that fold rows into
 * maps, purchase checks, and storage of user, registration and anonymous ids in preferences. Most
 * query helpers build a SQL IN clause with getInClause and joinEscaped, query a DataProvider URI,
 * turn the cursor into a map or list, and close it in a finally block. Scan, loading and deletion
 * helpers report to a caller's Handler with fixed message codes 5, 6, 7, 8 and 9. Purchase checks
 * combine App's user info, its available products and its purchased products. Several writers also
 * push the stored values back into App, so its in-memory state matches the preferences.
 */
package ru.calmetro.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.onepf.oms.appstore.googleUtils.IabHelper;

import ru.calmetro.App;
import ru.calmetro.dialogs.PurchaseDialog;
import ru.calmetro.dialogs.SubmitPaycodeDialog;
import ru.calmetro.download.DownloadService;
import ru.calmetro.exhibit.ExhibitActivity;
import ru.calmetro.isaak.R;
import ru.calmetro.model.Exhibit;
import ru.calmetro.model.ExhibitObject;
import ru.calmetro.model.ExhibitType;
import ru.calmetro.model.Image;
import ru.calmetro.model.MediaTypes;
import ru.calmetro.model.Museum;
import ru.calmetro.model.ObjectType;
import ru.calmetro.model.RegistrationInfo;
import ru.calmetro.model.ServerClient;
import ru.calmetro.model.StringTypes;
import ru.calmetro.model.UserInfo;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.provider.SQLHelper;
import ru.calmetro.service.MetaDownloadService;

public class Utils {
	/**
	 * Mean Earth radius in meters; calculateDistanceInMeters multiplies the central angle in
	 * radians by it.
	 */
	public static final int EARTH_RADIUS_IN_METERS = 6371010;

	public static final String SERVER_ERROR = "Server error";
	public static final String NO_ENOUGH_SPACE = "No enough space!";
	/**
	 * "#" rounds to a whole number with DecimalFormat's default half-even rounding, so 12.5 prints
	 * "12" and 13.5 prints "14".
	 */
	public static final DecimalFormat COMMON_DISTANCE_FORMAT = new DecimalFormat("#");
	/**
	 * Keeps at most one fractional digit and drops it when zero: 1.53 prints "1.5", 2.0 prints
	 * "2".
	 */
	public static final DecimalFormat KILOMETERS_FORMAT = new DecimalFormat("#.#");

	public static final String[] EMPTY_STRINGS = new String[0];

	private static final String TAG = "Utils";

	/**
	 * Sorts by the name in the preferred language chosen by App settings, ignoring case; an object
	 * whose preferred name is null sorts after one that has a name.
	 */
	public static final Comparator<ExhibitObject> ORDER_EXHIBIT_BY_NAME = new Comparator<ExhibitObject>() {
		@Override
		public int compare(ExhibitObject obj1, ExhibitObject obj2) {
			String name1 = App.settings().getPrefferedString(obj1.getName());
			String name2 = App.settings().getPrefferedString(obj2.getName());

			if (name1 == null) {
				return 1;
			} else if (name2 == null) {
				return -1;
			}

			return String.CASE_INSENSITIVE_ORDER.compare(name1, name2);

		}
	};

	/**
	 * Ascending by the distance already stored on each object, so the nearest comes first; nothing
	 * is computed here.
	 */
	public static final Comparator<ExhibitObject> ORDER_EXHIBIT_BY_DISTANCE = new Comparator<ExhibitObject>() {
		@Override
		public int compare(ExhibitObject obj1, ExhibitObject obj2) {
			return Double.compare(obj1.getDistance(), obj2.getDistance());
		}
	};

	public static final Comparator<Exhibit> ORDER_EXHIBITS_BY_NAME = new Comparator<Exhibit>() {
		@Override
		public int compare(Exhibit exhibit1, Exhibit exhibit2) {

			String name1 = App.settings().getPrefferedString(exhibit1.getName());
			String name2 = App.settings().getPrefferedString(exhibit2.getName());

			if (name1 == null) {
				return 1;
			} else if (name2 == null) {
				return -1;
			}

			return String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
		}
	};

    /**
     * Ascending by rating; the difference of the two int ratings is the comparison result.
     */
    public static final Comparator<Exhibit> ORDER_EXHIBITS_BY_RATING = new Comparator<Exhibit>() {
        @Override
        public int compare(Exhibit exhibit1, Exhibit exhibit2) {
                return exhibit1.getRating() - exhibit2.getRating();
        }
    };

	/**
	 * Same rule as the exhibit name comparators: preferred-language name, case-insensitive, null
	 * names last.
	 */
	public static final Comparator<Museum> ORDER_MUSEUM_BY_NAME = new Comparator<Museum>() {
		@Override
		public int compare(Museum museum1, Museum museum2) {
			String name1 = App.settings().getPrefferedString(museum1.getName());
			String name2 = App.settings().getPrefferedString(museum2.getName());

			if (name1 == null) {
				return 1;
			} else if (name2 == null) {
				return -1;
			}
			return String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
		}
	};

	/**
	 * Nearest museum first, using the distance already stored on each Museum.
	 */
	public static final Comparator<Museum> ORDER_MUSEUM_BY_DISTANCE = new Comparator<Museum>() {
		@Override
		public int compare(Museum museum1, Museum museum2) {
			return Double.compare(museum1.getDistance(), museum2.getDistance());
		}
	};

	/**
	 * Starts from DISCONNECTED, so a missing connectivity service and no active network both give
	 * false; only the CONNECTED state returns true, so a network that is still connecting counts
	 * as offline.
	 */
	public static boolean hasInternetConnection(Context context) {
		NetworkInfo.State state = NetworkInfo.State.DISCONNECTED;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
			if (activeNetworkInfo != null)
				state = activeNetworkInfo.getState();
		}
		return state == NetworkInfo.State.CONNECTED;
	}

	/**
	 * Returns the telephony device id, or the Settings.Secure ANDROID_ID when the device id is
	 * null.
	 */
	public static String getIMEI(Context context) {
		TelephonyManager mngr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String res = mngr.getDeviceId();
		if (res == null) {
			res = android.provider.Settings.Secure.getString(context.getContentResolver(),
					android.provider.Settings.Secure.ANDROID_ID);
		}

		return res;
	}

	public static String getAndroidVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Hex-encodes the MD5 of the string's bytes in the platform default charset. Each byte is
	 * masked to 0..255 and left-padded, so 0x0A becomes "0a" and the result is always 32 lowercase
	 * hex characters. Returns null only when MD5 is unavailable.
	 */
	public static String toMD5(String in) {
		MessageDigest digest = null;
		String res = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(in.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < messageDigest.length; i++) {
				String h = Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			res = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "MD5 algorithm is not found.", e);
		}

		return res;
	}

	/**
	 * Returns the id cached under "installId" in "calmeTroPreferences"; otherwise calls
	 * ServerClient.requestInstallId with the device id and Android release and stores the answer.
	 * On IOException nothing is stored and null is returned, so the next call asks the server
	 * again. The request runs on the calling thread.
	 */
	public static String getInstallId(Context context) {
		SharedPreferences settings = context.getSharedPreferences("calmeTroPreferences",
				Context.MODE_PRIVATE);

		String install_id = null;
		if (settings.getString("installId", null) != null) {
			install_id = settings.getString("installId", null);
		} else {
			try {
				install_id = ServerClient.requestInstallId(getIMEI(context), getAndroidVersion());
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("installId", install_id);
				editor.commit();
			} catch (IOException e) {
				Log.e(TAG, "Request install_id from server error.", e);
			}
		}
		return install_id;
	}

	/**
	 * Reads the JSON written by saveSupportedLanguagesToPreferences back into a list of maps; when
	 * nothing was ever stored the JSON is null and Gson returns null.
	 */
	public static List<Map<String, String>> getSupportedLanguages(Context context) {
		SharedPreferences settings = context.getSharedPreferences("calmeTroPreferences",
				Context.MODE_PRIVATE);
		String json = settings.getString("supportedLanguages", null);
		Gson gson = new Gson();
		Type listType = new com.google.gson.reflect.TypeToken<List<Map<String, String>>>() {
		}.getType();

		return gson.fromJson(json, listType);
	}

	/**
	 * Serializes the list with Gson under "supportedLanguages", the same key getSupportedLanguages
	 * reads; commit writes synchronously.
	 */
	public static void saveSupportedLanguagesToPreferences(Context context,
			List<Map<String, String>> supportedLanguages) {
		SharedPreferences settings = context.getSharedPreferences("calmeTroPreferences",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		Gson gson = new Gson();
		String s = gson.toJson(supportedLanguages);
		editor.putString("supportedLanguages", s);
		editor.commit();
	}

	/**
	 * Below 1000 the value prints as whole meters (250.4 gives "250"); between 1000 and 100000 it
	 * prints as kilometers with one decimal (1530 gives "1.5"); larger values print as whole
	 * kilometers (250000 gives "250"). Unit words come from string resources and follow a space.
	 */
	public static String formatDistance(Context context, double distance) {
		String meter = context.getString(R.string.meter);
		String kilometer = context.getString(R.string.kilometer);
		StringBuilder sb = new StringBuilder();
		if (distance < 1000) {
			sb.append(COMMON_DISTANCE_FORMAT.format(distance)).append(" ").append(meter);
		} else if (distance > 1000 && distance < 100000) {
			double temp = distance / 1000;
			sb.append(KILOMETERS_FORMAT.format(temp)).append(" ").append(kilometer);
		} else {
			double temp = distance / 1000;
			sb.append(COMMON_DISTANCE_FORMAT.format(temp)).append(" ").append(kilometer);
		}

		return sb.toString();
	}

	/**
	 * Creates the directory and any missing parents; does nothing when the path already exists.
	 */
	public static void createDirectory(String directory) {
		File museumAudioDir = new File(directory);
		if (!museumAudioDir.exists()) {
			museumAudioDir.mkdirs();
		}
	}

	/**
	 * Every line, including the last, gets a "\n", so "a\r\nb" becomes "a\nb\n". On a read error
	 * the text read so far is returned. The stream is closed in all cases and the reader uses the
	 * default charset.
	 */
	public static String convertStreamToString(InputStream is) {
		/*
		 * To convert the InputStream to String we use the
		 * BufferedReader.readLine() method. We iterate until the BufferedReader
		 * return null which means there's no more data to read. Each line will
		 * appended to a StringBuilder and returned as String.
		 */
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Deletes depth-first because File.delete fails on a non-empty directory; it stops at the
	 * first child that fails and returns false, leaving the remaining entries in place.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (String aChildren : children) {
				boolean success = deleteDir(new File(dir, aChildren));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * A file contributes its length and a directory the recursive sum of its children; a directory
	 * whose listFiles returns null counts as 0.
	 */
	public static long calculateDirectorySize(File dir) {
		long res;

		if (dir.isFile()) {
			res = dir.length();
		} else {

			File[] children = dir.listFiles();
			res = 0;

			if (children != null) {
				for (File file : children) {
					res += calculateDirectorySize(file);
				}
			}
		}

		return res;
	}

	/**
	 * Null-tolerant close that swallows IOException, used by decodeFile's finally block so a close
	 * failure cannot hide the original exception.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Adds 0.5 before truncating to round to the nearest pixel: density 2.0 and 10.3 dips give
	 * 20.6 + 0.5, truncated to 21.
	 */
	public static int convertDipToPixels(Context context, float dips) {
		return (int) (context.getResources().getDisplayMetrics().density * dips + 0.5f);
	}

	/**
	 * Working for non square displays
	 */
	public static int calculateImageHeightPix(Context activity) {
		// Height for a 1.44:1 width-to-height ratio: a screen 1080 px wide gives 750 px.
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		float wp = dm.widthPixels / 1.44f;
		return Math.round(wp);
	}

	public static float calculateImageHeightDip(Context activity) {
		// Uses the same 1.44 ratio as calculateImageHeightPix, but returns dp.
		return calculateImageHeightDip(activity, 1.44f);
	}

	/**
	 * Working for non square displays
	 */
	public static float calculateImageHeightDip(Context activity, float ratio) {
		// Divides width by the ratio, then by densityDpi / 160 to convert to dp: 1080 px, ratio
		// 1.44 and 480 dpi give 750 px / 3 = 250 dp.
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		int densityDpi = dm.densityDpi;
		float wp = dm.widthPixels / ratio;
		float dp = wp / (densityDpi / 160f);
		return dp;
	}

	/**
	 * Builds a one-line call chain from the current thread's stack, skipping the first four
	 * entries and joining "Class.method() " items with " <- ", newest frame first, for example
	 * "A.b()  <- C.d() ".
	 */
	public static String printStackTrace() {

		StringBuilder sb = new StringBuilder();

		StackTraceElement[] traces = Thread.currentThread().getStackTrace();
		for (int i = 4; i < traces.length; i++) {
			StackTraceElement trace = traces[i];
			sb.append(i == 4 ? "" : " <- ").append(getSimpleClassName(trace.getClassName()))
					.append(".").append(trace.getMethodName()).append("() ");
		}

		return sb.toString();

	}

	/**
	 * Keeps the text after the last '.' or '$': "a.b.Outer$Inner" gives "Inner"; a name with
	 * neither is returned unchanged.
	 */
	public static String getSimpleClassName(String name) {
		String res = name;
		int idx = Math.max(name.lastIndexOf("."), name.lastIndexOf("$"));
		if (idx != -1) {
			res = name.substring(idx + 1);
		}
		return res;
	}

	// CHECKSTYLE:OFF
	public static interface NewExhibitsActionHandler {

		/**
		 * Called by ExhibitUpdateBroadcastReceiver when a broadcast for its museum reports a
		 * positive exhibit count.
		 */
		public void onNewExhibits();

	}
	// CHECKSTYLE:ON

	public static class ExhibitUpdateBroadcastReceiver extends BroadcastReceiver {

		/**
		 * Only broadcasts whose "museum" extra equals this id are handled; calling equals on the
		 * field means a missing extra simply fails the match.
		 */
		private final String museumId;

		/**
		 * May be null, in which case the receiver only shows its toast.
		 */
		private final NewExhibitsActionHandler handler;

		public ExhibitUpdateBroadcastReceiver(String museumId, NewExhibitsActionHandler handler) {
			this.museumId = museumId;
			this.handler = handler;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String museumId = intent.getStringExtra("museum");

			if (this.museumId.equals(museumId)) {
				// A missing or zero count is ignored. The toast appears only when the "type" extra
				// is 0, while the handler is called for any type.
				int exhibitsCount = intent.getIntExtra("exhibits_count", 0);
				if (exhibitsCount > 0) {
					if (intent.getIntExtra("type", -1) == 0) {
						Toast.makeText(
								context,
								String.format(context.getResources().getString(R.string.new_exhibits),
										exhibitsCount), Toast.LENGTH_SHORT).show();
					}
					if (handler != null) {
						handler.onNewExhibits();
					}
				}
			}
		}

	}

	/**
	 * Example: two points one degree of latitude apart on the same meridian give an arc of
	 * 0.0174533 rad, which times the radius is about 111,195 m.
	 */
	public static double calculateDistanceInMeters(double latitude1, double longitude1,
			double latitude2, double longitude2) {
		return calculateDistanceArc(latitude1, longitude1, latitude2, longitude2)
				* EARTH_RADIUS_IN_METERS;
	}

	/**
	 * Haversine form: the two summands add to sin²(Δlat/2) + cos(lat1)·cos(lat2)·sin²(Δlon/2), and
	 * the central angle is 2·asin(√sum). Inputs are degrees and are converted to radians first.
	 */
	static double calculateDistanceArc(double latitude1, double longitude1, double latitude2,
			double longitude2) {
		double lat1 = Math.toRadians(latitude1);
		double lon1 = Math.toRadians(longitude1);
		double lat2 = Math.toRadians(latitude2);
		double lon2 = Math.toRadians(longitude2);

		double d1 = calculateSummand1(lat1, lat2);
		double d2 = calculateSummand2(lat1, lon1, lat2, lon2);

		return 2 * Math.asin(Math.sqrt(d1 + d2));
	}

	/**
	 * (sin((latitude2 - latitude1) / 2)^2)
	 */
	static double calculateSummand1(double latitude1, double latitude2) {
		return Math.pow(Math.sin((latitude2 - latitude1) / 2), 2);
	}

	/**
	 * (cos(latituge1) * cos(latitude2) * (sin((longitude2 - longitude1) / 2)^2))
	 */
	static double calculateSummand2(double latitude1, double longitude1, double latitude2,
			double longitude2) {
		// This term is zero when both longitudes match, leaving only the latitude difference.
		return Math.cos(latitude1) * Math.cos(latitude2)
				* Math.pow(Math.sin((longitude2 - longitude1) / 2), 2);
	}

	public static class LanguageChooseActionReceiver extends BroadcastReceiver {

		/**
		 * Notified on every broadcast this receiver gets, whatever the intent holds; it must be
		 * non-null or onReceive throws.
		 */
		private final LanguageChooserListener listener;

		public LanguageChooseActionReceiver(LanguageChooserListener listener) {
			this.listener = listener;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			listener.onLanguageChanged();
		}

	}

	public interface LanguageChooserListener {

		void onLanguageChanged();

	}

	/**
	 * @return formated string with joined and escaped list elements
	 */
	public static String joinEscaped(CharSequence delimiter, Iterable<String> tokens) {
		// Each token is quoted by DatabaseUtils.sqlEscapeString, which wraps it in single quotes
		// and doubles inner quotes: ["a", "b'c"] with "," gives 'a','b''c'. The delimiter goes
		// only between tokens, and an empty iterable gives "".
		StringBuilder sb = new StringBuilder();
		boolean firstTime = true;
		for (String token : tokens) {
			if (firstTime) {
				firstTime = false;
			} else {
				sb.append(delimiter);
			}
			sb.append(DatabaseUtils.sqlEscapeString(token));
		}
		return sb.toString();
	}

	/**
	 * Starts MetaDownloadService with action "load.exhibits.action" and the museum id extra;
	 * returns at once while the service does the work.
	 */
	public static void loadExhibitsMeta(Context context, String museumId) {
		Intent intent = new Intent(context, MetaDownloadService.class);
		intent.setAction("load.exhibits.action");
		intent.putExtra("museum", museumId);

		context.startService(intent);
	}

	public static Map<String, String> initExhibitNames(Context context, List<String> exhibitIds) {
		// Each of these four wrappers only fixes the object type and string type passed to
		// initNames.
		return initNames(context, exhibitIds, ObjectType.TYPE_EXHIBIT, StringTypes.TYPE_NAME);
	}

	public static Map<String, String> initExhibitDescriptions(Context context,
			List<String> exhibitIds) {
		return initNames(context, exhibitIds, ObjectType.TYPE_EXHIBIT, StringTypes.TYPE_DESCRIPTION);
	}

	public static Map<String, String> initMuseumsNames(Context context, List<String> museumIds) {
		return initNames(context, museumIds, ObjectType.TYPE_MUSEUM, StringTypes.TYPE_NAME);
	}

	public static Map<String, String> initMuseumsDescriptions(Context context,
			List<String> museumIds) {
		return initNames(context, museumIds, ObjectType.TYPE_MUSEUM, StringTypes.TYPE_DESCRIPTION);
	}

	/**
	 * Selects string rows for the given ids with the given object type and string type, sorted by
	 * object id so each object's rows are adjacent, which initNames(Cursor) depends on. The cursor
	 * is closed in finally even when folding throws.
	 */
	public static Map<String, String> initNames(Context context, List<String> objectIds,
			ObjectType type, StringTypes stringsType) {

		Map<String, String> resultMap;
		Cursor stringsCursor = null;

		String selection = getInClause(objectIds, SQLHelper.STRINGS_TABLE.getObjectId());

		try {

			stringsCursor = context
					.getContentResolver()
					.query(DataProvider.STRINGS_URI,
							DataProvider.STRINGS_PROJECTION,
							selection + " AND " + SQLHelper.STRINGS_TABLE.getObjectType()
									+ " = ? AND " + SQLHelper.STRINGS_TABLE.getType() + " = ?",
							new String[] { String.valueOf(type.getId()),
									String.valueOf(stringsType.getId()) },
							SQLHelper.STRINGS_TABLE.getObjectId());

			resultMap = initNames(stringsCursor);

		} finally {
			if (stringsCursor != null) {
				stringsCursor.close();
			}
		}

		return resultMap;
	}

	/**
	 * Folds rows grouped by column 2 into one string per object: each row's column-1 text is
	 * collected under its column-0 key, and when column 2 changes the collected map goes to the
	 * settings' getPrefferedObject and the chosen text is stored under the previous id. Rows must
	 * arrive sorted by column 2; the caller closes the cursor.
	 */
	public static Map<String, String> initNames(Cursor stringsCursor) {

		Map<String, String> resultMap = new HashMap<String, String>(stringsCursor.getCount());

		Map<String, CharArrayBuffer> exhibitNamesMap = new HashMap<String, CharArrayBuffer>();
		// Starting at "" makes the first row take the else branch and open the first group; the
		// flush there runs on the still-empty map.
		String lastExhibitId = "";
		while (stringsCursor.moveToNext()) {
			CharArrayBuffer buffer = new CharArrayBuffer(512);
			String exhibitId = stringsCursor.getString(2);
			stringsCursor.copyStringToBuffer(1, buffer);

			if (lastExhibitId.equals(exhibitId)) {
				exhibitNamesMap.put(stringsCursor.getString(0), buffer);
			} else {
				CharArrayBuffer data = App.getInstance().getSettings()
						.getPrefferedObject(exhibitNamesMap);
				if (data != null) {
					// Builds the string from only the first sizeCopied chars, because the buffer's
					// array can be longer than the copied text.
					resultMap.put(lastExhibitId, new String(data.data, 0, data.sizeCopied));
				}
				exhibitNamesMap.clear();

				exhibitNamesMap.put(stringsCursor.getString(0), buffer);
				lastExhibitId = exhibitId;
			}
		}

		// Flushes the last group, which the loop never reaches because no id change follows the
		// final row.
		CharArrayBuffer data = App.getInstance().getSettings()
				.getPrefferedObject(exhibitNamesMap);
		if (data != null) {
			resultMap.put(lastExhibitId, new String(data.data, 0, data.sizeCopied));
		}

		return resultMap;
	}

	/**
	 * Maps column 4 to column 2 of every preview row for exhibits of the given ids; the query is
	 * unsorted, so for a repeated key the last row read wins.
	 */
	public static Map<String, String> initExhibitImages(Context context, List<String> exhibitIds) {
		Map<String, String> exhibitsImagesMap = new HashMap<String, String>();
		String selection = getInClause(exhibitIds, SQLHelper.MEDIA_TABLE.getObjectId());

		Cursor previewCursor = null;

		try {

			previewCursor = context.getContentResolver().query(
					DataProvider.MEDIA_URI,
					DataProvider.MEDIA_PROJECTION,
					selection + " AND " + SQLHelper.MEDIA_TABLE.getObjectType() + " = ? AND "
							+ SQLHelper.MEDIA_TABLE.getType() + " = ?",
					new String[] { String.valueOf(ObjectType.TYPE_EXHIBIT.getId()),
							String.valueOf(MediaTypes.TYPE_PREVIEW.getId()) }, null);

			while (previewCursor.moveToNext()) {
				exhibitsImagesMap.put(previewCursor.getString(4), previewCursor.getString(2));
			}

		} finally {
			if (previewCursor != null) {
				previewCursor.close();
			}
		}

		return exhibitsImagesMap;
	}

	/**
	 * Sorts the tour's children by _order descending, so this returns the child with the largest
	 * _order, or null when the tour has no children.
	 */
	public static String getFirstExhibit(Context context, String tourId) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(DataProvider.EXHIBIT_PARENT_URI,
					new String[] { "child" },
					SQLHelper.EXHIBIT_PARENT.getParentId() + " = ?", new String[] { tourId },
					"_order desc ");

			if (cursor.moveToNext()) {
				return cursor.getString(0);
			} else {
				return null;
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * For ids 1 and 2 this gives "<column> IN ('1','2')"; an empty iterable gives "<column> IN
	 * ()".
	 */
	public static String getInClause(final Iterable<String> messageIds, final String columnName) {
		String inClause = columnName + " IN (" + Utils.joinEscaped(",", messageIds) + ")";
		return inClause;
	}

	/**
	 * Returns a bundled Drawable for two fixed museum ids and null for any other id.
	 */
	public static Drawable getMapUrl(Context context, String museumId) {
		Drawable res = null;
		if ("130".equals(museumId)) {
			res = context.getResources().getDrawable(R.drawable.spas_3000);
		} else if ("129".equals(museumId)) {
			res = context.getResources().getDrawable(R.drawable.isaak_3000);
		}
		return res;
	}

	/**
	 * Applies the chosen language only when one is set and it differs from the current locale's
	 * language or no locale is set: a chosen "EN" against current "ru" installs Locale("en"). It
	 * changes the Resources' own configuration in place.
	 */
	public static void changeLocale(Context context) {
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		String langId = App.getInstance().getSettings().getChosenLanguage();

		if ((conf.locale == null || langId == null || !langId.toLowerCase().equals(
				conf.locale.getLanguage()))
				&& langId != null) {
			conf.locale = new Locale(langId.toLowerCase());
			res.updateConfiguration(conf, dm);
		}

	}

	/**
	 * Rewrites the collection in place to keep only URLs whose MD5-named file in the content
	 * directory is missing or unreadable. The collection must support clear and addAll; passing
	 * through a HashSet drops duplicates and does not keep order.
	 */
	public static void checkContentExists(Context context, Collection<String> contentUrls) {
		String contentDir = StorageUtils.getContentDirectoryPath(context);
		Set<String> temp = new HashSet<String>();

		for (String url : contentUrls) {
			File f = new File(contentDir + "/" + Utils.toMD5(url));
			if (!f.exists() || !f.canRead()) {
				temp.add(url);
			}
		}
		contentUrls.clear();
		contentUrls.addAll(temp);

	}

	/**
	 * True only when a regular file exists at the URL's MD5 name; unlike checkContentExists it
	 * does not check readability.
	 */
	public static boolean contentExists(Context context, String url) {
		String contentDir = StorageUtils.getContentDirectoryPath(context);

		File f = new File(contentDir + "/" + Utils.toMD5(url));
		return f.exists() && f.isFile();

	}

	/**
	 * One fixed device name maps to "9"; any other name uses the second '_' token minus its first
	 * two characters, so "ab_xy42_z" gives "42". A name without '_' throws
	 * ArrayIndexOutOfBoundsException, and a second token shorter than two characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getMuseumIdBySSID(String deviceName) {
		String res;
		if ("Quickoffice".equals(deviceName)) {
			res = "9";
		} else {
			res = deviceName.split("_")[1].substring(2);
		}
		return res;
	}

	/**
	 * The intent is built on the App instance but started through the given context; a null
	 * exhibit id shows a "not found" toast instead of starting anything.
	 */
	public static void startExhibitActivity(Context context, String activityId, String museumId) {
		if (activityId != null) {
			App instance = App.getInstance();
			Intent intent = new Intent(instance, ExhibitActivity.class);
			intent.putExtra("exhibit", activityId);
			intent.putExtra("museum", museumId);
			intent.putExtra("universe", instance.getUniverse());
			context.startActivity(intent);
		} else {
			Toast toast = Toast.makeText(context, R.string.exhibitIsNotFound, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Returns true only when the result is not OK or data is null. Otherwise it returns false,
	 * because the outcome is always sent to the handler: 5 with Pair(exhibitId, museumId) when the
	 * exhibit is found locally or by the server, and 9 with a null obj when it is not found.
	 */
	public static boolean handleQRCode(final Context context, final Handler handler,
			int requestCode, int resultCode, Intent data) {
		boolean noExhibitFound = true;

		if (resultCode == Activity.RESULT_OK && data != null) {
			final String scannedQrCode = data.getStringExtra("SCAN_RESULT");
			final String audioGuideId = data.getStringExtra("SCAN_RESULT_MANUAL");
			final String museumId = data.getStringExtra("museum");
			// The QR path is taken whenever SCAN_RESULT is present, even if a manual audio guide
			// number is also set.
			final boolean isByQRCode = scannedQrCode != null;
			String exhibitId = null;
			String museumLocalId = null;
			String whereClause;
			String[] args;

			if (isByQRCode) {
				Log.i(TAG, "BY QR CODE " + scannedQrCode);
				whereClause = "qrcode = ?";
				args = new String[] { scannedQrCode };
				FlurryAgent.logEvent("QRCode_Open", new HashMap<String, String>() {
					{
						put("QRCode", scannedQrCode);
					}
				});
			} else {
				Log.i(TAG, "BY AUDIO CODE " + audioGuideId);
				// Audio guide lookups also filter by the museum id extra, so the same number can
				// map to different exhibits in different museums.
				whereClause = "audioguid = ?  AND museumID = ?";
				args = new String[] { audioGuideId, museumId };
				FlurryAgent.logEvent("ExhibitNumber_Active", new HashMap<String, String>() {
					{
						put("ExhibitNumber", audioGuideId);
					}
				});
			}

			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(
						DataProvider.EXHIBIT_URI,
						new String[] { SQLHelper.EXHIBITS_TABLE.getId(),
								SQLHelper.EXHIBITS_TABLE.getMuseumId() }, whereClause, args, null);

				if (cursor.moveToNext()) {
					exhibitId = cursor.getString(0);
					museumLocalId = cursor.getString(1);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// Runs for both found and unfound scans; getInstallId may call the server on this
			// thread when no id is cached yet.
			StatisticUtils.postScan(context, getInstallId(context), isByQRCode ? scannedQrCode : audioGuideId, System.currentTimeMillis());

			if (exhibitId != null) {
				Log.i(TAG, "EXHIBIT FOUND " + exhibitId);
				Message msg = new Message();
				msg.obj = Pair.create(exhibitId, museumLocalId);
				// 5: exhibit found
				msg.what = 5;
				handler.sendMessage(msg);
				noExhibitFound = false;
			} else {

				// The server lookup runs on a new thread; a found exhibit is saved through
				// MetaDownloadService.updateExhibits with the museum's last download time, and
				// products are refreshed before the handler is told. An IOException leaves exhibit
				// null, which leads to message 9.
				new Thread(new Runnable() {

					@Override
					public void run() {

						ExhibitObject exhibit = null;
						try {
							if (isByQRCode) {
								exhibit = ServerClient.requestExhibitByQrCode(
										Utils.getInstallId(context), scannedQrCode);
							} else {
								exhibit = ServerClient.requestExhibitByAudioGuide(
										Utils.getInstallId(context), audioGuideId, museumId);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

						if (exhibit != null) {
							List<ExhibitObject> exhibitObjects = new ArrayList<ExhibitObject>();
							exhibitObjects.add(exhibit);

							long lastUpdated = MetaDownloadService.getLastExhibtisDownloadTime(
									context, exhibit.getMuseumId());
							MetaDownloadService
									.updateExhibits(context, exhibit.getMuseumId(), exhibitObjects,
											ExhibitType.TYPE_EXHIBIT, lastUpdated);

							App.getInstance().initAvailableProducts();
						}

						// 5: exhibit found, 9: no exhibit found
						Message msg = handler.obtainMessage(exhibit != null ? 5 : 9);
						msg.obj = exhibit != null ? Pair.create(exhibit.getId(),
								exhibit.getMuseumId()) : null;
						handler.sendMessage(msg);
					}
				}).start();
				// Reported as found here as well, because the handler gets the real outcome later
				// from the thread.
				noExhibitFound = false;

			}
		}

		return noExhibitFound;
	}

	/**
	 * Builds a UserInfo from the "user_info" preferences; the lists come back with the "-1" item
	 * that writeListToPrefs appends.
	 */
	public static UserInfo getUserInfoFromPrefs(Context context) {
		UserInfo userInfo = new UserInfo();
		userInfo.balance = getBalanceFromPrefs(context);
		userInfo.exhibits = getBoughtExhibits(context);
		userInfo.museums = getBoughtMuseums(context);
		userInfo.auth_code = getAuthCodeFromPrefs(context);

		return userInfo;
	}

	/**
	 * Besides returning the info, this installs it in App as a side effect.
	 */
	public static RegistrationInfo getRegistrationInfoFromPrefs(Context context) {
		RegistrationInfo registrationInfo = new RegistrationInfo();

		registrationInfo.email = getUserNameFromPrefs(context);
		registrationInfo.password = getPasswordFromPrefs(context);

		App.getInstance().setRegistrationInfo(registrationInfo);

		return registrationInfo;
	}

	/**
	 * Writes each field, then replaces App's user info so memory matches what was stored.
	 */
	public static void writeUserInfoToPrefs(Context context, UserInfo userInfo) {

		writeBoughtBalance(context, userInfo.balance);
		writeBoughtExhibits(context, userInfo.exhibits);
		writeBoughtMuseums(context, userInfo.museums);
		writeAuthCode(context, userInfo.auth_code);

		App.getInstance().setUserInfo(userInfo);
	}

	public static void writeRegistrationInfoToPrefs(Context context,
			RegistrationInfo registrationInfo) {
		writeUserEmail(context, registrationInfo.email);
		writeUserPassword(context, registrationInfo.password);
		App.getInstance().setRegistrationInfo(registrationInfo);

	}

	private static void writeBoughtBalance(Context context, float balance) {
		SharedPreferences preferences = context.getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		preferences.edit().putFloat("balance", balance).commit();
	}

	private static float getBalanceFromPrefs(Context context) {

		SharedPreferences preferences = context.getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		return preferences.getFloat("balance", 0);
	}

	private static void writeBoughtMuseums(Context context, List<String> boughtMuseums) {

		SharedPreferences preferences = context.getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		writeListToPrefs(preferences, "bought_museums", boughtMuseums);
	}

	private static List<String> getBoughtMuseums(Context context) {

		SharedPreferences preferences = context.getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		return getListFromPrefs(preferences, "bought_museums");
	}

	private static void writeBoughtExhibits(Context context, List<String> boughtExhibits) {
		SharedPreferences preferences = context.getSharedPreferences("user_info",
				Context.MODE_PRIVATE);

		writeListToPrefs(preferences, "bought_exhibits", boughtExhibits);
	}

	private static List<String> getBoughtExhibits(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		return getListFromPrefs(preferences, "bought_exhibits");
	}

	/**
	 * ["a","b"] is written as "a,b,-1", an empty list as "-1", and null as "". An element that
	 * contains a comma is split into two when read back.
	 */
	private static void writeListToPrefs(SharedPreferences preferences, String prefname,
			List<String> objectIds) {
		StringBuilder sb = new StringBuilder();

		if (objectIds != null) {
			for (String elem : objectIds) {
				sb.append(elem).append(",");
			}
			sb.append("-1");
		}

		preferences.edit().putString(prefname, sb.toString()).commit();

	}

	/**
	 * Splits on commas and keeps the "-1" item: "a,b,-1" gives [a, b, -1], "" gives [""], and a
	 * missing key gives an empty list.
	 */
	private static List<String> getListFromPrefs(SharedPreferences preferences, String prefName) {
		ArrayList<String> res = new ArrayList<String>();

		String value = preferences.getString(prefName, null);
		if (value != null) {
			String[] split = value.split(",");
			res.ensureCapacity(split.length);
			for (String string : split) {
				res.add(string);
			}
		}

		return res;

	}

	private static void writeUserEmail(Context context, String email) {
		SharedPreferences preferences = context.getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		preferences.edit().putString("login", email).commit();
	}

	private static void writeUserPassword(Context context, String password) {

		SharedPreferences preferences = context.getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		preferences.edit().putString("pass_hash", password).commit();
	}

	private static void writeAuthCode(Context context, String authCode) {
		SharedPreferences preferences = context.getSharedPreferences("user_info",
				Context.MODE_PRIVATE);
		preferences.edit().putString("auth_code", authCode).commit();
	}

	private static String getUserNameFromPrefs(Context context) {
		return context.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString(
				"login", null);
	}

	private static String getPasswordFromPrefs(Context context) {
		return context.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString(
				"pass_hash", null);

	}

	private static String getAuthCodeFromPrefs(Context context) {
		return context.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString(
				"auth_code", null);
	}

	/**
	 * Message 6 is queued before the loader is called, so the handler sees it before any loading
	 * result.
	 */
	public static void submitLoading(Set<String> allMuseumUrlsToLoad, Handler handler) {
		// 6: loading submitted
		handler.sendEmptyMessage(6);
		App.getInstance().getLoader().loadContent(allMuseumUrlsToLoad, true, 0);
	}

	/**
	 * Runs on the calling thread. Null or empty URLs are skipped; for each URL with a cached file,
	 * both the file and its ".decoded" copy are deleted and their results ignored. The handler
	 * gets 7 before the loop and 8 after it.
	 */
	public static void deleteContent(Context context, Set<String> toDelte, Handler handler) {
		// 7: deletion started
		handler.sendEmptyMessage(7);

		for (String url : toDelte) {

			if (url == null || url.length() == 0) {
				continue;
			}
			String fileName = StorageUtils.getCached(url, context);
			if (fileName != null) {
				File f = new File(fileName);
				f.delete();

				// delete decoded
				File decoded = new File(fileName + ".decoded");
				decoded.delete();
			}

		}

		// 8: deletion complete
		handler.sendEmptyMessage(8);

	}

	/**
	 * Decodes through StorageUtils' cipher stream keyed with App's secure key into
	 * "<destination>.temp", which the finally block renames onto the destination. Progress is
	 * reported per chunk as (destination path, chunk length, bytes written / source length).
	 * onLoaded is reached only when no exception escapes.
	 */
	public static void decodeFile(String path, String destinationPath,
			DownloadService.LoadingListener listener) throws IOException {
		File f = new File(path);

		// Free space is read once; each read then uses up the full 16 KB buffer size even when it
		// returns fewer bytes. Example: 40960 bytes free leaves 24576, then 8192, and the third
		// read drops it to -8192 and throws NO_ENOUGH_SPACE.
		long freeSpace = StorageUtils.getExternalStorageAvailableSpace();

		File result = new File(destinationPath);
		File resultTemp = new File(result.getAbsoluteFile() + ".temp");
		long expectedSize = f.length();
		InputStream inputStream = null;
		OutputStream output = null;
		try {

			resultTemp.setReadable(false);
			output = new FileOutputStream(resultTemp);

			inputStream = StorageUtils.wrapCipherInputStream(new FileInputStream(f), App
					.getInstance().getSecureKey());

			int bufferSize = 16 * 1024;
			byte[] buffer = new byte[bufferSize];
			int len;

			long downloaded = 0;

			while ((len = inputStream.read(buffer)) != -1) {

				freeSpace -= bufferSize;

				if (freeSpace < 0) {
					throw new IOException(NO_ENOUGH_SPACE);
				}

				output.write(buffer, 0, len);
				downloaded += len;
				// The fraction is measured against the encoded source file's length, not the
				// decoded output's.
				listener.updateProgress(result.getAbsolutePath(), len, (double) downloaded
						/ expectedSize);
			}
			output.flush();
			Log.d(TAG, "Content file size: " + resultTemp.length());
		} catch (GeneralSecurityException e) {
			resultTemp.setReadable(true);
			resultTemp.delete();
			Log.e(TAG, "Got exeption while downloading. Removing file " + resultTemp.getName()
					+ " " + resultTemp.exists());
			e.printStackTrace();
			// The file is not decoded, so the listener is not told it loaded.
			throw new IOException(e);
		} catch (IOException e) {
			resultTemp.setReadable(true);
			resultTemp.delete();
			Log.e(TAG, "Got exeption while downloading. Removing file " + resultTemp.getName()
					+ " " + resultTemp.exists());
			e.printStackTrace();
			throw e;
		} finally {
			resultTemp.renameTo(result);
			closeStream(output);
			closeStream(inputStream);
		}

		listener.onLoaded(result.getAbsolutePath());
	}

	/**
	 * Sums the first element (size) of every pair into an int; every value must be non-null.
	 */
	public static int getTotalContentSize(Map<String, Pair<Long, Double>> urls) {
		int res = 0;
		for (String url : urls.keySet()) {
			res += urls.get(url).first;
		}

		return res;
	}

	/**
	 * Adds size times downloaded fraction for each entry: 1000 at 0.25 contributes 250. Entries
	 * with a null pair or part are skipped, and the total is truncated to int only at the end.
	 */
	public static int getDownloadedContentSize(Map<String, Pair<Long, Double>> urls) {
		double res = 0;
		for (String url : urls.keySet()) {
			Pair<Long, Double> pair = urls.get(url);
			if (pair != null && pair.first != null && pair.second != null) {
				res += pair.first * pair.second;
			}
		}

		return (int) res;
	}

	/**
	 * Sends 7 on the caller's thread, then deleteContent on a new thread sends its own 7 and
	 * finally 8, so the handler sees 7 twice.
	 */
	public static void deleteMuseumAudio(final Context context, final String museumId,
			final Handler handler) {
		// 7: deletion started
		handler.sendEmptyMessage(7);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Utils.deleteContent(context, App.getInstance().getExhibitMediaUrls(museumId),
						handler);
			}
		}).start();
	}

	/**
	 * Available when the museum is purchased, the exhibit is free, or the two-argument check
	 * passes.
	 */
	public static boolean isExhibitPurchased(String exhibitId, String museumId,
			boolean isExhibitFree) {
		boolean exhibitAvailable = isMuseumPurchased(museumId) || isExhibitFree
				|| !isExhibitFree && isExhibitPurchased(exhibitId, isExhibitFree);
		return exhibitAvailable;
	}

	/**
	 * Since && binds tighter than ||, this reads: free, or listed in the user's bought exhibits,
	 * or not sold as a product at all. Only when none holds does it check whether the exhibit's
	 * SKU is among purchased products.
	 */
	public static boolean isExhibitPurchased(String exhibitId, boolean isExhibitFree) {
		boolean exhibitAvailable = true;
		if (isExhibitFree
				|| App.getInstance().getUserInfo() != null
				&& App.getInstance().getUserInfo().exhibits != null
				&& App.getInstance().getUserInfo().exhibits.contains(exhibitId)
				|| !App.getInstance().getAvailableProducts().containsKey(exhibitId)) {
			exhibitAvailable = true;
		} else {
			String sku = App.getInstance().getAvailableProducts().get(exhibitId);
			exhibitAvailable = App.getInstance().getPurchasedProducts().contains(sku);
		}
		return exhibitAvailable;
	}

	/**
	 * True when the museum is in the user's bought museums or has no product on sale; otherwise it
	 * depends on whether its SKU is among purchased products. Each path logs which rule decided.
	 */
	public static boolean isMuseumPurchased(String museumId) {
		boolean museumAvailable;
		if (App.getInstance().getUserInfo() != null
				&& App.getInstance().getUserInfo().museums != null
				&& App.getInstance().getUserInfo().museums.contains(museumId)) {

			Log.i(TAG, "FROM USER INFO");
			museumAvailable = true;
		} else {
			if (!App.getInstance().getAvailableProducts().containsKey(museumId)) {
				Log.i(TAG, "NOT ON MARKET");
				museumAvailable = true;
			} else {
				Log.i(
						TAG,
						"Already baought "
								+ App.getInstance().getPurchasedProducts()
										.contains(App.getInstance().getAvailableProducts().get(museumId)));
				museumAvailable = App.getInstance().getPurchasedProducts()
						.contains(App.getInstance().getAvailableProducts().get(museumId));
			}
		}
		return museumAvailable;
	}

	/**
	 * Defaults to available; false only when the exhibit is not in the user's bought list, has a
	 * product on sale, and that SKU is not among purchased products.
	 */
	public static boolean isTourPurchased(Exhibit activity) {
		boolean tourAvailable = true;
		if (App.getInstance().getUserInfo() == null
				|| App.getInstance().getUserInfo().exhibits == null
				|| !App.getInstance().getUserInfo().exhibits.contains(activity.getId())) {

			if (App.getInstance().getAvailableProducts().containsKey(activity.getId())) {

				String sku = App.getInstance().getAvailableProducts().get(activity.getId());
				tourAvailable = App.getInstance().getPurchasedProducts().contains(sku);

			}
		}

		return tourAvailable;
	}

	/**
	 * Like hasInternetConnection but uses NetworkInfo.isConnected and expects the connectivity
	 * service to be present.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Unknown or null tour ids fall back to the tour1 image.
	 */
	public static int getTourImageResId(String tourId) {
		int tourImageResId;

		if ("tour1".equals(tourId)) {
			tourImageResId = R.drawable.tour1;
		} else if ("tour2".equals(tourId)) {
			tourImageResId = R.drawable.tour2;
		} else if ("tour3".equals(tourId)) {
			tourImageResId = R.drawable.tour3;
		} else {
			tourImageResId = R.drawable.tour1;
		}

		return tourImageResId;
	}

	/**
	 * For [a, b, c], "b" gives (a, c), "a" gives (null, b), "c" gives (b, null). If the id is
	 * absent the loop runs out, leaving previous as the second-to-last item and forward null; an
	 * empty list gives (null, null). List items must be non-null because equals is called on them.
	 */
	public static Pair<String, String> getBackwardFarwardExhibits(List<String> children,
			String currentExhibit) {
		String previous = null;
		String current = null;
		Iterator<String> iterator = children.iterator();
		while (iterator.hasNext()) {
			previous = current;
			current = iterator.next();
			if (current.equals(currentExhibit)) {
				break;
			}
		}

		String farward;
		if (iterator.hasNext()) {
			farward = iterator.next();
		} else {
			farward = null;
		}

		return Pair.create(previous, farward);
	}

	/**
	 * Applies the mapper in iteration order into a new ArrayList; null results are kept.
	 */
	public static <F, T> List<T> map(Iterable<F> in, Mapper<F, T> mapper) {
		List<T> res = new ArrayList<T>();
		for (F f : in) {
			res.add(mapper.map(f));
		}
		return res;
	}

	/**
	 * Returns every variant of one string for one object as a map from the "lang" column to the
	 * "value" column.
	 */
	public static Map<String, String> getStringsMap(Context context, String objectId,
			ObjectType type, StringTypes stringType) {
		Map<String, String> res = new HashMap<String, String>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					DataProvider.STRINGS_URI,
					new String[] { "lang", "value" },
					SQLHelper.STRINGS_TABLE.getObjectId() + " = ? AND "
							+ SQLHelper.STRINGS_TABLE.getObjectType() + " = ? AND "
							+ SQLHelper.STRINGS_TABLE.getType() + " = ?",
					new String[] { objectId, String.valueOf(type.getId()),
							String.valueOf(stringType.getId()) }, null);

			while (cursor.moveToNext()) {
				res.put(cursor.getString(0), cursor.getString(1));
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return res;
	}

	/**
	 * Reads rows from the cursor's current position onward; for a repeated key the last row wins,
	 * and the caller closes the cursor.
	 */
	public static Map<String, String> createMapFromCursor(Cursor c, int keyColumn, int valueColumn) {
		Map<String, String> res = new HashMap<String, String>();
		while (c.moveToNext()) {
			res.put(c.getString(keyColumn), c.getString(valueColumn));
		}
		return res;
	}

	/**
	 * Skips rows whose value is null or empty; the secondary column is read with getLong, and the
	 * caller closes the cursor.
	 */
	public static Map<String, Pair<String, Long>> createPairMapFromCursor(Cursor c, int keyColumn,
			int valueColumn, int secondaryValueColumn) {
		Map<String, Pair<String, Long>> res = new HashMap<String, Pair<String, Long>>();
		while (c.moveToNext()) {
			String value = c.getString(valueColumn);
			if (!TextUtils.isEmpty(value)) {
				res.put(c.getString(keyColumn), Pair.create(value, c.getLong(secondaryValueColumn)));
			}
		}
		return res;
	}

	/**
	 * All museum ids, in the order the provider returns them.
	 */
	public static List<String> getMuseumIds(Context context) {
		List<String> res = new ArrayList<String>();
		Cursor cursor = null;
		try {
			cursor = context
					.getContentResolver()
					.query(DataProvider.MUSEUM_URI,
							new String[] { SQLHelper.MUSEUMS_TABLE.getId() }, null, null, null);
			while (cursor.moveToNext()) {
				res.add(cursor.getString(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return res;
	}

	public static String getMuseumName(Context context, String museumId) {
		// App.prefString picks one entry from the per-language map built by getStringsMap.
		return App.prefString(getStringsMap(context, museumId, ObjectType.TYPE_MUSEUM,
				StringTypes.TYPE_NAME));
	}

	public static String getExhibitName(Context context, String exbhitId) {
		return App.prefString(getStringsMap(context, exbhitId, ObjectType.TYPE_EXHIBIT,
				StringTypes.TYPE_NAME));
	}

	/**
	 * Returns latitude and longitude as strings, or null when no museum has this id.
	 */
	public static Pair<String, String> getMuseumLocation(Context context, String museumId) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					DataProvider.MUSEUM_URI,
					new String[] { "lat", "long" },
					SQLHelper.MUSEUMS_TABLE.getId() + " = ?", new String[] { museumId }, null);
			if (cursor.moveToNext()) {
				return Pair.create(cursor.getString(0), cursor.getString(1));
			} else {
				return null;
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Column 0 builds each Image; columns 3 to 6 become a four-item region only when column 3 is
	 * not null, otherwise the region is null.
	 */
	public static List<Image> getExhibitImages(Context context, String exhibitId) {
		List<Image> images = new ArrayList<Image>();

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					DataProvider.MEDIA_URI,
					DataProvider.IMAGE_PROJECTION,
					SQLHelper.MEDIA_TABLE.getObjectId() + " = ?  AND "
							+ SQLHelper.MEDIA_TABLE.getObjectType() + " = ? AND "
							+ SQLHelper.MEDIA_TABLE.getType() + " = ?",
					new String[] { exhibitId, String.valueOf(ObjectType.TYPE_EXHIBIT.getId()),
							String.valueOf(MediaTypes.TYPE_IMAGE.getId()) }, null);

			while (cursor.moveToNext()) {
				List<String> region = null;
				if (!cursor.isNull(3)) {
					region = new ArrayList<String>(4);
					region.add(cursor.getString(3));
					region.add(cursor.getString(4));
					region.add(cursor.getString(5));
					region.add(cursor.getString(6));

				}
				Image image = new Image(cursor.getString(0), region);
				images.add(image);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return images;
	}

	/**
	 * Returns the exhibit's qrcode column, or null when no exhibit has this id.
	 */
	public static String getQrCode(Context context, String exhibtId) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					DataProvider.EXHIBIT_URI,
					new String[] { "qrcode" },
					SQLHelper.EXHIBITS_TABLE.getId() + " = ?", new String[] { exhibtId }, null);

			if (cursor.moveToNext()) {
				return cursor.getString(0);
			} else {
				return null;
			}

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The first call stores the current time in milliseconds as the id; later calls return the
	 * stored value until resetAnonimusId clears it.
	 */
	public static String createAndGetAnonimusId(Context context) {
		SharedPreferences settings = context.getSharedPreferences("anonimus",
				Context.MODE_PRIVATE);
		if (settings.getString("anonimus_id", null) == null) {
			long millis = System.currentTimeMillis();
			settings.edit().putString("anonimus_id", String.valueOf(millis)).commit();
		}
		return settings.getString("anonimus_id", null);
	}

	/**
	 * Read-only: null when the id was never created or has been reset.
	 */
	public static String getAnonimusId(Context context) {
		SharedPreferences settings = context.getSharedPreferences("anonimus",
				Context.MODE_PRIVATE);
		return settings.getString("anonimus_id", null);

	}

	public static void resetAnonimusId(Context context) {
		SharedPreferences settings = context.getSharedPreferences("anonimus",
				Context.MODE_PRIVATE);
		// Putting null through the editor removes the key, so the next createAndGetAnonimusId
		// makes a new id.
		settings.edit().putString("anonimus_id", null).commit();
	}

	/**
	 * Both listeners open a PurchaseDialog; only the store listener starts App.purchaseMuseum
	 * directly with no dialog; only the promo listener opens SubmitPaycodeDialog; with neither,
	 * nothing happens.
	 */
	public static void showPurchaseDialog(Activity context, String museumId,
			IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener,
			BuyTransactionListener promoCodeBuyTransactionListener) {
		if (mPurchaseFinishedListener != null && promoCodeBuyTransactionListener != null) {
			PurchaseDialog purchaseDialog = new PurchaseDialog(context, museumId,
					mPurchaseFinishedListener, promoCodeBuyTransactionListener);
			purchaseDialog.show();
		} else if (mPurchaseFinishedListener != null) {
			App.getInstance().purchaseMuseum(context, museumId, mPurchaseFinishedListener);
		} else if (promoCodeBuyTransactionListener != null) {
			SubmitPaycodeDialog purchaseDialog = new SubmitPaycodeDialog(context,
					promoCodeBuyTransactionListener);
			purchaseDialog.show();
		}
	}

	/**
	 * Compares the package of the top activity in the most recent task with this app's package,
	 * ignoring case; an empty task list gives false.
	 */
	public static boolean isAppInForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> task;

		task = activityManager.getRunningTasks(1);

		if (task.isEmpty()) {
			Log.e(TAG, "task.isEmpty");
			return false;
		}
		return task
				.get(0).topActivity.getPackageName()
				.equalsIgnoreCase(context.getPackageName());
	}

	/**
	 * Keeps one registered view highlighted: each click resets the previously selected view to the
	 * inactive background and gives the clicked view the active one.
	 */
	public static class RadioSelector implements View.OnClickListener {

		private ArrayList<View> radioButtons = new ArrayList<View>();

		private int activeBacgroundId;

		private int inactiveBacgroundId;

		/**
		 * Index into radioButtons of the highlighted view; -1 means none is selected yet.
		 */
		private int selectedIdx = -1;

		public RadioSelector(int activeBackgroundId, int inactiveBackgroundId) {
			this.activeBacgroundId = activeBackgroundId;
			this.inactiveBacgroundId = inactiveBackgroundId;
		}

		/**
		 * Adds the view as inactive and makes this selector its click listener.
		 */
		public void registerButton(View button) {
			radioButtons.add(button);
			button.setBackgroundResource(inactiveBacgroundId);
			button.setOnClickListener(this);
		}

		public void registerAndActivateButton(View button) {
			// The list size before the add is the index the new view gets, so it becomes the
			// selected one.
			selectedIdx = radioButtons.size();
			radioButtons.add(button);
			button.setOnClickListener(this);
			button.setBackgroundResource(activeBacgroundId);
		}

		@Override
		public void onClick(View view) {
			if (selectedIdx != -1) {
				radioButtons.get(selectedIdx).setBackgroundResource(inactiveBacgroundId);
			}
			// Remembered so the next click can reset this view's background.
			selectedIdx = radioButtons.indexOf(view);

			view.setBackgroundResource(activeBacgroundId);
		}

	}
}
