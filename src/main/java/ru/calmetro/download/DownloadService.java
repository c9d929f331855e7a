/*
 * Runs a started Android service that fetches content files over HTTP into the content directory,
 * using three worker threads that share one ordered queue of URLs, each URL mapped to the
 * listeners waiting for it. onStartCommand either queues URLs directly or submits a museum, whose
 * media URLs are read from the content provider, checked against free space and put at the front
 * of the queue; other actions discard a museum, attach a status-bar notification to it or report
 * whether it is loading. Workers take the queue head under the shared lock, write the body to a
 * temp file, and report through LoadingListener callbacks and a per-museum progress map that
 * drives local broadcasts and the notification. A failure is retried, re-queued or reported
 * depending on its kind, and once the queue is empty the service schedules its own stop three
 * minutes later.
 */
package ru.calmetro.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

import ru.calmetro.App;
import ru.calmetro.isaak.R;
import ru.calmetro.model.MediaTypes;
import ru.calmetro.model.ObjectType;
import ru.calmetro.model.StringTypes;
import ru.calmetro.museum.MuseumActivity;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.provider.SQLHelper;
import ru.calmetro.utils.ImageLoader;
import ru.calmetro.utils.StorageUtils;
import ru.calmetro.utils.Utils;

public class DownloadService extends Service {

	public static final String TAG = "DownloaderService";
	private static final boolean DEBUG = false;
	public static final String URL_EXTRA = "url";
	public static final String PROGRESS_EXTRA = "progress";
	public static final String ERROR_CODE_EXTRA = "error";
	public static final String ERROR_ACTION = "errorAction";
	public static final String UPDATE_PROGRESS_ACTION = "updateAction";
	public static final String LOAD_PROGRESS_ACTION = "loadProgressAction";
	public static final String LOAD_START_ACTION = "loadStartAction";
	public static final String LOAD_FINISHED_ACTION = "loadFinishedAction";
	public static final String NO_EXHIBITS_ACTION = "noExhibitsAction";
	public static final String NO_CONNECTION_ACTION = "noConnectionAction";
	public static final String NO_SPACE_LEFT_ACTION = "noSpaceLeftAction";
	public static final String NOTIFICATION_ID_EXTRA = "notificaitonId";
	public static final String IS_LOADING_ACTION = "isLoading";
	public static final String SUBMIT_MUSEUM_ACTION = "submit_museum";
	public static final String REQUEST_REMOTE_NOTIFICATIONS_ACTION = "request_remote";
	public static final String REMOVE_REMOTE_NOTIFICATIONS_ACTION = "remove_remote";
	public static final String DISCARD_LOADING_ACTION = "discard_loading";
	public static final String LOAD_CONTENT_ACTION = "load_content";
	public static final String INTENT_EXTRA = "intent_extra";
	public static final String LOAD_NOW_EXTRA = "now";
	public static final String IS_LOADING = "is_loading";
	/**
	 * Possible return values of LoadingListener.onError; LoadingListenerImp always returns SKIP.
	 */
	public static final int RETRY = 1;
	public static final int SKIP = 0;
	/**
	 * Error codes passed to LoadingListener.onError and put in ERROR_CODE_EXTRA by
	 * LoadingListenerImp.
	 */
	public static final int ERROR_MAX_POSSIBLE_ATTEMPTS = 2;
	public static final int ERROR_NO_CONNECTION = 0;
	public static final int ERROR_NO_ENOUGH_SPACE = 1;
	/**
	 * Sets both the worker pool size and the number of in-flight containers, one per worker.
	 */
	private final int THREAD_COUNT = 3;
	public static final int DEFAULT_KEEP_ALIVE_MS = 10000;
	public static final int START_LOADING = 6;
	public static final int LOADED_ALL_SUCCESSFULLY = 10;
	public static final int LOADING_PROGRESS_UPDATE = 11;
	public static final int LOADED_SUCCESSFULLY = 3;
	public static final int LOADED_SUCCESSFULLY_AFTER_PURCHASED = 4;
	/**
	 * Upper bound checked against the failedAttempts count of a URL before it is re-queued after a
	 * server-type error.
	 */
	public static final int MAX_LOADING_ATTEMPTS = 3;
	public static final String PORGRESS = "progress";
	private static final int SHUTDOWN_MESSAGE = 1;
	private static final int SHUTDOWN_TIMEOUT = 3 * 60 * 1000;

	
    private NotificationManager mNotifyManager;
	/**
	 * Each pool thread runs one Downloader loop that never returns, so all three threads stay busy
	 * for the life of the executor.
	 */
	private final Executor executor = Executors.newFixedThreadPool(THREAD_COUNT);
	/**
	 * Queue of URLs to fetch, each mapped to the listeners waiting for it. Insertion order is
	 * download order: workers take the first key, and addToFront rebuilds the map to put URLs
	 * ahead. The map is synchronized per call, but check-then-act sequences on it are done while
	 * holding lock.
	 */
	private Map<String, Set<LoadingListener>> toLoad = Collections.synchronizedMap(new LinkedHashMap<String, Set<LoadingListener>>());
	/**
	 * Counts server-type failures per URL across re-queues; the entry is removed once the limit is
	 * reached and the error is reported.
	 */
	private Map<String, Integer> failedAttempts = new ConcurrentHashMap<String, Integer>();
	private String contentDirPath;
	/**
	 * Monitor for toLoad sequences, the containers and their listener sets. Workers wait on it
	 * while the queue is empty or the device is offline; loadContent, discardLoading and the
	 * connectivity receiver call notifyAll on it.
	 */
	public Object lock = new Object();
	/**
	 * One entry per worker, holding the URL it is fetching and the listener set it took from the
	 * queue. loadContent checks these so a request for a URL already in flight joins that download
	 * instead of queuing a second one.
	 */
	private final CurrentDownLoadInfoContainer[] containers = new CurrentDownLoadInfoContainer[THREAD_COUNT];
	/**
	 * museumId to (URL to (size in bytes, fraction loaded 0..1)). Workers read it while museums are
	 * submitted and discarded on other threads.
	 */
	private Map<String, Map<String, Pair<Long, Double>>> loadProgressMap = new ConcurrentHashMap<String, Map<String, Pair<Long, Double>>>();
	/**
	 * Museums whose progress should also be shown as a status-bar notification, with the builder
	 * to update and the intent to open when it is tapped.
	 */
	private Map<String, Pair<Builder, PendingIntent>> museumsToNotifyRemoteNotification = new HashMap<String, Pair<Builder, PendingIntent>>();
	/**
	 * Last whole percent broadcast for each museum, used by notifyProgress to send an update only
	 * when the total moves by more than one point.
	 */
	private Map<String, Integer> lastUpdateProgressMap = new HashMap<String, Integer>();
	/**
	 * In-process broadcaster used for museum progress, start, finish and loading-state messages.
	 */
	LocalBroadcastManager manager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The directory must exist before the workers start, because each download writes its file
		// there.
		contentDirPath = StorageUtils.getContentDirectoryPath(this);
		Utils.createDirectory(contentDirPath);
		for(int i = 0; i < THREAD_COUNT; i++){
			containers[i] = new CurrentDownLoadInfoContainer();
			executor.execute(new Downloader(containers[i]));
		}
		// CONNECTIVITY_ACTION is a sticky broadcast, so the receiver also runs once at
		// registration; on a connected network it wakes workers waiting on lock.
		registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		manager = LocalBroadcastManager.getInstance(this);
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(connectionReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The service is used only through startService intents; binding is not supported.
		return null;
	}

/**
 * Callbacks run on worker threads or on whichever thread calls loadContent. onLoaded and
 * updateProgress are called while lock is held, so an implementation must not block on work that
 * needs lock; onError is called without it.
 */
public interface LoadingListener {

