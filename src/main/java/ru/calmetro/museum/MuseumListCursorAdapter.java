/*
 * Binds the rows of a museum list to a database cursor. Each row shows a museum's name,
 * description, distance, a framed logo, a map link and a buy marker. newView inflates a row once
 * and caches its child views in a Holder stored as the view tag. bindView then reads the cursor's
 * current row by column position and fills those cached views, so it relies on each view it
 * receives having come from newView. The stub logo and the frame mask are loaded once in the
 * constructor and shared by every row's image drawable.
 */
package ru.calmetro.museum;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.calmetro.isaak.R;
import ru.calmetro.model.Image;
import ru.calmetro.provider.SQLHelper;
import ru.calmetro.utils.CustomImageDrawable;
import ru.calmetro.utils.Utils;

public class MuseumListCursorAdapter extends CursorAdapter {

    /**
     * Структура для оптимизации скорости рендеринга
     */
    public static class Holder {
        TextView museumName;
        TextView museumDescription;
        TextView museumDistance;
        ImageView imgIcon;
        View locationLayout;
        View buyIcon;
        String id;
    }

    /**
     * bindView reads the id, distance, latitude, longitude and URL at positions 0, 2, 3, 4 and 5,
     * so moving any of the first six names changes what each row shows.
     */
    public static final String[] MUSEUMS_PROJECTION = new String[]{
            SQLHelper.MUSEUMS_TABLE.getId(),
            "android_product_sku",
            "distance",
            "lat",
            "long",
            "URL",
            "exhibit_amount",
            "linkGuestcard",
            "linkShop",
            "linkTicket",
            "tours_amount",
            "workTimeId",
            "museum_cost",
            "object_amount",
            SQLHelper.MUSEUMS_TABLE.getHasMap(),
            "paymnet_card_allowed",
            "payment_promo_code_allowed"
    };

    private final Bitmap logoStubBitmap;
    private final Drawable mask;

    public MuseumListCursorAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, autoRequery);
        // Decoded once here rather than per row, because every CustomImageDrawable built in
        // bindView receives this same bitmap as its placeholder.
        logoStubBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.museums_list_logo_stub);
        mask = context.getResources().getDrawable(R.drawable.picture_frame);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.museums_list_screen_row, parent, false);
        Holder holder = new Holder();
        holder.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
        holder.museumName = (TextView) view.findViewById(R.id.museumName);
        holder.museumDescription = (TextView) view.findViewById(R.id.museumDescription);
        holder.museumDistance = (TextView) view.findViewById(R.id.museumDistance);
        holder.buyIcon = view.findViewById(R.id.pay_icon);
        holder.locationLayout = view.findViewById(R.id.museum_list_row_location);
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        // Columns 0 to 5 follow the order of MUSEUMS_PROJECTION; MuseumsListActivity's cursor
        // holds the name and the description at 6 and 7.
        String id = cursor.getString(0);

        // The tag is the Holder that newView attached, so bindView can fill the row without
        // searching for its child views again.
        final Holder holder = (Holder) view.getTag();

        double distance = cursor.getDouble(2);

        holder.id = id;
        holder.museumName.setText(cursor.getString(6));
        holder.museumDescription.setText(cursor.getString(7));
        // Distance text is set only for positive distances, and a reused row shows no other's.
        if (distance > 0) {
            holder.museumDistance.setText(Utils.formatDistance(context, distance));
        } else {
            holder.museumDistance.setText("");
        }

        // A recycled row already holds a CustomImageDrawable, so only its image is swapped to this
        // row's URL; a fresh row gets a new drawable built with the shared mask and stub.
        if (holder.imgIcon.getDrawable() != null &&
                holder.imgIcon.getDrawable() instanceof CustomImageDrawable) {

            ((CustomImageDrawable) holder.imgIcon.getDrawable()).changeImage(
                    new Image(cursor.getString(5), null)
            );
        } else {
            CustomImageDrawable drawable =
                    new CustomImageDrawable(
                            mask,
                            context,
                            new Image(cursor.getString(5), null),
                            logoStubBitmap);

            holder.imgIcon.setImageDrawable(drawable);
        }
        // One dip is converted to pixels for the screen density and applied on every side of the
        // icon.
        int padding = Utils.convertDipToPixels(context, 1);
        holder.imgIcon.setPadding(padding, padding, padding, padding);

        // Rows alternate by cursor position: positions 0, 2 and 4 get plain white, and positions
        // 1, 3 and 5 get the texture.
        if (cursor.getPosition() % 2 == 0) {
            view.setBackgroundColor(Color.WHITE);
        } else {
            view.setBackgroundResource(R.drawable.background_texture);
        }

        final String mLatitude = cursor.getString(3);
        final String mLongitude = cursor.getString(4);

        // Both coordinates are kept as strings and parsed only on tap. For example, "59.93" and
        // "30.31" become geo:59.93,30.31?q=59.93,30.31, which the view intent hands to an app that
        // handles geo URIs.
        if (mLatitude != null && mLongitude != null) {
            holder.locationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    double la = Double.valueOf(mLatitude);
                    double lo = Double.valueOf(mLongitude);

                    String uri = "geo:" + la + "," + lo
                            + "?q=" + la + "," + lo;
                    context.startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(uri)));
                }
            });
        } else {
            // Without coordinates, the location area is made unclickable, which also stops a
            // listener set during an earlier binding of this recycled view from firing.
            holder.locationLayout.setClickable(false);
        }

        // The pay icon shows when Utils reports this id as not purchased and is removed from the
        // layout otherwise, so a recycled row never keeps another museum's state.
        if (!Utils.isMuseumPurchased(id)) {
            holder.buyIcon.setVisibility(View.VISIBLE);
        } else {
            holder.buyIcon.setVisibility(View.GONE);
        }
    }

}
