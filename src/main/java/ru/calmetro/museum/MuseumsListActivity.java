/*
 * Shows the list of visible museums by joining three loader results into one in-memory cursor: the
 * museum rows, the museum name strings and the museum description strings. That cursor can be
 * filtered by a search query and sorted by name or by distance. The loaders fill museumDataList,
 * names and descriptions in any order, and checkReadyAndCreate returns null until all three are
 * set, so the adapter gets a cursor only once every piece has arrived. A location fix writes a
 * distance column into the museum table on a background thread and then signals a change on the
 * museum URI. The sort buttons signal the same change.
 */
package ru.calmetro.museum;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FilterQueryProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;

import ru.calmetro.App;
import ru.calmetro.camera.CameraActivity;
import ru.calmetro.dialogs.DialogsFactory;
import ru.calmetro.exhibit.StubListFragment;
import ru.calmetro.isaak.R;
import ru.calmetro.model.ObjectType;
import ru.calmetro.model.StringTypes;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.provider.SQLHelper;
import ru.calmetro.settings.SettingsActivity;
import ru.calmetro.utils.ImageLoader;
import ru.calmetro.utils.Mapper;
import ru.calmetro.utils.Utils;

public class MuseumsListActivity extends FragmentActivity implements Utils.LanguageChooserListener {

	/**
	 * Column names of the cursor built by checkReadyAndCreate. Each row there is added in this
	 * same order, so reordering these names without reordering that row array would put values
	 * under the wrong columns.
	 */
	private static final String[] MATRIX_CURSOR_PROJECTION = { "_id",
			"android_product_sku",
			"distance", "lat",
			"long", "URL", "NAME",
			"DESCRIPTION"};
	
	private static final String TAG = "MuseumsListActivity";
	
	/**
	 * Set by the sort buttons. True sorts by ascending distance and false sorts by name.
	 */
	private boolean orderByDistance = false;
	private MuseumListCursorAdapter adapter;
	private ListFragment fragment;
	private BroadcastReceiver languageChooseReceiver;
	
	/**
	 * Each loader id selects one query in onCreateLoader and one field to fill in onLoadFinished.
	 */
	private static final int MUSEUMS_INFO_ID = 0;
	private static final int MUSEUMS_NAMES_ID = 1;
	private static final int MUSEUMS_DESCRIPTIONS_ID = 2;
	
	private static final int LOCATION_LIVE_TIME = 15 * 60 * 1000;
	
	/**
	 * Set after a text search so that the back button clears the filter instead of closing the
	 * screen.
	 */
	private boolean searchPerformed;
	/**
	 * Last filter text, written by the filter query provider and read by checkReadyAndCreate. An
	 * empty value matches every museum, since every string contains the empty string.
	 */
	private String constraint = "";
	/**
	 * Maps of museum id to localized text. They stay null until their loaders finish, which
	 * checkReadyAndCreate relies on.
	 */
	private Map<String, String> names;
	private Map<String, String> descriptions;
	private List<MuseumDataContainer> museumDataList;
	
	/**
	 * Cleared on each resume, so the storage-full toast appears at most once per resume.
	 */
	private boolean hasShownStorageError;

	private Button sortAlphabet;
	private Button sortDistance;
	private View searchButton;