		/**
		 * Notify about museum loading status
		 * @param museumId museum to check
		 */
		
		void isLoading(String museumId);
		
		/**
		 * Callback when error happen during object loading
		 * @param url object's url
		 * @param error error code
		 * @return returns flag which determines if object need to be reloaded
		 */
		int onError(String url, int error);
		
		/**
		* callback when object was loaded
		* @param url object's url
		*/
		
		void onLoaded(String url);
		
		/**
		 * Method is used to update object loading progress
		 * @param url object's url
		 * @param loadedBytes number of loaded bytes after subtracting old total loaded bytes
		 * @param progress  [0..1] progress value
		 */
		void updateProgress(String url, int loadedBytes, double progress);
	}

	/**
	 * Fields are set and cleared under lock by the owning Downloader and read under lock by
	 * loadContent. currentListeners is the same set object the worker took from the queue, so
	 * listeners added here are also seen by that worker.
	 */
	private class CurrentDownLoadInfoContainer {
		public String currentlyDownloadingUrl;
		public Set<LoadingListener> currentListeners;
	}

	/**
	 * Schedules stopSelf after 180000 ms when nothing is queued. loadContent removes this message
	 * when new work arrives.
	 */
	private void checkIfShutDown() {
		if (toLoad.isEmpty()) {
			handler.sendEmptyMessageDelayed(SHUTDOWN_MESSAGE, SHUTDOWN_TIMEOUT);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is what a sticky restart delivers after the process was killed; nothing is
		// queued then.
		if (intent == null) {
			return super.onStartCommand(intent, flags, startId);
		}
		LoadingListenerImp imp = null;
		// An intent carrying a notification id gets its own listener that tags its broadcasts with
		// that id; without one the shared listener with id 0 is used.
		if(intent.hasExtra(NOTIFICATION_ID_EXTRA)){
			imp = new LoadingListenerImp(intent.getIntExtra(NOTIFICATION_ID_EXTRA, -1));
		} else {
			imp = broadCastSendingListener;
		}
		// A URL list is handled independently of the action, so one intent can both queue URLs and
		// perform an action; every action branch reads the museum id from the "museum" extra.
		if(intent != null && (intent.getStringArrayListExtra(URL_EXTRA) != null)){
			ArrayList<String> urls = intent.getStringArrayListExtra(URL_EXTRA);
			// LOAD_NOW_EXTRA set to true puts these URLs ahead of everything already queued.
			loadContent(urls, imp, intent.getBooleanExtra(LOAD_NOW_EXTRA, false));
        }
		if (SUBMIT_MUSEUM_ACTION.equals(intent.getAction())) {
			String museumId = intent.getStringExtra("museum");
			submitMuseum(museumId, imp);
		}
		if (REQUEST_REMOTE_NOTIFICATIONS_ACTION.equals(intent.getAction())) {
			String museumId = intent.getStringExtra("museum");
			requestRemoteNotification(museumId);
		}
		if (REMOVE_REMOTE_NOTIFICATIONS_ACTION.equals(intent.getAction())) {
			String museumId = intent.getStringExtra("museum");
			removeRemoteNotification(museumId);
		}
		if(DISCARD_LOADING_ACTION.equals(intent.getAction())){
			String museumId = intent.getStringExtra("museum");
			discardLoading(museumId);
		}
		if(IS_LOADING_ACTION.equals(intent.getAction())){
			String museumId = intent.getStringExtra("museum");
			broadCastSendingListener.isLoading(museumId);
		}		
		return super.onStartCommand(intent, flags, startId);
	}

	private void loadContent(Collection<String> urls, LoadingListener listener, boolean immediately) {
		// Cancelling a pending shutdown before queuing keeps a stop scheduled during an idle
		// period from ending the service once new work has arrived.
		handler.removeMessages(SHUTDOWN_MESSAGE);
		synchronized (lock) {
			Set<String> removed = new HashSet<String>();
			// A URL already being fetched by a worker gets the listener added to that worker's set
			// and is dropped from this batch, so it is not downloaded twice; the caller's
			// collection is changed in place by removeAll.
			for (String url : urls) {
				for (int i = 0; i < containers.length; i++) {
					if (containers[i].currentlyDownloadingUrl != null && url.equals(containers[i].currentlyDownloadingUrl)) {
						containers[i].currentListeners.add(listener);
						removed.add(url);
					}
				}
			}
			urls.removeAll(removed);
			// Duplicates are dropped while keeping order, e.g. [a, b, a] becomes [a, b].
			Set<String> toAdd = new LinkedHashSet<String>(urls);
			if (urls.size() != 0) {
				if (immediately) {
					addToFront(toAdd, listener);
				} else {
					addToEnd(toAdd, listener);
				}
			}
			// Wakes every waiting worker even when nothing was added; each re-checks the queue and
			// connectivity before taking work.
			lock.notifyAll();
		}
	}

	/**
	 * Called only from loadContent with lock held; each URL goes through add, which joins an
	 * existing entry or appends a new one.
	 */
	private void addToEnd(Set<String> toAdd, LoadingListener listener) {
		for (String url : toAdd) {
			add(url, listener);

		}
	}
	/**
	 * Called with lock held. The queue is emptied, the new URLs are added first, then the old
	 * entries are re-added in their previous order; e.g. queue [x, y] with new [a] becomes [a, x,
	 * y]. Re-adding goes through add(String, Set), which checks the disk again and calls onLoaded
	 * for files that now exist.
	 */
	private void addToFront(Set<String> toAdd, LoadingListener listener) {
		Map<String, Set<LoadingListener>> tempMap = new LinkedHashMap<String, Set<LoadingListener>>(toLoad);
		toLoad.clear();
		for (String url : toAdd) {
			add(url, listener);
		}
		for (Entry<String, Set<LoadingListener>> element : tempMap.entrySet()) {
			add(element.getKey(), element.getValue());
		}
	}

	private void remove(Set<String> urls, LoadingListener listener) {
		synchronized (lock) {
			for (String url : urls) {
				if (toLoad.containsKey(url)) {
					Set<LoadingListener> listeners = toLoad.get(url);
					if (listeners.contains(listener)) {
						listeners.remove(listener);
					}
					if (listeners.size() == 0) {
						toLoad.remove(url);
					}
				}
			}
			checkIfShutDown();
		}

	}
	/**
	 * Must be called with lock held. A URL already queued just gains the listener. A null or empty
	 * URL, or one whose file already exists, is not queued and the listener gets onLoaded at once
	 * on the calling thread.
	 */
	private void add(String url, LoadingListener listener) {
		if (toLoad.containsKey(url)) {
            Set<LoadingListener> listeners = toLoad.get(url);
            listeners.add(listener);
        } else {
            if (url == null || url.length() <= 0) {
                listener.onLoaded(url);
                return;
            }
            if(!Utils.contentExists(DownloadService.this, url)){
            	Set<LoadingListener> listeners = null;
                if (!toLoad.containsKey(url)) {
                    listeners = new HashSet<LoadingListener>();
                } else {
                    listeners = toLoad.get(url);
                }
                listeners.add(listener);
                toLoad.put(url, listeners);
            } else {
            	listener.onLoaded(url);
            }
        }
	}

	/**
	 * Used when re-inserting entries after the queue was cleared. A null or empty URL is dropped
	 * with no callback; a URL already in the queue keeps its current listener set and the passed
	 * listeners are not merged into it; a file that already exists gets onLoaded sent to every
	 * passed listener.
	 */
	private void add(String url, Set<LoadingListener> listenersArray) {
		if (url == null || url.length() <= 0) {
            return;
        }
        if (toLoad.containsKey(url)) {
            return;
        }
        if(!Utils.contentExists(DownloadService.this, url)){
        	Set<LoadingListener> listeners;
            if (!toLoad.containsKey(url)) {
                listeners = new HashSet<LoadingListener>();
            } else {
                listeners = toLoad.get(url);
            }
            listeners.addAll(listenersArray);
            toLoad.put(url, listeners);
        } else {
        	for (LoadingListener listener : listenersArray) {
	        	listener.onLoaded(url);
			}
        }
	}
	/**
	 * Removes the URLs from the queue only; a worker already fetching one of them finishes it, and
	 * listeners of removed URLs get no callback.
	 */
	private void discardLoading(Collection<String> urls) {
		synchronized (lock) {
			for (String url : urls) {
				toLoad.remove(url);
			}
			lock.notifyAll();
			checkIfShutDown();
		}
	}
	private class Downloader implements Runnable {
		
		private final CurrentDownLoadInfoContainer container;

		public Downloader(CurrentDownLoadInfoContainer container) {
			this.container = container;
		}

		@Override
		public void run() {
			// The loop never ends; each pass takes one URL, fetches it and then handles success or
			// failure.
			while (true) {
				Set<LoadingListener> listeners = null;
				String url = null;
				synchronized (lock) {
					// Workers sleep until the queue has an entry and the device is online; an
					// interrupt is only logged and the wait continues.
					while(toLoad.isEmpty() || !Utils.isOnline(DownloadService.this)){
						try {
							lock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// The first key is the oldest entry, or the front batch placed by addToFront.
					url = toLoad.keySet().iterator().next();
					// Recording the URL as in flight in the same locked block that removes it from
					// the queue means loadContent always finds it in one of the two places, never
					// neither.
					container.currentlyDownloadingUrl = url;
					listeners = toLoad.remove(url);
					container.currentListeners = listeners;
				}
				try {
					// The file may have been written after the URL was queued, in which case the
					// listeners are told it is loaded without a request.
					if (!Utils.contentExists(DownloadService.this, url)) {
						loadFile(url, contentDirPath, listeners);
					}
					// Listeners are told under lock so that any joined through loadContent during
					// the download are included and none can join after the callbacks. Clearing
					// the container's set also empties the local listeners set, since both refer
					// to the same object.
					synchronized (lock) {
						for (LoadingListener listener : listeners) {
							listener.onLoaded(url);
						}
						container.currentlyDownloadingUrl = null;
						container.currentListeners.clear();
						container.currentListeners = null;
					}
				} catch (IOException e) {
					// Errors are told apart by exception message text: NO_ENOUGH_SPACE is thrown by
					// writeInputStreamToFile and SERVER_ERROR by loadFile on a non-200 status. A
					// failure while online, such as a refused connection, is counted as a server
					// error is.
					if(String.valueOf(e.getMessage()).contains(Utils.NO_ENOUGH_SPACE)){
						// A lack of space is reported to every listener and the URL is not
						// re-queued.
						for (LoadingListener listener : listeners) {
							listener.onError(url, ERROR_NO_ENOUGH_SPACE);
						}
					} else if(String.valueOf(e.getMessage()).contains(Utils.SERVER_ERROR) || Utils.isOnline(DownloadService.this)) {
						Integer alreadyFailed = failedAttempts.get(url);
						if(alreadyFailed == null) {
							alreadyFailed = 0;
						}
						// Only these failures are counted, and the count is checked
						// before it is raised. The first failure stores 1 and the fourth stores 4,
						// so four re-queues happen and the fifth server error reports
						// ERROR_MAX_POSSIBLE_ATTEMPTS.
						if(alreadyFailed <= MAX_LOADING_ATTEMPTS) {
							failedAttempts.put(url, alreadyFailed + 1);
							synchronized (lock) {
								// put adds the URL at the back of the queue, so other URLs get a
								// turn before the retry.
								toLoad.put(url, listeners);
							}
						} else {
							for (LoadingListener listener : listeners) {
								listener.onError(url, ERROR_MAX_POSSIBLE_ATTEMPTS);
							}
							failedAttempts.remove(url);
							// After retries run out, the URL is marked fully loaded in each museum
							// map holding it, so that museum's total can still reach 100 percent;
							// the new total is broadcast as LOAD_PROGRESS_ACTION.
							for(Entry<String, Map<String, Pair<Long, Double>>> loaded : loadProgressMap.entrySet()) {
								if(loaded.getValue().containsKey(url)) {
									Pair<Long, Double> progress = loaded.getValue().get(url);
									loaded.getValue().put(url, Pair.create(progress.first, 1d));
									Intent intent = new Intent();
									intent.putExtra("museum", loaded.getKey());
									intent.setAction(LOAD_PROGRESS_ACTION);
									intent.putExtra(PROGRESS_EXTRA, calculateProgress(loaded.getKey() ));
									manager.sendBroadcast(intent);
								}
							}
						}
					} else {
						// Any other IOException, offline, is lost connectivity. The URL goes back
						// to the front of the queue, and workers then block in the isOnline wait
						// until the connectivity receiver wakes them.
						for (LoadingListener listener : listeners) {
							// Each listener is told about the lost connection before the URL is
							// re-queued.
							listener.onError(url, ERROR_NO_CONNECTION);
						}
						synchronized (lock) {
							// Same rebuild as addToFront, with the failed URL alone at the front,
							// so it is the first fetched once a connection returns.
							Map<String, Set<LoadingListener>> tempMap = new LinkedHashMap<String, Set<LoadingListener>>(toLoad);
							toLoad.clear();
							toLoad.put(url, listeners);
							for (Entry<String, Set<LoadingListener>> element : tempMap.entrySet()) {
								add(element.getKey(), element.getValue());
							}
						}
					}
					// The URL is no longer in flight, so a new request for it is queued again.
					synchronized (lock) {
						container.currentlyDownloadingUrl = null;
					}
				}
				// Runs after every URL, so the idle stop is scheduled as soon as a worker leaves
				// the queue empty.
				checkIfShutDown();
			}
		}

	}
	
	/**
	 * Sends a GET with gzip accepted, using a new client per call that is closed in finally. Any
	 * status other than 200 throws an IOException whose message is SERVER_ERROR followed by ":"
	 * and the status, e.g. ":404"; the Downloader matches on that text. On any IOException the
	 * request is aborted before the exception is rethrown.
	 */
	private void loadFile(String url, String path, Set<LoadingListener> listeners) throws IOException {
	    final HttpGet request = new HttpGet(url);
	    request.setHeader("Accept-Encoding", "gzip");
	    AndroidHttpClient httpClient = null;
	    try {
	        httpClient = AndroidHttpClient.newInstance("Downloader", this);
	        HttpResponse response = httpClient.execute(request);
	        final int statusCode = response.getStatusLine().getStatusCode();
	        if (statusCode != HttpStatus.SC_OK) {
	        	throw new IOException(Utils.SERVER_ERROR + ":" + statusCode);
	        } else {
	            final HttpEntity getResponseEntity = response.getEntity();

	            InputStream content = getResponseEntity.getContent() ;
	            // The body is decompressed only when the server marked the entity as gzip-encoded.
	            if (getResponseEntity.getContentEncoding() != null && "gzip".equals(getResponseEntity.getContentEncoding().getValue())) {
	            	content = new GZIPInputStream(content);
	            }
	            // getContentLength is the expected size used as the divisor for each progress
	            // fraction.
	            writeContentToDisk(content, path, url, listeners, getResponseEntity.getContentLength());
	        }
	    } catch (IOException e) {
	    	request.abort();
	        throw e;
	    } finally {
	        if (httpClient != null) {
	        	httpClient.getConnectionManager().closeExpiredConnections();
	            httpClient.close();
	        }
	    }

	}
	
	private void writeContentToDisk(final InputStream content, String contentPath, String url, Set<LoadingListener> listeners, long expectedSize) throws IOException {
		// The file is named by Utils.toMD5 of the URL; update is true so an existing file is
		// overwritten, and encrypt is false.
		writeInputStreamToFile(content, contentPath + "/" + Utils.toMD5(url), true, false, url, listeners, expectedSize);
	}
	
	/**
	 * With update false and the file already present, the existing file is returned without
	 * reading the stream. Otherwise data goes to a ".temp" sibling, which the finally block
	 * renames to the target name.
	 */
	public File writeInputStreamToFile(InputStream inputStream, String destinationFile, boolean update, boolean encrypt, String url, Set<LoadingListener> listeners, long expectedSize) throws IOException {
		
		// Free space is read once, before the loop, and then reduced by the full buffer size on
		// every read, whatever the read returned. With 40000 bytes free: 40000 - 16384 = 23616,
		// then 7232, then -9152 on the third read, which throws NO_ENOUGH_SPACE even if the reads
		// returned fewer bytes.
		long freeSpace = StorageUtils.getExternalStorageAvailableSpace();
		File result = new File(destinationFile);
		if(update || !result.isFile()){
			File resultTemp = new File(destinationFile + ".temp");
			OutputStream output = null;
			FileOutputStream fos = null;
			BufferedOutputStream bufferedOutputStream = null;
			try {
				resultTemp.setReadable(false);
				fos = new FileOutputStream(resultTemp);
				if(encrypt){
					// The cipher stream uses the app's secure key from App.getInstance().
					output = StorageUtils.wrapCipherOutputStream(fos, App.getInstance().getSecureKey());
				} else {
					output = fos;
				}
				
				bufferedOutputStream = new BufferedOutputStream(output);
				final int bufferLength = 16 * 1024;
				byte[] buffer = new byte[bufferLength];
				int length;
				long loaded = 0;
				while ((length = inputStream.read(buffer)) != -1) {
					freeSpace -= bufferLength;
					if(freeSpace < 0){
						// The buffer is flushed into the still open stream as it closes both.
						bufferedOutputStream.close();
						throw new IOException(Utils.NO_ENOUGH_SPACE);
					}
					bufferedOutputStream.write(buffer, 0, length);
					loaded += length;
					// Fraction for this URL alone, e.g. 32768 of 65536 bytes gives 0.5.
					double progress = (double) loaded / expectedSize;
					// The listener set is the worker container's set, which loadContent may add to
					// at the same time, so it is iterated under lock; loadedBytes is this chunk's
					// length.
					synchronized (lock) {
						for (LoadingListener listener : listeners) {
							listener.updateProgress(url, length, progress);
						}
					}
					// Feeds the same fraction into the museum progress map and its broadcasts.
					notifyProgress(url, progress);
				}
				output.flush();
				return result;
			} catch (IOException e) {
				// On failure the temp file is made readable again and deleted before the exception
				// is rethrown.
				resultTemp.setReadable(true);
				resultTemp.delete();
				e.printStackTrace();
				throw e;
			} catch (GeneralSecurityException e) {
				resultTemp.setReadable(true);
				resultTemp.delete();
				e.printStackTrace();
			} finally {
				resultTemp.renameTo(result);
				Utils.closeStream(bufferedOutputStream);
				Utils.closeStream(fos);
				Utils.closeStream(output);
				Utils.closeStream(inputStream);
			}				
		}
		return result;
		
	}
	/**
	 * Records the URL's fraction in the museum map and derives the museum total from it. Workers
	 * take turns, so that the one finishing last sees every other's fraction and ends the museum.
	 */
	private synchronized void notifyProgress(String url, double progess) {
		for (Entry<String, Map<String, Pair<Long, Double>>> loaded : loadProgressMap.entrySet()) {
			if(!loaded.getValue().containsKey(url)) {
				continue;
			}
			String museumId = loaded.getKey();
			Intent intent = new Intent();
			Pair<Long, Double> info = loaded.getValue().get(url);
			loaded.getValue().put(url, Pair.create(info.first, progess));
			intent.putExtra("museum", loaded.getKey());
			double totalProgress = calculateProgress(museumId);
			intent.putExtra(PROGRESS_EXTRA, totalProgress);
			Integer lastUpdateProgress = lastUpdateProgressMap.get(museumId);
			if(lastUpdateProgress == null) {
				lastUpdateProgress = 0;
			}
			// A progress broadcast is sent only when the total exceeds the last stored percent by
			// more than one point. Example: stored 10, total 11.5 gives 1.5, so it is sent and 12
			// is stored; then 12.9 gives 0.9 and is skipped; 13.2 gives 1.2 and is sent.
			if(totalProgress < 100 && (totalProgress - lastUpdateProgress) > 1) {
				lastUpdateProgressMap.put(museumId, (int) Math.round(totalProgress));
				Log.i(TAG, "Notify progress " + totalProgress);
				if(museumsToNotifyRemoteNotification.containsKey(museumId)) {
					Pair<Builder, PendingIntent> pair = museumsToNotifyRemoteNotification.get(museumId);
					Builder builder = pair.first;
					// The notification is posted here, not in requestRemoteNotification, so it
					// first appears at the next update that passes the throttle.
					builder.setProgress(100, (int) Math.round(totalProgress), false).setContentIntent(pair.second).setContentText(getResources().getString(R.string.loadingInProgress) + " " + (int) Math.round(totalProgress) + "%");
					mNotifyManager.notify(getNotifcationId(museumId), builder.build());
				}
				intent.setAction(LOAD_PROGRESS_ACTION);
				manager.sendBroadcast(intent);
			} else if (totalProgress >= 100) {
				intent.setAction(LOAD_FINISHED_ACTION);
				removeRemoteNotification(museumId);
				loadProgressMap.remove(museumId);
				lastUpdateProgressMap.remove(museumId);
				manager.sendBroadcast(intent);
			}
			return;
		}
	}

	/**
	 * A Handler built without a Looper binds to the thread constructing the service, the main
	 * thread, so stopSelf runs there.
	 */
	private Handler handler = new Handler() 
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
	        switch(msg.what)
	        { 
		        case SHUTDOWN_MESSAGE:
		        {	        
		        	stopSelf();
		        	break;
		        }
		        default:
		        {
		            super.handleMessage(msg);
		        }
		    }
	    }
	};
	
	private static String getMimeType(String url) {
	    String type = null;
	    String extension = MimeTypeMap.getFileExtensionFromUrl(url);
	    if (extension != null) {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);
	    }
	    return type;
	}
	
