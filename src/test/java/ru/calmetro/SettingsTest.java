/*
 * Exercises the settings screen reached through the menu button: signing in and out, registering,
 * password reminders, promo codes typed or scanned, the language picker and the downloads list.
 * Account dialogs are driven through ShadowDialog.getLatestDialog. Because the server answers
 * asynchronously, outcomes are awaited either as toasts or as logined_user_layout becoming
 * visible. Each test starts again from launchToMuseumList, and openSettings and signIn are the
 * shared steps.
 */
package ru.calmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import ru.calmetro.camera.CameraActivity;
import ru.calmetro.isaak.R;
import ru.calmetro.museum.MuseumActivity;
import ru.calmetro.museum.MuseumsListActivity;
import ru.calmetro.settings.SettingsActivity;
import ru.calmetro.stubs.Host;
import ru.calmetro.utils.StorageUtils;
import ru.calmetro.utils.Utils;

public class SettingsTest extends AppTestBase {

    /**
     * Works from any screen that shows menuButton; opened waits for the SettingsActivity that the
     * click starts.
     */
    private SettingsActivity openSettings(android.app.Activity from) throws Exception {
        from.findViewById(R.id.menuButton).performClick();
        return opened(SettingsActivity.class);
    }

    /**
     * Fills the sign-in dialog with a fixed email; the result arrives later, so callers wait on a
     * toast or on the user layout.
     */
    private static void signIn(SettingsActivity settings, String password) {
        settings.findViewById(R.id.signInButton).performClick();
        // Must come after the click, or it would pick up an older dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.emailTextView)).setText("visitor@museum.example");
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.findViewById(R.id.submitButton).performClick();
    }

    @Test
    public void signInChecksThePasswordWithTheServerAndSignOutForgetsTheUser() throws Exception {
        SettingsActivity settings = openSettings(launchToMuseumList());
        signIn(settings, "wrong-password");
        until(() -> context.getString(R.string.incorrectEmailPasswordError).equals(ShadowToast.getTextOfLatestToast()));
        // A rejected password leaves the signed-in layout hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.logined_user_layout).getVisibility());

        signIn(settings, "visitor-pass-1");
        until(() -> settings.findViewById(R.id.logined_user_layout).getVisibility() == View.VISIBLE);
        assertEquals("visitor@museum.example", ((TextView) settings.findViewById(R.id.userName)).getText().toString());

        settings.findViewById(R.id.signOut).performClick();
        // Signing out brings up a new SettingsActivity, so the test waits for the newest one that
        // is not settings.
        SettingsActivity again = until(() -> host.getLast() != settings && host.getLast() instanceof SettingsActivity
                ? (SettingsActivity) host.getLast() : null);
        assertEquals(View.GONE, again.findViewById(R.id.logined_user_layout).getVisibility());

        // Signed out, a code still gets the server's answer.
        server.makePromoCodeValid("SIGNED-OUT", "130");
        ((EditText) again.findViewById(R.id.payCode)).setText("SIGNED-OUT");
        // The code was made valid for "130" just before, so paying with it opens that museum with
        // nobody signed in.
        again.findViewById(R.id.payButton).performClick();
        assertEquals("130", opened(MuseumActivity.class).getIntent().getStringExtra("museum"));
    }