	/**
	 * Removes the current list fragment, reinflates the layout and runs initValues again. That
	 * builds a new adapter, fragment and button listeners and restarts all three loaders.
	 * commitAllowingStateLoss lets the removal go through even after the state has been saved.
	 */
	@Override
	public void onLanguageChanged() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.remove(fragment);
		transaction.commitAllowingStateLoss();
		setContentView(R.layout.museums_list_screen);
		initValues();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.changeLocale(getBaseContext());
		hasShownStorageError = false;
		// Updates are requested here and removed in onPause, so they are active only while the
		// screen is in the foreground.
		initLocation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		locationManager.removeUpdates(locationListener);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// Stores the new intent so that later getIntent calls return this search intent rather
		// than the launch intent.
		setIntent(intent);
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			// A picked suggestion carries the museum id in EXTRA_DATA_KEY and opens that museum
			// directly. Free-text queries filter the list instead.
			if (intent.getExtras().get(SearchManager.EXTRA_DATA_KEY) != null) {
				String museumId = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
				Intent localIntent = new Intent(this, MuseumActivity.class);
				localIntent.putExtra("museum", museumId);
				startActivity(localIntent);
			} else {
				String query = intent.getStringExtra(SearchManager.QUERY);
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
						"museums.suggestion.isaak.authority.MuseumsSuggestionsProvider", 1);
				suggestions.saveRecentQuery(query, null);
				// The filter calls the FilterQueryProvider set in initValues, which stores the
				// query and rebuilds the cursor through checkReadyAndCreate.
				adapter.getFilter().filter(query);
				adapter.notifyDataSetChanged();
				TextView textView = (TextView) findViewById(R.id.txtTitle);
				textView.setText(getResources().getString(R.string.museums) + ": " + query);
				searchPerformed = true;
			}
		}
	}

	private LocationManager locationManager;
	/**
	 * Registers the shared listener with the GPS and network providers that exist, with a minimum
	 * interval of 30 s and a minimum movement of 100 m. The listener unregisters itself after its
	 * first fix, so each resume produces at most one distance pass.
	 */
	private void initLocation(){
		int LOCATION_TIMEOUT = 30 * 1000;
		int LOCATION_DISTANCE = 100;
    	if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
    		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_TIMEOUT,
    		   LOCATION_DISTANCE, locationListener);
    	}
    	if(locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
    		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_TIMEOUT,
    		   LOCATION_DISTANCE, locationListener);
    	}
    }

	/**
	 * Looks up views in the current layout, so it must run after setContentView; both onCreate and
	 * onLanguageChanged keep that order.
	 */
	private void initValues() {
		adapter = new MuseumListCursorAdapter(this, null, true);
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				MuseumsListActivity.this.constraint = constraint.toString();
				return checkReadyAndCreate();
			}
		});
		fragment = new StubListFragment();
		getSupportFragmentManager().beginTransaction().
				replace(R.id.museumsListView, fragment).
				commitAllowingStateLoss();
		// restartLoader discards any earlier loader with the same id, so a rebuild after a
		// language change queries afresh rather than reusing old results.
		getSupportLoaderManager().restartLoader(MUSEUMS_INFO_ID, null, callback);
		getSupportLoaderManager().restartLoader(MUSEUMS_NAMES_ID, null, callback);
		getSupportLoaderManager().restartLoader(MUSEUMS_DESCRIPTIONS_ID, null, callback);
		sortAlphabet = (Button) findViewById(R.id.sortAlphabet);
		sortDistance = (Button) findViewById(R.id.sortByDistance);
		Utils.RadioSelector sortSelector = new Utils.RadioSelector(R.drawable.tabbar_background_active,
			R.drawable.tabbar_background_inactive) {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				if (sortAlphabet == v) {
					orderByDistance = false;
				} else if (sortDistance == v) {
					orderByDistance = true;
				}
				// Sorting happens only in checkReadyAndCreate. The button signals a change on the
				// museum URI, and the new order applies the next time that method runs.
				getContentResolver().notifyChange(DataProvider.MUSEUM_URI, null);
			}
		};
		sortSelector.registerAndActivateButton(sortDistance);
		sortSelector.registerButton(sortAlphabet);
		searchButton = findViewById(R.id.searchButton);
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSearchRequested();
			}
		});
		View btnScan = findViewById(R.id.museum_scanButton);
		btnScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent localIntent = new Intent(MuseumsListActivity.this,
						CameraActivity.class);
				localIntent.setAction("com.calmetro.SCAN");
				localIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				// Request code 2 is the one onActivityResult checks before handling a scanned
				// code.
				startActivityForResult(localIntent, 2);
			}
		});
		View menuButton = findViewById(R.id.menuButton);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MuseumsListActivity.this, SettingsActivity.class);
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		// Must be set before onResume, because initLocation dereferences it.
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.museums_list_screen);
		languageChooseReceiver = new Utils.LanguageChooseActionReceiver(this);
		// Both receivers registered here are unregistered in onDestroy.
		registerReceiver(languageChooseReceiver, new IntentFilter("change_language"));
		IntentFilter filter = new IntentFilter();
		filter.addAction("loadFinishedAction");
		filter.addAction("noSpaceLeftAction");
		filter.addAction("noConnectionAction");
		registerReceiver(downloadBroadcastReceiver, filter);
		initValues();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy()
	{
		unregisterReceiver(downloadBroadcastReceiver);
		unregisterReceiver(languageChooseReceiver);
		super.onDestroy();
	}
	
	/**
	 * Location callback for both providers. The distance pass runs on a new thread because
	 * fillDistance issues one provider query plus one update per museum row.
	 */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onLocationChanged(final Location location) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					fillDistance(location);
				}
			}).start();
			// Removing this listener stops updates from both providers after the first fix.
			locationManager.removeUpdates(this);
		}
	};
	
	/**
	 * Reads every museum's id and coordinates, computes its distance in meters from the given
	 * location and writes it into that row's distance column. It then signals a single change for
	 * the whole table. Rows with a null latitude or longitude are skipped and keep their stored
	 * distance. A non-numeric coordinate makes Double.valueOf throw, which ends the pass after the
	 * cursor is closed.
	 */
	private void fillDistance(Location location) {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(DataProvider.MUSEUM_URI, new String[] {SQLHelper.MUSEUMS_TABLE.getId(),
					"lat", "long"},
					null, null, null);
			while (cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				String id = cursor.getString(0);
				String lat = cursor.getString(1);
				String lon = cursor.getString(2);
				if (lat == null || lon == null) {
					continue;
				}
				double museumLatitude = Double.valueOf(lat);
				double museumLongitude = Double.valueOf(lon);
				values.put("distance", Utils.calculateDistanceInMeters(museumLatitude, museumLongitude,
						location.getLatitude(), location.getLongitude()));
				getContentResolver().update(DataProvider.MUSEUM_URI, values, "_id = ?", new String[] {id});
			}
			Log.i(TAG, "Filling disnance " + location);
			getContentResolver().notifyChange(DataProvider.MUSEUM_URI, null);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("loadFinishedAction".equals(intent.getAction())) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			} else if ("noSpaceLeftAction".equals(intent.getAction())) {
				// The no-space and no-connection broadcasts each show an error dialog over this
				// screen.
				DialogsFactory.createErrorDialog(MuseumsListActivity.this,
						getResources().getString(R.string.no_enough_memory_alert)).show();
			} else if ("noConnectionAction".equals(intent.getAction())) {
				DialogsFactory.createErrorDialog(MuseumsListActivity.this,
						getResources().getString(R.string.no_network_connection)).show();
			}
		}
	};
	
	LoaderManager.LoaderCallbacks<Cursor> callback = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
			CursorLoader res = null;
			switch (id) {
			case MUSEUMS_INFO_ID:
				// Only museum rows whose visible column equals "1" are listed.
				res = new CursorLoader(MuseumsListActivity.this, DataProvider.MUSEUM_URI, MuseumListCursorAdapter.MUSEUMS_PROJECTION, SQLHelper.MUSEUMS_TABLE.getVisible() + " = ?", new String[] {"1"}, null);
				break;
			case MUSEUMS_NAMES_ID:
				// Name and description loaders read the same strings table, narrowed to the museum
				// object type and to either the name or the description string type.
				res = new CursorLoader(MuseumsListActivity.this, DataProvider.STRINGS_URI, DataProvider.STRINGS_PROJECTION,
						SQLHelper.STRINGS_TABLE.getObjectType() + " = ? AND " +
						SQLHelper.STRINGS_TABLE.getType() + " = ?",
						new String[] {String.valueOf(ObjectType.TYPE_MUSEUM.getId()),
						String.valueOf(StringTypes.TYPE_NAME.getId())}, null);
				break;
			case MUSEUMS_DESCRIPTIONS_ID:
				res = new CursorLoader(MuseumsListActivity.this, DataProvider.STRINGS_URI, DataProvider.STRINGS_PROJECTION,
						SQLHelper.STRINGS_TABLE.getObjectType() + " = ? AND " +
						SQLHelper.STRINGS_TABLE.getType() + " = ?",
						new String[] {String.valueOf(ObjectType.TYPE_MUSEUM.getId()),
						String.valueOf(StringTypes.TYPE_DESCRIPTION.getId())}, null);
				break;
			default:
				break;
			}
			return res;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			switch (loader.getId()) {
			case MUSEUMS_INFO_ID:
				// Indexes 0 to 5 assume the first six columns of MUSEUMS_PROJECTION are id, sku,
				// distance, lat, long and URL, in that order.
				museumDataList = new ArrayList<MuseumsListActivity.MuseumDataContainer>(data.getCount());
				while (data.moveToNext()) {
					MuseumDataContainer container = new MuseumDataContainer();
					container.id = data.getString(0);
					container.sku = data.getString(1);
					container.distance = data.getDouble(2);
					container.lat = data.getString(3);
					container.lon = data.getString(4);
					container.url = data.getString(5);
					museumDataList.add(container);
				}
				// Hands the URL of each loaded museum to the app-wide content loader.
				App.getInstance().getLoader().loadContent(Utils.map(museumDataList, new Mapper<MuseumDataContainer, String>() {
					@Override
					public String map(MuseumDataContainer item) {
						return item.url;
					}
				}), false, 0);
				break;
			case MUSEUMS_NAMES_ID:
				// checkReadyAndCreate looks these maps up by container.id, so their keys are
				// expected to be museum ids.
				names = Utils.initNames(data);
				break;
			case MUSEUMS_DESCRIPTIONS_ID:
				descriptions = Utils.initNames(data);
				break;
			default:
				break;
			}
			// Every loader completion tries a rebuild. The first two completions get null here and
			// return, and only the one that completes the set proceeds.
			Cursor cursor = checkReadyAndCreate();
			if(cursor == null) {
				return;
			}
			// The adapter is attached only once. Later completions only swap its cursor.
			if(fragment.getListView().getAdapter() == null) {
				fragment.getListView().setAdapter(adapter);
			}
			fragment.setListShown(true);
			fragment.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent localIntent = new Intent(MuseumsListActivity.this, MuseumActivity.class);
					// The museum id comes from the holder that the adapter stores as the row
					// view's tag.
					String museum = ((MuseumListCursorAdapter.Holder) view.getTag()).id;
					localIntent.putExtra("museum", museum);
					Log.d(TAG, "Starting museum activity");
					startActivity(localIntent);
				}
			});
			fragment.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Images pause only while the list is flinging, meaning neither idle nor under
					// a finger. They resume in the other two states.
					if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
						ImageLoader.getInstance().pause();
					} else {
						ImageLoader.getInstance().start();
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {}
			});
			// changeCursor closes the previous cursor held by the adapter.
			adapter.changeCursor(cursor);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			adapter.changeCursor(null);
		}
	};

	@Override
	public void onBackPressed() {
		// After a search, the first back press clears the filter and restores the plain title. The
		// next back press closes the screen.
		if(searchPerformed)
		{
			adapter.getFilter().filter("");
			adapter.notifyDataSetChanged();
			searchPerformed = false;
			TextView textView = (TextView) findViewById(R.id.txtTitle);
			textView.setText(R.string.museums);
		} else
		{
			finish();
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		// Only a successful scan with a result intent is handled. The progress bar shown here is
		// hidden again by the mHandler cases for success and failure.
		if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
			findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Utils.handleQRCode(MuseumsListActivity.this, mHandler, requestCode, resultCode, data);
				}
			});
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * A failed purchase, or one whose developer payload does not verify, only shows a toast. A
	 * successful purchase adds its sku to the app's purchased set and redraws the list.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
    	= new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
        	Log.d("MuseumsListActivity", "Purchase finished: " + result + ", purchase: " + purchase);
     
        	if (result.isFailure()) {
                Toast.makeText(MuseumsListActivity.this, "Purchase was not complete", Toast.LENGTH_LONG).show();
        		return;
        	} else if (!App.verifyDeveloperPayload(purchase)) {
                Toast.makeText(MuseumsListActivity.this, "Purchase was not complete", Toast.LENGTH_LONG).show();
        		return;
        	} else {
        		App.getInstance().getPurchasedProducts().add(purchase.getSku());
        		adapter.notifyDataSetChanged();
        	}
        }
    };
    
    /**
     * One museum row. name and description stay null until checkReadyAndCreate fills them from the
     * maps.
     */
    private class MuseumDataContainer {
    	public String id;
    	public String sku;
    	public double distance;
    	public String lat;
    	public String lon;
    	public String url;
    	public String name;
    	public String description;
    }
    
    /**
     * Created on the thread that builds the activity, so its messages run there. It receives the
     * outcomes of QR handling and of content loading.
     */
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// exhibit decoding failed
			case 9:
				View progress = findViewById(R.id.progressBar1);
				progress.setVisibility(View.GONE);
				Toast.makeText(MuseumsListActivity.this, R.string.exhibitIsNotFound, Toast.LENGTH_LONG).show();
				break;
			// exhibit decoding completed
			case 5:
				progress = findViewById(R.id.progressBar1);
				progress.setVisibility(View.GONE);
				// The payload is expected to be a pair of strings, passed unchanged to
				// startExhibitActivity.
				Pair<String, String> result = (Pair<String, String>) msg.obj;
				Utils.startExhibitActivity(MuseumsListActivity.this, result.first, result.second);
				break;
			// no free space
			case 1:
				if (!hasShownStorageError) {
					Toast.makeText(MuseumsListActivity.this, R.string.no_enough_memory_alert,
							Toast.LENGTH_LONG).show();
					hasShownStorageError = true;
				}
				break;
			// content loaded
			case 2:
				adapter.notifyDataSetChanged();
				break;
			}
		}
	};
	
	/**
	 * Returns null until the museum list and both maps exist. Otherwise it copies the list, gives
	 * each museum its name and description (a missing entry becomes an empty string) and drops
	 * museums where neither text contains the lowercased constraint. It then sorts the rest and
	 * returns them as a new cursor. For example, with the query "Hall", "Marble Hall" is kept
	 * because "marble hall" contains "hall", while "Tower" with an empty description is dropped.
	 */
	public Cursor checkReadyAndCreate() {
		if ((museumDataList == null) || names == null || descriptions == null) {
			return null;
		}
		// The copy lets filtered museums be removed without losing them from museumDataList. The
		// containers themselves are shared, so names written here persist in the original list.
		List<MuseumDataContainer> tempList = new ArrayList<MuseumsListActivity.MuseumDataContainer>(museumDataList);
		Iterator<MuseumDataContainer> listIterator = tempList.iterator();
		while (listIterator.hasNext()) {
			MuseumDataContainer container = listIterator.next();
			container.name = names.get(container.id);
			container.description = descriptions.get(container.id);
		}
		MatrixCursor matrixCursor = null;
		String constr = "";
		// Both the constraint and the compared texts are lowercased, so matching ignores case.
		if (!TextUtils.isEmpty(constraint)) {
			constr = constraint.toLowerCase();
		}
		for (Iterator<MuseumDataContainer> iterator = tempList.iterator(); iterator.hasNext();) {
			MuseumDataContainer container = iterator.next();
			container.name = names.get(container.id) != null? names.get(container.id) : "";
			container.description = descriptions.get(container.id) != null? descriptions.get(container.id) : "";
			if (!container.name.toLowerCase().contains(constr)
					&& !container.description.toLowerCase().contains(constr)) {
				iterator.remove();
			}
		}
		if(orderByDistance)
		{
			Collections.sort(tempList, new Comparator<MuseumDataContainer>() {
				@Override
				public int compare(MuseumDataContainer object1, MuseumDataContainer object2) {
					// Ascending distance: a museum 200 m away comes before one 1500 m away, and
					// equal distances compare as 0.
					return (object1.distance > object2.distance) ? 1 : (object1.distance < object2.distance) ? -1: 0;
				}
			});
		} else
		{
			Collections.sort(tempList, new Comparator<MuseumDataContainer>() {
				@Override
				public int compare(MuseumDataContainer object1, MuseumDataContainer object2) {
					// String.compareTo is case-sensitive, so names starting with capital letters
					// sort before names starting with lowercase letters.
					return object1.name.compareTo(object2.name);
				}
			});
		}
		matrixCursor = new MatrixCursor(MATRIX_CURSOR_PROJECTION, museumDataList.size());
		for (Iterator<MuseumDataContainer> iterator = tempList.iterator(); iterator
				.hasNext();) {
			MuseumDataContainer dataContainer = iterator.next();
			// Values are added in the same order as MATRIX_CURSOR_PROJECTION.
			matrixCursor.addRow(new Object[] { dataContainer.id, dataContainer.sku, dataContainer.distance,
					dataContainer.lat, dataContainer.lon, dataContainer.url, dataContainer.name, dataContainer.description});
		}
		fragment.setListShown(true);
		return matrixCursor;
	}
}
