/*
 * Binds a list of hour strings to rows of a given layout whose root is a TextView. Recycled rows
 * are reused through a holder stored in each row's tag.
 */
package ru.calmetro.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class VisitingHoursListAdapter extends ArrayAdapter<String> {

    /**
     * Caches the row's text view so a recycled row needs no cast or lookup.
     */
    static class HourHolder {
        TextView visitingHour;
    }

    private int layoutResourceId;
    private List<String> hours;

    public VisitingHoursListAdapter(Context context, int layoutResourceId, List<String> hours) {
        super(context, layoutResourceId, hours);
        this.layoutResourceId = layoutResourceId;
        this.hours = hours;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        HourHolder holder = null;

        if (row == null) {
            // The adapter's context must be an Activity; any other Context fails this cast.
            LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new HourHolder();
            // As for any ArrayAdapter given only a layout, the row is the text view.
            holder.visitingHour = (TextView) row;

            row.setTag(holder);

        } else {
            holder = (HourHolder)row.getTag();
        }
        final String hour = hours.get(position);

        holder.visitingHour.setText(hour);
        // Rows are made non-clickable each time they are bound, including recycled ones.
        row.setClickable(false);

        return row;
    }
}
