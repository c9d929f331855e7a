/*
 * Shows a grid of the visible items of one museum, either exhibits or museum objects depending on
 * the launching intent, optionally narrowed by a case-insensitive name search. onViewCreated reads
 * the museum id, item kind and search text from the intent and restarts a cursor loader. When rows
 * arrive, the loader callbacks fetch names and image paths for all ids, filter the rows by name,
 * and build the gallery adapter. They also wire item clicks to open ExhibitActivity, queue image
 * downloads, and pause image loading while the grid flings.
 */
package ru.calmetro.exhibit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.calmetro.App;
import ru.calmetro.isaak.R;
import ru.calmetro.model.Exhibit;
import ru.calmetro.model.ExhibitObject;
import ru.calmetro.model.ExhibitType;
import ru.calmetro.model.MuseumObject;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.provider.SQLHelper;
import ru.calmetro.utils.ImageLoader;
import ru.calmetro.utils.Utils;

public class AllExhibitsFragment extends Fragment implements AdapterView.OnItemClickListener, FilterFragment {
    /**
     * Placeholder used before attach and after detach, so mCallbacks never holds null.
     */
    private static ExhibitsByRoomFragment.Callbacks sDummyCallbacks = new ExhibitsByRoomFragment.Callbacks() {
        public void onItemSelected(ExhibitListActivity.ExhibitSimpleInfoContainer exhibitObject) {
        }
    };
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * Grid position last marked as checked; INVALID_POSITION means none, and then nothing is saved
     * on rotation.
     */
    private int mActivatedPosition = GridView.INVALID_POSITION;
    private ExhibitsGalleryAdapter adapter;
    private boolean isExhibit;
    private String constStr;
    /**
     * Column 0 is the row id and column 1 the is-free flag. The filtered MatrixCursor reuses these
     * columns, so the adapter sees the same layout either way.
     */
    private final String[] projection = new String[] {"_id", SQLHelper.EXHIBITS_TABLE.getIsFree()};
    private GridView mGridView;
    private String museumId;

    private ExhibitsByRoomFragment.Callbacks mCallbacks = sDummyCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement the callbacks, otherwise attaching fails at once.
        if (!(activity instanceof ExhibitsByRoomFragment.Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (ExhibitsByRoomFragment.Callbacks) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_grid, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the departing activity.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onItemClick(AdapterView<?> gridView, View view, int position, long id) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != GridView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGridView = (StickyGridHeadersGridView) view.findViewById(R.id.asset_grid);
        mGridView.setOnItemClickListener(this);
        // museumId and isExhibit are set before restartLoader because onCreateLoader builds its
        // selection from them; a missing museum_objects extra means exhibits.
        museumId = getActivity().getIntent().getStringExtra("museum");
        isExhibit = !getActivity().getIntent().getBooleanExtra("museum_objects", false);
        // restartLoader drops any earlier loader, so a recreated view always queries again with
        // the current museum and type. Its id is apart from the loaders of the activity holding it.
        getActivity().getSupportLoaderManager().restartLoader(6, null, loaderCallbacks);
        // The search text is read only later, in onLoadFinished, when results arrive.
        constStr = getActivity().getIntent().getStringExtra("query");
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            // Restores the checked cell saved by onSaveInstanceState.
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
        setHasOptionsMenu(false);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // Choice modes are applied only from Honeycomb on; on older systems the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mGridView.setChoiceMode(activateOnItemClick ? GridView.CHOICE_MODE_SINGLE : GridView.CHOICE_MODE_NONE);
        }
    }

