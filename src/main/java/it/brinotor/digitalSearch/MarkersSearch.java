/*
 * Lists the user's saved markers on a FavouriteSearch screen and returns the chosen one to the
 * caller. getObjects loads the provider rows with TYPE=0 as GeoIcons, or shows a no-results alert
 * that finishes the activity. onListItemClick returns the chosen marker with result code 3.
 * onActivityResult updates or drops a list entry when request code 1 reports back.
 */
package it.brinotor.digitalSearch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Utils;
import it.brinotor.resources.R;

import java.util.Vector;

public class MarkersSearch extends FavouriteSearch {
	
	/**
	 * Same object as this; the anonymous dialog listeners use it to finish the activity.
	 */
	private MarkersSearch ownerActivity;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ownerActivity = this;
    }
	
	@Override
	public void onResume()
	{
		super.onResume();
		adapter.setAllEditable();
	}

    @Override
	protected int getTitleID() {
		return R.string.markers;
	}

	@Override
	protected int getBackButtonLabelID() {
		return R.string.back;
	}
    
    @Override
    protected Vector<GeoItems> getObjects(){
    	// Same columns as PhotosSearch; only the TYPE filter differs, 0 here and 1 there.
    	String[] columns = new String[] {"ICON_NAME", "SUB_TYPE", "TYPE", "_id", "NAME", "X", "Y", "EXTENDED_INFOS", "UUID"};
        Uri myUri = Uri.parse("content://it.brinotor.singleAppEuropeHD.GeoItemsContentProvider");
        Vector<GeoItems> v = new Vector<GeoItems>();
        Cursor cur = getContentResolver().query(myUri, columns, "TYPE=0", null, null);
        
        try {
			// With no rows v stays empty and the alert is shown; pressing OK and cancelling the
			// dialog both finish the activity.
			if (cur.moveToFirst()) {
				do {
					GeoIcon ic = Utils.buildGeoIconFromCursor(cur);
					// Every marker gets the same pin drawable, replacing whatever icon id the
					// cursor row produced.
					ic.setIconId(R.drawable.pin_new2);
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
        } finally {
        	// The finally block closes the cursor even when building an icon throws.
        	if (cur!=null) {
        		cur.close();
        	}
        }
		return v;
    }

    @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	// The Flurry event is logged only when the forRoute extra is true; the result is returned
    	// in either case.
    	if(getIntent() != null && getIntent().getBooleanExtra("forRoute", false)) {
			FlurryAgent.logEvent("Route Search - Marker item selected");
		}
    	GeoIcon tmp = (GeoIcon)adapter.getItem(position);
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt("iconid", tmp.getIconId());
		b.putString("name", tmp.getName());
		b.putInt("X", tmp.getX());
		b.putInt("Y", tmp.getY());
		b.putInt("dbId", tmp.dbId);
		i.putExtras(b);

		
		// Finishing right after setting result code 3 returns one marker per launch.
		setResult(3 , i);
		finish();
	}
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled, and only once the inherited adapter exists. RESULT_OK
		// rebuilds the edited marker from its markerId and swaps it into the list; result code -2
		// removes the entry with that id. Both branches need the markerId extra in data.
		if((adapter != null) && (requestCode == 1))
		{
			if(resultCode == RESULT_OK)
			{
				int id = data.getExtras().getInt("markerId");
				GeoIcon i = Utils.buildGeoIconFromId(this, id);
				adapter.substituteItem(i);
				adapter.notifyDataSetChanged();
			}
			if(resultCode == -2)
			{
				int id = data.getExtras().getInt("markerId");
				adapter.removeItemWithId(id);
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig) {
        // On phones the orientation in the new configuration is overwritten with portrait before
        // the superclass sees it; on tablets it passes unchanged.
        if (!this.getResources().getBoolean(R.bool.isTablet))
            newConfig.orientation = Configuration.ORIENTATION_PORTRAIT;

        super.onConfigurationChanged(newConfig);
    }
}
