/*
 * Shows one museum's screen, chosen by the "museum" intent extra, and drives the download of its
 * content. Seven cursor loaders, keyed by the *_ID constants and served by CursorLoaderCallback,
 * read the museum's general info, name, description, preview image, audio, panoramas and exhibit
 * ids; their results set up the buttons, the audio player, the panorama popup and file fetching.
 * Download state lives in isLoading and shouldDownload: a download click or onStart sets
 * shouldDownload and restarts the EXHIBITS_ID loader, which submits the museum to the app loader
 * once exhibit rows exist. Progress broadcasts reach downloadBroadcastReceiver, while file-arrival
 * and error broadcasts reach receiver, which forwards them to handler. initValues rebinds views
 * and restarts every loader, so it runs again after a language change, a purchase or a promo code.
 */
package ru.calmetro.museum;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Purchase;

import ru.calmetro.App;
import ru.calmetro.camera.CameraActivity;
import ru.calmetro.dialogs.DialogsFactory;
import ru.calmetro.dialogs.MoreInfoDialog;
import ru.calmetro.dialogs.OkButtonDialog;
import ru.calmetro.dialogs.VisitingHouhsDialog;
import ru.calmetro.download.DownloadService;
import ru.calmetro.exhibit.ExhibitListActivity;
import ru.calmetro.exhibit.ImageFlipperContainer;
import ru.calmetro.exhibit.MuseumMapActivity;
import ru.calmetro.exhibit.ToursListActivity;
import ru.calmetro.isaak.R;
import ru.calmetro.model.Exhibit;
import ru.calmetro.model.ExhibitObject;
import ru.calmetro.model.Image;
import ru.calmetro.model.MediaTypes;
import ru.calmetro.model.MuseumObject;
import ru.calmetro.model.ObjectType;
import ru.calmetro.model.StringTypes;
import ru.calmetro.model.UserInfo;
import ru.calmetro.players.AudioPlayer;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.provider.SQLHelper;
import ru.calmetro.settings.SettingsActivity;
import ru.calmetro.utils.BuyTransactionListener;
import ru.calmetro.utils.CustomImageDrawable;
import ru.calmetro.utils.ImageLoader;
import ru.calmetro.utils.ProgressHUD;
import ru.calmetro.utils.PromoCodeAsyncTask;
import ru.calmetro.utils.StorageUtils;
import ru.calmetro.utils.Utils;

/**
 * Language changes arrive through Utils.LanguageChooseActionReceiver, which calls
 * onLanguageChanged; the progress dialog is built with this activity as its cancel listener, and
 * onCancel does nothing.
 */
public class MuseumActivity extends FragmentActivity implements Utils.LanguageChooserListener, DialogInterface.OnCancelListener {

	private static final String TAG = "MuseumActivity";

	/**
	 * Message code handled in handler: obj carries the exhibit set, arg1 == 0 counts Exhibit
	 * entries, arg1 == 1 counts MuseumObject entries and opens the list in museum-objects mode,
	 * and arg2 == 1 also counts tours and opens the tour list.
	 */
	protected static final int EXHIBITS_LOADING_COMPLETE = 15;

	/**
	 * Loader ids: each one picks a query in onCreateLoader and a branch in onLoadFinished, so all
	 * seven values must stay distinct.
	 */
	private static final int GENERAL_INFO_ID = 0;
	private static final int PANORAMAS_ID = 2;
	private static final int EXHIBITS_ID = 5;
	private static final int DESCRIPTION_ID = 4;
	private static final int NAME_ID = 3;
	private static final int MEDIA_IMAGE_ID = 1;
	private static final int MEDIA_AUDIO_ID = 6;

	private AudioPlayer audioPlayer;

	GridView gridPanoramas;

	private String museumId;
	private TextView museumName;
	private TextView description;
	private View progress;
	ProgressHUD progressDialog;

	private View btnExplore;

	private View btnScan;

	private View btn360;

	private String museumNameString;

	private boolean hasShownStorageError;

	private BroadcastReceiver languageChooseReceiver;
	private LocalBroadcastManager manager;

	private Bitmap logoStubBitmap = null;
	/**
	 * True while a download of this museum is taken to be running; the download button toggles it,
	 * the "isLoading" broadcast sets it, the EXHIBITS_ID result sets it on submit, and
	 * onContentLoadFinish clears it.
	 */
	private boolean isLoading = false;

	/**
	 * A pending download request. The EXHIBITS_ID result clears it and submits the museum once
	 * exhibit rows exist; until then, it keeps fetching exhibit metadata.
	 */
	private boolean shouldDownload = false;

	/**
	 * Set from general-info column 6, and set to true whenever the exhibits loader returns rows.
	 */
	private boolean hasExhibits = false;

	private boolean hasMap;

	private CursorLoaderCallback loaderCallBack = new CursorLoaderCallback();

	/**
	 * Exhibit ids from the last non-empty EXHIBITS_ID result.
	 */
	private List<String> exhibits;

