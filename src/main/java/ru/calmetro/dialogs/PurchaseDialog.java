/*
 * Offers up to two ways to buy: an in-app purchase, and a paycode entered in SubmitPaycodeDialog.
 * Each option appears only when its listener was supplied, and the "or" text between them appears
 * only when both are shown. Choosing an option hands off to it and dismisses this dialog.
 */
package ru.calmetro.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import org.onepf.oms.appstore.googleUtils.IabHelper;

import ru.calmetro.App;
import ru.calmetro.isaak.R;
import ru.calmetro.utils.BuyTransactionListener;

public class PurchaseDialog extends Dialog implements View.OnClickListener{

  private final String museumId;
  private final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;
  private final BuyTransactionListener buyTransactionListener;
  private final Activity activity;

  public PurchaseDialog(final Activity activity, final String museumId, final IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener, final BuyTransactionListener listener) {
   super(activity);
   this.activity = activity;
   this.museumId = museumId;
   this.mPurchaseFinishedListener = mPurchaseFinishedListener;
   this.buyTransactionListener = listener;
  }
  
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
   super.onCreate(savedInstanceState);   
   requestWindowFeature(Window.FEATURE_NO_TITLE);
   setContentView(R.layout.purchase_dialog);
   
   if (mPurchaseFinishedListener != null) {
    findViewById(R.id.purchase_button)
      .setOnClickListener(new View.OnClickListener() {
       @Override
       public void onClick(final View v) {
          // Starts the purchase through the App singleton with the hosting activity and the given
          // listener. The dialog closes at once, without waiting for the outcome.
          App.getInstance().purchaseMuseum(activity, museumId, mPurchaseFinishedListener);
          dismiss();
       }
      });
   } else {
    findViewById(R.id.purchase_button).setVisibility(View.GONE);
   }
   
   if (buyTransactionListener != null) {
    findViewById(R.id.screch_card)
     .setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
       // Opens the paycode dialog with the transaction listener, then closes this one.
       new SubmitPaycodeDialog(activity, buyTransactionListener).show();
       dismiss();
      }
     });
   } else {    
    findViewById(R.id.screch_card).setVisibility(View.GONE);
   }
   
   // Visible only when both options are available; with a single option there is nothing to
   // separate.
   findViewById(R.id.or_text_view).setVisibility((mPurchaseFinishedListener != null && buyTransactionListener != null) ? View.VISIBLE : View.GONE);
   getWindow().setBackgroundDrawable(
       getContext().getResources().getDrawable(R.drawable.visiting_hours_background));
  }
  
  @Override
  public void onClick(final View v) {
   dismiss();
  }

}
