/*
 * Lists the tours of one museum and routes into exhibit screens from a row tap, a picked search
 * suggestion or a scanned QR code. onCreate starts a query for tour-type parent rows in this
 * museum. The parent ids it returns drive a second query for those exhibits, whose rows are joined
 * with names and images from Utils and handed to initValues, which builds the adapter and wires
 * the buttons. A typed search filters that adapter by name and sets searchPerformed, and the back
 * key clears that filter before it will finish the activity. Scan results come back through
 * onActivityResult and mHandler, which hides the progress bar when a result or a not-found message
 * arrives.
 */
package ru.calmetro.exhibit;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.calmetro.App;
import ru.calmetro.camera.CameraActivity;
import ru.calmetro.exhibit.ExhibitListActivity.ExhibitSimpleInfoContainer;
import ru.calmetro.isaak.R;
import ru.calmetro.model.ExhibitType;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.provider.SQLHelper;
import ru.calmetro.settings.SettingsActivity;
import ru.calmetro.utils.Utils;

/**
 * List of the tours of a museum
 */
public class ToursListActivity extends FragmentActivity {

    /**
     * Ids of the two chained loaders: ROOMS_INFO_LOADER runs first and starts EXHIBITS_LOADER only
     * when it returns rows.
     */
    private static final int ROOMS_INFO_LOADER = 1;

    private static final int EXHIBITS_LOADER = 0;

    /**
     * Parent ids from the first query, one entry per parent/child row, so a parent with several
     * children appears more than once; the EXHIBITS_LOADER IN clause reads this list.
     */
    private List<String> roomsIds;

    /**
     * Created only in initValues, after the exhibits load finishes; onNewIntent, onBackPressed and
     * mHandler cases 2 and 3 all call into it.
     */
    private ToursListAdapter adapter;

    /**
     * Limits the storage alert to once per activity instance.
     */
    private boolean hasShownStorageError;

    private LoaderCallback loader = new LoaderCallback();

    private String museumId;

    /**
     * True while a typed search filter is applied; it makes the back key clear the filter instead
     * of finishing.
     */
    private boolean searchPerformed;

