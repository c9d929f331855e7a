package ru.calmetro;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.calmetro.author.AuthorActivity;
import ru.calmetro.exhibit.ExhibitActivity;
import ru.calmetro.isaak.R;

public class AuthorTest extends AppTestBase {

    @Test
    public void exhibitListsItsAuthorsAndAPickOpensTheAuthorScreen() throws Exception {
        launchToMuseumList();
        loadExhibits("129");
        ExhibitActivity exhibit = open(ExhibitActivity.class,
                new Intent().putExtra("museum", "129").putExtra("exhibit", "2422"));
        until(() -> ((TextView) exhibit.findViewById(R.id.exhibitName)).getText().length() > 0);

        exhibit.findViewById(R.id.authorButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView authors = dialog.findViewById(R.id.authorsListView);
        assertEquals(2, authors.getAdapter().getCount());
        TextView second = (TextView) authors.getAdapter().getView(1, null, authors);
        assertEquals("Karl Bryullov", second.getText().toString());

        authors.performItemClick(second, 1, 1);
        AuthorActivity author = opened(AuthorActivity.class);
        assertEquals("Karl Bryullov", ((TextView) author.findViewById(R.id.author_name)).getText().toString());
        assertEquals("1799 - 1852", ((TextView) author.findViewById(R.id.author_years)).getText().toString());
        assertEquals("Painter of the dome.", ((TextView) author.findViewById(R.id.author_description)).getText().toString());
    }
}
