/*
 * Shows a museum's map in an ImageScrollerView with exhibit markers and numbered preview
 * thumbnails, and opens an exhibit screen when an exhibit is tapped. onCreateView sets the map
 * drawable and starts the map-objects query. Its results add markers, record exhibit ids in
 * exhibits, set the start position and then start the preview query, which reads those ids. Each
 * preview row becomes a frame holding an image and an index label that is added to the scroller,
 * its URL is queued for download, and the click listener is set last. The museum id read in
 * onAttach feeds the map query and the exhibit intent.
 */
package ru.calmetro.exhibit;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.calmetro.App;
import ru.calmetro.isaak.R;
import ru.calmetro.model.Image;
import ru.calmetro.model.MediaTypes;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.provider.SQLHelper;
import ru.calmetro.utils.CustomImageDrawable;
import ru.calmetro.utils.ImageScrollerView;
import ru.calmetro.utils.Utils;

public class MuseumMapFragment extends Fragment {

    /**
     * Loaders are registered on the host activity's LoaderManager rather than the fragment's, so
     * these ids share a space with the activity's own loader ids; both go through
     * cursorLoaderCallback, which switches on them.
     */
    private static final int MAP_OBJECTS_ID = 2;

    private static final int PREVIEW_ID = 3;

    private ImageScrollerView scrollerView;

    private String museumId;

    /**
     * Decoded once in onCreateView and handed to every preview drawable built in onLoadFinished.
     */
    private Bitmap stubImage;

    /**
     * Maps an object id to its 1-based position in its array, shown as the label on that object's
     * preview. The loop runs to the longer array's length and bounds-checks each array, so at i =
     * 10 only the 11-item array adds an entry (2432 maps to 11). Example: 2428 sits at i = 5 and
     * maps to 6, 2427 at i = 6 maps to 7, and 2433 maps to 1.
     */
    private Map<Integer, Integer> imageIdxs = new HashMap<Integer, Integer>() {

        {
            int[] firstFloorImages = new int[] { 2422, 2423, 2424, 2425, 2426, 2428, 2427, 2429, 2430, 2431, 2432 };
            int[] secondFloorImages = new int[] { 2433, 2434, 2435, 2436, 2437, 2438, 2439, 2440, 2441, 2442 };
            for(int i = 0; i < Math.max(firstFloorImages.length, secondFloorImages.length); i++) {
                if(i <= firstFloorImages.length - 1) {
                    put(firstFloorImages[i], i + 1);
                }
                if(i <= secondFloorImages.length - 1) {
                    put(secondFloorImages[i], i + 1);
                }
            }
        }
    };

    /**
     * Lists of four strings keyed by object id, passed into each preview's Image together with its
     * URL; 2422 maps to null explicitly.
     */
    private Map<Integer, List<String>> imageCrops = new HashMap<Integer, List<String>>() {
        {
            put(2422, null);
            put(2423, Arrays.asList("0", "175", "739", "688"));
            put(2424, Arrays.asList("0", "336", "457", "653"));
            put(2425, Arrays.asList("0", "38", "369", "294"));
            put(2426, Arrays.asList("0", "216", "598", "631"));
            put(2427, Arrays.asList("0", "32", "448", "343"));
            put(2428, Arrays.asList("0", "83", "380", "346"));
            put(2429, Arrays.asList("0", "75", "469", "400"));
            put(2430, Arrays.asList("31", "72", "302", "260"));
            put(2431, Arrays.asList("0", "23", "800", "578"));
            put(2432, Arrays.asList("0", "30", "798", "585"));
        }
    };

    /**
     * Exhibit ids from the last map-objects load, in exhibitId order. The preview loader builds
     * its IN clause from this list, so the list must be filled before that loader is restarted.
     */
    private List<String> exhibits = new ArrayList<String>();

