/*
 * Array adapter over authors that reuses the stock row view and overwrites its text with the
 * author's name in the chosen language.
 */
package ru.calmetro.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.calmetro.App;
import ru.calmetro.model.Author;

/**
 * Lists authors by their name in the chosen language; the row layout is a TextView.
 */
public class AuthorsListAdapter extends ArrayAdapter<Author> {

    public AuthorsListAdapter(Context context, int resource, List<Author> authors) {
        super(context, resource, authors);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs the constructor's resource to be a layout whose root is a TextView; the
        // text the superclass set from toString is then replaced.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(App.getInstance().getSettings().getPrefferedString(getItem(position).getName()));
        return view;
    }
}
