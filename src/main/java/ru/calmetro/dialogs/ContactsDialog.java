/*
 * Shows a contacts card in a dialog without a title. Each non-null contact field fills its row,
 * and each null field hides its row, so no empty labels appear. The close button dismisses the
 * dialog.
 */
package ru.calmetro.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.calmetro.App;
import ru.calmetro.isaak.R;
import ru.calmetro.model.Contacts;

public class ContactsDialog extends Dialog implements View.OnClickListener {

    /**
     * Read only in onCreate, so changes made to it after the dialog is first shown are not
     * reflected.
     */
    private final Contacts contacts;
    private final Context context;

    private final LayoutInflater inflater;

    public ContactsDialog(final Context context, final Contacts contacts) {
        super(context);
        this.contacts = contacts;
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; the platform throws if a window feature is requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts_dialog);

        if (contacts.getHttp() != null) {
            final TextView httpValue = (TextView) findViewById(R.id.link);
            httpValue.setText(contacts.getHttp());
        } else {
            findViewById(R.id.http_row).setVisibility(View.GONE);
        }

        if (contacts.getEmail() != null) {
            final TextView emailValue = (TextView) findViewById(R.id.email_value);
            emailValue.setText(contacts.getEmail());
        } else {
            findViewById(R.id.email_row).setVisibility(View.GONE);
        }

        if (contacts.getPhones() != null) {
            final LinearLayout phones = (LinearLayout) findViewById(R.id.phones_list);
            // One text view is inflated for each phone and appended in list order; an empty list
            // keeps the row visible with no numbers. Inflating with a null root ignores the layout
            // params declared on the row's root, so the LinearLayout's defaults apply.
            for (final String phone : contacts.getPhones()) {
                final TextView view = (TextView) inflater.inflate(R.layout.contacts_phone_text_view,
                        null);
                view.setText(phone);
                phones.addView(view);
            }
        } else {
            findViewById(R.id.phones_row).setVisibility(View.GONE);
        }

        final TextView info = (TextView) findViewById(R.id.info);
        if (contacts.getDescription() != null) {
            // The description is passed through the app settings' getPrefferedString before
            // display, rather than shown as is.
            info.setText(App.getInstance().getSettings().getPrefferedString(
                    contacts.getDescription()));
        } else {
            info.setVisibility(View.GONE);
        }

        final View closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        });
        // Replaces the default dialog frame with the app's own background drawable.
        getWindow().setBackgroundDrawable(
                context.getResources().getDrawable(R.drawable.visiting_hours_background));
    }

    @Override
    public void onClick(final View v) {
        dismiss();
    }
}