	/**
	 * Wakes the submitMuseum thread waiting on museumDownloadLock whenever exhibit data changes;
	 * the Handler makes onChange run on the main thread.
	 */
	private class ExhibitsObserver extends ContentObserver {

		public ExhibitsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			synchronized (museumDownloadLock) {
				museumDownloadLock.notifyAll();
			}
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			onChange(selfChange);
		}
		
	}
	private Object museumDownloadLock = new Object();
	
	/**
	 * Runs on a new thread because it queries the provider and may wait for exhibit metadata.
	 * Offline, or without enough space, it sends the failure both locally and globally; otherwise
	 * it broadcasts LOAD_START_ACTION with the current percent and queues the missing URLs at the
	 * front.
	 */
	private void submitMuseum(final String museumId, final LoadingListener listener) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				intent.putExtra("museum", museumId);
				if(!Utils.isOnline(DownloadService.this)){
					intent.setAction(NO_CONNECTION_ACTION);
					manager.sendBroadcast(intent);
					// Screens other than the museum listen for this on the global channel.
					sendBroadcast(intent);
				} else {
					boolean canProceed = false;
					synchronized (museumDownloadLock) {
						// With no exhibits yet, exhibit metadata is requested and the thread waits
						// until the exhibit URI changes, then queries again; an interrupt ends the
						// wait and the method continues with whatever exists.
						while(!canProceed) {
							try {
								Cursor cursor = null;
								try {
									cursor = getExhibits(DownloadService.this, museumId);
									if(cursor.getCount() > 0) {
										canProceed = true;
									} else {
										Utils.loadExhibitsMeta(DownloadService.this, museumId);
										getContentResolver().registerContentObserver(DataProvider.EXHIBIT_URI, false, new ExhibitsObserver(handler));
										museumDownloadLock.wait();
									}
								} finally {
									if(cursor!=null) cursor.close();
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}
						}
					}
					
					Map<String,Long> allUrls = getMapToLoad(DownloadService.this, museumId);
					// notLoadedUrls is trimmed by Utils.checkContentExists before use; if nothing
					// is left the museum is reported finished at once.
					Set<String> notLoadedUrls = new LinkedHashSet<String>(allUrls.keySet());
					Utils.checkContentExists(DownloadService.this, notLoadedUrls);
					if(notLoadedUrls.isEmpty()){
						intent.setAction(LOAD_FINISHED_ACTION);
						manager.sendBroadcast(intent);
					} else {
						// The progress map is built only once per museum, so submitting again
						// while loading keeps the existing fractions. Files already present start
						// at fraction 1 and missing ones at 0.
						if(!loadProgressMap.containsKey(museumId)) {
							Map<String, Pair<Long, Double>> museumProgressMap = new LinkedHashMap<String, Pair<Long,Double>>(); 
							for(Entry<String, Long> element : allUrls.entrySet()) {
								museumProgressMap.put(element.getKey(), Pair.create(element.getValue(), notLoadedUrls.contains(element.getKey()) ? 0d : 1d));
							}
							loadProgressMap.put(museumId, museumProgressMap);
						}
						long freeSpace = StorageUtils.getExternalStorageAvailableSpace();
						Map<String, Pair<Long, Double>> museumLoadingMap = loadProgressMap.get(museumId);
						// The bytes still to load must fit.
						if(freeSpace < Utils.getTotalContentSize(museumLoadingMap) - Utils.getDownloadedContentSize(museumLoadingMap)){
							intent.setAction(NO_SPACE_LEFT_ACTION);
							manager.sendBroadcast(intent);
							// Screens other than the museum listen for this on the global channel.
							sendBroadcast(intent);
						} else {
							intent.setAction(LOAD_START_ACTION);
							intent.putExtra(PROGRESS_EXTRA, calculateProgress(museumId));
							manager.sendBroadcast(intent);
							// immediately is true, so the museum's URLs go ahead of anything
							// queued earlier.
							loadContent(notLoadedUrls, listener, true);
						}
					}
				}
			}
		}).start();				
	}
	
	/**
	 * Collects URL to size for the museum's own media groups first and then for its exhibits'
	 * groups; the LinkedHashMap keeps that order, which becomes the download order.
	 */
	public static Map<String, Long> getMapToLoad(Context context, String museumId) {
		Cursor mediaGroups = null;
		Cursor exhibits = null;
		Map<String,Long> allUrls = new LinkedHashMap<String, Long>();
		String commonMediaWhere;
		try {
			mediaGroups = getMediaGroups(context, SQLHelper.MEDIA_TABLE.getObjectId() + " = ? AND " + SQLHelper.MEDIA_TABLE.getObjectType() + " = ?", new String[] {museumId, String.valueOf(ObjectType.TYPE_MUSEUM.getId())});
			
			commonMediaWhere = " AND " + SQLHelper.MEDIA_TABLE.getObjectType() + " = ? AND " + SQLHelper.MEDIA_TABLE.getGroupId() + " = ?";
			getUrlsToDownload(context, mediaGroups, allUrls, SQLHelper.MEDIA_TABLE.getObjectId() + " = ?" + commonMediaWhere, new String[] {museumId, String.valueOf(ObjectType.TYPE_MUSEUM.getId())});
			mediaGroups.close();
			
			exhibits = getExhibits(context, museumId);
			List<String> ids = new ArrayList<String>(exhibits.getCount());
			while(exhibits.moveToNext()) {
				ids.add(exhibits.getString(0));
			}
			// The exhibit ids become a where fragment over the media object id column, shared by
			// the group query and the media query.
			String exhibitsInClause = Utils.getInClause(ids, SQLHelper.MEDIA_TABLE.getObjectId());
			mediaGroups = getMediaGroups(context, "("+ exhibitsInClause + " AND " + SQLHelper.MEDIA_TABLE.getObjectType() + " = ?)", new String[] { String.valueOf(ObjectType.TYPE_EXHIBIT.getId()) });
			getUrlsToDownload(context, mediaGroups, allUrls, exhibitsInClause + commonMediaWhere, new String[] {String.valueOf(ObjectType.TYPE_EXHIBIT.getId())});
			mediaGroups.close();
			
		} finally {
			if (exhibits!=null) exhibits.close();
			if (mediaGroups!=null) mediaGroups.close();
		}
		return allUrls;
	}
	/**
	 * For each media group, the group id is appended as the last query argument, so the where
	 * string must end with the group id placeholder. Image, audio4d and preview rows are all added
	 * when their URL is not empty. The first row of another type is moved back one row so
	 * createPairMapFromCursor reads it again with the rest, the settings pick one preferred URL
	 * and size from that map, and the group ends. Cursor columns used: 1 type, 2 URL, 3 size.
	 */
	public static void getUrlsToDownload(Context context, Cursor mediaGroups, Map<String, Long> allUrls, String where, String[] whereArgs) {
		Cursor media = null;
		try {
			while(mediaGroups.moveToNext()) {
				String groupId = mediaGroups.getString(0);
				String[] args = new String[whereArgs.length + 1];
				System.arraycopy(whereArgs, 0, args, 0, whereArgs.length);
				args[whereArgs.length] = groupId;
				media = getMedia(context, where, args);
				while (media.moveToNext()) {
					int mediaType = media.getInt(1);
					String url = media.getString(2);
					if (mediaType == MediaTypes.TYPE_IMAGE.getId() || mediaType == MediaTypes.TYPE_AUDIO4D.getId()
							|| mediaType == MediaTypes.TYPE_PREVIEW.getId()) {
						if(!TextUtils.isEmpty(url)){
							allUrls.put(media.getString(2), media.getLong(3));
						}
					} else {
						media.moveToPrevious();
						Map<String, Pair<String, Long>> pairMap = Utils.createPairMapFromCursor(media, 0, 2, 3);
						Pair<String, Long> toLoad = App.getInstance().getSettings().getPrefferedObject(pairMap); 
						allUrls.put(toLoad.first, toLoad.second);
						break;
					}						
				}
				media.close();
			}
		} finally {
			if (mediaGroups!=null) mediaGroups.close();
			if (media!=null) media.close();			
		}
	}

	public static Cursor getMediaGroups(Context context, String where, String[] args) {
		return context.getContentResolver().query(DataProvider.MEDIA_GROUPS_URI, new String[] {"_group_id"}, where, args, null);
	}
	public static Cursor getMedia(Context context, String where, String[] args) {
		return context.getContentResolver().query(DataProvider.MEDIA_URI, DataProvider.MEDIA_PROJECTION, where, args, null);
	}
	public static Cursor getExhibits(Context context, String museumId) {
		return context.getContentResolver().query(DataProvider.EXHIBIT_URI, new String[] {"_id"}, "museumID = ?", new String[] {museumId}, null);
	}
	/**
	 * The progress entry is removed first, so isLoading turns false at once; then the notification
	 * is cancelled and the museum's queued URLs are removed, including any that other museums
	 * share.
	 */
	public void discardLoading(String museumId) {
		Map<String, Pair<Long, Double>> museumLoadingMap = loadProgressMap.remove(museumId);
		if(museumLoadingMap != null) {
			removeRemoteNotification(museumId);
			discardLoading(museumLoadingMap.keySet());
		}
	}
	/**
	 * The tap intent opens MuseumActivity with "autostart". The museum id hash is the request code
	 * and FLAG_CANCEL_CURRENT replaces an earlier intent for the same museum; an existing builder
	 * is kept so its text and progress carry over.
	 */
	public void requestRemoteNotification(String museumId) {
		Intent intent = new Intent(this, MuseumActivity.class);
		intent.putExtra("museum", museumId);
		
		
		Intent notificationIntent = new Intent(intent);
		notificationIntent.putExtra("autostart", true);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, museumId.hashCode(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		Builder builder;
		if(!museumsToNotifyRemoteNotification.containsKey(museumId)) {
        	builder = new NotificationCompat.Builder(this);
        	builder.setContentTitle(App.getInstance().getSettings().getPrefferedString(Utils.getStringsMap(this, museumId, ObjectType.TYPE_MUSEUM, StringTypes.TYPE_NAME)))
						.setContentText(getResources().getString(R.string.loadingInProgress))
						.setSmallIcon(R.drawable.launcher);        
        } else {
        	Pair<Builder, PendingIntent> pair = museumsToNotifyRemoteNotification.get(museumId);
			builder = pair.first;
        }
		museumsToNotifyRemoteNotification.put(museumId, Pair.create(builder, resultPendingIntent));
	}
	
	public void removeRemoteNotification(String museumId) {
		museumsToNotifyRemoteNotification.remove(museumId);
		// The notification id is the museum id's hashCode, the same value notifyProgress posts
		// under.
		mNotifyManager.cancel(getNotifcationId(museumId));
	}
	
	public boolean isLoading(String museumId) {
		return loadProgressMap.containsKey(museumId);
	}
	
	private int getNotifcationId(String museumId) {
		return museumId.hashCode();
	}
	/**
	 * Percent of bytes loaded, e.g. 300 of 1200 gives 25.0. The int operands are divided as
	 * doubles, so a total of 0 yields NaN or infinity instead of throwing; NaN matches neither
	 * branch in notifyProgress.
	 */
	private double calculateProgress(String museumId) {
		Map<String, Pair<Long, Double>> museumLoadingMap = loadProgressMap.get(museumId);
		int loadedSize = Utils.getDownloadedContentSize(museumLoadingMap);
		int toLoadTotalSize = Utils.getTotalContentSize(museumLoadingMap);
		double totalProgress = (double) loadedSize / toLoadTotalSize * 100;
		return totalProgress;
	}
	
	/**
	 * Shared listener with notification id 0, used for intents without an id and for isLoading
	 * replies.
	 */
	private LoadingListenerImp broadCastSendingListener = new LoadingListenerImp(0);
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        	// A connected network wakes every worker blocked in the isOnline wait; with no
        	// connection a toast is shown only while the app is in the foreground.
        	if (activeNetInfo!=null && activeNetInfo.isConnected()) {        		
        		synchronized (lock) {
        			lock.notifyAll();
				}
        	} else if(Utils.isAppInForeground(context)){
        		Toast.makeText(DownloadService.this, R.string.no_network_connection, Toast.LENGTH_SHORT).show();        			
			}
		}
	}; 
	
	private class LoadingListenerImp implements LoadingListener {
			private int notificationId;

			private LoadingListenerImp(int notificationId) {
				this.notificationId = notificationId;
			}

			@Override
			public void onLoaded(String url) {
				Intent intent = new Intent();
				intent.setAction(LOAD_FINISHED_ACTION);
				intent.putExtra(URL_EXTRA, url);
				intent.putExtra(NOTIFICATION_ID_EXTRA, notificationId);
				// The load result goes to both local and global receivers, and isLoading to the
				// local one only; the other callbacks use only global broadcasts.
				LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
				sendBroadcast(intent);
				ImageLoader.getInstance().notifyLoaded(url);
			}
			
			@Override
			public int onError(String url, int error) {
				Intent intent = new Intent();
				intent.setAction(ERROR_ACTION);
				intent.putExtra(URL_EXTRA, url);
				intent.putExtra(ERROR_CODE_EXTRA, error);
				sendBroadcast(intent);			
				// Always SKIP; the Downloader decides retries by the error kind alone.
				return SKIP;
			}
			
			@Override
			public void updateProgress(String url, int loadedBytes, double progress) {
				Intent intent = new Intent();
				intent.setAction(UPDATE_PROGRESS_ACTION);
				intent.putExtra(URL_EXTRA, url);
				intent.putExtra(PROGRESS_EXTRA, progress);
				intent.putExtra(NOTIFICATION_ID_EXTRA, notificationId);
				sendBroadcast(intent);
			}
			@Override
			public void isLoading(String museumId) {
				Intent intent = new Intent();
				intent.setAction(IS_LOADING_ACTION);
				intent.putExtra("museum", museumId);
				intent.putExtra(IS_LOADING, DownloadService.this.isLoading(museumId));
				manager.sendBroadcast(intent);
			}
		}
}
