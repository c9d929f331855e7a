/*
 * Checks MuseumActivity: its texts, the geo link of its map view, the explore button that opens
 * the exhibit map, the chained visiting-hours dialogs, and the museum audio player across trips to
 * other screens. openMuseum waits for three readiness signals before any click. The audio test
 * makes the shadow MediaPlayer act like a device on calls made in the wrong state, so an
 * out-of-order call shows up as a player that is not playing.
 */
package ru.calmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.calmetro.exhibit.MuseumMapActivity;
import ru.calmetro.isaak.R;
import ru.calmetro.museum.MuseumActivity;
import ru.calmetro.museum.TimeTableMoreInfoActivity;
import ru.calmetro.settings.SettingsActivity;

public class MuseumScreenTest extends AppTestBase {

    private MuseumActivity openMuseum(String id) throws Exception {
        launchToMuseumList();
        loadExhibits(id);
        MuseumActivity museum = open(MuseumActivity.class, new Intent().putExtra("museum", id));
        // Clicking before all three hold could hit the map view before its listener is set, or the
        // explore layout while it is hidden.
        until(() -> ((TextView) museum.findViewById(R.id.museum_name)).getText().length() > 0
                && museum.findViewById(R.id.museum_explore_layout).getVisibility() == View.VISIBLE
                && museum.findViewById(R.id.museum_map).hasOnClickListeners());
        return museum;
    }

    @Test
    public void showsTheMuseumAndExploreOpensItsExhibitMap() throws Exception {
        MuseumActivity museum = openMuseum("129");
        assertEquals("St. Isaac's Cathedral", ((TextView) museum.findViewById(R.id.museum_name)).getText().toString());
        assertEquals("The largest Orthodox church of Saint Petersburg.",
                ((TextView) museum.findViewById(R.id.museum_description)).getText().toString());

        museum.findViewById(R.id.museum_map).performClick();
        Intent geo = shadowOf(museum).getNextStartedActivity();
        // The geo URI both centres the map on the museum's coordinates and queries the same point.
        assertEquals("geo:59.934,30.306?q=59.934,30.306", geo.getDataString());

        museum.findViewById(R.id.museum_explore_layout).performClick();
        MuseumMapActivity map = opened(MuseumMapActivity.class);
        assertEquals("129", map.getIntent().getStringExtra("museum"));
    }

    @Test
    public void visitingHoursListTheWeekFromTheServersWorkTime() throws Exception {
        MuseumActivity museum = openMuseum("129");
        museum.findViewById(R.id.visitingHours).performClick();
        // Visiting hours open a dialog whose timetable entry opens a second one, so
        // getLatestDialog is read again after each click.
        Dialog moreInfo = ShadowDialog.getLatestDialog();
        moreInfo.findViewById(R.id.timetable).performClick();
        Dialog hours = ShadowDialog.getLatestDialog();

        TableLayout table = hours.findViewById(R.id.visitingHoursTableView);
        // Seven rows, one per day; Wednesday at index 2 means the week starts with Monday at index
        // 0.
        assertEquals(7, table.getChildCount());
        TableRow wednesday = (TableRow) table.getChildAt(2);
        assertEquals("Wednesday", ((TextView) wednesday.findViewById(R.id.day)).getText().toString());
        // The hours shown for Wednesday come from the server's work time and include 14:00.
        assertTrue(((TextView) wednesday.findViewById(R.id.hours)).getText().toString().contains("14:00"));

        // The info button opens TimeTableMoreInfoActivity with the museum's more-info text.
        hours.findViewById(R.id.info).performClick();
        TimeTableMoreInfoActivity info = opened(TimeTableMoreInfoActivity.class);
        assertEquals("The ticket office closes an hour earlier.",
                ((TextView) info.findViewById(R.id.more_info_text)).getText().toString());
    }

    @Test
    public void museumAudioPlayerAppearsOnceDownloadedAndAgainAfterSettings() throws Exception {
        // A copy-on-write list lets the listener add players while the final check streams over
        // the list.
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((created, shadow) -> {
            // As on a device, a player in the wrong state for a call goes into its error state.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(created);
        });
        MuseumActivity museum = openMuseum("130");
        SeekBar seekBar = museum.findViewById(R.id.seekBar);
        // The audio container turning visible with a seek bar max of 1000 marks the player as
        // ready.
        until(() -> museum.findViewById(R.id.audioContainer).getVisibility() == View.VISIBLE && seekBar.getMax() == 1000);
        ImageView play = museum.findViewById(R.id.buttonPlay);
        // Two clicks toggle the icon to pause and back to play, so play and pause both work.
        play.performClick();
        assertEquals(R.drawable.button_pause_selector, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(R.drawable.button_play_selector, shadowOf(play.getDrawable()).getCreatedFromResId());

        // After a round trip through settings, the audio container must still be visible.
        museum.findViewById(R.id.menuButton).performClick();
        SettingsActivity settings = opened(SettingsActivity.class);
        settings.findViewById(R.id.arrowBackButton).performClick();
        until(settings::isDestroyed);
        assertEquals(View.VISIBLE, museum.findViewById(R.id.audioContainer).getVisibility());

        // Explore stops the playing audio; back on the museum it plays again.
        play.performClick();
        // The click just above starts the audio again before explore opens the map.
        museum.findViewById(R.id.museum_explore_layout).performClick();
        MuseumMapActivity map = opened(MuseumMapActivity.class);
        map.finish();
        until(map::isDestroyed);
        play.performClick();
        // Any player counts, because coming back to the museum may build a new player rather than
        // reuse the first one.
        assertTrue(players.stream().anyMatch(MediaPlayer::isPlaying));
    }
}
