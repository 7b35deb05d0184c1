/*
 * Shows a category menu for a map point and opens a second-level screen for the chosen category.
 * onCreate reads the point's XCoord and YCoord extras into x and y, then converts them to a
 * latitude/longitude text form that it logs. getFormFromId maps the clicked view's id to a layout
 * and starts UgcSecondLevel with that layout, the coordinates and the button text. Results that
 * come back are passed on to this screen's own caller before it finishes, so a result from deeper
 * in the flow unwinds both screens.
 */
package it.brinotor.quickInfo.ugc;

import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.util.Vector;

public class UgcPreferences extends TranslucentActivity {

	private final String TAG= "UGCPREFERENCES";
	/**
	 * Raw map coordinates of the point, kept from onCreate so getFormFromId can forward them as
	 * CoordX and CoordY.
	 */
	private int x,y;
	/**
	 * Text form of the point's latitude and longitude; elements 0 and 1 are read for logging.
	 */
	private Vector<String> latLongRep;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ugc_preferences);
		
		TitleBarHandler tb= TitleBarHandler.createHandler(this);
		if(tb!= null) {
			tb.setBackButton(R.string.back,new View.OnClickListener() {			
				public void onClick(View v) {
					finish();
				}
			});
			tb.setTitle(R.string.categories);
			tb.closeHandler();
		}
		
		// The launching Intent must carry XCoord and YCoord; Bundle.getInt gives 0 for a missing
		// key.
		Bundle extras= getIntent().getExtras();
		x= extras.getInt("XCoord");
		y= extras.getInt("YCoord");
		
		Point pos= new Point(extras.getInt("XCoord"), extras.getInt("YCoord"));
		// Converts the map-unit point to a Location before its text form is built.
		Location latlon=  NavManager.mMtoLatLong(pos);
		latLongRep= Utils.LatLongRep(latlon);
		
		
		Log.d(TAG,"DEBUG ONCREATE UGC PREFERENCES x" + latLongRep.elementAt(0));
		Log.d(TAG,"DEBUG ONCREATE UGC PREFERENCES y" + latLongRep.elementAt(1));

	}
	
	/**
	 * Click handler with the public void (View) form that a layout's android:onClick attribute
	 * calls; only the view's id decides the layout. For example, the Buoys view gives layoutId
	 * ugc_buoys, while an id not in the switch leaves layoutId at -1 and nothing is started.
	 */
	public void getFormFromId(View view){
		int layoutId=-1;
		
		Log.d(TAG,"DEBUG GETFORMFROMID UGC PREFERENCES" + view.getId());
		
		switch (view.getId()) {
		case R.id.ugc_preferencesTextNote:
			layoutId= R.layout.ugc_genericinfo;
			break;
			
		case R.id.ugc_preferencesRockWreckObstruction:
			layoutId= R.layout.ugc_rockwreckobstruction;
			break;
	
		case R.id.ugc_preferencesBuoys:
			layoutId= R.layout.ugc_buoys;
			break;
			
		case R.id.ugc_preferencesBeaconsAndSigns:
			layoutId= R.layout.ugc_beaconsandsigns;
			break;
			
		case R.id.ugc_preferencesLights:
			layoutId= R.layout.ugc_ligths;
			break;
			
		case R.id.ugc_preferencesShopsAndRepairs:
			layoutId= R.layout.ugc_shopsandrepairs;
			break;
			
		case R.id.ugc_preferencesPortAndMarinas:
			layoutId= R.layout.ugc_portandmarinas;
			break;
			
		case R.id.ugc_preferencesAnchoragesMoorings:
			layoutId= R.layout.ugc_anchoragesmoorings;
			break;
		
		case R.id.ugc_general_info:
			layoutId= R.layout.ugc_general_information;
			break;
		case R.id.ugc_ski_activities:
			layoutId= R.layout.ugc_ski_activities;
			break;
		case R.id.ugc_ski_services:
			layoutId= R.layout.ugc_ski_services;
			break;
		case R.id.ugc_recreation_and_lodges:
			layoutId= R.layout.ugc_ski_lodge;
			break;
		}

		
		
		//inflate the next layout 
		if (layoutId != -1) 
		{
			String catString = "";
			// Only a Button supplies a category label; any other view sends an empty string, which
			// UgcSecondLevel then uses as its title.
			if (view instanceof Button)
				catString = String.valueOf(((Button)view).getText());			
			Bundle b = new Bundle();
			b.putInt("layoutId", layoutId);
			// The keys change here from XCoord/YCoord to CoordX/CoordY, the names UgcSecondLevel
			// reads.
			b.putInt("CoordX", x);
			b.putInt("CoordY", y);
			b.putString("catString", catString);
			Intent i = new Intent(this,	UgcSecondLevel.class);
			i.putExtras(b);
			startActivityForResult(i, 16464);
		}
	}
	
	/**
	 * requestCode is not checked and only resultCode decides. RESULT_ADD is forwarded with its
	 * data Intent, 4128 is forwarded with no data, and any other code leaves this screen open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG,"DEBUG UGC PREFERENCES ... onActivityResult " + resultCode);
		
		switch (resultCode) {
	
		case UgcConstants.RESULT_ADD:
			//echo this message to the upper level
			setResult(UgcConstants.RESULT_ADD,data);
			finish();
			break;
			
		case 4128:
			setResult(4128);
			finish();
			break;
		}
	}
	
	

}
