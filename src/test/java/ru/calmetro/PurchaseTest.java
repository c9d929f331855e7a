/*
 * Exercises paying for the unpaid museum 130: a store purchase that does not complete, a purchase
 * offer raised by touching an exhibit's audio controls, and pay codes the test server checks,
 * entered from the museum screen and from settings. Purchase state is read through
 * App.getInstance() and Utils.isMuseumPurchased.
 */
package ru.calmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.calmetro.exhibit.ExhibitActivity;
import ru.calmetro.isaak.R;
import ru.calmetro.museum.MuseumActivity;
import ru.calmetro.settings.SettingsActivity;
import ru.calmetro.utils.Utils;

public class PurchaseTest extends AppTestBase {

    private MuseumActivity openUnpaidMuseum() throws Exception {
        launchToMuseumList();
        loadExhibits("130");
        MuseumActivity museum = open(MuseumActivity.class, new Intent().putExtra("museum", "130"));
        // The museum is ready for purchase clicks once the buy image has a click listener.
        until(() -> museum.findViewById(R.id.buy_img).hasOnClickListeners());
        return museum;
    }

    /**
     * Walks the dialog chain: the buy image opens an offer, its scratch-card option opens the
     * pay-code dialog, and the code is typed and submitted; the pay-code dialog is returned.
     */
    private static Dialog submitPayCode(MuseumActivity museum, String code) {
        museum.findViewById(R.id.buy_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.screch_card).performClick();
        Dialog payCode = ShadowDialog.getLatestDialog();
        ((EditText) payCode.findViewById(R.id.payCode)).setText(code);
        payCode.findViewById(R.id.submit_button).performClick();
        return payCode;
    }

    @Test
    public void storePurchaseEndsUnpaidThroughTheBillingStandIn() throws Exception {
        MuseumActivity museum = openUnpaidMuseum();
        assertEquals(View.VISIBLE, museum.findViewById(R.id.buy_img).getVisibility());
        // Billing knows museum 130 as an available product before the purchase starts.
        assertTrue(App.getInstance().getAvailableProducts().containsKey("130"));

        museum.findViewById(R.id.buy_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.purchase_button).performClick();

        // The purchase ends with the not-complete toast, nothing purchased, and the buy image
        // still shown.
        assertEquals("Purchase was not complete", ShadowToast.getTextOfLatestToast());
        assertTrue(App.getInstance().getPurchasedProducts().isEmpty());
        assertTrue(!Utils.isMuseumPurchased("130"));
        assertEquals(View.VISIBLE, museum.findViewById(R.id.buy_img).getVisibility());
    }

    @Test
    public void aTouchOnAnUnpaidExhibitsAudioControlsOffersThePurchase() throws Exception {
        openUnpaidMuseum();
        ExhibitActivity exhibit = open(ExhibitActivity.class,
                new Intent().putExtra("museum", "130").putExtra("exhibit", "2435"));
        until(() -> exhibit.findViewById(R.id.buyButtonLayout).hasOnClickListeners());
        assertEquals(View.VISIBLE, exhibit.findViewById(R.id.audioContainer).getVisibility());
        View play = exhibit.findViewById(R.id.buttonPlay);
        int[] at = new int[2];
        play.getLocationInWindow(at);
        // The touch point sits 2 pixels inside the play button's bottom-right corner in window
        // coordinates; dispatching through the decor view sends it through the full touch routing,
        // as a finger would.
        float x = at[0] + play.getWidth() - 2, y = at[1] + play.getHeight() - 2;
        long now = SystemClock.uptimeMillis();
        View window = exhibit.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling the main looper runs any work the touch posted before the dialog is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer != null && offer.findViewById(R.id.purchase_button) != null);
        // The hidden download progress shows no audio download started for the unpaid exhibit.
        assertEquals(View.GONE, exhibit.findViewById(R.id.downloadAudioProgress).getVisibility());
    }

    @Test
    public void payCodeIsCheckedByTheServer() throws Exception {
        MuseumActivity museum = openUnpaidMuseum();
        submitPayCode(museum, "NOT-A-CODE");
        // The server rejects an unknown code, the app shows the codeAlreadyUsed toast, and the buy
        // image stays.
        until(() -> context.getString(R.string.codeAlreadyUsed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, museum.findViewById(R.id.buy_img).getVisibility());

        // Registers this code with the test server as valid for museum 130.
        server.makePromoCodeValid("SPAS-2026", "130");
        submitPayCode(museum, "SPAS-2026");
        // The buy image hides once the server accepts the code.
        until(() -> museum.findViewById(R.id.buy_img).getVisibility() == View.GONE);
        assertTrue(Utils.isMuseumPurchased("130"));

        // A second code, typed in Settings, keeps the first museum unlocked.
        server.makePromoCodeValid("ISAAK-2026", "129");
        museum.findViewById(R.id.menuButton).performClick();
        SettingsActivity settings = opened(SettingsActivity.class);
        ((EditText) settings.findViewById(R.id.payCode)).setText("ISAAK-2026");
        settings.findViewById(R.id.payButton).performClick();
        // Museum 129 joins the user's museums, and the check below confirms 130 stays purchased.
        until(() -> App.getInstance().getUserInfo().museums.contains("129"));
        assertTrue(Utils.isMuseumPurchased("130"));
    }
}
