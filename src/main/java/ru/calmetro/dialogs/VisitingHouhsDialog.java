/*
 * Builds a dialog for one work-time record, whose id comes in through the constructor and keys
 * both content-provider queries. initDescription checks the strings table for text tied to that id
 * with the work-time object type. If any exists, the info view opens TimeTableMoreInfoActivity;
 * otherwise the view is hidden. initWorkDays reads the day rows for the same id, groups their
 * start and end times by day name, and appends one table row per day, Monday through Sunday. Both
 * run after setContentView because they look up views from the inflated layout.
 */
package ru.calmetro.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.calmetro.isaak.R;
import ru.calmetro.model.ObjectType;
import ru.calmetro.museum.TimeTableMoreInfoActivity;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.provider.SQLHelper;

/**
 * Defines time table dialog.
 */
public class VisitingHouhsDialog extends Dialog implements View.OnClickListener {

    private static final int WORK_TIME_ID = 0;
    private static final int WORK_DAY_ID = 1;

    /**
     * Passed as the selection argument of each query and as the "more_info" extra, so it must
     * match the ids stored in those tables.
     */
    private final String workTimeId;
    private final LayoutInflater inflater;

    public VisitingHouhsDialog(Context context, String workTimeId) {
        super(context);
        this.workTimeId = workTimeId;
        // Taken from the constructor's context and reused by createRow for every table row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.visiting_hours_dialog);
        initDescription();
        initWorkDays();
        View okbutton = findViewById(R.id.close_button);
        okbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisitingHouhsDialog.this.dismiss();
            }
        });

        getWindow().setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.visiting_hours_background));
    }

    private void initDescription() {
        Cursor cursor = null;
        try {
            // Only the row count of this cursor is used; its projected columns are not read here.
            cursor = getContext().getContentResolver()
                    .query(
                            DataProvider.STRINGS_URI,
                            DataProvider.STRINGS_PROJECTION,
                            SQLHelper.STRINGS_TABLE.getObjectId() + " = ? AND " +
                            SQLHelper.STRINGS_TABLE.getObjectType() + " = ?",
                            new String[]{workTimeId, String.valueOf(ObjectType.TYPE_WORK_TIME.getId())},
                            null
            );

            TextView info = (TextView) findViewById(R.id.info);

            // With no matching string rows, the info view is hidden, so no link to more details
            // appears.
            if (cursor.getCount() > 0) {
                info.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getContext(), TimeTableMoreInfoActivity.class);
                        intent.putExtra("more_info", workTimeId);
                        getContext().startActivity(intent);
                        dismiss();
                    }
                });
            } else {
                info.setVisibility(View.GONE);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void initWorkDays() {
        // Null until the query returns, so the finally block checks it before closing.
        Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(
                    DataProvider.WORK_DAY_URI,
                    new String[] {"day_name", "start", "end"},
                    SQLHelper.WORK_DAY.getWorkTimeId() + " = ?",
                    new String[] {workTimeId},
                    null
            );


            // Maps each day name to its list of (start, end) pairs, kept in cursor order within
            // each day.
            Map<String, ArrayList<Pair<String, String>>> map = new HashMap<String, ArrayList<Pair<String, String>>>();
            while (cursor.moveToNext()) {
                ArrayList<Pair<String, String>> day = map.get(cursor.getString(0));
                if (day == null) {
                    day = new ArrayList<Pair<String, String>>();
                }
                day.add(Pair.create(cursor.getString(1), cursor.getString(2)));
                // Putting the list back matters only the first time a day is seen, when day was
                // just created; later puts store the same list again.
                map.put(cursor.getString(0), day);
            }

            TableLayout table = (TableLayout) findViewById(R.id.visitingHoursTableView);

            // Rows are added in a fixed Monday-to-Sunday order, whatever order the cursor
            // returned. A day_name other than these seven lowercase English names is grouped but
            // never shown.
            if (map.containsKey("monday")) {
                table.addView(createRow(getContext(), "monday", map.get("monday")));
            }
            if (map.containsKey("tuesday")) {
                table.addView(createRow(getContext(), "tuesday", map.get("tuesday")));
            }
            if (map.containsKey("wednesday")) {
                table.addView(createRow(getContext(), "wednesday", map.get("wednesday")));
            }
            if (map.containsKey("thursday")) {
                table.addView(createRow(getContext(), "thursday", map.get("thursday")));
            }
            if (map.containsKey("friday")) {
                table.addView(createRow(getContext(), "friday", map.get("friday")));
            }
            if (map.containsKey("saturday")) {
                table.addView(createRow(getContext(), "saturday", map.get("saturday")));
            }
            if (map.containsKey("sunday")) {
                table.addView(createRow(getContext(), "sunday", map.get("sunday")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Ok button click handler.
     *
     * @param v view.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * Maps a stored lowercase day name to its localized string resource; any other value gives
     * null.
     */
    private String getDayName(Context context, String workDay) {
        if ("monday".equals(workDay)) return context.getResources().getString(R.string.monday);
        else if ("tuesday".equals(workDay)) return context.getResources().getString(R.string.tuesday);
        else if ("wednesday".equals(workDay)) return context.getResources().getString(R.string.wednesday);
        else if ("thursday".equals(workDay)) return context.getResources().getString(R.string.thursday);
        else if ("friday".equals(workDay)) return context.getResources().getString(R.string.friday);
        else if ("saturday".equals(workDay)) return context.getResources().getString(R.string.saturday);
        else if ("sunday".equals(workDay)) return context.getResources().getString(R.string.sunday);
        return null;
    }

    /**
     * Example: the pairs ("10:00","14:00") and ("15:00","18:00") give "10:00-14:00, 15:00-18:00";
     * the separator goes only between entries, never after the last.
     */
    private TableRow createRow(Context context, String workDay, ArrayList<Pair<String, String>> hours) {
        // No parent is passed here; the row is attached only when initWorkDays adds it to the
        // table.
        TableRow row = (TableRow) inflater.inflate(R.layout.visiting_hours_row, null);
        TextView dayTextView = (TextView) row.findViewById(R.id.day);
        dayTextView.setText(getDayName(context, workDay));

        TextView hoursTextView = (TextView) row.findViewById(R.id.hours);

        StringBuilder hoursStringBuilder = new StringBuilder();
        for (int i = 0; i < hours.size(); i++) {
            hoursStringBuilder.append(hours.get(i).first).append("-").append(hours.get(i).second);
            if (i < hours.size() - 1) {
                hoursStringBuilder.append(", ");
            }
        }
        hoursTextView.setText(hoursStringBuilder.toString());

        return row;
    }

}
