/*
 * Walks from the museum list into exhibit 2422 of museum 129, opens its authors dialog and follows
 * the second author into AuthorActivity. It checks the author's texts and audio player, then
 * shares from that screen with the Facebook toggle on and waits for a log line under the Facebook
 * tag that names the author.
 */
package ru.calmetro;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import ru.calmetro.author.AuthorActivity;
import ru.calmetro.exhibit.ExhibitActivity;
import ru.calmetro.isaak.R;
import ru.calmetro.sharing.SharingActivity;

public class AuthorTest extends AppTestBase {

    @Test
    public void exhibitListsItsAuthorsAndAPickOpensTheAuthorScreen() throws Exception {
        launchToMuseumList();
        // The exhibit screen reads stored data, so the museum's exhibits are loaded first.
        loadExhibits("129");
        ExhibitActivity exhibit = open(ExhibitActivity.class,
                new Intent().putExtra("museum", "129").putExtra("exhibit", "2422"));
        // A non-empty name means the exhibit's data has been bound to the screen.
        until(() -> ((TextView) exhibit.findViewById(R.id.exhibitName)).getText().length() > 0);

        exhibit.findViewById(R.id.authorButton).performClick();
        // The author button shows a dialog rather than an activity, so the latest shown dialog is
        // taken.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView authors = dialog.findViewById(R.id.authorsListView);
        assertEquals(2, authors.getAdapter().getCount());
        // Asking the adapter for a fresh view checks the name resolved for the chosen language.
        TextView second = (TextView) authors.getAdapter().getView(1, null, authors);
        assertEquals("Karl Bryullov", second.getText().toString());

        // Position and id 1 pick the second author.
        authors.performItemClick(second, 1, 1);
        AuthorActivity author = opened(AuthorActivity.class);
        assertEquals("Karl Bryullov", ((TextView) author.findViewById(R.id.author_name)).getText().toString());
        assertEquals("1799 - 1852", ((TextView) author.findViewById(R.id.author_years)).getText().toString());
        assertEquals("Painter of the dome.", ((TextView) author.findViewById(R.id.author_description)).getText().toString());
        // The author's own audio is downloaded and its player shows.
        until(() -> author.findViewById(R.id.audioContainer).getVisibility() == View.VISIBLE);

        // A post shared from here names the author.
        author.findViewById(R.id.shareButton).performClick();
        // The share screen is opened by the click, so it is awaited like any other activity.
        SharingActivity share = opened(SharingActivity.class);
        ((EditText) share.findViewById(R.id.sharingMessageText)).setText("The dome");
        ((ToggleButton) share.findViewById(R.id.toggleFB)).setChecked(true);
        share.findViewById(R.id.share_send).performClick();
        // The expected log line joins the author's name and a title with a colon.
        until(() -> ShadowLog.getLogsForTag("Facebook").stream().anyMatch(log -> log.msg.contains("Karl Bryullov: Main iconostasis")));
    }
}
