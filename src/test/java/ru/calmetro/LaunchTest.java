package ru.calmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ru.calmetro.isaak.R;
import ru.calmetro.museum.MuseumsListActivity;
import ru.calmetro.stubs.Host;

public class LaunchTest extends AppTestBase {

    @Test
    public void onlineLaunchOpensTheMuseumListWithTheServersMuseums() throws Exception {
        MuseumsListActivity list = launchToMuseumList();

        List<String> texts = Host.texts(list.getWindow().getDecorView());
        assertTrue(texts.contains("- Church of the Savior on Blood | A memorial church covered with mosaics."));
        assertTrue(texts.contains("- St. Isaac's Cathedral | The largest Orthodox church of Saint Petersburg."));
    }

    @Test
    public void offlineLaunchWithoutMuseumsWaitsForTheNetworkThenOpensTheList() throws Exception {
        setOnline(false);
        CalmeTro launcher = host.launch(CalmeTro.class);
        host.until(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals(context.getString(R.string.error_network), ShadowToast.getTextOfLatestToast());
        host.step();
        assertTrue(host.getLast() == launcher);

        setOnline(true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        MuseumsListActivity list = until(() -> host.getLast() instanceof MuseumsListActivity
                ? (MuseumsListActivity) host.getLast() : null);
        assertTrue(launcher.isFinishing());
        assertFalse(list.isFinishing());
    }

    @Test
    public void offlineLaunchWithSavedMuseumsWarnsAndOpensTheList() throws Exception {
        launchToMuseumList();
        setOnline(false);

        CalmeTro launcher = host.launch(CalmeTro.class);
        until(() -> host.getLast() instanceof MuseumsListActivity && host.getLast() != host.getOpened().get(1));
        assertEquals(context.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(launcher.isFinishing());
    }
}
