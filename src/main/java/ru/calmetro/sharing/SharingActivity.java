/*
 * Lets the user write a message about an exhibit, pick VK, Facebook and Twitter targets, and queue
 * the message on disk for SharingService to send. The same activity also hosts the network sign-in
 * dialogs requested through the "loginToVK", "loginToFB" and "loginToTW" intent extras. Each
 * requested sign-in clears its hasFinishedLogin flag, and every listener callback eventually sets
 * it again. Once all three flags are true again, finishIfLoggedIn hands control back to
 * SharingService and closes the screen. Separately, a cursor loader looks up the exhibit's image,
 * falls back to its preview, and shows the result.
 */
package ru.calmetro.sharing;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

import ru.calmetro.Constants;
import ru.calmetro.dialogs.OkButtonDialog;
import ru.calmetro.isaak.R;
import ru.calmetro.model.Author;
import ru.calmetro.model.Image;
import ru.calmetro.model.MediaTypes;
import ru.calmetro.model.ObjectType;
import ru.calmetro.model.SharingMessage;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.provider.SQLHelper;
import ru.calmetro.sharing.fb.DialogError;
import ru.calmetro.sharing.fb.Facebook;
import ru.calmetro.sharing.fb.FacebookError;
import ru.calmetro.sharing.fb.SessionStore;
import ru.calmetro.sharing.twitter.Twitter;
import ru.calmetro.sharing.vk.Vkontakte;
import ru.calmetro.utils.CustomImageDrawable;
import ru.calmetro.utils.StorageUtils;

public class SharingActivity extends FragmentActivity {
    private static final String TAG = "SharingActivity";
    private String exhibitId;
    private String museumId;
    private Author author;
    private Image image;
    private ToggleButton vkToggleButton;
    private ToggleButton fbToggleButton;
    private ToggleButton twitterToggleButton;
    private View shareButton;

    /**
     * Loader ids used by CursorLoaderCallback. IMAGES_ID is tried first, and PREVIEW_ID is started
     * only when the IMAGES_ID query returns no rows.
     */
    private static final int IMAGES_ID = 3;
    private static final int PREVIEW_ID = 4;

    /**
     * Set from the intent extras in showLoginDialogs and reset to false right after the matching
     * dialog is opened, so they only mark a pending request.
     */
    boolean showLoginVKDialog = false;
    boolean showLoginFBDialog = false;
    boolean showLoginTWDialog = false;
    /**
     * True means no sign-in for that network is in progress. They start true so that networks that
     * were never asked for do not block finishIfLoggedIn.
     */
    boolean hasFinishedLoginVK = true;
    boolean hasFinishedLoginFB = true;
    boolean hasFinishedLoginTW = true;

    /**
     * Set only when the user confirms giving up a sign-in. finishIfLoggedIn turns each into a
     * "delete_*" extra for SharingService.
     */
    boolean deleteVKMessages = false;
    boolean deleteFBMessages = false;
    boolean deleteTWMessages = false;

    private Facebook facebook;
    private Vkontakte vkontakte;
    private Twitter twitter;

    private CursorLoaderCallback cursorLoaderCallback = new CursorLoaderCallback();

