/*
 * Lists the stored routes for a search screen and returns the chosen one to the caller. getObjects
 * queries the content provider for every row with TYPE=2, drops temporary routes and lets each
 * subclass decide where a route goes in the list. An empty list shows a dialog, and the activity
 * finishes when that dialog closes. Results from the details screen under request code 5 update or
 * remove the matching row in the shared adapter. switchRouteById sends the picked id back and
 * closes the activity.
 */
package it.brinotor.digitalSearch.route;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.FavouriteSearch;
import it.brinotor.resources.R;

import java.util.Vector;

abstract class AbstractRouteSearch extends FavouriteSearch {

	@Override
	protected Vector<GeoItems> getObjects() {

		// Projection for the query: the cursor passed to buildRouteFromCursor exposes only these
		// columns.
		String[] columns = { "ICON_NAME", "SUB_TYPE", "TYPE", "_id", "NAME",
				"X", "Y", "MOD_DATE", "EXTENDED_INFOS", "UUID"};

		Uri myUri = Uri
				.parse("content://it.brinotor.singleAppEuropeHD.GeoItemsContentProvider");

		Vector<GeoItems> v = new Vector<GeoItems>();
		// The selection keeps only TYPE=2 rows, and with no sort order rows arrive in provider
		// order.
		Cursor cur = this.getContentResolver().query(myUri, columns,
				"TYPE=2", null, null);

		while (cur.moveToNext()) {
			Route route = Utils.buildRouteFromCursor(cur, this);
            // Temporary routes never reach the list, and the subclass places each of the others.
            if (!route.temp)
            	addRouteToList(v, route);
		}

		cur.close();

		// The empty vector is still returned, so the adapter is built with no rows while the
		// dialog is showing.
		if (v.size() == 0) {
			showNoResultsDialog();
		}
		return v;

	}
	
	private void showNoResultsDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(this.getResources().getString(R.string.search));
		alert.setMessage(this.getResources().getString(
				R.string.alert_no_res_found));
		alert.setPositiveButton(
				this.getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.cancel();
					}
				});
		// The OK button cancels rather than dismisses the dialog, so both OK and the back key
		// reach this listener and close the screen.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				this.toString();
				if(AbstractRouteSearch.this !=null)
					AbstractRouteSearch.this.finish();
			}
		});
		alert.show();
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 5 is the one used by RouteDetailsButtonOnClickListener. Result 100 rebuilds
		// the edited item from the database, 101 removes its row, and any other code or an id of
		// -1 changes nothing.
		if (requestCode==5){
			if (data!=null){
				int id = data.getExtras().getInt("routeId", -1);
				if (id!=-1){
					GeoItems i;
					switch(resultCode){
					
					case 100:
						i = Utils.buildGenericItemFromId(this, id);
						modifyItemInList(i);
						break;
					case 101:
						adapter.removeItemWithId(id);
						adapter.notifyDataSetChanged();
						break;
						
					}
				}
			}
		}
		
	}
	

	private void modifyItemInList(GeoItems i){
		adapter.substituteItem(i);
		adapter.notifyDataSetChanged();
	}

	/**
	 * The caller receives the id under extra "ID" with result code 5.
	 */
	protected void switchRouteById(int id){
		Intent i = new Intent();
		Bundle b = new Bundle();
		b.putInt("ID", id);
		i.putExtras(b);
		this.setResult(5, i);
		this.finish();
		
	}

    @Override
	protected int getBackButtonLabelID() {
		return R.string.back;
	}

	@Override
	protected int getTitleID() {
		return R.string.routes;
	}
	
	/**
	 * Called once per non-temporary route, in cursor order, while getObjects fills the vector.
	 */
	protected abstract void addRouteToList(Vector<GeoItems> v, Route r);

}
