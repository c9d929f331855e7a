/*
 * Launcher screen that waits until at least one visible museum is stored, then opens either one
 * museum or the museum list. On create, initConnection either starts the download service and a
 * background thread, or, when offline, only ensures default languages. The background thread asks
 * the server for a museum id and for languages. Either path posts to handler, which restarts a
 * cursor loader over visible museums. LoaderCallback then re-requests the download when online, or
 * waits for connectivity through receiver when offline with nothing stored, and calls
 * onUniverseLoaded as soon as the cursor has rows.
 */
package ru.calmetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import ru.calmetro.isaak.R;
import ru.calmetro.model.ServerClient;
import ru.calmetro.museum.MuseumActivity;
import ru.calmetro.museum.MuseumListCursorAdapter;
import ru.calmetro.museum.MuseumsListActivity;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.provider.SQLHelper;
import ru.calmetro.service.MetaDownloadService;
import ru.calmetro.utils.Utils;

public class CalmeTro extends FragmentActivity {
    private static final String TAG = "CalmeTro";

    /**
     * Registered only from onLoadFinished when offline with no visible museums; its onReceive
     * reruns initConnection once a network is connected.
     */
    private ConnectionChangeReceiver receiver = new ConnectionChangeReceiver();
    /**
     * Tracks registration so unregisterReceiver unregisters once, since Android throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private boolean receiverRegistered = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        initConnection();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The analytics session opens in onStart and closes in onStop, so it spans exactly the
        // visible period.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        // Dropped before super.onDestroy so the receiver does not outlive the activity.
        unregisterReceiver();
        super.onDestroy();
    }


    /**
     * Reached only when the loader cursor has at least one visible museum. A stored smart box id
     * sends the user straight to that museum, otherwise to the list. The receiver is dropped and
     * the activity finished, so Back does not return here.
     */
    private void onUniverseLoaded() {
        App.getInstance().initAvailableProducts();

        Intent intent;
        if (App.getInstance().getSmartBoxMuseumId() != null) {
            intent = new Intent(CalmeTro.this, MuseumActivity.class);
            intent.putExtra("museum", App.getInstance().getSmartBoxMuseumId());
        } else {
            intent = new Intent(CalmeTro.this, MuseumsListActivity.class);
        }
        startActivity(intent);
        unregisterReceiver();
        finish();
    }

    /**
     * Synchronized because both the main thread and the SmartBoxChecker thread call it, and the
     * flag check plus reset must happen together.
     */
    private synchronized void unregisterReceiver() {
		if (receiverRegistered) {
			unregisterReceiver(receiver);
			receiverRegistered = false;
		}
	}

	/**
	 * Called from onCreate and again from the receiver on each connectivity change that reports a
	 * connection. Both branches end by posting to handler, so the museum query always runs.
	 */
	private void initConnection() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            //Отправить интент для загрузки Universe
            Intent intent = new Intent(CalmeTro.this, MetaDownloadService.class);
            intent.setAction("load.universe.action");
            startService(intent);

