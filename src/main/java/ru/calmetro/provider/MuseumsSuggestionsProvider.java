/*
 * Supplies museum search suggestions to the platform search UI. An empty query falls back to the
 * recent-query history kept by SearchRecentSuggestionsProvider. Otherwise it reads each visible
 * museum's id and media URL from DataProvider and looks up names and descriptions through Utils.
 * It keeps the museums whose name or description contains the query text, ignoring case, and
 * returns them as MatrixCursor rows built by addRow.
 */
package ru.calmetro.provider;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.calmetro.utils.StorageUtils;
import ru.calmetro.utils.Utils;

public class MuseumsSuggestionsProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "museums.suggestion.isaak.authority.MuseumsSuggestionsProvider";

    public final static int MODE = DATABASE_MODE_QUERIES;

    private static final String TAG = "search";

    /**
     * The order here must match the Object array in addRow, because MatrixCursor.addRow fills the
     * columns by position.
     */
    private static final String[] columns = new String[] {
            "_id",  // must include this column
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
    };

    public MuseumsSuggestionsProvider () {
        setupSuggestions(AUTHORITY, MODE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Empty text shows the saved query history instead of searching.
        if ("".equals(selectionArgs[0])) {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        MatrixCursor result = new MatrixCursor(columns);
        String query = selectionArgs[0].toLowerCase();

        Cursor source = null;
        try {
            // Only visible museums are read, with the flag bound as the string "1". The loop reads
            // the id at index 0 and the URL at index 1, so the projection order matters.
            source = getContext().getContentResolver().query(
                    DataProvider.MUSEUM_URI,
                    new String[]{
                            SQLHelper.MUSEUMS_TABLE.getId(),
                            SQLHelper.MEDIA_TABLE.getUrl()
                    },
                    SQLHelper.MUSEUMS_TABLE.getVisible() + " = ?",
                    new String[]{"1"},
                    null);
            List<String> museumsIds = new ArrayList<String>();
            Map<String, String> museumsImageUrls = new HashMap<String, String>();


            // If one id comes back on several rows, it is listed again and the map keeps the last
            // URL, so that museum yields one row per occurrence.
            while (source.moveToNext()) {
                museumsIds.add(source.getString(0));
                museumsImageUrls.put(source.getString(0), source.getString(1));
            }

            Map<String, String> museumsNames = Utils.initMuseumsNames(getContext(), museumsIds);
            Map<String, String> museumsDescriptions = Utils.initMuseumsDescriptions(getContext(), museumsIds);


            for(String id : museumsIds){
                String name = museumsNames.get(id);
                String desc = museumsDescriptions.get(id);
                // Both sides are lowercased, so the query "art" matches the name "Modern Art". A
                // museum with neither a name nor a description is skipped.
                if ((name != null && name.toLowerCase().contains(query)) || (desc != null && desc.toLowerCase().contains(query))) {
                    addRow(result, id, name, desc, museumsImageUrls.get(id));
                }
            }
        } finally {
            // The cursor is closed even when a lookup throws; it stays null if the query itself
            // threw.
            if (source != null) {
                source.close();
            }
        }

        return result;
    }

    /**
     * The id fills both _id and the intent extra data column, so a chosen suggestion passes the
     * museum id on in the search intent.
     */
    private void addRow(MatrixCursor result, String id, String name, String description, String previewUrl) {
        result.addRow(new Object[]{
                id,
                name,
                description,
                Uri.parse("file://" + StorageUtils.getContentDirectoryPath(getContext()) + "/" + Utils.toMD5(previewUrl)),
                id
        });
    }
}
