/*
 * Follows the launch from the CalmeTro launcher to MuseumsListActivity with server content, with
 * failing server calls, and with the network switched off. Tests change connectivity through
 * setOnline and send CONNECTIVITY_ACTION so the app's receivers react. Crashes on background
 * threads are collected through catchCrashes, so they can be checked after the list opens.
 */
package ru.calmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.calmetro.isaak.R;
import ru.calmetro.museum.MuseumsListActivity;
import ru.calmetro.stubs.Host;

public class LaunchTest extends AppTestBase {

    @Test
    public void onlineLaunchOpensTheMuseumListWithTheServersMuseums() throws Exception {
        MuseumsListActivity list = launchToMuseumList();

        // Host.texts gathers every text in the decor view tree; each museum row's text joins its
        // name and description.
        List<String> texts = Host.texts(list.getWindow().getDecorView());
        assertTrue(texts.contains("- Church of the Savior on Blood | A memorial church covered with mosaics."));
        assertTrue(texts.contains("- St. Isaac's Cathedral | The largest Orthodox church of Saint Petersburg."));
    }

    @Test
    public void launchGoesOnWhenTheServerFailsTheLanguagesAndTheMuseumId() throws Exception {
        List<Throwable> crashes = catchCrashes();
        // The language list and museum id calls both fail, yet the list must still open.
        server.fail("/v3/Universe/getLangList/json", "/v3/Smartbox/getMuseumID/json");
        launchToMuseumList();
        // Waiting for the SmartBoxChecker thread to end makes sure any crash it throws is recorded
        // before the list is compared with empty.
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("SmartBoxChecker")));
        assertEquals(List.of(), crashes);
    }

    @Test
    public void offlineLaunchWithoutMuseumsWaitsForTheNetworkThenOpensTheList() throws Exception {
        setOnline(false);
        CalmeTro launcher = host.launch(CalmeTro.class);
        // With no saved museums the launcher shows the network error toast; the wait is capped at
        // 10000 ms.
        host.until(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals(context.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        // The launcher is still last after a step, so it did not move on while offline.
        host.step();
        assertTrue(host.getLast() == launcher);

        setOnline(true);
        // This broadcast, sent once the network is back, is what makes the launcher open the list
        // and finish itself.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MuseumsListActivity list = opened(MuseumsListActivity.class);
        assertTrue(launcher.isFinishing());
        assertFalse(list.isFinishing());
    }

    @Test
    public void offlineLaunchWithSavedMuseumsWarnsAndOpensTheList() throws Exception {
        // The first, online launch saves the museums, so the second, offline launch has saved data
        // and only warns before moving on.
        launchToMuseumList();
        setOnline(false);

        CalmeTro launcher = host.launch(CalmeTro.class);
        until(launcher::isFinishing);
        assertEquals(context.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void connectivityChangeIsLoggedAsOfflineMode() {
        setOnline(false);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast; the FlurryAgent log line carries the
        // event name and the offline flag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream()
                .anyMatch(log -> log.msg.equals("event: Offline_Mode {offline=true}")));
    }
}
