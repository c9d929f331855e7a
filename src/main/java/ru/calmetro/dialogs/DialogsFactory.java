/*
 * Static builders for recurring dialogs: an authors picker list, a plain error message, and two
 * prompts whose OK button opens SettingsActivity. One prompt is for a balance too low to pay for
 * an item, the other for a user who is not signed in. Each builder returns the dialog without
 * showing it, so the caller decides when to show it.
 */
package ru.calmetro.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.text.DecimalFormat;
import java.util.List;

import ru.calmetro.App;
import ru.calmetro.isaak.R;
import ru.calmetro.model.Author;
import ru.calmetro.model.UserInfo;
import ru.calmetro.settings.SettingsActivity;

public class DialogsFactory {
	
	/**
	 * Item clicks go straight to the caller's listener. The dialog does not dismiss itself on
	 * selection, so the listener must do that if needed.
	 */
	public static Dialog createAuthorsListDialog(Context context, final List<Author> authors, AdapterView.OnItemClickListener onItemClickListener) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View authorsListRootView = inflater.inflate(R.layout.authors_list_dialog, null);
		ListView authorsListView = ((ListView)authorsListRootView.findViewById(R.id.authorsListView));
		AuthorsListAdapter authorsListAdapter = new AuthorsListAdapter(context, R.layout.authors_list_dialog_row, authors);
		authorsListView.setAdapter(authorsListAdapter);
		authorsListView.setOnItemClickListener(onItemClickListener);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(authorsListRootView);
		Dialog dialog = builder.create();
		// A fully transparent window background, so only the inflated layout's own background is
		// drawn around the list.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		return dialog;
	}
	
	public static Dialog createErrorDialog(Context context, String errorText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(errorText);
		// The only button is a negative one that cancels, so any cancel listener the caller
		// attaches also fires.
		builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	dialog.cancel();
            }
        });
		AlertDialog dialog = builder.create();
		
		return dialog;
	}
	
	
	public static Dialog createRefillAccountDialog(final Context context, double cost) {
		UserInfo userInfo = App.getInstance().getUserInfo();
		// Prints at most two decimals and drops trailing zeros: a balance of 10 shows as "10", and
		// 3.456 shows as "3.46".
		DecimalFormat df = new DecimalFormat("#.##");
        // The shortfall is cost minus balance: with a cost of 12.5 and a balance of 10, the text
        // says 2.5 more is needed. The message joins several string resources with spaces and
        // periods.
        String description =
				context.getResources().getString(R.string.notEnoughtMoneyForItem) + " " +
				context.getResources().getString(R.string.currentBalance) + df.format(userInfo.balance) + ". " +
				context.getResources().getString(R.string.youNeed) + " " + df.format((cost - userInfo.balance)) + " " +
				context.getResources().getString(R.string.more) + ". " +
				context.getResources().getString(R.string.refillQuestion);
        
        final OkButtonDialog dialog = new OkButtonDialog(context, description);
        dialog.setOkButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Starts SettingsActivity from the given context, then closes the prompt. Cancel
				// falls back to OkButtonDialog's default dismiss.
				Intent intent = new Intent(context, SettingsActivity.class);
                context.startActivity(intent);
                dialog.dismiss();
			}
		});
        
        return dialog;
	}
	
	/**
	 * Same OK behaviour as the refill prompt, but with the not-signed-in text.
	 */
	public static Dialog createNotSignInDoalog(final Context context) {
		String description = context.getResources().getString(R.string.not_sign_in);
        final OkButtonDialog dialog = new OkButtonDialog(context, description);
        dialog.setOkButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(context, SettingsActivity.class);
                context.startActivity(intent);
                dialog.dismiss();
			}
		});
        
        return dialog;
	}
}