    private CursorLoaderCallback cursorLoaderCallback = new CursorLoaderCallback();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Reads the museum id from the host activity's intent; onAttach runs before onCreateView,
        // where the id is first used.
        museumId = activity.getIntent().getStringExtra("museum");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_fragment_screen, container, false);
        scrollerView = (ImageScrollerView) view.findViewById(R.id.root);
        // The map drawable for this museum is set on the scroller's inner ImageView before init is
        // called.
        Drawable drawable = Utils.getMapUrl(getActivity(), museumId);
        ImageView iv = (ImageView) scrollerView.findViewById(R.id.image_view);
        iv.setImageDrawable(drawable);
        scrollerView.init();
        stubImage = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.exhibit_stub);
        // restartLoader discards any earlier loader with this id, so a recreated view runs a fresh
        // query instead of reusing an old cursor.
        getActivity().getSupportLoaderManager().restartLoader(MAP_OBJECTS_ID, null, cursorLoaderCallback);
        return scrollerView;
    }

    private class CursorLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
            // Stays null for any id other than the two handled here.
            CursorLoader loader = null;
            if(id == MAP_OBJECTS_ID) {
                // Columns come back as exhibitId, x, y, map_shift_x and map_shift_y, read by index
                // 0 to 4 in onLoadFinished; only visible exhibits of this museum are selected.
                loader = new CursorLoader(getActivity(), DataProvider.MUSEUM_MAP_URI, new String[] {
                        "exhibitId", "x", "y", "map_shift_x", "map_shift_y" },
                        SQLHelper.MUSEUM_MAP_TABLE.getMuseumId() + " = ? AND "
                        + SQLHelper.EXHIBITS_TABLE.getIsVisible() + " = 1", new String[] { museumId},
                        "exhibitId ASC");
            } else if(id == PREVIEW_ID) {

                // Restricts media rows to objects listed in exhibits and to the preview media
                // type, ordered by objectId.
                String clause = Utils.getInClause(exhibits, SQLHelper.MEDIA_TABLE.getObjectId());
                loader = new CursorLoader(getActivity(), DataProvider.MEDIA_URI, DataProvider.MEDIA_PROJECTION, clause + " AND "
                        + SQLHelper.MEDIA_TABLE.getType() + " = ?",
                        new String[] { String.valueOf(MediaTypes.TYPE_PREVIEW.getId()) }, "objectId ASC");
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            switch(loader.getId()) {
            case (MAP_OBJECTS_ID):
                // Each row overwrites width and height, so the last row's map_shift values are the
                // ones used; with no rows the position is set from 0, 0.
                int imageWidth = 0, imageHeight = 0;
                // Markers and ids are cleared first so that a repeated load does not duplicate
                // them.
                scrollerView.clear();
                exhibits.clear();
                while(cursor.moveToNext()) {
                    scrollerView.addExhibit(cursor.getInt(1), cursor.getInt(2), cursor.getString(0));
                    exhibits.add(cursor.getString(0));
                    imageWidth = cursor.getInt(3);
                    imageHeight = cursor.getInt(4);
                }
                scrollerView.setInitialPosition(imageWidth, imageHeight);
                // Chained here because the preview query reads exhibits, which was filled just
                // above.
                getActivity().getSupportLoaderManager().restartLoader(PREVIEW_ID, null, cursorLoaderCallback);
                break;
            case (PREVIEW_ID):
                // A set, so a URL shared by several rows is queued only once.
                Set<String> toLoad = new HashSet<String>(cursor.getCount());
                while(cursor.moveToNext()) {
                    FrameLayout framePreview = new FrameLayout(getActivity());
                    FrameLayout.LayoutParams pparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                            FrameLayout.LayoutParams.FILL_PARENT, Gravity.TOP | Gravity.LEFT);
                    framePreview.setLayoutParams(pparams);
                    ImageView imgPreview = new ImageView(getActivity());
                    String url = cursor.getString(2);
                    int objectId = cursor.getInt(4);
                    // The preview drawable is built from the URL in column 2 and the list that
                    // imageCrops holds for the object id in column 4, with stubImage passed in.
                    CustomImageDrawable drawable = new CustomImageDrawable(null, getActivity(), new Image(url, imageCrops.get(objectId)), stubImage);
                    imgPreview.setImageDrawable(drawable);
                    framePreview.addView(imgPreview);

                    TextView imageIdxTextView = new TextView(getActivity());
                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    imageIdxTextView.setLayoutParams(params);
                    imageIdxTextView.setGravity(Gravity.CENTER);
                    imageIdxTextView.setTextSize(12);
                    imageIdxTextView.setTextColor(Color.BLACK);
                    imageIdxTextView.setBackgroundResource(R.drawable.author_button_normal);
                    // Only objects listed in imageIdxs get a number; any other object keeps an
                    // empty label.
                    if(imageIdxs.containsKey(cursor.getInt(4))) {
                        imageIdxTextView.setText(imageIdxs.get(cursor.getInt(4)) + "");
                    }
                    framePreview.addView(imageIdxTextView);
                    // Frames are added in cursor order, which is objectId ascending.
                    scrollerView.addView(framePreview);

                    toLoad.add(url);
                }
                // checkContentExists receives the set before the size test, and the loader is
                // called only if the set is still non-empty after that call.
                Utils.checkContentExists(getActivity(), toLoad);
                if(toLoad.size() > 0) {
                    App.getInstance().getLoader().loadContent(toLoad, true, 0);
                }
                scrollerView.requestLayout();
                // Set after the previews are added, again on each preview load; it opens the
                // exhibit screen with this museum and the tapped object id.
                scrollerView.setOnExhibitClickListener(new ImageScrollerView.OnObjectClickListener() {

                    @Override
                    public void onClick(String objectId) {
                        Intent intent = new Intent(getActivity(), ExhibitActivity.class);
                        intent.putExtra("museum", museumId);
                        intent.putExtra("exhibit", objectId);
                        startActivity(intent);
                    }
                });
                break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> arg0) {}

    }
}
