/*
 * Shows one museum as either a map or an exhibit list in a single fragment slot, switched by two
 * buttons. On create it queries the museum's exhibits. If none are stored, it starts the download
 * service. Otherwise it records the exhibit ids and whether any exhibit is a room, then queries
 * preview media for those ids and hands the file set to the app's content loader. A
 * language-change broadcast rebuilds the layout, fragment and buttons. Choosing a list item opens
 * the exhibit screen.
 */
package ru.calmetro.exhibit;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.calmetro.App;
import ru.calmetro.isaak.R;
import ru.calmetro.model.ExhibitType;
import ru.calmetro.model.MediaTypes;
import ru.calmetro.model.ObjectType;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.provider.SQLHelper;
import ru.calmetro.service.MetaDownloadService;
import ru.calmetro.utils.Utils;

public class MuseumMapActivity extends FragmentActivity implements ExhibitsByRoomFragment.Callbacks, Utils.LanguageChooserListener {

	private static final int EXHIBITS_LOADER = 0;
	private static final int MEDIA_LOADER = 1;
	private LoaderCallback loader;
	Fragment fragment;
 	private BroadcastReceiver languageChooseReceiver;
	private String museumId;
	/**
	 * True while the map is shown, false while the list is shown. It starts on the map.
	 */
	private boolean which = true;
	/**
	 * This is filled by the exhibits loader before the media loader is restarted, because the
	 * media query's IN clause is built from it.
	 */
	private List<String> exhibitIds;
	/**
	 * This stays false until the exhibits loader finishes, and once set true it is never cleared.
	 */
	private boolean hasRooms;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.changeLocale(getBaseContext());
		setContentView(R.layout.map_activity_screen);
		museumId = getIntent().getStringExtra("museum");
		loader = new LoaderCallback();
		getSupportLoaderManager().restartLoader(EXHIBITS_LOADER, null, loader);
		initFragment();
		initButtons();
		languageChooseReceiver = new Utils.LanguageChooseActionReceiver(this);
		// This receiver is unregistered in onDestroy, so the two calls pair over the activity's
		// lifetime.
		registerReceiver(languageChooseReceiver, new IntentFilter("change_language"));
	}

	private void initButtons() {
		findViewById(R.id.map_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pressing the button for the mode already shown does nothing, so no extra
				// fragment transaction is stacked.
				if (which) 
					return;
				which = true;
				initFragment();
			}
		});
		findViewById(R.id.list).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!which)
					return;
				which = false;
				initFragment();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Each mode switch pushes a back-stack entry, so Back finishes the activity directly
		// instead of unwinding those entries.
		finish();
	}
	
	private void initFragment() {
		if (which) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			fragment = new MuseumMapFragment();
			ft.replace(R.id.fragment, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack(null);
			// commitAllowingStateLoss lets this run even after the activity state is saved, where
			// a plain commit would throw.
			ft.commitAllowingStateLoss();
		} else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();			
			// If the list is opened before the exhibits loader finishes, hasRooms is still false
			// and the all-exhibits fragment is used.
			fragment = hasRooms ? new ExhibitsByRoomFragment() : new AllExhibitsFragment();
			ft.replace(R.id.fragment, fragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
		}
	}
	
	//Отслеживание нажатия на строку списка
	@Override
	public void onItemSelected(final ExhibitListActivity.ExhibitSimpleInfoContainer exhibit) {

		// The museum id is passed under the same "museum" extra key that this activity reads.
		Intent intent = new Intent(this, ExhibitActivity.class);
		intent.putExtra("museum", exhibit.getMuseumId());
		intent.putExtra("exhibit", exhibit.getId());
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(languageChooseReceiver);
		super.onDestroy();
	}	
    
	@Override
	public void onLanguageChanged() {
		Utils.changeLocale(getBaseContext());
		// The old fragment is removed before the layout is replaced. The new views have no click
		// listeners, so initButtons must run again.
		getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
		setContentView(R.layout.map_activity_screen);
		initFragment();
		initButtons();
	}

	private class LoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
			Loader<Cursor> loader = null;
			switch (id) {
			case EXHIBITS_LOADER:
				// The projection order fixes the cursor indexes read later: id at 0 and type at 1.
				loader = new CursorLoader(MuseumMapActivity.this, DataProvider.EXHIBIT_URI,
						new String[] { SQLHelper.EXHIBITS_TABLE.getId(), SQLHelper.EXHIBITS_TABLE.getType() },
						SQLHelper.EXHIBITS_TABLE.getMuseumId() + " = ?",
						new String[] { museumId },null);
				break;
			case MEDIA_LOADER:
				// The query matches object ids in the exhibit list, with two bound arguments for
				// the exhibit object type and the preview media type. Rows are ordered by object
				// id.
				String query = Utils.getInClause(exhibitIds, SQLHelper.MEDIA_TABLE.getObjectId());
				query += " AND "+SQLHelper.MEDIA_TABLE.getObjectType() + " = ? AND " + SQLHelper.MEDIA_TABLE.getType() + " = ?";
				loader = new CursorLoader(MuseumMapActivity.this, DataProvider.MEDIA_URI,
						DataProvider.MEDIA_PROJECTION,
						query,
						new String[] { String.valueOf(ObjectType.TYPE_EXHIBIT.getId()),  String.valueOf(MediaTypes.TYPE_PREVIEW.getId()) },
						SQLHelper.MEDIA_TABLE.getObjectId());
				break;
			default:
				break;
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			switch (loader.getId()) {
			case EXHIBITS_LOADER:
				// When no exhibits are stored, only a download is started, and no media query
				// runs.
				if (data.getCount() == 0) {
					Intent intent = new Intent(MuseumMapActivity.this, MetaDownloadService.class);
					intent.putExtra("museum", museumId);
					intent.setAction("load.exhibits.action");
					startService(intent);
				} else { 	
					exhibitIds = new ArrayList<String>();
					while (data.moveToNext()) {
						exhibitIds.add(data.getString(0));
						// One room-type exhibit is enough to switch the list view to rooms.
						if (data.getInt(1) == ExhibitType.TYPE_ROOM.getId())
							hasRooms = true;
					}
					getSupportLoaderManager().restartLoader(MEDIA_LOADER, null, this);
				}
				break;
			case MEDIA_LOADER:
				// The LinkedHashSet drops duplicate values from column 2 and keeps the first-seen
				// order.
				Set<String> toLoad = new LinkedHashSet<String>();
				while (data.moveToNext())
					toLoad.add(data.getString(2));
				Utils.checkContentExists(MuseumMapActivity.this, toLoad);
				// The loader is called only if the set is still non-empty after the existence
				// check.
				if (!toLoad.isEmpty()) {
					App.getInstance().getLoader().loadContent(toLoad, true, 0);
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}

	}
}
