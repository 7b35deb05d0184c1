package it.brinotor.digitalSearch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.resources.R;

import java.util.Vector;

/**
 * List adapter for search results; for each row it builds a square icon of 36dp, so 72 pixels at
 * density 2.0, with the UGC status badge drawn on top.
 */
public class NewSearchAdapter extends BaseAdapter implements OnClickListener {
	private LayoutInflater mInflater;
	private Vector<SerializableSearch> peers;
	private Handler mHandler;
	private MoreInfoClicked mListener;
	private Bitmap mMarinaIcon, mLakeIcon, mTides, mCarrent;
	public static class ViewHolder {
		public TextView name;
		ImageView arrow;
		Bitmap bitmap;
		ImageView icon;
		public SerializableSearch peer;
	}

	public static interface MoreInfoClicked {
		public void peerCliked(int position);
	}

	public NewSearchAdapter(Context context,
			MoreInfoClicked listener) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		mInflater = LayoutInflater.from(context);
		// The Handler is tied to the thread that builds the adapter, and setPeers uses it to hand
		// new data to that thread.
		mHandler = new Handler();
		mListener = listener;
		mMarinaIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.marina);
		mLakeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.lakes);
		mTides  = BitmapFactory.decodeResource(context.getResources(), R.drawable.tiden);
		mCarrent = BitmapFactory.decodeResource(context.getResources(), R.drawable.carrent);
	}

	/**
	 * The number of items in the list is the number of peers, or 0 when
	 * there are none.
	 * 
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {
		if (peers == null || peers.size() == 0) {
			return 0;
		}
		return peers.size();
	}

	/**
	 * Returns the peer at the given position, or null when the position is
	 * out of range.
	 * 
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public Object getItem(int position) {
		// Throws if peers has not been set yet, since only getCount checks for null.
		if (position < 0 || position >= peers.size()) {
			return null;
		}
		return peers.elementAt(position);
	}

	/**
	 * Use the array index as a unique id.
	 * 
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		if (position < 0 || position >= peers.size()) {
			return -1;
		}
		return position;
	}

	
	private Rect bitmapRect;
	String name;
	boolean hasMoreDetails;
	/**
	 * Make a view to hold each row.
	 * 
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// A ViewHolder keeps references to children views to avoid unneccessary calls
		// to findViewById() on each row.
		View view = null;
		final SerializableSearch peer = (SerializableSearch) getItem(position);
		// Returning null would break the ListView, but with peers set getCount keeps positions in
		// range.
		if(peer==null) return null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.new_search_cell, null);

			// Creates a ViewHolder and store references to the children views
			// we want to bind data to.
			ViewHolder holder = new ViewHolder();
			
			holder.arrow = (ImageView) convertView.findViewById(R.id.moreInfo);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.arrow.setOnClickListener(this);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.bitmap = null;

			convertView.setTag(holder);
		}
		
		
		name = peer.getName();
		hasMoreDetails = peer.hasMoreDetails();
		
		// Bind the data efficiently with the holder.
		ViewHolder holder = (ViewHolder) convertView.getTag();
		Bitmap bitmap = null;
		boolean iconFromGeocore = false;
		String url = peer.getUrl(); 
		// A category icon from the result URL is used first; the peer's own icon is the fallback.
		if (url != null) {
			int icon = Utils.findIconIdForCat(peer.getCategoryID(), peer.getCategory(),
					Utils.getCodeFromURL(url));
			if(icon > 0)
				bitmap = BitmapFactory.decodeResource(convertView.getResources(), icon);
		}
		if(bitmap == null){
			iconFromGeocore = true;
			bitmap = peer.getIcon();
		}

		
		float density = convertView.getResources().getDisplayMetrics().density;
		float baseSize = 36*density;
		//Build unique Bitmap for each POIs:: 
		Bitmap builtBitmap = Bitmap.createBitmap((int)baseSize, (int)baseSize, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(builtBitmap);
		Paint p = new Paint();
		if(bitmap != null){
			int avaiableDensity = convertView.getResources().getDisplayMetrics().densityDpi;
			// Only the peer's own icon is set to screen density; resource icons are already
			// decoded for it.
			if(iconFromGeocore) bitmap.setDensity(avaiableDensity);
			bitmapRect = Utils.checkIconDimensionAndDrawBitmapInSquare(bitmap
					, (int)baseSize, c, density, avaiableDensity, true);
		}
		Bitmap ugcIcon = Utils.getBitmapForUGCInt(peer.getUgcStatus(), convertView.getContext());
		if(ugcIcon != null){
			// The badge goes at the top-right of the drawn icon, or at the top-right of the empty
			// square when there is no icon.
			if(bitmap != null)
				c.drawBitmap(ugcIcon, bitmapRect.right - ugcIcon.getWidth(),
					bitmapRect.top, p);
			else
				c.drawBitmap(ugcIcon, baseSize - ugcIcon.getWidth(), 0, p);
			// The badge is recycled once drawn, so getBitmapForUGCInt must return a fresh bitmap
			// on each call.
			ugcIcon.recycle();
		}
		
		holder.icon.setImageBitmap(builtBitmap);
		
		holder.name.setText(name);
		
		int visibility;
		if(!hasMoreDetails)
		{
			visibility = View.INVISIBLE;
		}
		else
		{
			visibility = View.VISIBLE;
		}
		holder.arrow.setVisibility(visibility);
		
		holder.peer = peer;
		// Row position is stored on the arrow so onClick can report which item's details were
		// asked for.
		holder.arrow.setTag(Integer.valueOf(position));
		view = convertView;
		return view;
	}
	
	public void setPeers(final Vector<SerializableSearch> peers) {
		// The swap and the notify are posted so the list sees new data only on the handler thread;
		// callers may pass a vector built on another thread.
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				NewSearchAdapter.this.peers = peers;
				notifyDataSetChanged();
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != R.id.moreInfo || mListener == null) {
			return;
		}
		Integer position = (Integer) v.getTag();
		mListener.peerCliked(position);
	}
}
