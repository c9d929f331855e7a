/*
 * Drives the settings screen, where the user signs in, registers or signs out, redeems promo
 * codes, changes language and deletes downloaded museum audio. onResume and onLanguageChanged call
 * initValues, which binds every button, shows either the signed-in or the registration block and
 * builds the downloads list. Long-running work goes to PromoCodeAsyncTask, the account dialogs and
 * Utils helpers. They report back through the four BuyTransactionListener fields or through
 * messages to the shared handler. Each listener resets an error flag in onStart, sets it in
 * onError, and acts in onFinish only when no error was reported.
 */
package ru.calmetro.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.calmetro.App;
import ru.calmetro.camera.CameraActivity;
import ru.calmetro.dialogs.LanguageChooserDialog;
import ru.calmetro.dialogs.OkButtonDialog;
import ru.calmetro.dialogs.RegistrationDialog;
import ru.calmetro.dialogs.RequestPasswordDialog;
import ru.calmetro.dialogs.SignInDialog;
import ru.calmetro.isaak.R;
import ru.calmetro.model.ObjectType;
import ru.calmetro.model.RegistrationInfo;
import ru.calmetro.model.StringTypes;
import ru.calmetro.model.UserInfo;
import ru.calmetro.museum.MuseumActivity;
import ru.calmetro.utils.BuyTransactionListener;
import ru.calmetro.utils.PromoCodeAsyncTask;
import ru.calmetro.utils.Utils;

public class SettingsActivity extends Activity implements Utils.LanguageChooserListener {

