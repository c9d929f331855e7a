/*
 * Exercises MuseumsListActivity on the museums the test server sends: sorting by distance or by
 * name, the pay icon, the map link on a row, opening a museum, and search suggestions from
 * MuseumsSuggestionsProvider. Rows are read by asking the list adapter for fresh views, so checks
 * do not depend on what the ListView has laid out.
 */
package ru.calmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import ru.calmetro.isaak.R;
import ru.calmetro.museum.MuseumActivity;
import ru.calmetro.museum.MuseumsListActivity;
import ru.calmetro.provider.MuseumsSuggestionsProvider;

public class MuseumListTest extends AppTestBase {

    /**
     * Passing a null convertView makes the adapter build a new row on each call, so every read
     * reflects the adapter's current data.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.museumName)).getText().toString();
    }

    @Test
    public void rowsSortByDistanceFromTheUserOrByName() throws Exception {
        MuseumsListActivity activity = launchToMuseumList();
        ListView list = activity.findViewById(android.R.id.list);
        // A fix next to St. Isaac's Cathedral; simulateLocation makes the shadow LocationManager
        // report it to the app.
        Location nearIsaac = new Location(LocationManager.GPS_PROVIDER);
        nearIsaac.setLatitude(59.9335);
        nearIsaac.setLongitude(30.3050);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(nearIsaac);

        activity.findViewById(R.id.sortByDistance).performClick();
        // Distance sorting must put the nearby cathedral first and show its distance with a metre
        // suffix.
        until(() -> "St. Isaac's Cathedral".equals(name(list, 0))
                && ((TextView) row(list, 0).findViewById(R.id.museumDistance)).getText().toString().endsWith(" m"));

        activity.findViewById(R.id.sortAlphabet).performClick();
        // By name, the Church of the Savior on Blood sorts ahead of St. Isaac's Cathedral.
        until(() -> "Church of the Savior on Blood".equals(name(list, 0)));
    }

    @Test
    public void unpaidMuseumShowsThePayIconAndARowOpensItsMuseum() throws Exception {
        MuseumsListActivity activity = launchToMuseumList();
        ListView list = activity.findViewById(android.R.id.list);
        activity.findViewById(R.id.sortAlphabet).performClick();
        until(() -> "Church of the Savior on Blood".equals(name(list, 0)));

        // Museum 130 has a SKU that the billing stand-in never reports owned; 129 has none.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.pay_icon).getVisibility());
        // Row 1, museum 129 after the name sort, has no pay icon.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.pay_icon).getVisibility());

        // The location control on a row starts a geo VIEW intent with that museum's coordinates
        // instead of opening the museum.
        row(list, 1).findViewById(R.id.museum_list_row_location).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getData().toString().startsWith("geo:59.934,30.306"));

        // Clicking position 1 opens MuseumActivity for museum 129, the second row in name order.
        list.performItemClick(row(list, 1), 1, 1);
        MuseumActivity museum = opened(MuseumActivity.class);
        assertEquals("129", museum.getIntent().getStringExtra("museum"));
    }

    @Test
    public void searchSuggestsMuseumsByTextAndAPickedSuggestionOpensIt() throws Exception {
        MuseumsListActivity activity = launchToMuseumList();
        // Queries the provider the way the search framework does, with selection " ?" and the
        // typed text as its argument; the uppercase MOSAICS still matches, so matching ignores
        // case and reaches the description text.
        Cursor suggestions = context.getContentResolver().query(
                Uri.parse("content://" + MuseumsSuggestionsProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, " ?", new String[]{"MOSAICS"}, null);
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("Church of the Savior on Blood",
                suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // The intent extra data column carries the value the search intent later hands back to the
        // list.
        String picked = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));

        // Delivers ACTION_SEARCH with the picked value as a new intent, as choosing a suggestion
        // would, and the list then opens museum 130.
        host.newIntent(activity, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.EXTRA_DATA_KEY, picked));
        MuseumActivity museum = opened(MuseumActivity.class);
        assertEquals("130", museum.getIntent().getStringExtra("museum"));
    }
}
