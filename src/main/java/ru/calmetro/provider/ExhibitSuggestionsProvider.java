/*
 * Supplies search suggestions: an empty query text falls back to the recent-queries store of
 * SearchRecentSuggestionsProvider; otherwise it loads the ids of visible exhibits of the current
 * museum from DataProvider, fetches their names, descriptions and image keys via Utils, and
 * returns those whose name or description contains the text, ignoring case, as rows of a
 * MatrixCursor.
 */
package ru.calmetro.provider;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.calmetro.App;
import ru.calmetro.model.ExhibitType;
import ru.calmetro.utils.StorageUtils;
import ru.calmetro.utils.Utils;

public class ExhibitSuggestionsProvider extends SearchRecentSuggestionsProvider {

    /**
     * Passed to setupSuggestions; a SearchRecentSuggestions writer saving queries here must use
     * the same authority and mode.
     */
    public final static String AUTHORITY = "exhibits.suggestion.isaak.authority.ExhibitSuggestionsProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;
    /**
     * Column order must match the array built in addRow, which fills them positionally.
     */
    private final static String[] columns = {BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA };
    private static final String TAG = "search";


    public ExhibitSuggestionsProvider() {
        super();
        setupSuggestions(AUTHORITY, MODE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c;
        // The first selection argument carries the typed query text; an empty one returns saved
        // recent queries.
        if ("".equals(selectionArgs[0])) {
            c = super.query(uri, projection, selection, selectionArgs, sortOrder);
        } else {
            c = new MatrixCursor(columns);
            // Lowercased once so each name and description comparison below is case-insensitive.
            String s = selectionArgs[0].toLowerCase();
            App.getInstance().getSettings();
            List<String> exhibitsIds = null;
            Cursor exhibits = null;
            try {
                exhibitsIds = new ArrayList<String>();
                // Keeps only rows of the current museum whose type is exhibit and whose visibility
                // flag is above zero.
                exhibits = getContext().getContentResolver().query(DataProvider.EXHIBIT_URI,
                        new String[]{SQLHelper.EXHIBITS_TABLE.getId()},
                        SQLHelper.EXHIBITS_TABLE.getMuseumId() + " = ? AND " + SQLHelper.EXHIBITS_TABLE.getType() + " = ? AND " + SQLHelper.EXHIBITS_TABLE.getIsVisible() + " > 0",
                        new String[]{App.getInstance().getCurrentMuseumId(), String.valueOf(ExhibitType.TYPE_EXHIBIT.getId())},
                        null);
                while (exhibits.moveToNext()) {
                    exhibitsIds.add(exhibits.getString(0));
                }
                Map<String, String> exhibitsNames = Utils.initExhibitNames(getContext(), exhibitsIds);
                Map<String, String> exhibitsDescs = Utils.initExhibitDescriptions(getContext(), exhibitsIds);
                Map<String, String> exhibitsImages = Utils.initExhibitImages(getContext(), exhibitsIds);
                if (!exhibitsIds.isEmpty()) {
                    for (String item : exhibitsIds) {
                        String name = exhibitsNames.get(item);
                        String desc = exhibitsDescs.get(item);
                        // Example: text "SAINT" becomes "saint" and matches a name "Saint Peter",
                        // which lowercases to "saint peter"; an exhibit with neither a name nor a
                        // description is skipped.
                        if ((name != null && name.toLowerCase().contains(s)) ||
                                (desc != null && desc.toLowerCase().contains(s)))
                            addRow((MatrixCursor) c, item, name, desc, exhibitsImages.get(item));
                    }
                }
            } finally {
                if (exhibits != null)
                    exhibits.close();
            }
        }
        return c;
    }

    private void addRow(MatrixCursor c, String id, String name, String desc, String img) {
        // Icon points to a file in the content directory named by the MD5 of the image value.
        Uri u = Uri.parse("file://"+ StorageUtils.getContentDirectoryPath(getContext()) + "/" + Utils.toMD5(img));
        // The id fills both _ID and the intent extra data, so the intent fired by a chosen
        // suggestion carries the exhibit id.
        c.addRow(new Object[]{id, name, desc, u, id});
    }
}
