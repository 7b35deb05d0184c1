/*
 * Lists every stored track not marked temp and returns the tapped one's database id to the caller.
 * Rows come in the content provider's order, with no start-time filter or sorting. All rows are
 * made editable on resume, an edit result swaps the changed item into the list, and a deletion
 * result closes the screen.
 */
package it.brinotor.digitalSearch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import it.brinotor.quickInfo.TrackDetailsActivity;
import it.brinotor.common.GeoItems;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.resources.R;

import java.util.Vector;

public class TracksSearch extends FavouriteSearch
{

	/**
	 * Self reference used by the dialog listeners to close this activity.
	 */
	private TracksSearch searchActivity;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		searchActivity = this;
	}

	protected int getTitleID()
	{
		return R.string.tracks;
	}

	protected int getBackButtonLabelID()
	{
		return R.string.back;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Relies on the inherited adapter being set by the time super.onResume returns.
		adapter.setAllEditable();
		
	}

	protected Vector<GeoItems> getObjects()
	{
		String[] columns =
		{ "ICON_NAME", "SUB_TYPE", "TYPE", "_id", "NAME", "X",
				"Y", "EXTENDED_INFOS", "UUID", "MOD_DATE" };
		Uri myUri = Uri.parse("content://it.brinotor.singleAppEuropeHD.GeoItemsContentProvider");
		Vector<GeoItems> v = new Vector<GeoItems>();
		Cursor cur = getContentResolver().query(myUri, columns, "TYPE=3", null, null);

		if (cur.moveToFirst())
		{
			do
			{

				TrackItem ic = Utils.buildTrackFromCursor(cur, this);
				// Only temp tracks are skipped here; tracks with a zero start time stay in.
				if (!ic.temp)
					v.add(ic);

			} while (cur.moveToNext());

		}
		// When no tracks are found, the alert closes the screen through either OK or cancel.
		if (v.size() == 0)
		{

			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(getResources().getString(R.string.search));
			alert.setMessage(getResources().getString(R.string.alert_no_res_found));
			alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.cancel();
					searchActivity.finish();
				}
			});
			alert.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					searchActivity.finish();
				}
			});
			alert.show();
		}
		cur.close();
		return v;
	}

	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Reads the adapter by raw position, since no header row is added here.
		TrackItem tmp = (TrackItem) adapter.getItem(position);
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt("ID", tmp.dbId);

		i.putExtras(b);
		// Same reply as the ski list: the id under key ID with result code 7.
		setResult(7, i);
		finish();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 6)
		{
			// TRACKMODIFIED swaps the edited item into the list; TRACKDELETED closes this screen too.
			if (resultCode == TrackDetailsActivity.TRACKMODIFIED)
			{
				// The edited track's id comes back under markerId and is reloaded before it
				// replaces the old entry.
				int id = data.getExtras().getInt("markerId");
				GeoItems i = Utils.buildGenericItemFromId(this, id);
				adapter.substituteItem(i);
				adapter.notifyDataSetChanged();
			}
			if (resultCode == TrackDetailsActivity.TRACKDELETED)
			{
				finish();
			}
		}
	}

}