    @SuppressLint("NewApi")
    private void setActivatedPosition(int position) {
        // Clearing unchecks the previously stored position; otherwise the new position is checked.
        if (position == GridView.INVALID_POSITION) {
            mGridView.setItemChecked(mActivatedPosition, false);
        } else {
            mGridView.setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * Keeps Exhibit instances when isExhibit is true and MuseumObject instances otherwise, in
     * input order; an empty list gives an empty list.
     */
    private List<ExhibitObject> getExhibitsByType(List<ExhibitObject> data, boolean isExhibit) {
        List<ExhibitObject> toReturn = new ArrayList<ExhibitObject>();
        for (ExhibitObject object : data) {
            if ((isExhibit && object instanceof Exhibit)||
                (!isExhibit && object instanceof MuseumObject)) {
                toReturn.add(object);
            }
        }
        return toReturn;
    }

    @Override
    public void notifyDataSetChanged() {
        // adapter is assigned in onLoadFinished.
        adapter.notifyDataSetChanged();
    }


    ///////////////////////////////////////////////////////////////////////////
///////////////////////////////////// loader ///////////////////////////////
//////////////////////////////////////////////////////////////////////////
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Selects rows of this museum whose type id matches the chosen kind and whose
            // visibility flag is above zero, with the provider's default order.
            return new CursorLoader(getActivity(), DataProvider.EXHIBIT_URI, projection,
                    SQLHelper.EXHIBITS_TABLE.getMuseumId() + " = ? AND (" +
                            SQLHelper.EXHIBITS_TABLE.getType() + " = ?)" +
                            " AND " +SQLHelper.EXHIBITS_TABLE.getIsVisible() + " > 0",
                    new String[] {museumId, String.valueOf(isExhibit ? ExhibitType.TYPE_EXHIBIT.getId() :
                            ExhibitType.TYPE_OBJECT.getId())}, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // First pass collects every id, so names and image paths come from one lookup each.
            List<String> ids = new ArrayList<String>();
            while (data.moveToNext()) {
                ids.add(data.getString(0));
            }
            Map<String, String> exhibitsNamesMap = Utils.initExhibitNames(getActivity(), ids);
            Map<String, String> exhibitsImagesMap = Utils.initExhibitImages(getActivity(), ids);
            // The cursor was read to its end above. The filter below rewinds to -1 so its
            // moveToNext loop starts at row 0.
            data.moveToFirst();
            // Both sides are lowercased and matched as a substring. For example, the query "Gold"
            // keeps a row named "golden altar".
            if (!TextUtils.isEmpty(constStr)) {
                String constr = constStr.toLowerCase();
                // Sized by the full row count, the most the filter can keep.
                MatrixCursor matrixCursor= new MatrixCursor(projection, data.getCount());
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    String id = data.getString(0);
                    String name = exhibitsNamesMap.get(id);
                    if (name.toLowerCase().contains(constr)) {
                        matrixCursor.addRow(new Object[]{data.getString(0), data.getString(1)});
                    }
                }
                // From here the adapter sees only matching rows, while the name and image maps
                // still cover all ids.
                data = matrixCursor;
            }
            adapter = new ExhibitsGalleryAdapter(getActivity(), data, exhibitsNamesMap, exhibitsImagesMap, museumId);
            mGridView.setAdapter(adapter);

            // Replaces the listener set in onViewCreated, so clicks open the detail screen.
            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's row holder carries the item id.
                    ExhibitsGalleryAdapter.Holder holder = (ExhibitsGalleryAdapter.Holder) view.getTag();
                    Intent intent = new Intent(getActivity(), ExhibitActivity.class);
                    intent.putExtra("museum", museumId);
                    intent.putExtra("exhibit", holder.id);
                    // The detail screen gets the museum_objects flag only for objects, mirroring
                    // how this fragment reads it.
                    if (!isExhibit) {
                        intent.putExtra("museum_objects", true);
                    }
                    startActivity(intent);
                }
            });
            // A LinkedHashSet drops repeated image paths and keeps first-seen order. The set is
            // then passed to checkContentExists, and a download starts only if it is still
            // non-empty afterwards.
            Set<String> toLoad = new LinkedHashSet<String>(exhibitsImagesMap.values());
            Utils.checkContentExists(getActivity(), toLoad);
            if (toLoad.size() > 0) {
                App.getInstance().getLoader().loadContent(toLoad, true, 0);
            }
            mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Images load while idle or while a finger drags the grid, and pause during a
                    // fling.
                    if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_IDLE) {
                        ImageLoader.getInstance().start();
                    } else {
                        ImageLoader.getInstance().pause();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
            mGridView.requestLayout();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {

        }
    };

}
