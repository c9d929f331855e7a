/*
 * Binds exhibit cursor rows to gallery cells. newView builds each cell once, keeping its views in
 * a Holder tag. It sizes the image from the screen width and the cell from the image plus a text
 * row. bindView reads the id and free flag from the cursor, then looks up the name and preview URL
 * in maps supplied at construction.
 */
package ru.calmetro.exhibit;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import ru.calmetro.isaak.R;
import ru.calmetro.model.Image;
import ru.calmetro.utils.CustomImageDrawable;
import ru.calmetro.utils.Utils;

public class ExhibitsGalleryAdapter extends CursorAdapter {

	private static final String TAG = "ExhibitsGalleryAdapter";
	private Map<String, String> namesMap;
	private Map<String, String> imagesMap;
	private final DisplayMetrics metrics;
	private final Bitmap logoStubBitmap;
	private final NinePatchDrawable mask;
	private final String museumId;

	/**
	 * Stored as the cell's tag in newView, so bindView reaches the views without findViewById and
	 * keeps the row's id and free flag.
	 */
	public static class Holder {
		public String id;
		public ImageView imageView;
		public TextView exhibitName;
		public View isBought;
		public boolean isFree;
	}

	public ExhibitsGalleryAdapter( Context context, Cursor c, Map<String, String> names, Map<String, String> imagesMap, String museudId ) {
		super( context, c, true );
		this.namesMap = names;
		this.imagesMap = imagesMap;
		logoStubBitmap = BitmapFactory.decodeResource( context.getResources(),
				R.drawable.exhibit_stub );
		mask = (NinePatchDrawable) context.getResources().getDrawable(
				R.drawable.picture_frame );
		this.museumId = museudId;
		metrics = context.getResources().getDisplayMetrics();
	}

	@Override
	public View newView(
			Context context, Cursor cursor, ViewGroup parent ) {
		LayoutInflater inflater = LayoutInflater.from( context );
		Holder h = new Holder();
		View v = inflater.inflate( R.layout.gallery_item,
				parent, false );
		v.setTag( h );
		h.imageView = (ImageView) v.findViewById( R.id.gallery_item_img );
		// The drawable starts with no image, so bindView can retarget it with changeImage.
		h.imageView.setImageDrawable( new CustomImageDrawable( mask, context, null, logoStubBitmap ) );

		// On a 1080-pixel-wide screen, the image is 1080 / 3 - 10 = 350 pixels wide, and its
		// height is 350 / 1.44 = 243 after truncation.
		int screenWidth = metrics.widthPixels;
		int imageWidth = screenWidth / 3 - 10;
		int imageHeight = (int) ( imageWidth / 1.44f );

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
				imageHeight );
		h.imageView.setLayoutParams( params );
		h.exhibitName = (TextView) v.findViewById( R.id.gallery_item_text );
		h.isBought = v.findViewById( R.id.isBought );
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) context.getResources()
						.getDimension( R.dimen.custom_gallery_text_size ) );
		h.exhibitName.setLayoutParams( textParams );
		// Cell height is the image height plus the text row's dimension, truncated to whole
		// pixels.
		float layoutH = ( imageHeight + context.getResources()
				.getDimension( R.dimen.custom_gallery_text_size ) );
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
				(int) layoutH );

		v.setLayoutParams( layoutParams );
		return v;
	}

	@Override
	public void bindView(
			View view, Context context, Cursor cursor ) {
		Holder h = (Holder) view.getTag();
		// Column 0 is read as the exhibit id and column 1 as the free flag, both by position in
		// the cursor.
		h.id = cursor.getString( 0 );
		h.isFree = cursor.getInt( 1 ) > 0;
		// Retargets the existing drawable when the cell already has one, instead of allocating a
		// new drawable per bind.
		if( h.imageView.getDrawable() != null && h.imageView.getDrawable() instanceof CustomImageDrawable ) {
			((CustomImageDrawable) h.imageView.getDrawable()).changeImage( new Image(
					imagesMap.get( h.id ), null ) );
		} else {
			CustomImageDrawable drawable = new CustomImageDrawable( mask,
					context,
					new Image( imagesMap.get( h.id ), null ), logoStubBitmap );
			h.imageView.setImageDrawable( drawable );
		}
		h.exhibitName.setText( namesMap.get( h.id ) );
		if( Utils.isExhibitPurchased( h.id, museumId, h.isFree ) ) {
			h.isBought.setVisibility( View.GONE );
		} else {
			h.isBought.setVisibility( View.VISIBLE );
		}
	}
}