	private BroadcastReceiver languageChooseReceiver;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * handleMessage runs on that thread and may touch views. Message codes 7, 8 and 9 drive the
	 * progress bar; 8 also rebuilds the downloads list, which is how the list refreshes after a
	 * deletion.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 7: // progress started
				findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
				break;
			case 8: // progress finished
				View progress = findViewById(R.id.progressBar1);
				progress.setVisibility(View.GONE);
				initDownloadsLayout();
				break;
			case 9: // exhibit not found
				progress = findViewById(R.id.progressBar1);
				progress.setVisibility(View.GONE);
				Toast.makeText(SettingsActivity.this, R.string.exhibitIsNotFound, Toast.LENGTH_LONG).show();
				break;
			case 5: // exhibit found, open it
				progress = findViewById(R.id.progressBar1);
				progress.setVisibility(View.GONE);
				@SuppressWarnings("unchecked")
				Pair<String, String> exhibitIdAndMuseumId = (Pair<String, String>) msg.obj;
				Utils.startExhibitActivity(SettingsActivity.this, exhibitIdAndMuseumId.first, exhibitIdAndMuseumId.second);
				break;
			}
		}

	};

	/**
	 * Redeems a promo code and then opens the museum it unlocked, found by comparing the user's
	 * museum list before and after the request.
	 */
	private BuyTransactionListener promoCodeTransactionlistener = new BuyTransactionListener() {
		// Cleared again in onStart, so a failed earlier attempt cannot stop a later successful one
		// from opening its museum.
		boolean errorOccured = false;
		
		// Snapshot of the user's museums taken in onStart. onFinish subtracts it from the new list
		// to find what the code added.
		List<String> submittedCodes;

		public void onStart() {
			findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
			errorOccured = false;
			UserInfo userInfo = App.getInstance().getUserInfo();
			// The list is copied rather than referenced, so later changes to userInfo.museums
			// cannot alter the snapshot.
			submittedCodes = new ArrayList<String>(userInfo.museums);
		}

		public void onFinish(String loadedObjectId) {
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
			if (!errorOccured) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(payCodeText.getWindowToken(), 0);
						payCodeText.setText("");
						UserInfo userInfo = App.getInstance().getUserInfo();
						// Example: before [a, b], after [a, b, c] leaves [c], and museum c is
						// opened. A code that adds nothing leaves an empty list, and no activity
						// starts. If several are added, only the first is opened.
						List<String> newMuseums = new ArrayList<String>(userInfo.museums);
						Iterator<String> iterator = newMuseums.iterator();
						while(iterator.hasNext()) {
							if (submittedCodes.contains(iterator.next()))
								iterator.remove();
						}
						if (newMuseums.size() > 0) {
							Intent intent = new Intent(SettingsActivity.this, MuseumActivity.class);
							intent.putExtra("museum", newMuseums.get(0));
							startActivity(intent);
						}
					}
				});
			}
		}

		public void onError(final int errorCode) {
			errorOccured = true;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Error code 0 means no network. Every other code is reported as an
					// already-used promo code.
					if (errorCode == 0)
						Toast.makeText(SettingsActivity.this, R.string.no_network_connection, Toast.LENGTH_LONG).show();
					else
						Toast.makeText(SettingsActivity.this, R.string.codeAlreadyUsed, Toast.LENGTH_LONG).show();
				}
			});

		}

	};

	private EditText payCodeText;

	/**
	 * Handles the registration dialog's result. On success it swaps the registration block for the
	 * signed-in block, showing the stored email.
	 */
	private BuyTransactionListener registrationlistener = new BuyTransactionListener() {
		private boolean errorOccured = false;

		public void onStart() {
			findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
			errorOccured = false;
		}

		public void onFinish(String loadedObjectId) {
			View progress = findViewById(R.id.progressBar1);
			progress.setVisibility(View.GONE);
			if (!errorOccured) {
				RegistrationInfo info = App.getInstance().getRegistrationInfo();
				View loginedLayout = findViewById(R.id.logined_user_layout);
				loginedLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.registrationLayout).setVisibility(View.GONE);
				TextView userName = (TextView) findViewById(R.id.userName);
				userName.setText(info.email);
				View container = findViewById(R.id.userRegistrationContainer);
				// The container is re-laid out and the signed-in block redrawn because its
				// visibility and text just changed.
				container.requestLayout();
				loginedLayout.postInvalidate();
			}
		}

		public void onError(final int errorCode) {
			errorOccured = true;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Error code 0 is shown as no connection. Any other code is shown as the
					// account already being in use.
					if (errorCode == 0)
						Toast.makeText(SettingsActivity.this, R.string.no_network_connection, Toast.LENGTH_LONG).show();
					else
						Toast.makeText(SettingsActivity.this, R.string.accountIsUseError, Toast.LENGTH_LONG).show();
				}
			});
		}

	};

	/**
	 * Same success path as registrationlistener, used by the sign-in dialog. Only the error
	 * message differs, reporting a wrong email or password for nonzero codes.
	 */
	private BuyTransactionListener signInlistener = new BuyTransactionListener() {
		private boolean errorOccured = false;

		public void onStart() {
			findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
			errorOccured = false;
		}

		public void onFinish(String loadedObjectId) {
			View progress = findViewById(R.id.progressBar1);
			progress.setVisibility(View.GONE);
			if (!errorOccured) {
				RegistrationInfo info = App.getInstance().getRegistrationInfo();
				View loginedLayout = findViewById(R.id.logined_user_layout);
				TextView userName = (TextView) findViewById(R.id.userName);
				userName.setText(info.email);
				loginedLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.registrationLayout).setVisibility(View.GONE);
				View container = findViewById(R.id.userRegistrationContainer);
				container.requestLayout();
				loginedLayout.postInvalidate();
			}
		}

		public void onError(final int errorCode) {
			errorOccured = true;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (errorCode == 0)
						Toast.makeText(SettingsActivity.this, R.string.no_network_connection, Toast.LENGTH_LONG).show();
					else
						Toast.makeText(SettingsActivity.this, R.string.incorrectEmailPasswordError, Toast.LENGTH_LONG).show();
				}
			});
		}

	};
	
	/**
	 * Handles the forgotten-password dialog. Success only shows a confirmation toast and leaves
	 * the account layout as it is.
	 */
	private BuyTransactionListener requestPasswordListener = new BuyTransactionListener() {
		
		boolean errorOccured = false;

		@Override
		public void onStart() {
			findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
			errorOccured = false;
		}

		@Override
		public void onFinish(String loadedObjectId) {
			findViewById(R.id.progressBar1).setVisibility(View.GONE);
			if (!errorOccured) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(SettingsActivity.this, R.string.restorePasswordConfirm, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		@Override
		public void onError(final int error) {
			errorOccured = true;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Error 0 is no network. Other codes report the user as not registered.
					if (error == 0)
						Toast.makeText(SettingsActivity.this, R.string.no_network_connection, Toast.LENGTH_LONG).show();
					else
						Toast.makeText(SettingsActivity.this, R.string.userNotRegisteredError, Toast.LENGTH_LONG).show();
				}
			});

		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_screen);
		languageChooseReceiver = new Utils.LanguageChooseActionReceiver(this);
		// The receiver is registered here and unregistered in onDestroy. Moving either call
		// without the other leaves the pair unbalanced.
		registerReceiver(languageChooseReceiver, new IntentFilter("change_language"));
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(languageChooseReceiver);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so listeners and the downloads list are rebuilt each time the
		// screen returns to the foreground.
		initValues();
	}

	private void initValues() {
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View backButton = findViewById(R.id.arrowBackButton);
		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		App.getInstance().getUserInfo();
		RegistrationInfo info = App.getInstance().getRegistrationInfo();
		Button payButton = (Button) findViewById(R.id.payButton);
		payCodeText = (EditText) findViewById(R.id.payCode);
		payButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String code = payCodeText.getText().toString();
				PromoCodeAsyncTask task = new PromoCodeAsyncTask(SettingsActivity.this, code, promoCodeTransactionlistener);
				task.execute();

			}
		});
		// Pressing Done on the keyboard hides it and submits the code the same way the pay button
		// does.
		payCodeText.setOnEditorActionListener(new OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					imm.hideSoftInputFromWindow(payCodeText.getWindowToken(), 0);
					String code = payCodeText.getText().toString();
					PromoCodeAsyncTask task = new PromoCodeAsyncTask(SettingsActivity.this, code, promoCodeTransactionlistener);
					task.execute();
					handled = true;
				}
				// False for any other action, so the EditText keeps its default handling for those
				// keys.
				return handled;

			}
		});
		TextView userName = (TextView) findViewById(R.id.userName);
		userName.setText(info.email);
		TextView signOut = (TextView) findViewById(R.id.signOut);
		SpannableString spanString = new SpannableString(signOut.getText());
		// Underlines the whole sign-out label, from index 0 to its length, so it reads as a link.
		spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
		signOut.setText(spanString);
		signOut.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Overwrites the stored user and registration info with freshly constructed
				// objects. The activity is then restarted with its own intent so initValues runs
				// again against the cleared data.
				UserInfo userInfo = new UserInfo();
				Utils.writeUserInfoToPrefs(SettingsActivity.this, userInfo);
				RegistrationInfo info = new RegistrationInfo();
				Utils.writeRegistrationInfoToPrefs(SettingsActivity.this, info);
				Intent intent = getIntent();
				finish();
				startActivity(intent);
			}
		});
		View registerButton = findViewById(R.id.registerationButton);
		registerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				RegistrationDialog dialog = new RegistrationDialog(SettingsActivity.this, registrationlistener);
				dialog.show();
			}
		});

		View signInButton = findViewById(R.id.signInButton);
		signInButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				SignInDialog dialog = new SignInDialog(SettingsActivity.this, signInlistener);
				dialog.show();
			}
		});

		View languageButton = findViewById(R.id.language_button);
		languageButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LanguageChooserDialog dialog = new LanguageChooserDialog(SettingsActivity.this);
				dialog.show();
			}
		});
		// Read again after the listeners are bound. Only one block is hidden here, so the other
		// one shows with whatever visibility the layout gives it.
		info = App.getInstance().getRegistrationInfo();
		if (info.email != null) {
			findViewById(R.id.registrationLayout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.logined_user_layout).setVisibility(View.GONE);
		}
		
		View scanPayCodeButton = findViewById(R.id.scanPayCodeButton);
		scanPayCodeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(SettingsActivity.this, CameraActivity.class);
				 intent.setAction("com.calmetro.SCAN");
				 intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
				 // The camera result comes back to onActivityResult under request code 1, where
				 // the scanned text is submitted as a promo code.
				 startActivityForResult(intent, 1);
			}
		});
		
		View forgetPassword = findViewById(R.id.forgotPasswordButton);
		forgetPassword.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RequestPasswordDialog dialog = new RequestPasswordDialog(SettingsActivity.this, requestPasswordListener);
				dialog.show();
			}
		});
		
		initDownloadsLayout();
	}

	/**
	 * Rebuilds one row per museum with downloaded audio. Pressing a row's delete button asks for
	 * confirmation before handing the museum id and handler to Utils.deleteMuseumAudio.
	 */
	private void initDownloadsLayout() {
		List<String> museumsToDelete = getMuseumsWithDownloadedAudio();
		View downloadsLayout = findViewById(R.id.downloadsLayout);
		Log.i("Settings", "Got movies " + museumsToDelete.size());
		if (museumsToDelete.size() > 0) {

			LinearLayout museumsToDeleteView = (LinearLayout) findViewById(R.id.downloadsList);
			// Old rows are removed first, because this method runs again on handler message 8 and
			// would otherwise duplicate entries.
			museumsToDeleteView.removeAllViews();
			for (final String id : museumsToDelete) {
				View view = LayoutInflater.from(this).inflate(R.layout.delete_museums_list_screen_row, museumsToDeleteView, false);
				TextView name = (TextView) view.findViewById(R.id.name);
				Button deleteButton = (Button) view.findViewById(R.id.delete_button);
				// The row label is the museum's name string, chosen by the app settings from the
				// string map for that museum id.
				name.setText(App.getInstance().getSettings().getPrefferedString(
						Utils.getStringsMap(SettingsActivity.this, id, ObjectType.TYPE_MUSEUM, StringTypes.TYPE_NAME)));

				deleteButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						final OkButtonDialog dialog = new OkButtonDialog(SettingsActivity.this,
						        getResources().getString(R.string.confirm_delete));
						dialog.setOkButtonListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The handler is passed along so progress and completion messages
								// can reach this activity.
								Utils.deleteMuseumAudio(SettingsActivity.this, id, handler);
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				});
				museumsToDeleteView.addView(view);
			}
			downloadsLayout.setVisibility(View.VISIBLE);
		} else {
			downloadsLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Collects the ids of museums with downloaded media. checkContentExists works on the set in
	 * place, and a museum is listed whenever that call changes the set's size.
	 */
	private List<String> getMuseumsWithDownloadedAudio() {
		List<String> museums = Utils.getMuseumIds(SettingsActivity.this);
		List<String> museumsWithMovies = new ArrayList<String>();
		for (String id : museums) {
			Set<String> movies = App.getInstance().getExhibitMediaUrls(id);
			int initialMoviesSize = movies.size();
			App.getInstance().checkContentExists(movies);
			int movieCount = movies.size();
			// Example: 5 URLs before and 3 after adds the id. An unchanged size, including an
			// empty set, leaves it out.
			if (initialMoviesSize != movieCount) {
				museumsWithMovies.add(id);
			}
		}
		return museumsWithMovies;
	}

 @Override
protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
 if (requestCode == 2) {
	 boolean resultSucceded = Utils.handleQRCode(this, handler, requestCode, resultCode, intent);
	 if (!resultSucceded) {
			View progress = findViewById(R.id.progressBar1);
			progress.setVisibility(View.VISIBLE);
	 }
 } else if (requestCode == 1) {
	 // A cancelled scan or a missing result intent submits nothing.
	 if (resultCode == RESULT_OK && intent != null) {
			String code = intent.getStringExtra("SCAN_RESULT");
			PromoCodeAsyncTask task = new PromoCodeAsyncTask(this, code, promoCodeTransactionlistener);
			task.execute();
	 }
 }
 super.onActivityResult(requestCode, resultCode, intent);
}

	@Override
	protected void onStart() {
		super.onStart();
		// Starts the analytics session that onStop ends, and records each opening of the screen.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.logEvent("Settings_Open");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onLanguageChanged() {
		// The layout is inflated again so text appears in the new language. That replaces every
		// view, so initValues must run afterwards to rebind the listeners and payCodeText.
		setContentView(R.layout.settings_screen);
		initValues();
	}
}
