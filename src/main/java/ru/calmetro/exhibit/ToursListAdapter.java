/*
 * Array adapter for tour rows that keeps a full copy of the items and a filtered subset.
 * ItemsFilter matches names case-insensitively against the full copy. publishResults swaps in the
 * result and refills the adapter's own items, so the inherited count always matches the list that
 * getView indexes. getView shows a tour image chosen by the item's id and tags the row with its
 * item for click handling.
 */
package ru.calmetro.exhibit;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.calmetro.exhibit.ExhibitListActivity.ExhibitSimpleInfoContainer;
import ru.calmetro.isaak.R;
import ru.calmetro.utils.Utils;

public class ToursListAdapter extends ArrayAdapter<ExhibitSimpleInfoContainer> {

    public static final String TAG = "MuseumsListAdapter";

    Context context;
    private int layoutResourceId;

    private static DecimalFormat df = new DecimalFormat("#.##");

    /**
     * The full list that every filter run starts from; sort keeps it in the same order as the
     * shown rows.
     */
    private final ArrayList<ExhibitListActivity.ExhibitSimpleInfoContainer> originalExhibits;
    /**
     * Rows currently shown: getView indexes into it by position, and publishResults replaces it
     * with a new list.
     */
    private ArrayList<ExhibitListActivity.ExhibitSimpleInfoContainer> filteredExhibits;
    private final Bitmap logoStubBitmap;
    private final NinePatchDrawable mask;

    private ItemsFilter filter = new ItemsFilter();

    public ToursListAdapter(final Context context, final int layoutResourceId,
            final List<ExhibitListActivity.ExhibitSimpleInfoContainer> exhibitsListOriginal) {
        super(context, layoutResourceId, exhibitsListOriginal);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        // Both lists start as separate copies of the given list.
        this.originalExhibits = new ArrayList<ExhibitListActivity.ExhibitSimpleInfoContainer>(exhibitsListOriginal);
        this.filteredExhibits = new ArrayList<ExhibitListActivity.ExhibitSimpleInfoContainer>(exhibitsListOriginal);

        logoStubBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.museums_list_logo_stub);
        mask = (NinePatchDrawable) context.getResources().getDrawable(R.drawable.picture_frame);

        // A null constraint keeps every item; the result is published later on the UI thread.
        filter.filter(null);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if(row == null) {
            // Requires the context to be an Activity, whose inflater is used for new rows.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
        }

        ImageView imgIcon = (ImageView)row.findViewById(R.id.imgIcon);

        ExhibitSimpleInfoContainer exhibitSimpleInfoContainer = filteredExhibits.get(position);

        // The row image depends only on the item's id, through Utils.getTourImageResId.
        int imageId = Utils.getTourImageResId(exhibitSimpleInfoContainer.getId());

        imgIcon.setImageDrawable(getContext().getResources().getDrawable(imageId));

        // Row clicks in ToursListActivity read the item back from this tag.
        row.setTag(exhibitSimpleInfoContainer);
        return row;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public void sort(Comparator<? super ExhibitSimpleInfoContainer> comparator) {
        // The copy that filter passes start from, the shown rows and the adapter's own items all
        // take the order.
        Collections.sort(originalExhibits, comparator);
        Collections.sort(filteredExhibits, comparator);
        super.sort(comparator);
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    /**
     * Returns the filtered list itself; the next filter run assigns a new list, so a reference
     * kept from an earlier call no longer follows the shown rows.
     */
    public List<ExhibitSimpleInfoContainer> getExhibitsList() {
        return filteredExhibits;
    }

    private class ItemsFilter extends Filter {

        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            String constStr = null;
            // A null or empty constraint means no filtering; otherwise it is lower-cased once for
            // the contains test, so "Tour" becomes "tour" and matches a name such as "Night tour".
            if(constraint != null && constraint.length() > 0) {
                constStr = constraint.toString().toLowerCase();
            }
            ArrayList<ExhibitListActivity.ExhibitSimpleInfoContainer> filteredItems = new ArrayList<ExhibitListActivity.ExhibitSimpleInfoContainer>();

            for(ExhibitSimpleInfoContainer museum : originalExhibits) {
                if(constStr != null) {
                    String museumName = museum.getName();
                    if(!museumName.toLowerCase().contains(constStr)) {
                        continue;
                    }
                }
                filteredItems.add(museum);
            }

            FilterResults result = new FilterResults();
            result.values = filteredItems;
            result.count = filteredItems.size();
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {

            filteredExhibits = (ArrayList<ExhibitListActivity.ExhibitSimpleInfoContainer>) results.values;
            // Clearing and re-adding keeps the ArrayAdapter's items, and so getCount, equal to
            // filteredExhibits.
            clear();
            for(ExhibitListActivity.ExhibitSimpleInfoContainer museum : filteredExhibits) {
                add(museum);
            }
            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }
    }

}
