/*
 * Base for the app's Robolectric tests. Before each test it starts the content and VK API servers
 * and a Host and takes the application context; after each test it releases held media, closes
 * every screen, restores the crash handler and waits for media downloads to go idle. The helpers
 * hand their conditions to host.until with a limit of 30000 ms, and launchToMuseumList is the
 * usual first step of a test.
 */
package ru.calmetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.calmetro.museum.MuseumsListActivity;
import ru.calmetro.service.MetaDownloadService;
import ru.calmetro.stubs.ContentServer;
import ru.calmetro.stubs.Host;
import ru.calmetro.stubs.VkApiServer;

/**
 * Runs the app against the content server stand-in, with the host playing the system's part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ContentServer server;
    protected VkApiServer vk;
    protected Host host;
    protected Context context;
    /**
     * The handler that was in place before catchCrashes; endRun puts it back, and it stays null
     * when catchCrashes was never called.
     */
    private Thread.UncaughtExceptionHandler printing;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start();
        vk = VkApiServer.start();
        host = new Host();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void endRun() throws Exception {
        // Releasing held media lets a paused download run to its end before the idle wait below.
        server.holdMedia(false);
        server.fail();
        host.closeAll();
        // Puts the earlier handler back so later tests print crashes again.
        if (printing != null) {
            Thread.setDefaultUncaughtExceptionHandler(printing);
        }
        // Downloads still running would write into the next test's storage.
        host.until(() -> server.mediaIdle(300), 30000);
    }

    /**
     * From now on, exceptions that end a thread are kept in the list instead of being printed.
     */
    protected List<Throwable> catchCrashes() {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        printing = Thread.getDefaultUncaughtExceptionHandler();
        // A CopyOnWriteArrayList because crashes are added from background threads while the test
        // reads the list.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        return crashes;
    }

    protected <T> T until(Callable<T> condition) throws Exception {
        return host.until(condition, 30000);
    }

    /**
     * Waits for an activity of the type to be opened, and gives the latest one.
     */
    protected <T extends Activity> T opened(Class<T> type) throws Exception {
        return until(() -> {
            // Scans from the newest opened activity backwards, so the latest instance of the type
            // wins; null when none matches yet.
            for (int i = host.getOpened().size() - 1; i >= 0; i--) {
                if (type.isInstance(host.getOpened().get(i))) {
                    return type.cast(host.getOpened().get(i));
                }
            }
            return null;
        });
    }

    /**
     * Launches the app as a user does and waits for the museum list with its rows.
     */
    protected MuseumsListActivity launchToMuseumList() throws Exception {
        host.launch(CalmeTro.class);
        MuseumsListActivity list = opened(MuseumsListActivity.class);
        // Waits until exactly two rows show, the count the tests expect from the server's museum
        // list.
        until(() -> ((ListView) list.findViewById(android.R.id.list)).getCount() == 2);
        return list;
    }

    /**
     * Loads a museum's rooms, exhibits and objects as the app does.
     */
    protected void loadExhibits(String museumId) throws Exception {
        Intent intent = new Intent(context, MetaDownloadService.class);
        intent.setAction(MetaDownloadService.EXHIBITS_ACTION);
        intent.putExtra("museum", museumId);
        context.startService(intent);
        // host.step follows so the started service gets to run before the caller goes on.
        host.step();
    }

    protected <T extends Activity> T open(Class<T> activity, Intent intent) throws Exception {
        // NEW_TASK is needed because the context is the application, not an activity.
        intent.setClass(context, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        host.step();
        return opened(activity);
    }

    protected void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a Wi-Fi one that is either connected or disconnected,
        // so the app's connectivity checks see the chosen state.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }
}
