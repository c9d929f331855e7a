package ru.calmetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import ru.calmetro.museum.MuseumsListActivity;
import ru.calmetro.service.MetaDownloadService;
import ru.calmetro.stubs.ContentServer;
import ru.calmetro.stubs.Host;

/**
 * Runs the app against the content server stand-in, with the host playing the system's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ContentServer server;
    protected Host host;
    protected Context context;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start();
        host = new Host();
        context = RuntimeEnvironment.getApplication();
    }

    protected <T> T until(Callable<T> condition) throws Exception {
        return host.until(condition, 30000);
    }

    /**
     * Launches the app as a user does and waits for the museum list with its rows.
     */
    protected MuseumsListActivity launchToMuseumList() throws Exception {
        host.launch(CalmeTro.class);
        return until(() -> host.getLast() instanceof MuseumsListActivity
                && ((ListView) host.getLast().findViewById(android.R.id.list)).getCount() == 2
                ? (MuseumsListActivity) host.getLast() : null);
    }

    /**
     * Loads a museum's rooms, exhibits and objects as the app does.
     */
    protected void loadExhibits(String museumId) throws Exception {
        Intent intent = new Intent(context, MetaDownloadService.class);
        intent.setAction(MetaDownloadService.EXHIBITS_ACTION);
        intent.putExtra("museum", museumId);
        context.startService(intent);
        host.step();
    }

    protected <T extends Activity> T open(Class<T> activity, Intent intent) throws Exception {
        intent.setClass(context, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        host.step();
        return activity.cast(host.getLast());
    }

    protected void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