            // Network calls run off the main thread: first the museum id, then the language list.
            Thread smartboxChecker = new Thread(new Runnable() {

                @Override
                public void run() {
                    String resp = ServerClient.requestMuseumID(Utils.getInstallId(CalmeTro.this));
                    // A null reply skips smart box handling entirely, and the current id stays as
                    // it is.
                    if (resp != null) {
                        try {
                            int museumId = Integer.parseInt(resp);
                            String prevId = App.getInstance().getSmartBoxMuseumId();
                            FlurryAgent.logEvent("SmartBox_Mode");
                            // Example: a stored "12" with a reply of "12" changes nothing. A reply
                            // of "15" stores "15" and drops the receiver.
                            if (prevId == null || museumId != Integer.parseInt(prevId)) {
                                App.getInstance().setSmartBoxMuseumId(Integer
                                        .toString(museumId));
                                unregisterReceiver();
                            }
                        } catch (NumberFormatException e) {
                            // A reply that is not a number clears the id, so onUniverseLoaded
                            // falls back to the museum list.
                            App.getInstance().setSmartBoxMuseumId(null);
                        }
                        // Re-runs the loader so onLoadFinished can act on the updated id.
                        handler.sendEmptyMessage(0);
                    }
                    Log.i(TAG, "Loading languages ...");
                    List<Map<String, String>> res = null;
                    try {
                        res = ServerClient.requestLanguages(Utils
                                .getInstallId(CalmeTro.this));
                        // Each map may hold several code-to-name pairs, and each pair is added
                        // with -1 as its third argument.
                        for (Map<String, String> m : res) {
                            for (String k : m.keySet()) {
                                Log.i(TAG, "Lang: " + k + " " + m.get(k));
                                App.getInstance().getSettings()
                                        .addLanguage(k, m.get(k), -1);
                            }
                        }
                    } catch (IOException e) {
                        return;
                    } finally {
                        // The finally block also runs after the IOException return, so a failed or
                        // empty reply still leaves default languages in place.
                        if(res == null || res.size() <= 0) {
                            App.getInstance().getSettings().setupDefaultLanguages();
                        }
                        // Reapplies the saved choice once the language set has been rebuilt.
                        String lang = App.getInstance().getSettings().getChosenLanguage();
                        if(lang != null) {
                            App.getInstance().getSettings().changeLanguage(lang);
                        }
                    }
                }
            }, "SmartBoxChecker");
            smartboxChecker.start();

            // The query starts at once without waiting for the thread, so already stored museums
            // can be shown immediately.
            handler.sendEmptyMessage(0);
        } else {
            // Offline, languages saved earlier are kept, and defaults are set only when there are
            // none.
            if (!App.getInstance().getSettings().hasLanguages()) {
                App.getInstance().getSettings().setupDefaultLanguages();
            }
            handler.sendEmptyMessage(0);
        }
    }

    private class ConnectionChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A connected network starts the load as an online start does.
            NetworkInfo netInfo = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                initConnection();
            }
        }
    }

	/**
	 * Created on the main thread during construction, so a message sent from the checker thread
	 * still restarts the loader on the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Loader id 0 is reused, so each message discards the previous query and runs a fresh
			// one.
			getSupportLoaderManager().restartLoader(0, null,
					new LoaderCallback());
		}
	};

    private class LoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

        @Override
        public Loader onCreateLoader(int i, Bundle bundle) {
            // Selects museums whose visible column equals "1", with the value passed as a
            // selection argument.
            CursorLoader loader = new CursorLoader(CalmeTro.this, DataProvider.MUSEUM_URI,
                    MuseumListCursorAdapter.MUSEUMS_PROJECTION,
                    SQLHelper.MUSEUMS_TABLE.getVisible() + " = ?",
                    new String[]{"1"}, null);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = connManager.getActiveNetworkInfo();
            // Online: the wait for connectivity ends and the download is requested again.
            if (netInfo != null && netInfo.isConnected()) {
                unregisterReceiver();
                //Отправить интент для загрузки Universe
                Intent intent = new Intent(CalmeTro.this, MetaDownloadService.class);
                intent.setAction("load.universe.action");
                startService(intent);
            } else {
                // Offline with stored museums, only a short notice is shown and startup continues.
                // With no museums stored, an error is shown and the receiver waits for a network.
                if (cursor.getCount() > 0) {
                    Toast.makeText(CalmeTro.this, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(CalmeTro.this, R.string.error_network, Toast.LENGTH_SHORT).show();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                    registerReceiver(receiver, intentFilter);
                    receiverRegistered = true;
                }
            }
            // Any visible row is enough to continue, whether or not a network is present.
            if (cursor.getCount() > 0) {
                onUniverseLoaded();
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> cursorLoader) {
        }
    }
}
