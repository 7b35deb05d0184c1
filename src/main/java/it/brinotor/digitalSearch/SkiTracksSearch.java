/*
 * Lists the stored tracks, newest first, and hands the chosen track's database id back to the
 * caller. Each resume binds the track service, and the list is built only in onServiceConnected.
 * That method shows a header for the track being recorded, drops that track from the list, and
 * builds a flat adapter plus day and month grouped adapters that a segment control switches
 * between. onPause unbinds the service, and a delete through the parent's button reloads the
 * grouped adapters.
 */
package it.brinotor.digitalSearch;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.brinotor.quickInfo.TrackDetailsActivity;
import it.brinotor.common.GeoItems;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.resources.R;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.TrackService;
import it.brinotor.widgets.SegmentController;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class SkiTracksSearch extends FavouriteSearch implements ServiceConnection
{

	/**
	 * Created only in onServiceConnected, and only when the layout has the sort controller;
	 * otherwise these stay null, which onClick checks for.
	 */
	private GroupedTracksAdapter dayAdapter;
	private GroupedTracksAdapter monthAdapter;
	/**
	 * Taken from the binder on each connection; nothing clears it on disconnect.
	 */
	private TrackService mTrackService;
	private Intent trackService;
	/**
	 * Holds the trackName view inside the header row, not the row itself, because addHeaderView
	 * returns that child.
	 */
	private View headerView;
	/**
	 * Set to true when the current-track header is shown and false when it is hidden.
	 */
	private boolean hasHeaderView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Built once and reused for every bindService call in onResume.
		trackService = new Intent(getApplicationContext(), TrackService.class);
		hasHeaderView = false;
		// The header row is attached to the list only once; onServiceConnected just toggles the
		// visibility of its name view.
		headerView = addHeaderView();
		
	}

	@Override
	public void onResume()
	{
		super.realOnResume();
		hideDelButton();
		// The list is filled once the track service is connected
		if(!getApplicationContext().bindService(trackService, this, Context.BIND_AUTO_CREATE))
		{
		}

	}

	/**
	 * Maps the checked segment id to one of the three adapters; an unknown id leaves the current
	 * adapter in place.
	 */
	private void setAdapterForId(int checkedId)
	{
		switch (checkedId)
		{
		case R.id.listSort:
			setListAdapter(adapter);
			break;
		case R.id.daySort:
			setListAdapter(dayAdapter);
			break;
		case R.id.monthSort:
			setListAdapter(monthAdapter);
			break;
		}
	}
	
	protected int getTitleID()
	{
		return R.string.tracks;
	}

	protected int getBackButtonLabelID()
	{
		return R.string.back;
	}

	protected int getLayout()
	{
		return super.getLayout();
	}

	@Override
	protected Vector<GeoItems> getObjects() {
		// Default path used by onServiceConnected: shows the no-results alert, which closes the
		// screen, when nothing is found.
		return getObjects(true);
	}

	/*
	 * Loads the stored tracks, newest first; when none are found and showAlert
	 * is set, an alert is shown that closes the activity.
	 */
	protected Vector<GeoItems> getObjects(boolean showAlert)
	{
		String[] columns =
		{ "ICON_NAME", "SUB_TYPE", "TYPE", "_id", "NAME", "X",
				"Y", "EXTENDED_INFOS", "UUID", "MOD_DATE" };
		Uri myUri = Uri.parse("content://it.brinotor.singleAppEuropeHD.GeoItemsContentProvider");
		Vector<GeoItems> v = new Vector<GeoItems>();
		// The selection keeps only rows whose TYPE column equals 3.
		Cursor cur = getContentResolver().query(myUri, columns, "TYPE=3", null, null);

		if (cur.moveToFirst())
		{
			do
			{

				TrackItem ic = Utils.buildTrackFromCursor(cur, this);
				// In a do-while, continue jumps to the moveToNext() condition, so skipped rows
				// still advance the cursor. Skipped rows are temp tracks and tracks with a zero
				// start time.
				if(ic.getStartTime() == 0 || ic.temp)
					continue;
				v.add(ic);

			}
			while (cur.moveToNext());

		}
		if(v.size() == 0)
		{
			// With showAlert false, as in the delete refresh, an empty result just comes back
			// empty and onClick closes the screen itself.
			if(showAlert)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
	
				alert.setTitle(getString(R.string.search));
				alert.setMessage(getString(R.string.alert_no_res_found));
				// OK cancels the dialog, which also fires the cancel listener, so both paths close
				// the activity.
				alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						SkiTracksSearch.this.finish();
					}
				});
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						SkiTracksSearch.this.finish();
					}
				});
				alert.show();
			}
		}
		else
		{
			// Negates the ascending comparison so the newest start time comes first; for example,
			// start times 100 and 200 compare to -1, which is negated to 1, so 200 sorts ahead of
			// 100.
			Collections.sort(v, new Comparator<GeoItems>(){
				public int compare(GeoItems first, GeoItems second) {
					return -(Long.valueOf(((TrackItem)first).getStartTime()).compareTo(Long.valueOf(((TrackItem)second).getStartTime())) );
				}
			});
		}
		// Reached on both the empty and non-empty paths, so the cursor is always closed before
		// returning.
		cur.close();
		return v;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Reads from the adapter currently shown, with the position offset for the header row.
		Object item = l.getItemAtPosition(position);
		// The header row was added without data, so getItemAtPosition gives null there and the
		// click is ignored.
		if(!(item instanceof TrackItem))
			return;
		TrackItem tmp = (TrackItem) item;
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt("ID", tmp.dbId);

		i.putExtras(b);
		// Returns the track's database id under key ID with result code 7, then closes.
		setResult(7, i);
		finish();

	}

	public void onClick(View v)
	{
		super.onClick(v);
		if(v.getId() == R.id.deleteFavoritesButton){
			 // Reloads silently after the parent has handled the delete. Both grouped adapters are
			 // refilled from the same vector: true for day grouping, false for month.
			 Vector<GeoItems> obj = getObjects(false);
			 if(dayAdapter != null && monthAdapter != null)
			 {
				 dayAdapter.updateItem(obj,true);
				 dayAdapter.notifyDataSetChanged();
				 monthAdapter.updateItem(obj, false);
				 monthAdapter.notifyDataSetChanged();
			 }
			 if(obj.isEmpty())
				 finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 6)
		{
			// TRACKMODIFIED means an item was edited and is swapped into the list; TRACKDELETED closes this
			// screen as well.
			if (resultCode == TrackDetailsActivity.TRACKMODIFIED)
			{
				// The edited item's id comes back under markerId and is rebuilt from storage
				// before replacing the old entry.
				int id = data.getExtras().getInt("markerId");
				GeoItems i = Utils.buildGenericItemFromId(this, id);
				adapter.substituteItem(i);
				adapter.notifyDataSetChanged();
			}
			if (resultCode == TrackDetailsActivity.TRACKDELETED){
				finish();
			}
		}
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// unbindService throws if this connection is not bound, for example when bindService
		// failed in onResume, so the error is caught and only printed.
		try
		{
			getApplicationContext().unbindService(this);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		mTrackService = ((TrackService.TrackServiceBinder) service).getService();
		SkiTrack currentTrack = mTrackService.getSkiTrack();
		// Loaded with the alert enabled, so an empty store closes the screen even while the
		// service is connected.
		Vector<GeoItems> items = getObjects();
		
		if(currentTrack != null)
		{
			headerView.setVisibility(View.VISIBLE);
			hasHeaderView = true;
			
			TrackItem toRem = null;
			// A recording track that already has a database id (dbId > 0) would also be in the
			// stored list. It is removed so it appears only through the header; if several entries
			// match, the last one is removed.
			if(currentTrack.getTrack().dbId > 0)
			{
				for(int i=0;i<items.size();i++)
				{
					if(items.get(i).dbId == currentTrack.getTrack().dbId)
						toRem = (TrackItem)items.get(i);
				}			
				if(toRem != null) items.remove(toRem);
			}
		}
		else
		{
			headerView.setVisibility(View.GONE);
			hasHeaderView = false;
		}
		// The selection is cleared because the adapter, and the positions it refers to, are
		// rebuilt below.
		if(checkedItems!=null)
			checkedItems.removeAllElements();
		// The scale is passed only when the parent has one.
		if(scale != null)
			adapter = new SkiTracksAdapter(items,this, this, scale);
		else
			adapter = new SkiTracksAdapter(items,this, this);
		SegmentController seg = (SegmentController) findViewById(R.id.sortController);
		setListAdapter(adapter);
		// Grouped adapters exist only with the controller. The current checked id is applied at
		// once, so a reconnect keeps the user's chosen view.
		if(seg != null)
		{
			dayAdapter = new GroupedTracksAdapter(items,true);
			monthAdapter = new GroupedTracksAdapter(items,false);

			seg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
			{
				public void onCheckedChanged(RadioGroup group, int checkedId)
				{
					setAdapterForId(checkedId);
				}
			});
			setAdapterForId(seg.getCheckedRadioButtonId());
			adapter.notifyDataSetChanged();
		}
		
	}

	private View addHeaderView() {
		// Inflated without a parent; the text is set once, and the returned name view is what gets
		// shown or hidden later.
		View header = getLayoutInflater().inflate(R.layout.current_track_trackitem,null);
		getListView().addHeaderView(header);
		((TextView)header.findViewById(R.id.trackName)).setText(R.string.current_track);
		return header.findViewById(R.id.trackName);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		
	}


	
	

}
