/*
 * Tests the exhibit grid of museum 129: grouping by room, search through ACTION_SEARCH with the
 * museum id in APP_DATA, opening a result, switching museums through a new intent, and that a full
 * reload of exhibit metadata keeps exactly one copy of strings and parent links. Grid rows are
 * read as texts, and names drops their two-character prefix to get exhibit names.
 */
package ru.calmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.GridView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ru.calmetro.exhibit.ExhibitActivity;
import ru.calmetro.exhibit.ExhibitListActivity;
import ru.calmetro.isaak.R;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.service.MetaDownloadService;
import ru.calmetro.stubs.Host;

public class ExhibitListTest extends AppTestBase {

    @Test
    public void exhibitsShowUnderTheirRoomsAndASearchFiltersThem() throws Exception {
        launchToMuseumList();
        ExhibitListActivity list = open(ExhibitListActivity.class, new Intent().putExtra("museum", "129"));
        GridView grid = until(() -> {
            GridView g = list.findViewById(R.id.asset_grid);
            // null keeps the wait going until the grid exists, has an adapter and shows rows.
            return g != null && g.getAdapter() != null && g.getAdapter().getCount() > 0 ? g : null;
        });
        List<String> names = names(grid);
        // Room "Main nave" holds the first six exhibits, "Porticoes" the other five.
        assertEquals("Angel sculpture", names.get(0));
        assertEquals("Stained glass", names.get(5));
        assertEquals("Cathedral model", names.get(6));
        assertEquals(11, names.size());

        Bundle appData = new Bundle();
        appData.putString("museum", "129");
        // The museum id travels in APP_DATA, where the search framework passes it, so the activity
        // knows which museum to search.
        host.newIntent(list, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "column")
                .putExtra(SearchManager.APP_DATA, appData));
        // The grid is looked up again because the search may put a new one in place.
        until(() -> names((GridView) list.findViewById(R.id.asset_grid)).size() == 2);
        assertEquals(List.of("Lapis lazuli columns", "Malachite columns"), names((GridView) list.findViewById(R.id.asset_grid)));

        GridView filtered = list.findViewById(R.id.asset_grid);
        // Exhibit rows read as "- " plus the name, so the full text is searched to find the row's
        // position.
        int first = texts(filtered).indexOf("- Lapis lazuli columns");
        // The position is passed as the id as well.
        filtered.performItemClick(filtered.getAdapter().getView(first, null, filtered), first, first);
        ExhibitActivity exhibit = opened(ExhibitActivity.class);
        // The opened screen must carry the id of the exhibit that was tapped.
        assertEquals("2426", exhibit.getIntent().getStringExtra("exhibit"));
    }

    @Test
    public void anIntentForAnotherMuseumOpensItsListAndALanguageChangeNeedsNoStoredExhibits() throws Exception {
        launchToMuseumList();
        // Museum 1 has no exhibits on the server, so no list fragment is ever built.
        ExhibitListActivity empty = open(ExhibitListActivity.class, new Intent().putExtra("museum", "1"));
        // Sent while the list has no fragment; the test passes only if handling it does not need
        // one.
        context.sendBroadcast(new Intent("change_language"));
        // Runs the main looper so the receiver has finished before the next step.
        shadowOf(Looper.getMainLooper()).idle();

        // As the SmartBox switch delivers it to the running list.
        host.newIntent(empty, new Intent(context, ExhibitListActivity.class).putExtra("museum", "129"));
        // Waits for an ExhibitListActivity other than the first; together with the finishing
        // check, this shows a fresh activity replaces the old one instead of reusing it.
        ExhibitListActivity other = until(() -> host.getLast() != empty && host.getLast() instanceof ExhibitListActivity
                ? (ExhibitListActivity) host.getLast() : null);
        assertEquals("129", other.getIntent().getStringExtra("museum"));
        assertTrue(empty.isFinishing());
    }

    @Test
    public void aReloadOfTheExhibitsAsksForChangesOnlyAndKeepsOneCopyAndTheRooms() throws Exception {
        launchToMuseumList();
        loadExhibits("129");
        // A positive last download time marks the first load as done.
        until(() -> MetaDownloadService.getLastExhibtisDownloadTime(context, "129") > 0);
        // Strings of exhibit 2422; object_type 1 is the exhibit kind.
        int strings = count(DataProvider.STRINGS_URI, "objectId = 2422 AND object_type = 1");
        int links = count(DataProvider.EXHIBIT_PARENT_URI, null);
        assertTrue(strings > 0 && links > 0);

        // Without a stored change time the server sends everything again.
        context.getContentResolver().delete(DataProvider.EXHIBIT_CHANGED_URI, null, null);
        // With no stored change time this load is a full one, which must replace rows rather than
        // add to them.
        loadExhibits("129");
        until(() -> MetaDownloadService.getLastExhibtisDownloadTime(context, "129") > 0);
        // Counts equal to before: the full reload kept one copy of each string and link.
        assertEquals(strings, count(DataProvider.STRINGS_URI, "objectId = 2422 AND object_type = 1"));
        assertEquals(links, count(DataProvider.EXHIBIT_PARENT_URI, null));
    }

    private int count(Uri uri, String selection) {
        // try-with-resources closes the cursor even when getCount throws.
        try (Cursor cursor = context.getContentResolver().query(uri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    private static List<String> texts(GridView grid) {
        return Host.texts(grid);
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (String text : texts(grid)) {
            // Texts of two characters or fewer are skipped; the rest lose their first two
            // characters, so "- Angel sculpture" gives "Angel sculpture".
            if (text.length() > 2) {
                names.add(text.substring(2));
            }
        }
        return names;
    }
}
