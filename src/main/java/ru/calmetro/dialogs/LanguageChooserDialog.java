/*
 * Shows the known languages in a ListView built in onCreate, so the adapter exists only once the
 * dialog is first shown. A tap stores the new language before broadcasting, so receivers already
 * find the new choice, and then closes the dialog.
 */
package ru.calmetro.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import ru.calmetro.App;
import ru.calmetro.language.LanguageChooseListAdapter;

/**
 * Lists the known languages; a pick changes the language and tells every open screen through the
 * "change_language" broadcast.
 */
public class LanguageChooserDialog extends Dialog implements AdapterView.OnItemClickListener {

    private final Context context;
    private LanguageChooseListAdapter adapter;

    public LanguageChooserDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the window throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ListView list = new ListView(context);
        adapter = new LanguageChooseListAdapter(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is cast to String, so the adapter must hold language codes; position is the row
        // tapped.
        App.getInstance().getSettings().changeLanguage((String) adapter.getItem(position));
        // A global broadcast, not a local one, sent only after the choice has been committed.
        context.sendBroadcast(new Intent("change_language"));
        dismiss();
    }
}