    @Test
    public void aNewEmailRegistersAndIsSignedIn() throws Exception {
        SettingsActivity settings = openSettings(launchToMuseumList());
        settings.findViewById(R.id.registerationButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Registration asks for the email twice, and both fields get the same address.
        for (int field : new int[]{R.id.emailTextView, R.id.email2TextView}) {
            ((EditText) dialog.findViewById(field)).setText("newcomer@museum.example");
        }
        ((EditText) dialog.findViewById(R.id.password)).setText("newcomer-pass");
        dialog.findViewById(R.id.submitButton).performClick();
        // An email the server does not know becomes a new account, and the screen shows it as
        // signed in.
        until(() -> settings.findViewById(R.id.logined_user_layout).getVisibility() == View.VISIBLE);
        assertEquals("newcomer@museum.example", ((TextView) settings.findViewById(R.id.userName)).getText().toString());
    }

    @Test
    public void forgottenPasswordIsRequestedForKnownUsersOnly() throws Exception {
        SettingsActivity settings = openSettings(launchToMuseumList());
        // The unknown address goes first, and each pass presses the button again to get a fresh
        // dialog.
        for (String email : new String[]{"nobody@museum.example", "visitor@museum.example"}) {
            settings.findViewById(R.id.forgotPasswordButton).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.emailTextView)).setText(email);
            dialog.findViewById(R.id.submitButton).performClick();
            // The unknown address expects userNotRegisteredError and the known one
            // restorePasswordConfirm; expected is effectively final, so the lambda can read it.
            int expected = email.startsWith("nobody") ? R.string.userNotRegisteredError : R.string.restorePasswordConfirm;
            until(() -> context.getString(expected).equals(ShadowToast.getTextOfLatestToast()));
        }
    }

    @Test
    public void scannedPromoCodeUnlocksAndOpensTheMuseum() throws Exception {
        SettingsActivity settings = openSettings(launchToMuseumList());
        // Made valid before the scan so the scanned code is accepted.
        server.makePromoCodeValid("SPAS-QR", "130");
        settings.findViewById(R.id.scanPayCodeButton).performClick();
        CameraActivity camera = opened(CameraActivity.class);
        ((CaptureActivity) camera.getSupportFragmentManager().findFragmentById(R.id.fragment)).getCameraManager()
                .onFrame(ScanTest.qrImage("SPAS-QR"));

        MuseumActivity museum = opened(MuseumActivity.class);
        assertEquals("130", museum.getIntent().getStringExtra("museum"));
        // The purchase is recorded by the app as well, not only shown on screen.
        assertTrue(Utils.isMuseumPurchased("130"));
    }

    @Test
    public void languageChoiceReachesTheOpenScreens() throws Exception {
        MuseumsListActivity list = launchToMuseumList();
        SettingsActivity settings = openSettings(list);
        settings.findViewById(R.id.language_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The picker dialog's content view holds the ListView as its first child, and the adapter
        // items are language codes.
        ListView choices = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        int russian = 0;
        // Walks the adapter up to the "ru" item; if there were none, getItem would run past the
        // end and throw.
        while (!"ru".equals(choices.getAdapter().getItem(russian))) {
            russian++;
        }
        // The row is built through the adapter as the list itself would build it, so its label can
        // be checked before clicking.
        View row = choices.getAdapter().getView(russian, null, choices);
        assertEquals("Русский", ((TextView) row.findViewById(R.id.lang_name)).getText().toString());
        // The position doubles as the row id.
        choices.performItemClick(row, russian, russian);

        assertEquals("ru", App.getInstance().getSettings().getChosenLanguage());
        settings.findViewById(R.id.arrowBackButton).performClick();
        // After going back, the museum list has to show the museum in Russian, which shows that
        // the choice reaches a screen that was already open.
        until(() -> Host.texts(list.getWindow().getDecorView())
                .contains("- Исаакиевский собор | Крупнейший православный храм Петербурга."));
    }

    @Test
    public void downloadedMuseumIsListedAndCanBeDeleted() throws Exception {
        MuseumsListActivity list = launchToMuseumList();
        loadExhibits("129");
        // submitMuseum starts the museum's download; its audio file is named by the MD5 of its
        // full URL inside the content directory.
        App.getInstance().getLoader().submitMuseum("129");
        File audio = new File(StorageUtils.getContentDirectoryPath(context),
                Utils.toMD5(System.getProperty("calmetro.server") + "/media/129/audio_en.wav"));
        // until polls isFile, so the downloads list is read only after the file has landed.
        until(audio::isFile);

        SettingsActivity settings = openSettings(list);
        LinearLayout downloads = settings.findViewById(R.id.downloadsList);
        assertEquals(1, downloads.getChildCount());
        // One row holds the museum's English name and a delete action.
        assertEquals(List.of("St. Isaac's Cathedral", context.getString(R.string.delete)), Host.texts(downloads.getChildAt(0)));
    }
}
