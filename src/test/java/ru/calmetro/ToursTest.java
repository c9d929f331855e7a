/*
 * Tests the tours of museum "52": the list on ToursListActivity, stepping through a tour on
 * ExhibitActivity with tour_forward and tour_backwards, a tour's own page, and the search
 * suggestions served by ToursSuggestionsProvider. openTours loads the museum, makes it current by
 * opening MuseumActivity, and waits until all three tours are listed, so each test starts from a
 * filled list.
 */
package ru.calmetro;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import ru.calmetro.exhibit.ExhibitActivity;
import ru.calmetro.exhibit.ToursListActivity;
import ru.calmetro.isaak.R;
import ru.calmetro.museum.MuseumActivity;
import ru.calmetro.provider.ToursSuggestionsProvider;

public class ToursTest extends AppTestBase {

    private ToursListActivity openTours() throws Exception {
        launchToMuseumList();
        // The museum's exhibits have to be loaded before its tours can be listed.
        loadExhibits("52");
        // As MuseumActivity opens the tours of its museum, which it makes the current one.
        open(MuseumActivity.class, new Intent().putExtra("museum", "52"));
        ToursListActivity tours = open(ToursListActivity.class, new Intent().putExtra("museum", "52"));
        // Waits for the adapter, which is set only after loading, and for all three tours to be in
        // it.
        until(() -> {
            ListView view = tours.findViewById(R.id.toursListView);
            return view.getAdapter() != null && view.getAdapter().getCount() == 3;
        });
        return tours;
    }

    @Test
    public void tourOpensItsFirstExhibitAndTheExhibitScreenStepsThroughIt() throws Exception {
        ToursListActivity tours = openTours();
        ListView list = tours.findViewById(R.id.toursListView);

        View tour1 = list.getAdapter().getView(0, null, list);
        // Clicking the first row opens the tour's first exhibit with "tour1" in its extras.
        list.performItemClick(tour1, 0, 0);
        ExhibitActivity first = opened(ExhibitActivity.class);
        assertEquals("tour1", first.getIntent().getStringExtra("tour"));
        until(() -> first.findViewById(R.id.tour_forward).getVisibility() == View.VISIBLE
                && "Kantharos".equals(((TextView) first.findViewById(R.id.exhibitName)).getText().toString()));
        // The first step of a tour has no back button.
        assertEquals(View.GONE, first.findViewById(R.id.tour_backwards).getVisibility());

        first.findViewById(R.id.tour_forward).performClick();
        // The next step opens as a new screen on top of the first.
        ExhibitActivity second = until(() -> host.getLast() != first && host.getLast() instanceof ExhibitActivity
                ? (ExhibitActivity) host.getLast() : null);
        until(() -> "Aryballos".equals(((TextView) second.findViewById(R.id.exhibitName)).getText().toString())
                && second.findViewById(R.id.tour_backwards).getVisibility() == View.VISIBLE);
        second.findViewById(R.id.tour_backwards).performClick();
        // Going back finishes the current screen instead of opening the earlier exhibit again.
        assertEquals(true, second.isFinishing());
    }

    @Test
    public void aToursOwnPageShowsTheTourImage() throws Exception {
        launchToMuseumList();
        loadExhibits("52");
        // The two ids come as separate string objects, as from the tour's stored steps.
        ExhibitActivity page = open(ExhibitActivity.class, new Intent().putExtra("museum", "52")
                .putExtra("tour", "tour2").putExtra("exhibit", new String("tour2")));
        // When the exhibit id equals the tour id, the page shows the tour's image and hides the
        // exhibit image.
        until(() -> page.findViewById(R.id.tour_image).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.exhibitImage).getVisibility());
    }

    @Test
    public void searchSuggestsTheMuseumsToursAndAPickedOneOpensItsFirstExhibit() throws Exception {
        ToursListActivity tours = openTours();
        // Queries the provider's suggestion path with "TOUR" as the selection argument.
        Cursor suggestions = context.getContentResolver().query(
                Uri.parse("content://" + ToursSuggestionsProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, " ?", new String[]{"TOUR"}, null);
        // All three tours are suggested for "TOUR", and the first one is labelled "Tour 1".
        assertEquals(3, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("Tour 1", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // The suggestion's extra data is what a picked result hands back in the search intent.
        String picked = suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA));
        suggestions.close();

        // newIntent delivers the search to the tours screen that is already open, in the way a
        // picked suggestion would arrive.
        host.newIntent(tours, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.EXTRA_DATA_KEY, picked));
        ExhibitActivity first = opened(ExhibitActivity.class);
        // The exhibit opens in the tour's museum.
        assertEquals("52", first.getIntent().getStringExtra("museum"));
        until(() -> first.findViewById(R.id.tour_forward).getVisibility() == View.VISIBLE
                && "Kantharos".equals(((TextView) first.findViewById(R.id.exhibitName)).getText().toString()));
    }
}
