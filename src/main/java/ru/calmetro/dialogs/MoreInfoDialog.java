/*
 * Presents a menu of optional entries in a dialog without a title: visiting hours, ticket, guest
 * card and shop. Each entry whose value is null is hidden, together with its separator where it
 * has one; the others get click handlers. Hours opens VisitingHouhsDialog for the given id, and
 * the three links open in a browser through openLink. The last visible link entry gets a different
 * background drawable.
 */
package ru.calmetro.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ru.calmetro.isaak.R;

public class MoreInfoDialog extends Dialog implements View.OnClickListener {

    /**
     * The id handed to VisitingHouhsDialog; null hides the hours entry.
     */
    private final String workTimeId;
    private final String shop;
    private final String ticket;
    private final String guestCard;
    private final Context context;

    public MoreInfoDialog(final Context context, final String workTimeId, final String shop,
            final String ticket, final String guestCard) {
        super(context);
        this.workTimeId = workTimeId;
        this.ticket = ticket;
        this.shop = shop;
        this.guestCard = guestCard;
        this.context = context;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.more_info_dialog);

        final View visitingHoursView = findViewById(R.id.timetable);
        if (workTimeId != null) {
            visitingHoursView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The hours dialog is shown before this one is dismissed; both use the same
                    // context.
                    new VisitingHouhsDialog(context, workTimeId).show();
                    dismiss();
                }
            });
        } else {
            visitingHoursView.setVisibility(View.GONE);
        }
        
        // Tracks the last shown link entry in the fixed order ticket, guest card, shop. If the
        // shop is present it always wins, and if no link is present the background step below is
        // skipped.
        View lastView = null; 
        final View ticketView = findViewById(R.id.ticket);
        if (ticket != null) {
            ticketView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                	openLink(ticket);
                }
            });
            lastView = ticketView;
        } else {
            ticketView.setVisibility(View.GONE);
        }

        final View guestCardView = findViewById(R.id.card);
        if (guestCard!= null) {
        	guestCardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                	openLink(guestCard);
                }
            });
        	lastView = guestCardView;
        } else {
            guestCardView.setVisibility(View.GONE);
            findViewById(R.id.card_separator).setVisibility(View.GONE);
        }

        final View shopView = findViewById(R.id.shop);
        if (shop != null) {
        	shopView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                	openLink(shop);
                }
            });
        	lastView = shopView;
        } else {
        	shopView.setVisibility(View.GONE);
            findViewById(R.id.shop_separator).setVisibility(View.GONE);
        }
        
        if(lastView != null) {
        	// Padding is saved first because setting a background drawable can replace the view's
        	// padding with the drawable's own; it is restored right after.
        	int paddingBottom = lastView.getPaddingBottom();
        	int paddingTop = lastView.getPaddingTop();
        	int paddingRight = lastView.getPaddingRight();
        	int paddingLeft = lastView.getPaddingLeft();
        	lastView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.more_info_last_button_selector));
        	lastView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

        // A transparent window background, so only the layout's own background shows.
        getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
    }

    @Override
    public void onClick(final View v) {
        dismiss();
    }
    
    private void openLink(String link) {
    	String url = link;
    	if (!url.startsWith("http://") && !url.startsWith("https://")) {
    	    url = "http://" + url;
    	}
    	// Opens the link with an app that handles ACTION_VIEW for it, then closes the dialog.
    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	context.startActivity(browserIntent);
    	this.dismiss();
    }
}
