/*
 * The start (README): runs the app as Android would, under Robolectric, with the content server
 * and VK API stand-ins, and prints each screen until the museum list shows.
 */
package ru.calmetro.stubs;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.calmetro.CalmeTro;
import ru.calmetro.museum.MuseumsListActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ContentServer.start();
        VkApiServer.start();
        final Host host = new Host().printing();
        host.launch(CalmeTro.class);
        MuseumsListActivity list = host.until(() -> host.getLast() instanceof MuseumsListActivity
                && ((ListView) host.getLast().findViewById(android.R.id.list)).getCount() > 0
                ? (MuseumsListActivity) host.getLast() : null, 60000);
        host.print(list);
    }
}