    /**
     * Runs only while a VK sign-in is still pending. It asks whether to drop VK sharing: OK gives
     * up and records the VK deletion; the cancel button or a back-press reopens the VK login
     * dialog.
     */
    private void handleVkUserLoginDenied() {
        if (!hasFinishedLoginVK) {
            final Formatter formatter = new Formatter();
            // Fills the network name into the dismiss_sharing format string, giving one message
            // text shared by all three networks.
            formatter.format(getResources().getString(R.string.dismiss_sharing), getResources().getString(R.string.vkontakte));
            final OkButtonDialog dialog = new OkButtonDialog(SharingActivity.this, formatter.toString());
            // Order matters here: the VK flag must be true before finishIfLoggedIn, or that check
            // cannot pass.
            dialog.setOkButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hasFinishedLoginVK = true;
                    deleteVKMessages = true;
                    dialog.dismiss();
                    finishIfLoggedIn();
                }
            });
            // Both the cancel button and dismissing the dialog retry the login, so the user leaves
            // this prompt only by retrying or by confirming with OK.
            dialog.setCancelButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    vkontakte.showLoginDialog();
                    dialog.dismiss();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    vkontakte.showLoginDialog();
                    dialog.dismiss();
                }
            });
            dialog.show();
            formatter.close();
        }
    }

    /**
     * Facebook version of handleVkUserLoginDenied. A retry calls authorize again with the same
     * permissions, activity code -1 and listener as showLoginDialogs.
     */
    private void handleFBUserLoginDenied() {
        if (!hasFinishedLoginFB) {
            final Formatter formatter = new Formatter();
            formatter.format(getResources().getString(R.string.dismiss_sharing), getResources().getString(R.string.facebook));
            final OkButtonDialog dialog = new OkButtonDialog(SharingActivity.this, formatter.toString());
            dialog.setOkButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hasFinishedLoginFB = true;
                    deleteFBMessages = true;
                    dialog.dismiss();
                    finishIfLoggedIn();
                }
            });
            dialog.setCancelButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    facebook.authorize(SharingActivity.this, Constants.FB_PERMISSIONS, -1, facebookDialogListener);
                    dialog.dismiss();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    facebook.authorize(SharingActivity.this, Constants.FB_PERMISSIONS, -1, facebookDialogListener);
                    dialog.dismiss();
                }
            });
            dialog.show();
            formatter.close();
        }
    }

    /**
     * Twitter version of handleVkUserLoginDenied. A retry reopens the Twitter login dialog.
     */
    private void handleTWUserLoginDenied() {
        if (!hasFinishedLoginTW) {
            final Formatter formatter = new Formatter();
            formatter.format(getResources().getString(R.string.dismiss_sharing), getResources().getString(R.string.twitter));
            final OkButtonDialog dialog = new OkButtonDialog(SharingActivity.this, formatter.toString());
            dialog.setOkButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hasFinishedLoginTW = true;
                    deleteTWMessages = true;
                    dialog.dismiss();
                    finishIfLoggedIn();
                }
            });
            dialog.setCancelButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    twitter.showLoginDialog();
                    dialog.dismiss();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    twitter.showLoginDialog();
                    dialog.dismiss();
                }
            });
            dialog.show();
            formatter.close();
        }
    }

    /**
     * Receives the outcome of vkontakte.showLoginDialog(); it is attached to the Vkontakte
     * instance in onCreate.
     */
    private Vkontakte.VkDialogListener vkDialogListener = new Vkontakte.VkDialogListener() {
        public void onComplete(String message) {
            Log.d(TAG, "Vk access token received");
            // The token is parsed and saved only when there is no valid session yet. The first
            // three parsed values go to saveAccessToken in order. Either way the login has ended.
            if (!vkontakte.isSessionValid()) {
                String[] params = vkontakte.parseAccessToken(message);

                vkontakte.saveAccessToken(params[0], params[1], params[2]);
            }
            showLoginVKDialog = false;
            hasFinishedLoginVK = true;
            finishIfLoggedIn();
        }

        public void onError(String error) {
            Log.d(TAG, "Vk error: " + error);
            // Only an error whose text contains "error_reason=user_denied" counts as a refusal and
            // brings up the prompt. Any other error, or a null one, ends the VK sign-in without
            // asking and without marking VK messages for deletion.
            if (error != null && error.contains("error_reason=user_denied")) {
                handleVkUserLoginDenied();
            } else {
                hasFinishedLoginVK = true;
                finishIfLoggedIn();
            }
        }

        // Closing the VK dialog is treated like a refusal, so the user is asked whether to give up
        // VK.
        public void onDismiss() {
            Log.d(TAG, "Vk dissmiss");
            handleVkUserLoginDenied();
        }
    };

    /**
     * Passed to every facebook.authorize call. On success it stores the session through
     * SessionStore before marking the sign-in finished.
     */
    private Facebook.DialogListener facebookDialogListener = new Facebook.DialogListener() {
        @Override
        public void onComplete(Bundle values) {
            SessionStore.save(facebook, SharingActivity.this);

            showLoginFBDialog = false;
            hasFinishedLoginFB = true;
            finishIfLoggedIn();
        }

        // Connection errors end the Facebook sign-in with a toast but set no delete flag, so
        // queued Facebook messages are not marked for deletion.
        @Override
        public void onFacebookError(FacebookError e) {
            Toast.makeText(SharingActivity.this, "Facebook connection failed", Toast.LENGTH_SHORT).show();
            hasFinishedLoginFB = true;
            finishIfLoggedIn();
        }

        @Override
        public void onError(DialogError e) {
            Toast.makeText(SharingActivity.this, "Facebook connection failed", Toast.LENGTH_SHORT).show();
            hasFinishedLoginFB = true;
            finishIfLoggedIn();
        }

        // Cancelling or dismissing the Facebook dialog goes through the same give-up-or-retry
        // prompt as a VK refusal.
        @Override
        public void onCancel() {
            Toast.makeText(SharingActivity.this, "Facebook connection canceled", Toast.LENGTH_SHORT).show();
            handleFBUserLoginDenied();
        }

        @Override
        public void onDismiss() {
            handleFBUserLoginDenied();
        }
    };

    /**
     * Attached to the Twitter instance in onCreate. Nothing is saved here on success; the listener
     * only updates the sign-in flags.
     */
    private Twitter.TwitterDialogListener twitterDialogListener = new Twitter.TwitterDialogListener() {
        @Override
        public void onComplete(String value) {
            showLoginTWDialog = false;
            hasFinishedLoginTW = true;
            finishIfLoggedIn();
        }

        @Override
        public void onError(String value) {
            Log.d(TAG, "Twitter error: " + value);
            // Only an error containing "authorization url denied" leads to the give-up-or-retry
            // prompt; any other error just ends the Twitter sign-in.
            if (value != null && value.contains("authorization url denied")) {
                handleTWUserLoginDenied();
            } else {
                hasFinishedLoginTW = true;
                finishIfLoggedIn();
            }
        }

        @Override
        public void onDismiss() {
            handleTWUserLoginDenied();
        }
    };

    /**
     * Reads the exhibit, museum and author from the intent and starts the image lookup. It then
     * creates the three network clients with their listeners, handles any sign-in requests in the
     * extras, and wires the buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.share_screen);

        Bundle bundle = getIntent().getExtras();
        this.exhibitId = getIntent().getStringExtra("exhibit");
        this.museumId = getIntent().getStringExtra("museum");
        this.author = (Author) getIntent().getSerializableExtra("author");

        // restartLoader drops any loader already registered under this id and runs the query
        // again. The sign-in screen SharingService opens has no exhibit, so no image.
        if (exhibitId != null) {
            getSupportLoaderManager().restartLoader(IMAGES_ID, null, cursorLoaderCallback);
        }

        // The clients and listeners must exist before showLoginDialogs runs, because it may open
        // their dialogs right away.
        facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
        vkontakte = new Vkontakte(this);
        vkontakte.setListener(vkDialogListener);
        twitter = new Twitter(this);
        twitter.setTwitterDialogListener(twitterDialogListener);

        showLoginDialogs(bundle);

        initOnCreate();
    }

    /**
     * Opens a sign-in dialog for each requested network and marks that sign-in unfinished. With
     * several networks requested, all three dialogs are started in this one call, and
     * finishIfLoggedIn waits for each of them.
     */
    private void showLoginDialogs(Bundle bundle) {
        // Bundle.getBoolean gives false for a missing key, so leaving out an extra means no
        // sign-in for that network.
        showLoginVKDialog = bundle.getBoolean("loginToVK");
        showLoginFBDialog = bundle.getBoolean("loginToFB");
        showLoginTWDialog = bundle.getBoolean("loginToTW");

        if (showLoginVKDialog) {
            vkontakte.showLoginDialog();
            showLoginVKDialog = false;
            hasFinishedLoginVK = false;
        }

        if (showLoginFBDialog) {
            facebook.authorize(SharingActivity.this, Constants.FB_PERMISSIONS, -1, facebookDialogListener);
            showLoginFBDialog = false;
            hasFinishedLoginFB = false;
        }

        if (showLoginTWDialog) {
            twitter.showLoginDialog();
            showLoginTWDialog = false;
            hasFinishedLoginTW = false;
        }
    }

    /**
     * A new intent delivered while the activity is running is handled only for its sign-in
     * requests. The exhibit, museum and author read in onCreate stay the same.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        showLoginDialogs(intent.getExtras());
    }

    /**
     * Does nothing until no sign-in is pending. Example: launched with loginToVK and loginToTW,
     * both flags are false. VK completing leaves the Twitter flag false, so the screen stays open.
     * The user then refuses Twitter and confirms with OK, which sets the Twitter flag and
     * deleteTWMessages. The service is then started with "delete_tw" and the activity finishes.
     */
    private void finishIfLoggedIn() {
        if (hasFinishedLoginFB && hasFinishedLoginTW && hasFinishedLoginVK) {
            Intent intent = new Intent(this, SharingService.class);
            if (deleteVKMessages) {
                intent.putExtra("delete_vk", true);
            }
            if (deleteFBMessages) {
                intent.putExtra("delete_fb", true);
            }
            if (deleteTWMessages) {
                intent.putExtra("delete_tw", true);
            }
            // The service is started before finish() and receives only the delete extras that were
            // set; networks that completed normally add nothing.
            startService(intent);
            finish();
        }
    }

    /**
     * Looks up the three toggles and the send button before wiring listeners, because the send
     * handler reads the toggles when it is clicked.
     */
    private void initOnCreate() {
        vkToggleButton = (ToggleButton) findViewById(R.id.toggleVK);
        fbToggleButton = (ToggleButton) findViewById(R.id.toggleFB);
        twitterToggleButton = (ToggleButton) findViewById(R.id.toggleTwitter);
        shareButton = findViewById(R.id.share_send);

        initSharingButton();
        initBackButton();
    }

    private void initBackButton() {
        View backButton = findViewById(R.id.share_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Called from onLoadFinished whenever an image has been loaded. The exhibit_stub bitmap is
     * decoded again on each call and passed to CustomImageDrawable together with the current
     * image.
     */
    private void initExhibitImage() {
        ImageView view = (ImageView) findViewById(R.id.share_image);
        Bitmap stub = BitmapFactory.decodeResource(getResources(), R.drawable.exhibit_stub);
        view.setImageDrawable(new CustomImageDrawable(null, this, image, stub));
    }

    /**
     * Queues a message when send is clicked; the screen stays open afterwards.
     */
    private void initSharingButton() {
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editTextView = (EditText) findViewById(R.id.sharingMessageText);
                String userMessage = editTextView.getText().toString();
                // An empty message is ignored silently; a toast appears only when text is present
                // but no network is checked.
                if ((userMessage != null) && (userMessage.length() != 0)) {
                    if (!fbToggleButton.isChecked() && !twitterToggleButton.isChecked() && !vkToggleButton.isChecked()) {
                        Toast.makeText(SharingActivity.this, R.string.shareMessageCheckSocialNetwork, Toast.LENGTH_LONG).show();
                    } else {
                        // Each checked toggle becomes a destination flag on the message, next to
                        // the exhibit, museum and author from the launch intent.
                        SharingMessage sharingMessage = new SharingMessage();
                        sharingMessage.setUserMessage(userMessage);
                        sharingMessage.setExhibit(exhibitId);
                        sharingMessage.setMuseum(museumId);
                        sharingMessage.setAuthor(author);
                        sharingMessage.setToFacebook(fbToggleButton.isChecked());
                        sharingMessage.setToTwitter(twitterToggleButton.isChecked());
                        sharingMessage.setToVkontakte(vkToggleButton.isChecked());

                        try {
                            // The message is written into the sharing directory first, and the
                            // service is started after that, so the service can find the message
                            // on disk.
                            SharingUtils.flushMessageToDisk(sharingMessage, StorageUtils.getSharingDirectoryPath(SharingActivity.this));
                            Toast.makeText(SharingActivity.this, R.string.shareMessageAddedToQueue, Toast.LENGTH_LONG).show();

                            startService(new Intent(SharingActivity.this, SharingService.class));
                        } catch (IOException e) {
                            Log.e(TAG, "Flush sharing message to disk error.", e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Each Flurry session begins in onStart and ends in onStop, so it covers the time the activity
     * is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * One instance serves both loader ids; onLoadFinished passes itself to restartLoader when it
     * falls back to the preview.
     */
    private class CursorLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            CursorLoader loader = null;
            switch (id) {
                case IMAGES_ID:
                case PREVIEW_ID:
                    MediaTypes media_type = null;
                    String[] projection = DataProvider.IMAGE_PROJECTION;
                    switch (id) {
                        case IMAGES_ID:
                            media_type = MediaTypes.TYPE_IMAGE;
                            projection = DataProvider.IMAGE_PROJECTION;
                            break;
                        case PREVIEW_ID:
                            media_type = MediaTypes.TYPE_PREVIEW;
                            break;
                    }

                    // Selects media rows whose object id is exhibitId, whose object type is the
                    // exhibit type, and whose media type is the one chosen above; the three
                    // arguments fill the three "?" placeholders in that order.
                    loader = new CursorLoader(SharingActivity.this, DataProvider.MEDIA_URI,
                            projection,
                            SQLHelper.MEDIA_TABLE.getObjectId() + " = ? "
                                    + " AND " + SQLHelper.MEDIA_TABLE.getObjectType() + " = ?"
                                    + " AND " + SQLHelper.MEDIA_TABLE.getType() + " = ?",
                            new String[]{exhibitId, String.valueOf(ObjectType.TYPE_EXHIBIT.getId()), String.valueOf(media_type.getId())},
                            null);

                    break;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            switch (loader.getId()) {
                case IMAGES_ID:
                    // With no full image rows, the lookup moves to the preview loader; image stays
                    // as it was, so nothing new is drawn until the preview query returns.
                    if (cursor.getCount() == 0) {
                        getSupportLoaderManager().restartLoader(PREVIEW_ID, null, this);
                    } else if (cursor.moveToNext()) {
                        List<String> rect = null;
                        // Columns 3 to 6 are read only when column 3 is non-null; otherwise the
                        // image is built with a null list.
                        if (!cursor.isNull(3)) {
                            rect = new ArrayList<String>(4);
                            rect.add(cursor.getString(3));
                            rect.add(cursor.getString(4));
                            rect.add(cursor.getString(5));
                            rect.add(cursor.getString(6));
                        }
                        // Column 0 supplies the image value for both image and preview rows. Only
                        // image rows also carry the four-value list from columns 3 to 6.
                        image = new Image(cursor.getString(0), rect);
                    }
                    break;
                case PREVIEW_ID:
                    if (cursor.moveToNext()) {
                        image = new Image(cursor.getString(0), null);
                    }
                    break;
            }

            // When both queries return no rows, image stays null and the view is left unchanged.
            if (image != null) {
                initExhibitImage();
            }
        }

        /**
         * No cursor is kept by this class, so there is nothing to release when the loader resets.
         */
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }
}
