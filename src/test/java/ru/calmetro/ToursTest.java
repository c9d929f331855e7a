package ru.calmetro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import ru.calmetro.exhibit.ExhibitActivity;
import ru.calmetro.exhibit.ToursListActivity;
import ru.calmetro.isaak.R;

public class ToursTest extends AppTestBase {

    @Test
    public void tourOpensItsFirstExhibitAndTheExhibitScreenStepsThroughIt() throws Exception {
        launchToMuseumList();
        loadExhibits("52");
        ToursListActivity tours = open(ToursListActivity.class, new Intent().putExtra("museum", "52"));
        ListView list = until(() -> {
            ListView view = tours.findViewById(R.id.toursListView);
            return view.getAdapter() != null && view.getAdapter().getCount() == 3 ? view : null;
        });

        View tour1 = list.getAdapter().getView(0, null, list);
        list.performItemClick(tour1, 0, 0);
        ExhibitActivity first = opened(ExhibitActivity.class);
        assertEquals("tour1", first.getIntent().getStringExtra("tour"));
        until(() -> first.findViewById(R.id.tour_forward).getVisibility() == View.VISIBLE
                && "Kantharos".equals(((TextView) first.findViewById(R.id.exhibitName)).getText().toString()));
        assertEquals(View.GONE, first.findViewById(R.id.tour_backwards).getVisibility());

        first.findViewById(R.id.tour_forward).performClick();
        ExhibitActivity second = until(() -> host.getLast() != first && host.getLast() instanceof ExhibitActivity
                ? (ExhibitActivity) host.getLast() : null);
        until(() -> "Aryballos".equals(((TextView) second.findViewById(R.id.exhibitName)).getText().toString())
                && second.findViewById(R.id.tour_backwards).getVisibility() == View.VISIBLE);
        second.findViewById(R.id.tour_backwards).performClick();
        assertEquals(true, second.isFinishing());
    }
}