    private String constStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tours_list_screen);

        museumId = getIntent().getStringExtra("museum");

        // restartLoader discards any earlier loader with this id, so each onCreate runs the query
        // anew.
        getSupportLoaderManager().restartLoader(ROOMS_INFO_LOADER, null, loader);
    }

    // Handles search queries and picked search suggestions
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent, which onNewIntent does not do
        // by itself.
        setIntent(intent);

        if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // An EXTRA_DATA_KEY value marks a chosen suggestion, whose data is opened directly as
            // a tour; without it the intent carries a typed query.
            if(intent.getExtras().get(SearchManager.EXTRA_DATA_KEY) != null) {

                String data = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
                Intent aIntent = new Intent(this, ExhibitActivity.class);
                aIntent.putExtra("museum", museumId);
                aIntent.putExtra("tour", data);
                startActivity(aIntent);

            } else {

                String query = intent.getStringExtra(SearchManager.QUERY);
                SearchRecentSuggestions suggestion = new SearchRecentSuggestions(this,
                        "exhibits.suggestion.isaak.authority.ToursSuggestionsProvider", 1);
                // The typed query is stored under the suggestions provider's authority so it can
                // be offered again later.
                suggestion.saveRecentQuery(query, null);

                // Filtering runs asynchronously in the adapter's ItemsFilter, while the title
                // shows the query at once.
                adapter.getFilter().filter(query);
                adapter.notifyDataSetChanged();

                TextView title = (TextView) findViewById(R.id.txtTitle);
                title.setText(getResources().getString(R.string.tours) + ": " + query);

                searchPerformed = true;
            }
        }
    }

    /**
     * mHandler is passed to Utils.handleQRCode in onActivityResult. Case 5 expects a Pair of
     * strings in msg.obj and hands both parts to Utils.startExhibitActivity. Cases 5 and 9 both
     * hide the progress bar that onActivityResult shows.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case 1:
                if(!hasShownStorageError) {
                    Toast.makeText(ToursListActivity.this, R.string.no_enough_memory_alert, Toast.LENGTH_LONG).show();
                    hasShownStorageError = true;
                }
                break;
            case 2:
                adapter.notifyDataSetChanged();
                break;
            case 3:
                adapter.notifyDataSetChanged();
                break;
            case 5:
                View progress = findViewById(R.id.progressBar1);
                progress.setVisibility(View.GONE);

                Pair<String, String> pair = (Pair<String, String>) msg.obj;
                Utils.startExhibitActivity(ToursListActivity.this, pair.first, pair.second);
                break;
            case 9:
                progress = findViewById(R.id.progressBar1);
                progress.setVisibility(View.GONE);

                Toast.makeText(ToursListActivity.this, R.string.exhibitIsNotFound, Toast.LENGTH_LONG).show();
            }
        }
    };

    private void initValues(List<ExhibitSimpleInfoContainer> exhibitsList) {
        // A new adapter replaces any earlier one each time the exhibits load finishes.
        adapter = new ToursListAdapter(this, R.layout.tours_list_row, exhibitsList);
        adapter.notifyDataSetChanged();

        ListView listView = (ListView) findViewById(R.id.toursListView);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(@SuppressWarnings("rawtypes") final AdapterView adapterView, final View view,
                    final int position, final long id) {

                // ToursListAdapter.getView tags each row with its item, so the clicked item is
                // read from the view rather than by position and matches the filtered rows.
                final ExhibitSimpleInfoContainer exhibitContainer = (ExhibitSimpleInfoContainer) view.getTag();

                Intent intent = new Intent(ToursListActivity.this, ExhibitActivity.class);
                intent.putExtra("museum", museumId);
                intent.putExtra("tour", exhibitContainer.getId());
                startActivity(intent);
            }
        });

        View searchButton = findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToursListActivity.this.onSearchRequested();
            }
        });

        View btnScan = findViewById(R.id.tour_scanButton);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the scanner with request code 2, which onActivityResult routes to
                // Utils.handleQRCode.
                Intent intent = new Intent(ToursListActivity.this, CameraActivity.class);
                intent.setAction("com.calmetro.SCAN");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                startActivityForResult(intent, 2);
            }
        });

        View menuButton = findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ToursListActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The App helper sees each result first; only results it does not handle reach this
        // switch.
        if(!App.getInstance().getHelper().handleActivityResult(requestCode, resultCode, intent)) {
            switch(requestCode) {
            case 2:
                // If handleQRCode returns false the progress bar is shown, and mHandler hides it
                // again on case 5 or 9.
                if(!Utils.handleQRCode(this, mHandler, requestCode, resultCode, intent)) {
                    View progress = findViewById(R.id.progressBar1);
                    progress.setVisibility(View.VISIBLE);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if(searchPerformed) {
            // An empty string brings back every item, because ItemsFilter treats an empty
            // constraint as no constraint.
            adapter.getFilter().filter("");
            adapter.notifyDataSetChanged();
            searchPerformed = false;

            TextView title = (TextView) findViewById(R.id.txtTitle);
            title.setText(R.string.tours);
        } else {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opens in onStart and closes in onStop, so it spans the time the
        // activity is visible.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    private class LoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
            CursorLoader children = null;
            switch(id) {
            case ROOMS_INFO_LOADER:
                // Selects parent and child of tour-type parents in this museum; only column 0, the
                // parent, is read back.
                children = new CursorLoader(ToursListActivity.this, DataProvider.EXHIBIT_PARENT_URI, new String[] {
                        "parent", "child" },
                        "parentType = ? AND " + SQLHelper.EXHIBITS_TABLE.getMuseumId()
                                + " = ?", new String[] { String.valueOf(ExhibitType.TYPE_TOUR.getId()), museumId}, null);
                break;
            case EXHIBITS_LOADER:
                // IN clause over roomsIds on the exhibit id column, with no selection args.
                String inClause = Utils.getInClause(roomsIds, SQLHelper.EXHIBITS_TABLE.getId());
                children = new CursorLoader(ToursListActivity.this, DataProvider.EXHIBIT_URI, DataProvider.EXHIBITS_PROJECTION, inClause, null, null);
                break;
            }
            return children;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor arg1) {
            switch(loader.getId()) {
            case ROOMS_INFO_LOADER:
                // Rebuilt from scratch on each load.
                roomsIds = new ArrayList<String>(arg1.getCount());
                while(arg1.moveToNext()) {
                    roomsIds.add(arg1.getString(0));
                }
                // With no rows the exhibits load is never started, so initValues does not run and
                // no adapter is created.
                if(arg1.getCount() > 0) {
                    getSupportLoaderManager().restartLoader(EXHIBITS_LOADER, null, this);
                }
                break;
            case EXHIBITS_LOADER:
                List<ExhibitSimpleInfoContainer> exhibitSimpleInfoContainers = new ArrayList<ExhibitSimpleInfoContainer>();
                List<String> ids = new ArrayList<String>();
                while(arg1.moveToNext()) {
                    ids.add(arg1.getString(0));
                    // Column 0 is the exhibit id, columns 3 and 12 are read as flags that are true
                    // when above 0, and column 5 is read as a string.
                    exhibitSimpleInfoContainers.add(new ExhibitSimpleInfoContainer(arg1.getString(0), arg1.getInt(3) > 0, arg1
                            .getInt(12) > 0, arg1.getString(5)));
                }

                // Names and image URLs are looked up in bulk by the collected ids and then copied
                // onto each item by its id.
                Map<String, String> exhibitsNamesMap = Utils.initExhibitNames(ToursListActivity.this, ids);
                Map<String, String> exhibitsImagesMap = Utils.initExhibitImages(ToursListActivity.this, ids);
                for(ExhibitSimpleInfoContainer element : exhibitSimpleInfoContainers) {
                    element.setName(exhibitsNamesMap.get(element.getId()));
                    element.setUrl(exhibitsImagesMap.get(element.getId()));
                }

                if(!TextUtils.isEmpty(constStr)) {
                    String contr = constStr.toLowerCase();
                    for(Iterator<ExhibitSimpleInfoContainer> iterator = exhibitSimpleInfoContainers.iterator(); iterator
                            .hasNext();) {
                        ExhibitSimpleInfoContainer next = iterator.next();
                        if(!next.getName().toLowerCase().contains(contr)) {
                            iterator.remove();
                        }
                    }
                }

                initValues(exhibitSimpleInfoContainers);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> arg0) {

        }
    }
}
