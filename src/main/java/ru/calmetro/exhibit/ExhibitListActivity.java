/*
 * Shows the visible exhibits of one museum, whose id comes in the "museum" extra, and routes list
 * taps, searches and QR scans to the exhibit screen. Two loaders run in a chain. The exhibit query
 * collects ids and notes whether any row is a room, then starts the preview-media query and posts
 * message 0, so the handler builds either a by-room or a flat fragment. The media query dismisses
 * the progress HUD and passes preview entries to the app loader; an empty exhibit query starts a
 * download service instead. A connectivity receiver, registered between onResume and onPause, asks
 * the server on a background thread for a museum id and reopens this screen when the id changes.
 */
package ru.calmetro.exhibit;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.content.SearchRecentSuggestionsProvider;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.calmetro.App;
import ru.calmetro.camera.CameraActivity;
import ru.calmetro.isaak.R;
import ru.calmetro.model.ExhibitObject;
import ru.calmetro.model.ExhibitType;
import ru.calmetro.model.MediaTypes;
import ru.calmetro.model.ObjectType;
import ru.calmetro.model.ServerClient;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.provider.SQLHelper;
import ru.calmetro.service.MetaDownloadService;
import ru.calmetro.settings.SettingsActivity;
import ru.calmetro.utils.ProgressHUD;
import ru.calmetro.utils.Utils;

