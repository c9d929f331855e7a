/*
 * Tests MuseumMapActivity, which places exhibit previews at their points over the museum's map
 * image in an ImageScrollerView, and its switch to a grid of exhibits grouped by room. Layout is
 * forced with an explicit 480 by 800 measure and layout, so child bounds hold real numbers. The
 * test edits an exhibit through DataProvider and notifies the map URI to make the map reload.
 */
package ru.calmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;

import org.junit.Test;

import ru.calmetro.exhibit.ExhibitActivity;
import ru.calmetro.exhibit.MuseumMapActivity;
import ru.calmetro.isaak.R;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.utils.ImageScrollerView;

public class MuseumMapTest extends AppTestBase {

    @Test
    public void mapShowsExhibitPreviewsAtTheirPointsAndATapOpensTheExhibit() throws Exception {
        launchToMuseumList();
        loadExhibits("130");
        MuseumMapActivity map = open(MuseumMapActivity.class, new Intent().putExtra("museum", "130"));
        // The map image plus one preview for each of the museum's ten map points.
        ImageScrollerView scroller = until(() -> {
            // The root view may not exist yet, so the wait checks for null before counting
            // children.
            ImageScrollerView view = map.findViewById(R.id.root);
            return view != null && view.getChildCount() == 11 ? view : null;
        });
        // An explicit measure and layout at 480 by 800 gives the children real bounds to compare.
        scroller.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        scroller.layout(0, 0, 480, 800);
        View image = scroller.getChildAt(0);
        // Children from index 1 on are the previews, and each must lie wholly inside the map
        // image's bounds.
        for (int i = 1; i < 11; i++) {
            View point = scroller.getChildAt(i);
            assertTrue(point.getLeft() >= image.getLeft() && point.getRight() <= image.getRight()
                    && point.getTop() >= image.getTop() && point.getBottom() <= image.getBottom());
        }

        // An exhibit hidden since leaves the map with its preview.
        ContentValues hidden = new ContentValues();
        hidden.put("visible", 0);
        // Setting visible to 0 for exhibit 2442 and then notifying MUSEUM_MAP_URI makes the map
        // reload with one child fewer: the image plus nine previews.
        context.getContentResolver().update(DataProvider.EXHIBIT_URI, hidden, "_id = ?", new String[]{"2442"});
        context.getContentResolver().notifyChange(DataProvider.MUSEUM_MAP_URI, null);
        until(() -> scroller.getChildCount() == 10);
        // The rebuilt children need a new layout before their coordinates mean anything.
        scroller.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        scroller.layout(0, 0, 480, 800);

        View preview = scroller.getChildAt(1);
        // The tap lands at the centre of the first preview's bounds.
        float x = (preview.getLeft() + preview.getRight()) / 2f;
        float y = (preview.getTop() + preview.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        ExhibitActivity exhibit = opened(ExhibitActivity.class);
        // After the reload, the first preview belongs to exhibit 2433.
        assertEquals("2433", exhibit.getIntent().getStringExtra("exhibit"));
    }

    @Test
    public void listButtonSwitchesTheMapToTheExhibitList() throws Exception {
        launchToMuseumList();
        loadExhibits("129");
        MuseumMapActivity map = open(MuseumMapActivity.class, new Intent().putExtra("museum", "129"));
        // The map with its eleven previews.
        until(() -> map.findViewById(R.id.root) != null && ((ImageScrollerView) map.findViewById(R.id.root)).getChildCount() == 12);

        // The list button replaces the map view with the exhibit grid.
        map.findViewById(R.id.list).performClick();
        GridView grid = until(() -> {
            GridView view = map.findViewById(R.id.asset_grid);
            return view != null && view.getAdapter() != null && view.getAdapter().getCount() > 0 ? view : null;
        });
        // The map's root view is gone from the hierarchy once the grid shows.
        assertEquals(null, map.findViewById(R.id.root));
        // Museum 129's exhibits stand under its two rooms.
        StickyGridHeadersBaseAdapter rooms = ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
        assertEquals(2, rooms.getNumHeaders());
        assertEquals("Main nave", ((TextView) rooms.getHeaderView(0, null, grid)).getText().toString());
        assertEquals(6, rooms.getCountForHeader(0));
        assertEquals("Porticoes", ((TextView) rooms.getHeaderView(1, null, grid)).getText().toString());
        assertEquals(5, rooms.getCountForHeader(1));
    }
}
