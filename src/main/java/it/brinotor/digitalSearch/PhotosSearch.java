/*
 * Lists photos on a FavouriteSearch screen and returns the chosen one to the caller. getObjects
 * loads the provider rows with TYPE=1 as GeoPhoto objects, or shows a no-results alert that
 * finishes the activity. onListItemClick returns the photo with result code 3. onActivityResult
 * updates or removes an entry when request code 4 returns.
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

import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Utils;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.resources.R;

import java.util.Vector;

public class PhotosSearch extends FavouriteSearch{
	/**
	 * Same object as this; the dialog listeners use it to finish the activity.
	 */
	private PhotosSearch ownerActivity;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ownerActivity = this;
	}

	@Override
	protected int getTitleID() {
		return R.string.photos;
	}

	@Override
	protected int getBackButtonLabelID() {
		return R.string.back;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		adapter.setAllEditable();
	}

	@Override
	protected Vector<GeoItems> getObjects() {
		String[] columns = new String[]{"ICON_NAME", "SUB_TYPE", "TYPE", "_id", "NAME", "X", "Y", "EXTENDED_INFOS", "UUID"};        
		Uri myUri = Uri.parse("content://it.brinotor.singleAppEuropeHD.GeoItemsContentProvider");
		Vector<GeoItems> v = new Vector<GeoItems>();
		Cursor cur = getContentResolver().query(myUri, columns, "TYPE=1", null, null);
		// With no rows v stays empty and the alert is shown; pressing OK and cancelling both
		// finish the activity.
		if (cur.moveToFirst()) {
			do {
				GeoPhoto ic = Utils.buildPhotoFromCursor(cur);
				v.add(ic);
			} while (cur.moveToNext());
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getResources().getString(R.string.search)); 
			alert.setMessage(getResources().getString(R.string.alert_no_res_found));
			alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					ownerActivity.finish();
				}
			});
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog){
					ownerActivity.finish();
				}
			});
			alert.show();
		}
		cur.close();
		return v;
	}
	
	protected void onListItemClick(ListView l, View v, int position, long id) {
		GeoPhoto tmp = (GeoPhoto)adapter.getItem(position);
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt("iconid", tmp.getIconId());
		b.putString("name", tmp.getName());
		b.putInt("X", tmp.getX());
		b.putInt("Y", tmp.getY());
		// The bundle has the same keys as the marker result, plus altitude and photo set to true,
		// and it goes back under the same result code 3.
		b.putDouble("altitude", tmp.getAltitude());
		b.putInt("dbId", tmp.dbId);
		b.putBoolean("photo", true);
		i.putExtras(b);
		setResult(3 , i);
		finish();
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 4 is handled. Result 21 rebuilds the edited entry from its id as a
		// GeoIcon and swaps it into the list; result 20 removes the entry with the returned id.
		// Both branches refresh the list afterwards.
		if(requestCode == 4)
		{
			if(resultCode == 21)
			{
				int id = data.getExtras().getInt("markerId");
				GeoIcon i = Utils.buildGeoIconFromId(this, id);
				adapter.substituteItem(i);
				adapter.notifyDataSetChanged();
			}
			if(resultCode == 20)
			{
				int id = data.getExtras().getInt("MarkerId");
				adapter.removeItemWithId(id);
				adapter.notifyDataSetChanged();
			}
		}
	}

}
