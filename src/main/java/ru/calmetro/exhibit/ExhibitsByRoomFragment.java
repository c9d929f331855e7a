/*
 * Shows a museum's exhibits in a sticky-header grid, grouped by room and optionally filtered by a
 * search query. onAttach starts the room-relations loader. When it finishes, the loader callback
 * builds roomsInfo and starts the exhibit loader, but only if any relations came back. The exhibit
 * load reads the rows, filters them, and hands them to initValues, which fills rooms, exhibits and
 * exhibitsToRoomsMap. onValuesInited then builds the adapter over that shared state. onViewCreated
 * must have run by then, because onValuesInited uses the grid, the saved bundle and the query it
 * stores.
 */
package ru.calmetro.exhibit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.calmetro.App;
import ru.calmetro.Settings;
import ru.calmetro.exhibit.ExhibitListActivity.ExhibitSimpleInfoContainer;
import ru.calmetro.isaak.R;
import ru.calmetro.model.ExhibitType;
import ru.calmetro.model.Image;
import ru.calmetro.provider.DataProvider;
import ru.calmetro.provider.SQLHelper;
import ru.calmetro.utils.CustomImageDrawable;
import ru.calmetro.utils.Mapper;
import ru.calmetro.utils.Utils;

/**
 * Shows the museum's exhibits in a grid, grouped under sticky headers by the
 * room they belong to.
 */
