/*
 * Shows the localized "more info" text of one work-time entry. The entry id arrives in the
 * "more_info" intent extra, and a single loader queries the strings table for that object id with
 * the work-time object type. When the load finishes, the app settings choose one string from the
 * returned rows and put it in the text view. The back button only finishes the activity.
 */
package ru.calmetro.museum;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.TextView;

import ru.calmetro.App;
import ru.calmetro.isaak.R;
import ru.calmetro.model.ObjectType;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.provider.SQLHelper;
import ru.calmetro.utils.Utils;

public class TimeTableMoreInfoActivity extends FragmentActivity {
    /**
     * Must be set before the loader starts, because onCreateLoader reads it into the selection
     * arguments.
     */
    String workTimeId;

    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            return new CursorLoader(TimeTableMoreInfoActivity.this, DataProvider.STRINGS_URI, DataProvider.STRINGS_PROJECTION,
                                SQLHelper.STRINGS_TABLE.getObjectId() + " = ? AND " +
                                        SQLHelper.STRINGS_TABLE.getObjectType() + " = ?" ,
                                new String[] {workTimeId, String.valueOf(ObjectType.TYPE_WORK_TIME.getId())}, null);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            TextView moreInfoTextView = (TextView) findViewById(R.id.more_info_text);
            // Columns 0 and 1 of the result become the map's keys and values. The settings object
            // picks the preferred entry from that map.
            moreInfoTextView.setText(App.getInstance().getSettings().getPrefferedString(Utils.createMapFromCursor(data, 0, 1)));
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.timetable_more_info_layout);

        workTimeId = getIntent().getStringExtra("more_info");
        // The only loader in this activity. Id 0 is its sole key, and restartLoader discards any
        // earlier loader with that id.
        getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
