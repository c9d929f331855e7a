/*
 * Supplies search suggestions for the tours of the current museum. An empty query falls back to
 * the recent-query history of SearchRecentSuggestionsProvider. Otherwise it gets the tours from
 * ServerClient.requestMuseumTours for App's current museum id and resolves each name and
 * description through Settings.getPrefferedString. Tours whose resolved text contains the query,
 * ignoring case, become MatrixCursor rows. An IOException is logged, and the rows added before it
 * are returned.
 */
package ru.calmetro.provider;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import ru.calmetro.App;
import ru.calmetro.Settings;
import ru.calmetro.model.ExhibitObject;
import ru.calmetro.model.ServerClient;
import ru.calmetro.utils.StorageUtils;
import ru.calmetro.utils.Utils;

public class ToursSuggestionsProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "exhibits.suggestion.isaak.authority.ToursSuggestionsProvider";

    public final static int MODE = DATABASE_MODE_QUERIES;

    private static final String TAG = "search";

    /**
     * The order must match the Object array in addRow, because rows are filled by position.
     */
    private static final String[] columns = new String[] {
            "_id",  // must include this column
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
    };

    public ToursSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Empty text returns the stored query history instead of searching.
        if ("".equals(selectionArgs[0])) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        Cursor result = new MatrixCursor(columns);
        String query = selectionArgs[0];
        Settings settings = App.getInstance().getSettings();
        // The current museum's tours whose name or description holds the text, in any case. The
        // tours are built locally, so no installation id is needed.
        String text = query.toLowerCase();
        try {
            // requestMuseumTours declares the IOException caught below.
            for (ExhibitObject tour : ServerClient.requestMuseumTours(null, App.getInstance().getCurrentMuseumId(), 0)) {
                String name = settings.getPrefferedString(tour.getName());
                String description = settings.getPrefferedString(tour.getDescription());
                // Both sides are lowercased, so "gold" matches the description "Golden Hall". A
                // tour with null name and null description never matches.
                if ((name != null && name.toLowerCase().contains(text))
                        || (description != null && description.toLowerCase().contains(text))) {
                    // The cast holds because result was created as a MatrixCursor above.
                    addRow((MatrixCursor) result, tour);
                }
            }
        } catch (IOException e) {
            // The error is logged without rethrowing, so the search UI gets the rows gathered so
            // far, often none.
            Log.e(TAG, "Tours are not available", e);
        }
        return result;
    }

    /**
     * Name and description go through settings.getPrefferedString. The icon is the file in the
     * content directory named by Utils.toMD5 of the preview URL; a tour without one has none.
     */
    private void addRow(MatrixCursor result, ExhibitObject tour) {
        // Settings are fetched again here, so each matching tour's strings are resolved a second
        // time for the row.
        Settings settings = App.getInstance().getSettings();
        result.addRow(new Object[]{
                tour.getId(),
                settings.getPrefferedString(tour.getName()),
                settings.getPrefferedString(tour.getDescription()),
                tour.getPreviewUrl() == null ? null
                        : Uri.parse("file://" + StorageUtils.getContentDirectoryPath(getContext()) + "/" + Utils.toMD5(tour.getPreviewUrl())),
                tour.getId()
        });
    }
}