	BroadcastReceiver downloadBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other museums are ignored. museumId must already be set here, because
			// equals is called on it.
			String museumId = intent.getStringExtra("museum");
			if (MuseumActivity.this.museumId.equals(museumId)) {
				// The percentage arrives as a double (default 0) and is rounded for display, so
				// 42.6 shows as "43%".
				double progressCount = intent.getDoubleExtra("progress", 0);
				if ("loadStartAction".equals(intent
						.getAction())) {
					TextView downLoadTextView = (TextView) MuseumActivity.this
							.findViewById(R.id.download_text);
					downLoadTextView.setText(getResources().getText(
							R.string.downloading));
					progressDialog.setMessage(getResources().getString(
							R.string.loaded)
							+ " "
							+ (int) Math.round(progressCount) + "%");
					progressDialog.show();
				} else if ("loadProgressAction".equals(intent
						.getAction())) {
					// The message updates only while loading and while the rounded value is below
					// 100; for 99.6, which rounds to 100, the previous text stays.
					if (isLoading
							&& (int) Math.round(progressCount) < 100) {
						progressDialog.setMessage(getResources().getString(
								R.string.loaded)
								+ " "
								+ (int) Math.round(progressCount)
								+ "%");
					}
					// Finishing needs exactly 100.0; 99.6 does not finish here, and
					// loadFinishedAction ends the download separately.
					if (progressCount == 100) {
						onContentLoadFinish();
					}
				} else if ("loadFinishedAction".equals(intent
						.getAction())) {
					onContentLoadFinish();
				} else if ("noSpaceLeftAction".equals(intent
						.getAction())) {
					DialogsFactory
							.createErrorDialog(
									MuseumActivity.this,
									getResources().getString(
											R.string.no_enough_memory_alert))
							.show();
				} else if ("noConnectionAction".equals(intent
						.getAction())) {
				} else if ("noExhibitsAction".equals(intent
						.getAction())) {
				} else if ("isLoading".equals(intent
						.getAction())) {
					// The service reports its state; this branch always redraws the button in the
					// download or downloading form, never in the delete form.
					isLoading = intent.getBooleanExtra(
							"is_loading", false);
					initDownloadButton(true);
				}
			}
		}
	};
	/**
	 * The handler is built on the activity's thread, so every case touches views safely. Its codes
	 * come from receiver (an error code becomes what, and 10 marks a finished file), from
	 * handler-taking Utils calls and from EXHIBITS_LOADING_COMPLETE.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EXHIBITS_LOADING_COMPLETE:
				progress.setVisibility(View.GONE);
				btnExplore.setClickable(true);
				MuseumActivity.this.findViewById(R.id.download).setClickable(true);
				// The unchecked cast requires the sender to put a Set of ExhibitObject in obj; a
				// null set counts as zero and shows the no-exhibits toast.
				Set<ExhibitObject> exhibits = ((Set<ExhibitObject>)msg.obj);
				int exhibitsCount = countExhibits(exhibits, msg.arg1 == 0, msg.arg2 == 1);
				if (exhibitsCount > 0) {
					Intent exhibitsIntent;
					// This builds the same intent as startExhibitsActivity(msg.arg1 == 1, msg.arg2
					// == 1).
					if (msg.arg2 == 1) {
						exhibitsIntent = new Intent(App.getInstance(),	ToursListActivity.class);
					} else{
						exhibitsIntent = new Intent(App.getInstance(),	ExhibitListActivity.class);
					}
					exhibitsIntent.putExtra("museum", museumId);
					exhibitsIntent.putExtra("museum_objects", msg.arg1 == 1);
					MuseumActivity.this.startActivity(exhibitsIntent);
				} else{
					Toast.makeText(MuseumActivity.this, R.string.noExhibitsError, Toast.LENGTH_LONG).show();
				}
				break;
			// The storage toast shows at most once per resume, because onResume resets
			// hasShownStorageError.
			case 1:
				if (!hasShownStorageError) {
					Toast.makeText(MuseumActivity.this,
							R.string.no_enough_memory_alert, Toast.LENGTH_LONG)
							.show();
					hasShownStorageError = true;
				}
				break;
			case 9: {
				// The progress bar is looked up again before it is hidden, so the view in the
				// current layout is the one changed.
				progress = findViewById(R.id.progressBar1);
				progress.setVisibility(View.GONE);
				Toast.makeText(MuseumActivity.this, R.string.exhibitIsNotFound,
						Toast.LENGTH_LONG).show();
				break;
			}
			// Case 7 shows the removing message; case 8 dismisses the dialog and switches the
			// button back to download.
			case 8:
				progressDialog.dismiss();
				initDownloadButton(true);
				break;
			case 7:
				progressDialog.setMessage(getResources().getString(
						R.string.removing));
				progressDialog.show();
				break;
			// A file has arrived: the audio is read again, so a now-cached one shows its player.
			case 10:
				getSupportLoaderManager().restartLoader(MEDIA_AUDIO_ID, null, loaderCallBack);
				break;
			// obj must be a Pair of two strings for Utils.startExhibitActivity; the progress bar
			// hidden here is the one shown in onActivityResult.
			case 5: {
				progress.setVisibility(View.GONE);
				Pair<String, String> data = (Pair<String, String>) msg.obj;
				Utils.startExhibitActivity(MuseumActivity.this, data.first, data.second);
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * This receiver is registered with the context, while downloadBroadcastReceiver uses
	 * LocalBroadcastManager. Both list loadFinishedAction, so which one fires depends on whether
	 * the sender broadcasts locally or globally.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("loadFinishedAction".equals(intent.getAction())) {
				handler.sendEmptyMessage(10);
			} else if ("errorAction"
					.equals(intent.getAction())) {
				// The error code becomes the message's what (default 0). removeMessages drops a
				// still-queued message with the same code, so a burst of equal errors leaves one
				// pending message; codes with no case only reach super.handleMessage.
				int errorCode = intent.getIntExtra("error", 0);
				Message m = new Message();
				m.obj = intent.getStringExtra("url");
				m.what = errorCode;
				handler.removeMessages(errorCode);
				handler.sendMessage(m);
			}
		}
	};

	/**
	 * The promo-code flow takes a snapshot of owned museums in onStart, refreshes the screen in
	 * onFinish, and shows a toast in onError.
	 */
	private BuyTransactionListener promoCodeTransactionlistener = new BuyTransactionListener() {

		List<String> submittedCodes;
		
		boolean errorOccured = false;

		@Override
		public void onStart() {
			final View progress = findViewById(R.id.progressBar1);
			progress.setVisibility(View.VISIBLE);
			errorOccured = false;
			UserInfo info = App.getInstance().getUserInfo();
			// A copy is taken, so later changes to info.museums can be compared with the state
			// before the code was sent.
			submittedCodes = new ArrayList<String>(info.museums);
		}

		@Override
		public void onFinish(String loadedObjectId) {
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
			// errorOccured is set by onError; when an error was reported, onFinish only hides the
			// progress bar.
			if (!errorOccured) {
				MuseumActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						UserInfo info = App.getInstance().getUserInfo();
						List<String> newMuseums = new ArrayList<String>(info.museums);
						for (Iterator<String> it = newMuseums.iterator(); it.hasNext();) {
							String id = it.next();
							if (submittedCodes.contains(id)) {
								it.remove();
							}
						}
						// initValues already restarts every loader; general info is restarted once
						// more after it.
						initValues();
						MuseumActivity.this.getSupportLoaderManager().restartLoader(GENERAL_INFO_ID, null, loaderCallBack);
					}
					
				});
			}
		}

		@Override
		public void onError(final int errorCode) {
			errorOccured = true;
			MuseumActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Error code 0 shows the no-network toast, and any other code shows the
					// already-used toast.
					if (errorCode == 0) {
						Toast.makeText(MuseumActivity.this,
								R.string.no_network_connection, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(MuseumActivity.this,
								R.string.codeAlreadyUsed, Toast.LENGTH_LONG).show();
					}
				}
			});
		}
	};

	/**
	 * Without exhibits, the download entry is made unclickable and grey, and explore is hidden.
	 * With exhibits, explore stops the audio and then opens the map when hasMap is set, or the
	 * plain exhibit list otherwise.
	 */
	public void initExploreButton(final boolean hasMap, boolean hasExhibits) {
		if (!hasExhibits) {
			MuseumActivity.this.findViewById(R.id.download).setClickable(false);
			((TextView)MuseumActivity.this.findViewById(R.id.download_text)).setTextColor(getResources().getColor(R.color.grayTitle));
			btnExplore.setVisibility(View.GONE);
		} else {
			btnExplore.setVisibility(View.VISIBLE);
				btnExplore.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						if (audioPlayer != null) {
							audioPlayer.stop();
						}
						if (hasMap) {
							startMapActivity();
						} else {
							startExhibitsActivity(false, false);
						}
					}
				});
		}
	}

	public void onCancel(DialogInterface dialog) {
	}

	/**
	 * The URL keys are copied into a LinkedHashSet, so the map returned by DownloadService is not
	 * changed. The set is handed to Utils.checkContentExists, and a non-empty set afterwards shows
	 * the download form; an empty one shows delete.
	 */
	public void checkDownloadedContent() {
		Map<String, Long> allUrls = DownloadService.getMapToLoad(MuseumActivity.this, museumId);
		Set<String> notLoadedUrls = new LinkedHashSet<String>(allUrls.keySet());
		
		Utils.checkContentExists(this, notLoadedUrls);
		
		initDownloadButton(!notLoadedUrls.isEmpty());
	}

	/**
	 * This can be reached by a progress of exactly 100 and by loadFinishedAction alike; each call
	 * dismisses the dialog and shows the delete form.
	 */
	private void onContentLoadFinish() {
		progressDialog.dismiss();
		isLoading = false;
		initDownloadButton(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = LocalBroadcastManager.getInstance(this);
		// museumId must be read before initValues and before any broadcast is matched against it.
		museumId = getIntent().getStringExtra("museum");
		
		// A placeholder bitmap used by the panorama adapter's drawables.
		logoStubBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.museums_list_logo_stub);
		
		languageChooseReceiver = new Utils.LanguageChooseActionReceiver(this);
        registerReceiver(languageChooseReceiver, new IntentFilter("change_language"));
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("loadStartAction");
        filter.addAction("loadProgressAction");
        filter.addAction("loadFinishedAction");
        filter.addAction("noSpaceLeftAction");
        filter.addAction("noConnectionAction");
        filter.addAction("noExhibitsAction");
        filter.addAction("isLoading");
        // Local registration; onDestroy removes it through the same manager.
        manager.registerReceiver(downloadBroadcastReceiver , filter);
        IntentFilter downloads = new IntentFilter("errorAction");
        downloads.addAction("loadFinishedAction");
        registerReceiver(receiver, downloads);

		// The layout must be set before initValues, because initValues looks up its views.
		setContentView(R.layout.museum_screen);
		
		initValues();
	}

	private void initValues() {
		// Views are looked up afresh on each call, so after onLanguageChanged inflates the layout
		// again, the new views get bound.
		setupLayoutParams();
		Utils.loadExhibitsMeta(this, museumId);
		museumName = (TextView) findViewById(R.id.museum_name);
		description = (TextView) findViewById(R.id.museum_description);
		// Made once, so a dialog showing a running download is the one its end dismisses.
		if (progressDialog == null) {
			progressDialog = ProgressHUD.init(this, getResources().getString(R.string.loading), false, this);
		}
		progress = findViewById(R.id.progressBar1);
		btnExplore = findViewById(R.id.museum_explore_layout);
		btn360 = findViewById(R.id.museum_360view);
		
		App.getInstance().getLoader().isLoading(museumId);
		// restartLoader drops each loader's earlier result and queries again, so every section is
		// redrawn from the database.
		getSupportLoaderManager().restartLoader(MuseumActivity.GENERAL_INFO_ID, null, loaderCallBack);
		getSupportLoaderManager().restartLoader(MEDIA_IMAGE_ID, null, loaderCallBack);
		getSupportLoaderManager().restartLoader(MuseumActivity.MEDIA_AUDIO_ID, null, loaderCallBack);
		getSupportLoaderManager().restartLoader(MuseumActivity.NAME_ID, null, loaderCallBack);
		getSupportLoaderManager().restartLoader(MuseumActivity.DESCRIPTION_ID, null, loaderCallBack);
		getSupportLoaderManager().restartLoader(MuseumActivity.PANORAMAS_ID, null, loaderCallBack);
		getSupportLoaderManager().restartLoader(MuseumActivity.EXHIBITS_ID, null, loaderCallBack);
	
		findViewById(R.id.menuButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent menu = new Intent(MuseumActivity.this,
						SettingsActivity.class);
				startActivity(menu);
			}
		});
		btnScan = findViewById(R.id.museum_scanButton);
		btnScan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (audioPlayer != null) {
					audioPlayer.stop();
				}
				Intent intent = new Intent(MuseumActivity.this, CameraActivity.class);
				intent.setAction("com.calmetro.SCAN");
				intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				intent.putExtra("museum", museumId);
				// Request code 2 is matched in onActivityResult, where the result goes to
				// Utils.handleQRCode.
				startActivityForResult(intent, 2);
			}
		});
	}

	@Override
	protected void onResume() {
		// The storage-error toast may show once more after each resume.
		hasShownStorageError = false;
		// The locale is applied before super.onResume and before the loaders restart, so the
		// reloaded strings follow the chosen language.
		Utils.changeLocale(getBaseContext());
		super.onResume();
		getSupportLoaderManager().restartLoader(MuseumActivity.GENERAL_INFO_ID, null, loaderCallBack);
		getSupportLoaderManager().restartLoader(MuseumActivity.EXHIBITS_ID, null, loaderCallBack);
		getSupportLoaderManager().restartLoader(MuseumActivity.PANORAMAS_ID, null, loaderCallBack);
		// Remote notifications for this museum are removed while the screen is visible; onPause
		// requests them again.
		App.getInstance().getLoader().removeRemoteNotification(museumId);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes onStart read the new extras, such as "autostart", from this intent.
		setIntent(intent);
		museumId = getIntent().getStringExtra("museum");
		initValues();
		// The button starts in the delete form for the new museum, until the EXHIBITS_ID result
		// recomputes it.
		initDownloadButton(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		App.getInstance().getLoader().requestRemoteNotification(museumId);
	}

	private void setupLayoutParams() {
		// The image area's height is computed in dip and converted to pixels, and its width fills
		// the parent; the parameters assume the parent is a FrameLayout.
		float h = Utils.calculateImageHeightDip(MuseumActivity.this);

		int hPix = Utils.convertDipToPixels(this, h);

		View imageView = findViewById(R.id.museum_images);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, hPix);
		imageView.setLayoutParams(params);
	}

	final void startExhibitsActivity(boolean isMuseumObjectsActivity, boolean isTour) {
		Intent exhibitsIntent;
		if (isTour) {
			exhibitsIntent = new Intent(App.getInstance(), ToursListActivity.class);
		} else {
			exhibitsIntent = new Intent(App.getInstance(), ExhibitListActivity.class);
		}
		exhibitsIntent.putExtra("museum", museumId);
		exhibitsIntent.putExtra("museum_objects", isMuseumObjectsActivity);
		MuseumActivity.this.startActivity(exhibitsIntent);
	}

	private void startMapActivity() {
		Intent mapIntent = new Intent(MuseumActivity.this, MuseumMapActivity.class);
		mapIntent.putExtra("museum", museumId);
		startActivity(mapIntent);
	}

	private void initAboutToolbar(final String linkGuestCard,
			final String linkShop, final String linkTicket, final String lat,
			final String lon, final String workTimeId) {

		// Visiting hours get a listener only when workTimeId is non-null. Any shop, ticket or
		// guest-card link selects MoreInfoDialog over VisitingHouhsDialog.
		if (workTimeId != null) {
			final boolean shopLinksAvailable = (linkGuestCard != null || linkShop != null
					|| linkTicket != null);

			View visitingHours = findViewById(R.id.visitingHours);
			
			visitingHours.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (!shopLinksAvailable) {
						new VisitingHouhsDialog(MuseumActivity.this, workTimeId)
								.show();
					} else {
						new MoreInfoDialog(MuseumActivity.this, workTimeId,
								linkShop, linkTicket, linkGuestCard).show();
					}
				}
			});
		}

		View.OnClickListener mapListeners = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// lat and lon must parse as doubles when the button is clicked. For "59.93" and
				// "30.30", the URI is "geo:59.93,30.3?q=59.93,30.3", because Double prints 30.30
				// as 30.3.
				double latitude = Double.valueOf(lat);
				double longitude = Double.valueOf(lon);
				String uri = "geo:" + latitude + "," + longitude + "?q="
						+ latitude + "," + longitude;
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(uri)));
			}
		};
		View mapButton = findViewById(R.id.museum_map);
		mapButton.setOnClickListener(mapListeners);
	}

	private void initDownloadContent() {
		// runOnUiThread runs the redraw at once when called on the UI thread, as from the delete
		// dialog.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initDownloadButton(false);
			}
		});
	}

	/**
	 * true shows download or downloading. A click toggles isLoading: starting sets shouldDownload
	 * and restarts the EXHIBITS_ID loader, whose result submits the museum; stopping discards the
	 * running download. false shows delete behind a confirmation dialog.
	 */
	private void initDownloadButton(boolean hasSomethingToLoad) {
		final View downloadAllView = findViewById(R.id.download);
		if (hasSomethingToLoad) {
			ImageView view = (ImageView) findViewById(R.id.download_image);
			view.setImageDrawable(getResources().getDrawable(R.drawable.download_button_drawable));
			TextView text = (TextView) findViewById(R.id.download_text);
			// The label reflects isLoading at the time the button is built; a click updates it
			// below.
			text.setText(getResources().getString(isLoading ? R.string.downloading : R.string.download));
			text.setTextColor(getResources().getColor(R.color.textOrange));
			downloadAllView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A click both flips the state and picks the action. Starting does not submit
					// directly: the EXHIBITS_ID result does so once exhibit rows exist.
					isLoading = !isLoading;
					if (isLoading) {
						shouldDownload  = true;
						getSupportLoaderManager().restartLoader(EXHIBITS_ID, null, loaderCallBack);
					} else {
						App.getInstance().getLoader().discardLoading(museumId);
					}
					TextView text = (TextView) findViewById(R.id.download_text);
					text.setText(getResources().getString(isLoading ? R.string.downloading : R.string.download));
				}
			});
			text.invalidate();
		}
		else {
			ImageView view = (ImageView) findViewById(R.id.download_image);
			view.setImageDrawable(getResources().getDrawable(R.drawable.about_delete_button_drawable));
			TextView text = (TextView) findViewById(R.id.download_text);
			text.setText(getResources().getString(R.string.delete));
			text.setTextColor(getResources().getColor(R.color.textGray));
			downloadAllView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					final MuseumActivity activityContext = MuseumActivity.this;
					final OkButtonDialog dialog = new OkButtonDialog(MuseumActivity.this, 
							MuseumActivity.this.getResources().getString(R.string.confirm_delete));
					dialog.setOkButtonListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// deleteMuseumAudio gets handler so it can post progress messages. The
							// button stays in the delete form until handler case 8 switches it to
							// download.
							Utils.deleteMuseumAudio(activityContext, museumId, handler);
							dialog.dismiss();
							initDownloadContent();
						}
					});
					dialog.show();
				}
			});
			text.invalidate();
		}
	}

	private void initAudioPlayer(String url) {
        // The player shows only when the URL is non-empty and a cached file exists. A player that
        // is already set up is kept, so loader reruns do not restart playback; when case 10
        // reloads audio after the file arrives, the player is created then.
        if (!TextUtils.isEmpty(url)) {
            String cached = StorageUtils.getCached(url, App.getInstance());
            Log.d(TAG, "Museum audio cached file name: " + cached);
            if (cached != null) {
                findViewById(R.id.audioContainer).setVisibility(View.VISIBLE);
                if (audioPlayer == null || !audioPlayer.isInited()) {
                    audioPlayer = new AudioPlayer(this, findViewById(R.id.audioContainer));
                    audioPlayer.initPlayer(cached);
                }
            } else {
                findViewById(R.id.audioContainer).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.audioContainer).setVisibility(View.GONE);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The app's purchase helper handles the result first; only results it does not take go to
		// the scan and promo-code branches.
		if (!App.getInstance().getHelper().handleActivityResult(requestCode, resultCode, data)) {
			if (requestCode == 2) {
				// When handleQRCode returns false, the progress bar is shown; handler cases 5 and
				// 9 later hide it.
				if (!Utils.handleQRCode(this, handler, requestCode, resultCode, data)) {
					View progress = findViewById(R.id.progressBar1);
					progress.setVisibility(View.VISIBLE);
				}
			} else if (requestCode == 1
						&& resultCode == RESULT_OK && data != null) {
					// For request code 1, the scanned text is sent as a promo code, and
					// promoCodeTransactionlistener reports the result.
					String payCode = data.getStringExtra("SCAN_RESULT");
					PromoCodeAsyncTask task = new PromoCodeAsyncTask(this, payCode, promoCodeTransactionlistener);
					task.execute();
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// This analytics session is paired with onEndSession in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		boolean loadAllMuseumContent = getIntent().getBooleanExtra("autostart", false);
		// A download is requested when this museum is the app's SmartBox museum, when "autostart"
		// is set or when loading is already marked. Otherwise, a leftover progress dialog is
		// dismissed.
		if (!museumId.equals(App.getInstance().getSmartBoxMuseumId())
				&& !(loadAllMuseumContent || isLoading)) {
			progressDialog.dismiss();
		}else{
			shouldDownload  = true;
			getSupportLoaderManager().restartLoader(EXHIBITS_ID, null, loaderCallBack);
		}
		App.getInstance().setCurrentMuseumId(museumId);
		// This runs after onCreate's initValues too, so every loader is queried again on each
		// start.
		initValues();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		// Each of the three receivers is unregistered through the same channel that registered it
		// in onCreate.
		releasePlayers();
		unregisterReceiver(languageChooseReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadBroadcastReceiver);
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void releasePlayers() {
		// Only a player that is set up is released and dropped; onCreate leaves audioPlayer null
		// until a cached file is found.
		if (audioPlayer != null && audioPlayer.isInited()) {
			audioPlayer.releasePlayer();
			audioPlayer = null;
		}
	}

	/**
	 * Each entry counts at most once, through the first branch that matches. With isExhibit and
	 * isTour both true, a set holding one Exhibit and one tour object that is not an Exhibit gives
	 * 2. A null set gives 0.
	 */
	private static int countExhibits(Set<ExhibitObject> exhibits,
			boolean isExhibit, boolean isTour) {
		int count = 0;
		if (exhibits != null) {
			for (ExhibitObject exhibit : exhibits) {
				if ((exhibit instanceof Exhibit) && isExhibit) {
					count++;
				} else if ((exhibit instanceof MuseumObject) && !isExhibit) {
					count++;
				} else if (exhibit.isTour() && isTour) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * onCreateLoader builds the query for each id, and onLoadFinished applies the rows to the
	 * screen; an unknown id throws IllegalArgumentException.
	 */
	class CursorLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
			CursorLoader loader = null;
			switch (id) {
			case MuseumActivity.GENERAL_INFO_ID:
				// One museum row is selected by id. onLoadFinished reads its columns by index, so
				// they must stay in the order of MUSEUMS_PROJECTION.
				loader = new CursorLoader(MuseumActivity.this,
						DataProvider.MUSEUM_URI,
						MuseumListCursorAdapter.MUSEUMS_PROJECTION,
						SQLHelper.MUSEUMS_TABLE.getId() + " = ?",
						new String[] { museumId }, null);
				break;
			case EXHIBITS_ID:
				loader = new CursorLoader(MuseumActivity.this,
						DataProvider.EXHIBIT_URI, new String[] { SQLHelper.EXHIBITS_TABLE.getId() },
						SQLHelper.EXHIBITS_TABLE.getMuseumId() + " = ?",
						new String[] { museumId }, null);
				break;
			// Name and description share one query and differ only in the string type;
			// onLoadFinished turns the rows into a map of columns 0 to 1 and App.prefString picks
			// one value.
			case NAME_ID:
			case DESCRIPTION_ID:
				int stringType;
				if (id == NAME_ID) {
					stringType = StringTypes.TYPE_NAME.getId();
				} else{
					stringType = StringTypes.TYPE_DESCRIPTION.getId();
				}
				loader = new CursorLoader(MuseumActivity.this,
						DataProvider.STRINGS_URI,
						DataProvider.STRINGS_PROJECTION,
						SQLHelper.STRINGS_TABLE.getObjectId() + " = ? AND " + SQLHelper.STRINGS_TABLE.getObjectType() + " = ? AND "
							+ SQLHelper.STRINGS_TABLE.getType() + " = ?",
						new String[] { museumId, String.valueOf(ObjectType.TYPE_MUSEUM.getId()), String.valueOf(stringType)}, null);
				break;
			case MEDIA_IMAGE_ID:
			case MEDIA_AUDIO_ID:
				// The audio id queries TYPE_AUDIO media; the image id queries TYPE_PREVIEW media.
				String type = id == MuseumActivity.MEDIA_AUDIO_ID 
					? String.valueOf(MediaTypes.TYPE_AUDIO.getId()) : String.valueOf(MediaTypes.TYPE_PREVIEW.getId());
				loader = new CursorLoader(MuseumActivity.this,
						DataProvider.MEDIA_URI, DataProvider.MEDIA_PROJECTION,
						SQLHelper.MEDIA_TABLE.getObjectId() + " = ?  AND " 
								+ SQLHelper.MEDIA_TABLE.getObjectType() + " = ? AND "
								+ SQLHelper.MEDIA_TABLE.getType() + " = ?",
						new String[] { museumId, String.valueOf(ObjectType.TYPE_MUSEUM.getId()), type },
						null);
				break;
			case PANORAMAS_ID:
				// Panoramas are matched through the panorama–museum connection table by museum id.
				loader = new CursorLoader(MuseumActivity.this,
						DataProvider.PANORAMAS_URI,
						DataProvider.PANORAMA_PROJECTION,
						SQLHelper.PANORAMAS_MUSEUM_CONNECTION_TABLE
								.getMuseumId() + " = ?",
						new String[] { museumId }, null);
				break;
			default:
				throw new IllegalArgumentException("Unknown id");
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// Only the image and audio branches add URLs. After the switch, the set goes through
			// Utils.checkContentExists, and whatever remains is handed to the app loader.
			Set<String> toLoad = new LinkedHashSet<String>();
			switch (loader.getId()) {
			case MuseumActivity.GENERAL_INFO_ID:
				while (cursor.moveToNext()) {
					// These column indexes follow MUSEUMS_PROJECTION: column 14 sets hasMap and
					// column 6 sets hasExhibits.
					hasMap = cursor.getInt(14) > 0;
					hasExhibits = cursor.getInt(6) > 0;
					initExploreButton(hasMap, hasExhibits);
					
					//More objects button
					View btnMoreObjects = findViewById(R.id.museum_moreObjects);
					// The more-objects button and its separator are always hidden.
					btnMoreObjects.setVisibility(View.GONE);
					findViewById(R.id.museum_moreObjectsSeparator).setVisibility(View.GONE);
					
					Log.i(TAG, "Check if museum is purchased " + Utils.isMuseumPurchased(museumId));
					if (Utils.isMuseumPurchased(museumId)) {
						findViewById(R.id.buy_img).setVisibility(View.GONE);
					} else {
						findViewById(R.id.buy_img).setVisibility(View.VISIBLE);
					}
					
					
					View toursView = findViewById(R.id.museum_tour);
					// A zero in column 10 hides the tour entry with its separators and icon;
					// otherwise, the entry opens the tour list.
					if (cursor.getInt(10) == 0) {
						toursView.setVisibility(View.GONE);
						findViewById(R.id.museum_tour_separator1).setVisibility(View.GONE);
						findViewById(R.id.museum_tour_separator2).setVisibility(View.GONE);
						findViewById(R.id.museum_tours_icon).setVisibility(View.GONE);
					} else {
						toursView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								startExhibitsActivity(false, true);
							}
						});
						toursView.setVisibility(View.VISIBLE);
						findViewById(R.id.museum_tour_separator1).setVisibility(View.VISIBLE);
						findViewById(R.id.museum_tour_separator2).setVisibility(View.VISIBLE);
						findViewById(R.id.museum_tours_icon).setVisibility(View.VISIBLE);
					}
					
					// A zero in column 15 or 16 passes null instead of the purchase or promo-code
					// listener to the purchase dialog.
					boolean purchaseAllowed = cursor.getInt(15) > 0;
					final boolean isPurchaseAllowed = purchaseAllowed;
					
					boolean promoCodeAllowed = cursor.getInt(16) > 0;
					final boolean isPromoCodeAllowed = promoCodeAllowed;
					
					findViewById(R.id.buy_img).setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Utils.showPurchaseDialog(MuseumActivity.this, 
									museumId, 
									isPurchaseAllowed ? mPurchaseFinishedListener : null, 
									isPromoCodeAllowed ? promoCodeTransactionlistener : null);
						}
					});
					
					findViewById(R.id.museum_explore_layout).requestLayout();
					initAboutToolbar(cursor.getString(7), cursor.getString(8),
							cursor.getString(9), cursor.getString(3), cursor
									.getString(4), cursor.getString(11));
					
					// The exhibits loader restarts after hasMap and hasExhibits are set, so its
					// branch sees them.
					getSupportLoaderManager().restartLoader(MuseumActivity.EXHIBITS_ID, null, loaderCallBack);
				}
				break;
			case EXHIBITS_ID:				
				// Example: with shouldDownload true and 0 rows, the progress bar appears and
				// metadata is fetched, while shouldDownload stays true; a later result with rows
				// then submits the museum and sets isLoading.
				if (cursor.getCount() == 0 && shouldDownload) {
					findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
					Utils.loadExhibitsMeta(MuseumActivity.this, museumId);
				} else if (cursor.getCount() > 0) {
					findViewById(R.id.progressBar1).setVisibility(View.GONE);
					exhibits = new ArrayList<String>(cursor.getCount());
					while (cursor.moveToNext()) {						
						exhibits.add(cursor.getString(0));
					}
				}
				if (cursor.getCount() > 0 && shouldDownload) {
					shouldDownload  = false;
					isLoading = true;
					App.getInstance().getLoader().submitMuseum(museumId);
				}
				// When general info reports exhibits but no rows exist yet, the download form is
				// offered without checking files.
				if (hasExhibits && cursor.getCount() == 0) {
					initDownloadButton(true);
				} else {
					checkDownloadedContent();
				}
				if (cursor.getCount() > 0) {
					hasExhibits = true;
					initExploreButton(hasMap, hasExhibits);
				}
				break;
			case PANORAMAS_ID:
				if (cursor.getCount() > 0) {
					gridPanoramas = new GridView(getBaseContext());

					// More than one panorama gives 2 columns. With 3 panoramas and a 200 px column
					// width, the popup is 400 px wide.
					final int columns = cursor.getCount() > 1 ? 2 : 1;
					gridPanoramas.setNumColumns(columns);
					
					final int columnWidth = (int)getResources().getDimension(R.dimen.panoramaPopupWidth);
					
					gridPanoramas.setColumnWidth(columnWidth);

					final MuseumPanoramaGalleryAdapter adapter = new MuseumPanoramaGalleryAdapter(
							MuseumActivity.this, cursor, true);
					gridPanoramas.setAdapter(adapter);
					gridPanoramas
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> adapterView,
										View view, int position, long rowId) {
									Intent intent = new Intent(App.getInstance(), Museum360ViewActivity.class);
									intent.putExtra("panorama", ((Cursor)adapter.getItem(position)).getString(0));
									startActivity(intent);
								}
							});
					gridPanoramas.setOnScrollListener(new AbsListView.OnScrollListener() {

						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
							// Image loading pauses during a fling and resumes when scrolling stops
							// or follows a finger.
							if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
									|| scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
								ImageLoader.getInstance().start();
							} else {
								ImageLoader.getInstance().pause();
							}
						}

						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
						}
					});
					final PopupWindow popup = new PopupWindow(gridPanoramas,
							columnWidth * columns,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					popup.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.panoramaBG));
					popup.setFocusable(true);

					btn360.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (!popup.isShowing()) {
								// The x offset is the scan button's width minus the popup width
								// minus 10; a 120 px button and a 400 px popup give −290, shifting
								// the popup left of the button.
								popup.showAsDropDown(btnScan,
										btnScan.getWidth() - (columnWidth
												* columns) - 10, 0);
								FlurryAgent.logEvent("Panoramas_Open",
										new HashMap<String, String>() {
											{
												put("Museum_ID", museumId);
												put("Museum_Name",
														museumNameString);
											}
										});
							} else {
								popup.dismiss();
							}
						}
					});
					
					// The URLs are read from column 3 for every row, which is the same column the
					// adapter shows. The cursor then moves back before the first row.
					Set<String> urls = new HashSet<String>();
					while(cursor.moveToNext()) {
						urls.add(cursor.getString(3));
					}
					cursor.moveToFirst();
					cursor.moveToPrevious();
					App.getInstance().getLoader().loadContent(urls, true, 0);
				} else {
					// Without panoramas, the 360 button and its separator are hidden.
					btn360.setVisibility(View.GONE);
					View separator = findViewById(R.id.museum_360viewSeparator);
					separator.setVisibility(View.GONE);
				}
				break;
			case NAME_ID:
				// The name is kept in museumNameString because the panorama analytics event also
				// sends it.
				museumNameString = App.prefString(Utils.createMapFromCursor(cursor, 0, 1));
				museumName.setText(museumNameString);
				FlurryAgent.logEvent("Museum_Open",
						new HashMap<String, String>() {
							{
								put("Museum_ID", museumId);
								put("Museum_Name", museumNameString);
							}
						});
				break;
			case DESCRIPTION_ID:
				description.setText(App.prefString(Utils.createMapFromCursor(cursor, 0, 1)));
				break;
			case MEDIA_IMAGE_ID:
				// Each row replaces the flipper's items with a single image, so the last row is
				// the one shown; every row's URL from column 2 is queued for download.
				while (cursor.moveToNext()) {
					toLoad.add(cursor.getString(2));
					ImageFlipperContainer imageView = (ImageFlipperContainer) findViewById(R.id.museum_images);
					List<Image> imageList = new ArrayList<Image>();
					Image image = new Image(cursor.getString(2), null);
					imageList.add(image);
					imageView.setFeatureItems(imageList, R.drawable.museums_list_logo_stub, null);
				}
				break;
			case MEDIA_AUDIO_ID:
				// A map of columns 0 to 2 is built, and the settings pick the preferred URL. An
				// empty result hides the player and queues nothing.
				String audio = App.getInstance().getSettings().getPrefferedString(Utils.createMapFromCursor(cursor, 0, 2));
				initAudioPlayer(audio);
				if (!TextUtils.isEmpty(audio)) {
					toLoad.add(audio);
				}
				break;
			}
			Utils.checkContentExists(MuseumActivity.this, toLoad);
			if (!toLoad.isEmpty()) {
				App.getInstance().getLoader().loadContent(toLoad, true, 0);
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}

	}

	/**
	 * The adapter draws panorama thumbnails in the popup grid; each item view keeps its ImageView
	 * in a Holder tag.
	 */
	public class MuseumPanoramaGalleryAdapter extends CursorAdapter {

		private static final String TAG = "ExhibitsGalleryAdapter";

		private final NinePatchDrawable mask;

		public MuseumPanoramaGalleryAdapter(Context context, Cursor c,
				boolean autoRequery) {
			super(context, c, autoRequery);

			Resources resources = context.getResources();
			mask = (NinePatchDrawable) resources
					.getDrawable(R.drawable.picture_frame);
		}

		public View newView(Context context, Cursor cur, ViewGroup parent) {
			LayoutInflater li = LayoutInflater.from(context);
			View view = li.inflate(R.layout.panorama_item, parent, false);
			Holder holder = new Holder();
			holder.imgIcon = (ImageView) view
					.findViewById(R.id.panorama_item_img);
			view.setTag(holder);
			return view;
		}

		public void bindView(View view, Context context, Cursor cursor) {
			Holder holder = (Holder) view.getTag();
			Image image = new Image(cursor.getString(3), null);
			// A recycled view that already has a CustomImageDrawable only swaps its image.
			// Otherwise, a new drawable is built with the frame mask and the logo placeholder.
			if (holder.imgIcon.getDrawable() != null
					&& holder.imgIcon.getDrawable() instanceof CustomImageDrawable) {
				((CustomImageDrawable) holder.imgIcon.getDrawable())
						.changeImage(image);
			} else {
				holder.imgIcon.setImageDrawable(new CustomImageDrawable(mask,
						context, image, logoStubBitmap));
			}
		}

		private class Holder {
			public ImageView imgIcon;
		}

	}

	@Override
	public void onLanguageChanged() {
		// The layout is inflated again so that strings in the new language appear; initValues then
		// binds the new views and reloads all data.
		setContentView(R.layout.museum_screen);
		initValues();
	}
	
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // A failed result or a payload that fails App.verifyDeveloperPayload shows a toast and
            // changes nothing.
            if (result.isFailure()) {
            	Toast.makeText(MuseumActivity.this, "Purchase was not complete", Toast.LENGTH_LONG).show();
                return;
            }
            if (!App.verifyDeveloperPayload(purchase)) {
            	Toast.makeText(MuseumActivity.this, "Purchase was not complete", Toast.LENGTH_LONG).show();
                return;
            }

            // After the SKU is recorded, initValues reloads general info, whose branch checks
            // Utils.isMuseumPurchased again to show or hide the buy button.
            App.getInstance().getPurchasedProducts().add(purchase.getSku());
            initValues();
        }
    };

}
