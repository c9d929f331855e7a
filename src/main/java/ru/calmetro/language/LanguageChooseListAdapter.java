/*
 * Feeds an AdapterView with one row per entry of Settings.languageMap, showing each language's
 * display name. A row is addressed by position: getItem turns that position back into a map key by
 * walking the key set, and getView uses the key to look up the LanguageInfoContainer.
 */
package ru.calmetro.language;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.calmetro.Settings;
import ru.calmetro.isaak.R;

public class LanguageChooseListAdapter extends BaseAdapter {

    private final Context context;

    public LanguageChooseListAdapter(Context activity) {
        context = activity;
    }

    @Override
    public int getCount() {
        return Settings.languageMap.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions follow the map's key-set iteration order, so each call walks up to size keys.
        // A position outside 0..size-1 yields null.
        int counter = 0;
        for (String lang : Settings.languageMap.keySet()) {
            if (counter == position) {
                return lang;
            }
            counter++;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new language_item row is inflated only when no recycled row is offered. Otherwise the
        // row is reused and only its text is rewritten.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.language_item, parent, false);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.lang_name);
        String key = (String) getItem(position);
        Settings.LanguageInfoContainer info = Settings.languageMap.get(key);
        if (info.getName() != null) {
            textView.setText(info.getName());
        }
        return convertView;
    }
}