public class ExhibitListActivity extends FragmentActivity implements ExhibitsByRoomFragment.Callbacks,
        Utils.LanguageChooserListener, DialogInterface.OnCancelListener {

    private static final String TAG = "MuseumsListActivity";

    /**
     * Registered in onCreate for the global "change_language" broadcast with this activity as its
     * listener, and unregistered in onDestroy.
     */
    private BroadcastReceiver languageChooseReceiver;
    private Utils.ExhibitUpdateBroadcastReceiver newExhibitsReceiver;
    /**
     * Created and shown by initValues; dismissed when the media loader finishes, so it stays up
     * while the exhibit query is empty and a download runs.
     */
    ProgressHUD progressDialog;

    /**
     * Built during activity construction, so its messages and posted runnables run on the main
     * thread, including those sent from the SmartBoxChecker thread.
     */
    private ExhibitListEventsHandler mHandler = new ExhibitListEventsHandler();

    /**
     * Null until initFragment runs; typed as FilterFragment and cast to Fragment for transactions,
     * so both concrete fragments must be both.
     */
    private FilterFragment fragment;
    /**
     * A placeholder that is never added in this class; it is only passed to remove in
     * onLanguageChanged.
     */
    private ListFragment listFragment;
    private String museumId;
    /**
     * True while the list shows search results, so that back restores the full list instead of
     * closing the screen.
     */
    private boolean searchPerformed;

    private LoaderCallback loader = new LoaderCallback();
    /**
     * Filled by the exhibit loader and read when the media loader is created, which onLoadFinished
     * does only after the list is complete.
     */
    private List<String> exhibitIds;
    /**
     * Set once any loaded row has the room type; nothing here sets it back to false, so a reload
     * in the same activity keeps the by-room layout.
     */
    private boolean hasRooms;
    private static final int EXHIBITS_LOADER = 0;
    private static final int MEDIA_LOADER = 1;
    /**
     * Limits the storage warning to one toast per resume; onResume clears it.
     */
    private boolean hasShownStorageError;
    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered, so it runs at most once per registration.
     */
    private boolean receiverRegistered;
    private ConnectionChangeReceiver receiver = new ConnectionChangeReceiver();
    private View searchButton;

    @Override
    public void onBackPressed() {
        // Search results are dropped by removing the query extra and rebuilding the unfiltered
        // fragment; otherwise the screen closes at once rather than popping the fragment
        // transactions initFragment put on the back stack.
        if (searchPerformed) {
            getIntent().removeExtra(SearchManager.QUERY);
            initFragment();
            TextView title = (TextView) findViewById(R.id.txtTitle);
            title.setText(R.string.exhibits);
            searchPerformed = false;
        } else {
            finish();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * Runs from onCreate and again from onLanguageChanged after setContentView, so it looks up
     * every view anew and re-attaches the click listeners to the fresh layout.
     */
    private void initValues() {
        listFragment = new StubListFragment();

        // The dialog is dismissed only when the media loader finishes. One still showing from an
        // earlier run, as before a language change, goes first.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressHUD.init(this, getResources().getString(R.string.loading), false, this);
        progressDialog.show();

        // restartLoader rather than initLoader, so a second call reruns the query instead of
        // redelivering the earlier cursor.
        getSupportLoaderManager().restartLoader(EXHIBITS_LOADER, null, loader);

        // getExtras must be non-null here. A missing "museum_objects" flag reads as false, which
        // gives the exhibits title; true gives the useful title.
        boolean isExhibit = !getIntent().getExtras().getBoolean("museum_objects");
        TextView title = (TextView) findViewById(R.id.txtTitle);
        if (!isExhibit) {
            title.setText(R.string.useful);
        } else {
            title.setText(R.string.exhibits);
        }

        searchButton = findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSearchRequested();
            }
        });

        View menuButton = findViewById(R.id.menuButton);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ExhibitListActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        // The scanner is started with request code 2, the only code onActivityResult acts on, and
        // it gets the museum id so a scan can be matched to this museum.
        View btnScan = findViewById(R.id.museum_scanButton);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ExhibitListActivity.this, CameraActivity.class);
                intent.setAction("com.calmetro.SCAN");
                intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
                intent.putExtra("museum", museumId);

                startActivityForResult(intent, 2);
            }
        });
    }

    /**
     * Called after the exhibit load (handler message 0), after a search, on back from a search and
     * on the new-exhibits broadcast. Each call makes a new fragment, hides the stub and adds a
     * back-stack entry.
     */
    private void initFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (!hasRooms) {
            fragment = new AllExhibitsFragment();
        } else {
            fragment = new ExhibitsByRoomFragment();
        }
        findViewById(R.id.item_list_stub).setVisibility(View.GONE);

        ft.replace(R.id.item_list, (Fragment) fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The museum id goes into the search app data so that onNewIntent can recover it when the
     * search intent returns; the search starts with no initial query and is not global.
     */
    @Override
    public boolean onSearchRequested() {
        Bundle appData = new Bundle();
        appData.putSerializable("museum", museumId);
        startSearch(null, false, appData, false);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Linear scan that returns the first object whose id equals the given one, or null; id must be
     * non-null since equals is called on it.
     */
    private ExhibitObject getExhibitsById(Set<ExhibitObject> objects, String id) {
        Iterator<ExhibitObject> iterator = objects.iterator();
        while (iterator.hasNext()) {
            ExhibitObject object = iterator.next();
            if (id.equals(object.getId())) {
                return object;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; Android throws if a window feature is requested after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exhibit_list_screen);

        museumId = getIntent().getStringExtra("museum");

        languageChooseReceiver = new Utils.LanguageChooseActionReceiver(this);
        registerReceiver(languageChooseReceiver, new IntentFilter("change_language"));

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        // This receiver is given the museum id. Its callback may come from any thread, so
        // runOnUiThread keeps the fragment transaction on the main thread.
        newExhibitsReceiver = new Utils.ExhibitUpdateBroadcastReceiver(museumId, new Utils.NewExhibitsActionHandler() {
            @Override
            public void onNewExhibits() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initFragment();
                    }
                });
            }
        });
        manager.registerReceiver(newExhibitsReceiver, new IntentFilter("ru.calmetro.exhibit.update"));

        // Comes last, after museumId is read, because the loaders and the scan button both use it.
        initValues();
    }

    @Override
    protected void onDestroy() {
        // Releases only the two receivers registered in onCreate; the connectivity receiver is
        // released in onPause.
        unregisterReceiver(languageChooseReceiver);
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
        manager.unregisterReceiver(newExhibitsReceiver);
        super.onDestroy();
    }

    /**
     * Synchronized because it is called both from onPause on the main thread and from the
     * SmartBoxChecker thread, and the flag check and reset must not interleave.
     */
    private synchronized void unregisterReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // When handleQRCode returns false, the progress bar is shown and stays until handler
        // message 3, 5 or 9 hides it.
        if (requestCode == 2) {
            if (!Utils.handleQRCode(this, mHandler, requestCode, resultCode, data)) {
                findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemSelected(ExhibitSimpleInfoContainer exhibit) {
        Intent intent = new Intent(this, ExhibitActivity.class);
        intent.putExtra("museum", museumId);
        intent.putExtra("exhibit", exhibit.getId());
        Log.d(TAG, "Starting museum activity");
        startActivity(intent);
    }

    @Override
    public void onLanguageChanged() {
        // commitAllowingStateLoss because the language broadcast can arrive after the activity
        // state has been saved, when a plain commit throws.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().remove(listFragment);
        // Before any visible exhibit is stored, initFragment has set no fragment.
        if (fragment != null) {
            transaction.remove((Fragment) fragment);
        }
        transaction.commitAllowingStateLoss();
        // Re-inflating the layout picks up strings in the new locale, and initValues then rebinds
        // the views and reloads both queries.
        setContentView(R.layout.exhibit_list_screen);
        initValues();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The locale is applied again on every resume, so a language chosen on the settings screen
        // shows here on return.
        Utils.changeLocale(getBaseContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);
        receiverRegistered = true;
        // Clearing the flag lets one storage toast appear per resume.
        hasShownStorageError = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent comes first because later getIntent calls, and the fragments built by
        // initFragment, must see this intent and its query.
        setIntent(intent);
        // A search carries the APP_DATA bundle that onSearchRequested attaches, with the museum id
        // across the search round trip. A plain intent names its museum, compared below.
        Bundle appData = getIntent().getBundleExtra(SearchManager.APP_DATA);
        if (appData != null) {
            museumId = appData.getString("museum");
            // Writing the id back onto the intent keeps it in the "museum" extra, which a relaunch
            // through startActivity(intent) reads.
            intent.putExtra("museum", museumId);
        }
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // Choosing a suggestion puts its exhibit id in EXTRA_DATA_KEY, and that opens the
            // exhibit directly without filtering the list.
            if (intent.getExtras().get(SearchManager.EXTRA_DATA_KEY) != null) {
                String exhibitId = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
                Intent exhibitIntent = new Intent(this, ExhibitActivity.class);
                exhibitIntent.putExtra("museum", museumId);
                exhibitIntent.putExtra("exhibit", exhibitId);
                startActivity(exhibitIntent);
            } else {
                // Free text is saved to recent suggestions under the authority declared for the
                // suggestion provider, and then the list is rebuilt for the query.
                String query = intent.getStringExtra(SearchManager.QUERY);
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
                        "exhibits.suggestion.isaak.authority.ExhibitSuggestionsProvider",
                        SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
                suggestions.saveRecentQuery(query, null);

                initFragment();
                TextView title = (TextView) findViewById(R.id.txtTitle);
                // With the exhibits string shown as Exhibits and the query bell, the title reads
                // "Exhibits: bell".
                title.setText(getResources().getString(R.string.exhibits) + ": " + query);
                searchPerformed = true;
            }
        } else {
            String otherId = getIntent().getStringExtra("museum");
            // museumId must be non-null here. An intent for a different museum, or with no museum
            // extra, finishes this screen and starts a new one, which loads everything again in
            // onCreate.
            if (!museumId.equals(otherId)) {
                finish();
                startActivity(intent);
            }
        }
    }

    /**
     * Row data for the list: id, free and visible flags and museum are fixed when it is built,
     * while name and preview url are null until their setters run.
     */
    public static class ExhibitSimpleInfoContainer {
        private final String id;
        private String name;
        private String url;
        private final boolean isFree;
        private final boolean isVisible;
        private final String museumId;

        public ExhibitSimpleInfoContainer(String id, boolean isFree, boolean isVisible, String museumId) {
            this.id = id;
            this.isFree = isFree;
            this.isVisible = isVisible;
            this.museumId = museumId;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPreviewUrl() {
            return url;
        }

        public boolean isFree() {
            return isFree;
        }

        public String getMuseumId() {
            return museumId;
        }

        public boolean isVisible() {
            return isVisible;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    private class ExhibitListEventsHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Codes: 0 rebuilds the fragment, 1 warns once about storage, 2 refreshes the list, 3
            // refreshes and hides the progress bar, 5 opens an exhibit from a string pair, 9
            // reports an exhibit not found; other codes are ignored. Only code 0 is sent in this
            // class.
            switch (msg.what) {
            case 0:
                initFragment();
                break;
            case 1:
                if (!hasShownStorageError) {
                    Toast.makeText(ExhibitListActivity.this, R.string.no_enough_memory_alert,
                            2000).show();
                    hasShownStorageError = true;
                }
                break;
            case 2:
                // Codes 2 and 3 need fragment to be set, which happens only after initFragment has
                // run.
                fragment.notifyDataSetChanged();
                break;
            case 3:
                fragment.notifyDataSetChanged();
                View progress = findViewById(R.id.progressBar1);
                progress.setVisibility(View.GONE);
                break;
            case 5:
                progress = findViewById(R.id.progressBar1);
                progress.setVisibility(View.GONE);
                @SuppressWarnings("unchecked")
                Pair<String, String> pair = (Pair<String, String>) msg.obj;
                // msg.obj must be a Pair of two strings; its first and second values are passed in
                // that order to startExhibitActivity.
                Utils.startExhibitActivity(ExhibitListActivity.this, pair.first, pair.second);
                break;
            case 9:
                progress = findViewById(R.id.progressBar1);
                progress.setVisibility(View.GONE);
                Toast.makeText(ExhibitListActivity.this, R.string.exhibitIsNotFound, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
            }
        }

    }

    /**
     * On connectivity, asks the server for the museum of the nearby SmartBox and
     * switches to it when it differs from the stored one.
     */
    private class ConnectionChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The rest runs only when an active network reports itself connected.
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null && activeNetInfo.isConnected()) {
                // The server request runs on its own thread because Android forbids network calls
                // on the main thread.
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // This local museumId hides the activity field, which stays unchanged
                        // here.
                        String museumId = ServerClient.requestMuseumID(Utils
                                .getInstallId(ExhibitListActivity.this));
                        if (museumId != null) {
                            try {
                                int parsedMuseumId = Integer.parseInt(museumId);
                                String currentSMId = App.getInstance().getSmartBoxMuseumId();
                                // Ids are compared as integers and stored in Integer.toString
                                // form, so a reply of "07" matches a stored "7" and is saved as
                                // "7". A non-numeric reply or stored value throws
                                // NumberFormatException, and the catch clears the stored id.
                                if (currentSMId == null
                                        || parsedMuseumId != Integer.parseInt(currentSMId)) {
                                    App.getInstance()
                                            .setSmartBoxMuseumId(Integer.toString(parsedMuseumId));
                                    final Intent museumIntent = new Intent(ExhibitListActivity.this,
                                            ExhibitListActivity.class);
                                    museumIntent.putExtra("museum",
                                            Integer.toString(parsedMuseumId));
                                    // Posting to mHandler moves the launch onto the main thread
                                    // after a 500 ms delay.
                                    mHandler.postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            startActivity(museumIntent);
                                        }
                                    }, 500);
                                    // Unregistering stops further switches until onResume
                                    // registers the receiver again.
                                    unregisterReceiver();
                                }
                            } catch (NumberFormatException e) {
                                App.getInstance().setSmartBoxMuseumId(null);
                            }
                        }
                    }
                }, "SmartBoxChecker");
                thread.start();
            }
        }
    }

    private class LoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Both queries return cursors whose column positions onLoadFinished reads directly: id and
         * type for exhibits, and index 2 of the media projection for previews.
         */
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
            CursorLoader loader = null;
            switch (id) {
            case EXHIBITS_LOADER:
                // Selects only visible exhibits of this museum, with the museum id bound as a
                // query argument.
                loader = new CursorLoader(
                        ExhibitListActivity.this,
                        DataProvider.EXHIBIT_URI,
                        new String[] { SQLHelper.EXHIBITS_TABLE.getId(),
                                SQLHelper.EXHIBITS_TABLE.getType() },
                        SQLHelper.EXHIBITS_TABLE.getMuseumId() + " = ? AND "
                                + SQLHelper.EXHIBITS_TABLE.getIsVisible() + " = 1",
                        new String[] { museumId }, null);
                break;
            case MEDIA_LOADER:
                // exhibitIds must already be filled. The IN clause limits media to those exhibits,
                // the two bound arguments keep preview media of exhibit objects, and rows are
                // sorted by object id.
                String inClause = Utils.getInClause(exhibitIds,
                        SQLHelper.MEDIA_TABLE.getObjectId());
                loader = new CursorLoader(ExhibitListActivity.this, DataProvider.MEDIA_URI,
                        DataProvider.MEDIA_PROJECTION, inClause + " AND "
                                + SQLHelper.MEDIA_TABLE.getObjectType() + " = ? AND "
                                + SQLHelper.MEDIA_TABLE.getType() + " = ?", new String[] {
                                String.valueOf(ObjectType.TYPE_EXHIBIT.getId()),
                                String.valueOf(MediaTypes.TYPE_PREVIEW.getId()) },
                        SQLHelper.MEDIA_TABLE.getObjectId());
                break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            switch (cursorLoader.getId()) {
            case EXHIBITS_LOADER:
                // No rows means no stored metadata yet, so the download service is asked to load
                // this museum's exhibits and the media query is not started.
                if (cursor.getCount() == 0) {
                    Intent intent = new Intent(ExhibitListActivity.this,
                            MetaDownloadService.class);
                    intent.putExtra("museum", museumId);
                    intent.setAction("load.exhibits.action");
                    startService(intent);
                    break;
                }
                exhibitIds = new ArrayList<String>();
                while (cursor.moveToNext()) {
                    exhibitIds.add(cursor.getString(0));
                    if (cursor.getInt(1) == ExhibitType.TYPE_ROOM.getId()) {
                        hasRooms = true;
                    }
                }
                // The media loader is restarted only after exhibitIds is complete, since
                // onCreateLoader builds its IN clause from it.
                getSupportLoaderManager().restartLoader(MEDIA_LOADER, null, this);
                // The fragment is rebuilt through the handler because the support library throws
                // if a fragment transaction is committed inside onLoadFinished.
                mHandler.sendEmptyMessage(0);
                break;
            case MEDIA_LOADER:
                progressDialog.dismiss();
                // A LinkedHashSet drops repeated entries and keeps the cursor order.
                Set<String> toLoad = new LinkedHashSet<String>();
                while (cursor.moveToNext()) {
                    toLoad.add(cursor.getString(2));
                }
                // toLoad goes to checkContentExists first, and only a non-empty set is then handed
                // to the app loader.
                Utils.checkContentExists(ExhibitListActivity.this, toLoad);
                if (!toLoad.isEmpty()) {
                    App.getInstance().getLoader()
                            .loadContent(toLoad, true, 0);
                }
                break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {
        }

    }
}