public class ExhibitsByRoomFragment extends Fragment implements
        AdapterView.OnItemClickListener,
        StickyGridHeadersGridView.OnHeaderClickListener,
        StickyGridHeadersGridView.OnHeaderLongClickListener,
        FilterFragment {

	/**
	 * Grid position to scroll to when the adapter is installed; it stays 0 unless a saved bundle
	 * supplies a value.
	 */
	private int mFirstVisible;

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;
	/**
	 * Checked grid position, or INVALID_POSITION when none is checked; it is written to the saved
	 * state only when it is set.
	 */
	private int mActivatedPosition = AdapterView.INVALID_POSITION;

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(
				ExhibitSimpleInfoContainer exhibit );
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected( ExhibitSimpleInfoContainer exhibit ) {
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ExhibitsByRoomFragment() {

	}

	/**
	 * Decodes the stub bitmap and frame once per attach, so every grid cell shares them.
	 * restartLoader is used rather than initLoader, so each attach reloads the room relations
	 * instead of reusing a cached cursor.
	 */
	@Override
	public void onAttach( Activity activity ) {
		super.onAttach( activity );
		this.logoStubBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.exhibit_stub );
		this.mask = (NinePatchDrawable) activity.getResources().getDrawable(
				R.drawable.picture_frame );
		if ( !(activity instanceof Callbacks) ) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks." );
		}
		// The museum id feeds the exhibit query's selection arguments; that query only starts
		// after the relations load, so the id is set by then.
		museumId = getActivity().getIntent().getStringExtra( "museum" );
		( (FragmentActivity) activity ).getSupportLoaderManager()
				.restartLoader( ROOMS_INFO_LOADER, null, loader );
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState ) {
		View rootView = inflater.inflate(
				R.layout.fragment_item_grid, container, false );
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Swaps in the no-op callbacks, so a click that arrives after detach does not reach the
		// departed activity.
		mCallbacks = sDummyCallbacks;
	}

	private static final String KEY_LIST_POSITION = "key_list_position";
	/**
	 * Rooms sorted by name; a room's index in this list serves as its header id.
	 */
	private List<ExhibitSimpleInfoContainer> rooms;
	/**
	 * Room id mapped to the ids of its child exhibits, built from the parent/child rows.
	 */
	private Map<String, Set<String>> roomsInfo;
	/**
	 * Exhibit id mapped to its room container; when an id is a child of two rooms, the room later
	 * in the loaded list overwrites the earlier one.
	 */
	private Map<String, ExhibitSimpleInfoContainer> exhibitsToRoomsMap;
	private static final int EXHIBITS_LOADER = 4;
	private static final int ROOMS_INFO_LOADER = 5;
	
	private GridView mGridView;
	private Bitmap logoStubBitmap;
	private ExhibitStickyGridSimpleArrayAdapter adapter;
	private NinePatchDrawable mask;
	private String museumId;
	private Settings settings;
	
	@Override
	public void onHeaderClick(
			AdapterView<?> parent,
			View view,
			long headerId ) {
	}

	@Override
	public boolean onHeaderLongClick(
			AdapterView<?> parent,
			View view,
			long headerId ) {
		return true;
	}

	@Override
	public void onItemClick(
			AdapterView<?> parent,
			View view,
			int position, long id ) {
		// Position indexes the same exhibits list the adapter was built over.
		mCallbacks.onItemSelected( exhibits.get( position ) );
	}

	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		if ( mActivatedPosition != AdapterView.INVALID_POSITION ) {
			outState.putInt( STATE_ACTIVATED_POSITION, mActivatedPosition );
		}
		if ( mGridView != null ) {
			// Only the first visible position is stored; onValuesInited scrolls back to it once
			// data has loaded.
			outState.putInt( KEY_LIST_POSITION, mGridView.getFirstVisiblePosition() );
		}
	}

	private String constStr;
	
	private List<ExhibitSimpleInfoContainer> exhibits = new ArrayList<ExhibitSimpleInfoContainer>();
	/**
	 * Kept until data arrives, because scroll and selection can only be restored after the adapter
	 * exists.
	 */
	Bundle savedInstanceState = null;


	@Override
	public void onViewCreated(
			View view, Bundle savedInstanceState ) {
		super.onViewCreated( view, savedInstanceState );
		mGridView = (StickyGridHeadersGridView) view.findViewById( R.id.asset_grid );
		mGridView.setOnItemClickListener( this );
		this.savedInstanceState = savedInstanceState;
		// Optional search text from the intent; an empty or absent value disables name filtering.
		constStr = getActivity().getIntent().getStringExtra( "query" );
	}

	/**
	 * Builds a fresh adapter on every exhibit load. With no saved bundle, mFirstVisible keeps its
	 * previous value, which is 0 on a first load.
	 */
	public void onValuesInited() {
		adapter =
				new ExhibitStickyGridSimpleArrayAdapter( getActivity().getApplicationContext(),
						exhibits,
						R.layout.header,
						R.layout.exhibit_list_screen_row );
		mGridView.setAdapter( adapter );
		if ( savedInstanceState != null ) {
			mFirstVisible = savedInstanceState.getInt( KEY_LIST_POSITION );
		}
		mGridView.setSelection( mFirstVisible );
		if ( savedInstanceState != null && savedInstanceState.containsKey( STATE_ACTIVATED_POSITION ) ) {
			setActivatedPosition( savedInstanceState.getInt( STATE_ACTIVATED_POSITION ) );
		}
		((StickyGridHeadersGridView) mGridView).setOnHeaderClickListener( this );
		((StickyGridHeadersGridView) mGridView).setOnHeaderLongClickListener( this );
		setHasOptionsMenu( false );
		adapter.notifyDataSetChanged();
	}

	/**
	 * Splits the loaded rows into rooms, meaning ids that are keys of roomsInfo, and everything
	 * else. It maps each child id to its room, then drops exhibits without a room. For example,
	 * with rows A (a room with children {x, y}), x, y and z, rooms becomes [A] and exhibits
	 * becomes [x, y]. z is removed.
	 */
	private void initValues( List<ExhibitSimpleInfoContainer> allExhibits ) {
		this.rooms = new ArrayList<ExhibitSimpleInfoContainer>();
		this.exhibits = new ArrayList<ExhibitSimpleInfoContainer>();
		this.exhibitsToRoomsMap = new HashMap<String, ExhibitSimpleInfoContainer>();
		for ( ExhibitSimpleInfoContainer object : allExhibits ) {
			if ( roomsInfo.containsKey( object.getId() ) ) {
				rooms.add( object );
				Set<String> children = roomsInfo.get( object.getId() );
				for( String id : children ) {
					exhibitsToRoomsMap.put( id, object );
				}
			} else {
				exhibits.add( object );
			}
		}
		// Sorting rooms by name fixes the header order and the ids returned by getHeaderId.
		Collections.sort( rooms, new Comparator<ExhibitSimpleInfoContainer>() {

			@Override
			public int compare( ExhibitSimpleInfoContainer lhs, ExhibitSimpleInfoContainer rhs ) {
				return lhs.getName().compareTo( rhs.getName() );
			}
		} );
		// This pass must run before the sort below, whose comparator dereferences the room of
		// every exhibit.
		Iterator<ExhibitSimpleInfoContainer> iterator = exhibits.iterator();
		while ( iterator.hasNext() ) {
			ExhibitSimpleInfoContainer object = iterator.next();
			if( !exhibitsToRoomsMap.containsKey( object.getId() ) ) {
				Log.i( "FRAGMENT", "Remove " + object.getName() + " " + object.getId() );
				iterator.remove();
			}
		}
		// Orders by room name, then by exhibit name, so each room's exhibits are contiguous, as
		// sticky headers need.
		Collections.sort( exhibits, new Comparator<ExhibitSimpleInfoContainer>() {

			@Override
			public int compare( ExhibitSimpleInfoContainer lhs, ExhibitSimpleInfoContainer rhs ) {
				String lRoom = exhibitsToRoomsMap.get( lhs.getId() ).getName();
				String rRoom = exhibitsToRoomsMap.get( rhs.getId() ).getName();
				int categoriesCompare = lRoom.compareTo( rRoom );
				if( categoriesCompare == 0 ) {
					categoriesCompare = lhs.getName().compareTo( rhs.getName() );
				}
				return categoriesCompare;
			}
		} );
		// Collects the preview URLs of the exhibits that remain, in grid order.
		List<String> urls = Utils.map( exhibits, new Mapper<ExhibitSimpleInfoContainer, String>() {
			
			@Override
			public String map( ExhibitSimpleInfoContainer exhibitSimpleInfoContainer ) {
				return exhibitSimpleInfoContainer.getPreviewUrl();
			}
		} );
		Utils.checkContentExists( getActivity(), urls );
		// A download is requested only when the URL list is non-empty after the existence check.
		if( urls.size() > 0 ) {
			App.getInstance().getLoader().loadContent( urls, true, 0 );
		}
	}

	/**
	 * On API levels below Honeycomb this does nothing, since setChoiceMode is not called there.
	 */
	@TargetApi( Build.VERSION_CODES.HONEYCOMB )
	public void setActivateOnItemClick( boolean activateOnItemClick ) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
			mGridView.setChoiceMode(
					activateOnItemClick ? AbsListView.CHOICE_MODE_SINGLE
							: AbsListView.CHOICE_MODE_NONE );
		}
	}

	@SuppressLint( "NewApi" )
	private void setActivatedPosition( int position ) {
		if ( position == AdapterView.INVALID_POSITION ) {
			mGridView.setItemChecked(
					mActivatedPosition,
					false );
		} else {
			mGridView.setItemChecked(
					position, true );
		}
		mActivatedPosition = position;
	}

	@Override
	public void notifyDataSetChanged() {
		// The adapter is created in onValuesInited, so this relies on the exhibit data having
		// loaded.
		adapter.notifyDataSetChanged();
	}
	
	private final class ExhibitStickyGridSimpleArrayAdapter extends
			StickyGridHeadersSimpleArrayAdapter<ExhibitSimpleInfoContainer> {

		private ExhibitStickyGridSimpleArrayAdapter( Context context, List<ExhibitSimpleInfoContainer> items, int headerResId,
				int itemResId ) {
			super( context, items, headerResId, itemResId );
		}

		@Override
		public long getHeaderId( int position ) {
			// Returns the room's index in the name-sorted rooms list. For example, with rooms
			// [Hall, Nave], an exhibit under Nave gets header id 1. Adjacent exhibits of the same
			// room therefore share an id.
			ExhibitSimpleInfoContainer item = getItem( position );
			ExhibitSimpleInfoContainer room = exhibitsToRoomsMap.get( item.getId() );
			return rooms.indexOf( room ) ;
		}

		@Override
		public View getHeaderView( int position, View convertView,
				ViewGroup parent ) {
			// Reuses the header view and HeaderViewHolder tag created by the superclass, replacing
			// only the text with the room name.
			View headerView = super.getHeaderView( position, convertView, parent );
			HeaderViewHolder holder = (HeaderViewHolder) headerView.getTag();
			ExhibitSimpleInfoContainer item = getItem( position );
			ExhibitSimpleInfoContainer room = exhibitsToRoomsMap.get( item.getId() );
			holder.textView.setText( room.getName() );
			return headerView;
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			// Reused cells keep their CustomImageDrawable, which changeImage retargets rather than
			// replacing it with a new drawable per bind.
			if ( convertView == null ) {
				convertView = getActivity().getLayoutInflater().inflate(
						R.layout.gallery_item, parent, false );
			}
			TextView exhibitName = (TextView) convertView.findViewById( R.id.gallery_item_text );
			ImageView imgIcon = (ImageView) convertView.findViewById( R.id.gallery_item_img );
			View isBought = convertView.findViewById( R.id.isBought );
			final ExhibitSimpleInfoContainer exhibit = exhibits.get( position );
			if( imgIcon.getDrawable() != null && imgIcon.getDrawable() instanceof CustomImageDrawable ) {
				((CustomImageDrawable) imgIcon.getDrawable()).changeImage( new Image(
						exhibit.getPreviewUrl(), null ) );
			} else {
				CustomImageDrawable drawable = new CustomImageDrawable( mask,
						convertView.getContext(),
						new Image( exhibit.getPreviewUrl(), null ), logoStubBitmap );
				imgIcon.setImageDrawable( drawable );
			}
			// The badge is hidden when Utils.isExhibitPurchased reports true for the exhibit's id,
			// museum and free flag.
			if( Utils.isExhibitPurchased( exhibit.getId(), exhibit.getMuseumId(), exhibit.isFree() ) ) {
				isBought.setVisibility( View.GONE );
			} else {
				isBought.setVisibility( View.VISIBLE );
			}
			String name = exhibits.get( position ).getName();
			exhibitName.setText( name );
			return convertView;
		}
	}
	
	/**
	 * Loads the room-to-exhibit relations first, then the exhibits and rooms
	 * themselves.
	 */
	private class LoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {
		/**
		 * EXHIBITS_LOADER selects this museum's visible rows of exhibit or room type.
		 * ROOMS_INFO_LOADER selects parent/child pairs whose parent is a room. Any other id yields
		 * null.
		 */
		@Override
		public Loader<Cursor> onCreateLoader(
				int id,
				Bundle args ) {
			Loader<Cursor> loader = null;
			switch ( id ) {
				case EXHIBITS_LOADER: {
					loader = new CursorLoader( getActivity(), DataProvider.EXHIBIT_URI,
							DataProvider.EXHIBITS_PROJECTION,
							SQLHelper.EXHIBITS_TABLE.getMuseumId() + " = ? AND (" + SQLHelper.EXHIBITS_TABLE.getType() + " = ? OR "
									+ SQLHelper.EXHIBITS_TABLE.getType() + " = ? ) AND " + SQLHelper.EXHIBITS_TABLE.getIsVisible() + " > 0",
							new String[] { museumId,
									String.valueOf( ExhibitType.TYPE_EXHIBIT.getId() ),
									String.valueOf( ExhibitType.TYPE_ROOM.getId() ) }, null );
					break;
				}
				case ROOMS_INFO_LOADER: {
					loader = new CursorLoader( getActivity(),
							DataProvider.EXHIBIT_PARENT_URI,
							new String[] { "parent", "child" }, "parentType = ?",
							new String[] { String.valueOf( ExhibitType.TYPE_ROOM
									.getId() ) }, null );
					break;

				}
			}
			return loader;
		}

		@Override
		public void onLoadFinished(
				Loader<Cursor> loader,
				Cursor data ) {
			List<String> ids;
			switch ( loader.getId() ) {
				case EXHIBITS_LOADER: {
					List<ExhibitSimpleInfoContainer> exhibitSimpleInfoContainers = new ArrayList<ExhibitSimpleInfoContainer>();

					ids = new ArrayList<String>();
					// Columns are read by index, so these reads depend on the column order of
					// EXHIBITS_PROJECTION.
					while ( data.moveToNext() ) {
						ids.add( data.getString( 0 ) );
						exhibitSimpleInfoContainers.add( new ExhibitSimpleInfoContainer( data.getString( 0 ),
								data.getInt( 3 ) > 0, data.getInt( 12 ) > 0, data.getString( 5 ) ) );
					}
					// Names and image URLs are fetched in bulk for all collected ids, then
					// attached to the containers.
					Map<String, String> exhibitsNamesMap = Utils.initExhibitNames(
							getActivity(),
							ids );
					Map<String, String> exhibitsImagesMap = Utils.initExhibitImages(
							getActivity(),
							ids );
					for( ExhibitSimpleInfoContainer  container : exhibitSimpleInfoContainers ) {
						container.setName( exhibitsNamesMap.get( container.getId() ) );
						container.setUrl( exhibitsImagesMap.get( container.getId() ) );
					}
					// Case-insensitive substring match on the name. Rooms are exempt, so matching
					// exhibits still find their room header; for example, the query Icon keeps an
					// exhibit named "icon of saints".
					if ( !TextUtils.isEmpty( constStr ) ) {
						String contr = constStr.toLowerCase();
						Iterator<ExhibitSimpleInfoContainer> iterator = exhibitSimpleInfoContainers.iterator();
						while ( iterator.hasNext() ) {
							ExhibitSimpleInfoContainer container = iterator.next();
							if( !roomsInfo.containsKey( container.getId() ) ) {
								if( !container.getName().toLowerCase().contains( contr ) ) {
									iterator.remove();
								}
							}
						}
					}
					initValues( exhibitSimpleInfoContainers );
					onValuesInited();
					break;
				}
				case ROOMS_INFO_LOADER: {
					// Rebuilt from scratch on each load. Rows (R1, a), (R1, b) and (R2, c) give
					// {R1: {a, b}, R2: {c}}, and a repeated pair collapses in the set.
					roomsInfo = new HashMap<String, Set<String>>();
					while ( data.moveToNext() ) {
						String roomId = data.getString( 0 );
						Set<String> children = roomsInfo.get( roomId );
						if( children == null ) {
							children = new HashSet<String>();
						}
						children.add( data.getString( 1 ) );
						roomsInfo.put( roomId, children );
					}
					// The exhibit loader starts only here, which guarantees roomsInfo is non-null
					// when exhibit rows are filtered and split. With no relation rows, the grid is
					// never populated.
					if ( data.getCount() > 0 ) {
						getActivity().getSupportLoaderManager().restartLoader( EXHIBITS_LOADER, null, this );
					}
					break;
				}
			}
		}

		@Override
		public void onLoaderReset( Loader<Cursor> loader ) {

		}
	}

	/**
	 * Field initializers run before the constructor body, so this callback already exists when
	 * onAttach passes it to restartLoader.
	 */
	private LoaderCallback loader = new LoaderCallback();
}
