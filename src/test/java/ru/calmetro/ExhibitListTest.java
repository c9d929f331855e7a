package ru.calmetro;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ru.calmetro.exhibit.ExhibitActivity;
import ru.calmetro.exhibit.ExhibitListActivity;
import ru.calmetro.isaak.R;
import ru.calmetro.stubs.Host;

public class ExhibitListTest extends AppTestBase {

    @Test
    public void exhibitsShowUnderTheirRoomsAndASearchFiltersThem() throws Exception {
        launchToMuseumList();
        ExhibitListActivity list = open(ExhibitListActivity.class, new Intent().putExtra("museum", "129"));
        GridView grid = until(() -> {
            GridView g = list.findViewById(R.id.asset_grid);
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
        host.newIntent(list, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "column")
                .putExtra(SearchManager.APP_DATA, appData));
        until(() -> names((GridView) list.findViewById(R.id.asset_grid)).size() == 2);
        assertEquals(List.of("Lapis lazuli columns", "Malachite columns"), names((GridView) list.findViewById(R.id.asset_grid)));

        GridView filtered = list.findViewById(R.id.asset_grid);
        int first = texts(filtered).indexOf("- Lapis lazuli columns");
        filtered.performItemClick(filtered.getAdapter().getView(first, null, filtered), first, first);
        ExhibitActivity exhibit = opened(ExhibitActivity.class);
        assertEquals("2426", exhibit.getIntent().getStringExtra("exhibit"));
    }

    private static List<String> texts(GridView grid) {
        return Host.texts(grid);
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (String text : texts(grid)) {
            if (text.length() > 2) {
                names.add(text.substring(2));
            }
        }
        return names;
    }
}
