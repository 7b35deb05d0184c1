/*
 * Shows and edits one stored route. onCreate loads the route whose id arrives as the "dbId" extra
 * and fills the name field. It then shows totals for length, travel time and fuel at the
 * configured cruising speed and consumption, and adds one WpInfo row per leg between consecutive
 * waypoints. Name edits are committed from four places: the save button, the back key, the share
 * button and the hardware keyboard being hidden. Each rejects an empty name and, on a successful
 * commit, sets result ROUTEMODIFIED with the route id under "routeId". Delete asks for
 * confirmation, removes the route and finishes with ROUTEDELETED.
 */
package it.brinotor.quickInfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.widgets.TitleBarHandler;

import java.text.NumberFormat;
import java.util.Vector;

public class RouteDetailsActivity extends TranslucentActivity implements View.OnClickListener {

	private static final String TAG = "ROUTEDETAILSACTIVITY";
	
	/**
	 * Loaded once in onCreate; the back, share and save paths put its previous name back when a
	 * commit fails.
	 */
	private Route route;
	private EditText routeName;
	/**
	 * Filled in onCreate with two strings per leg, the distance text then the bearing text, in leg
	 * order.
	 */
	private Vector<String> info;
	/**
	 * The activity itself, so anonymous dialog listeners, where this is the listener, can reach
	 * it; assigned before super.onCreate.
	 */
	private RouteDetailsActivity mRouteDetailsActivity;
	private SettingsData settings;
	
	/**
	 * Result codes returned to the caller; both come with the route id in the "routeId" extra.
	 */
	public static final int ROUTEDELETED = 101;
	public static final int ROUTEMODIFIED = 100;
	
	/**
	 * Requires the launching intent to carry extras with an int "dbId"; without extras getExtras()
	 * is null and the call on it throws.
	 */
	public void onCreate(Bundle savedInstanceState)
    {
		mRouteDetailsActivity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.routedetails);
        
        TitleBarHandler handler = TitleBarHandler.createHandler(this);
		if(handler != null)
		{
			handler.setBackButton(R.string.back, new View.OnClickListener(){
				public void onClick(View v) 
				{
					finish();
				}	
			});
			
			handler.closeHandler();
		}
        settings = SettingsData.getInstance(this);
       
        int routeId = getIntent().getExtras().getInt("dbId");
        ImageView im = (ImageView)findViewById(R.id.RouteIcon);
        // The icon takes the initial focus so the name field does not start focused.
        im.setFocusableInTouchMode(true);
        im.requestFocus();
        
        route = (Route)Utils.buildGenericItemFromId(this, routeId);
        routeName = (EditText)findViewById(R.id.routeNameET);
        routeName.setText(route.getName());
        
        info = new Vector<String>();        
        TextView totalLength = (TextView)findViewById(R.id.routelenghtvalue);
        totalLength.setText(getTotalLengthText());
        TextView totalTime = (TextView)findViewById(R.id.routeTimeValue);
        TextView totalCons = (TextView)findViewById(R.id.routeTotalConsumptionValue);
        totalTime.setText(getTotalTime());
        totalCons.setText(getTotalCons());
        TextView cruisingSpeed = (TextView)findViewById(R.id.routeCruisingSpeedValue);
        TextView fuelCons = (TextView)findViewById(R.id.routeFuelConsumptionValue);
        // Shows the integer and decimal setting fields joined by a dot; the calculations below
        // read the decimal field as tenths, e.g. 12 and 5 give 12.5.
        cruisingSpeed.setText(settings.cruisingSpeed+"."+settings.cruisingSpeedDecimal+" "+settings.getSpeedUnits());
        fuelCons.setText(settings.fuelConsumption+"."+settings.fuelConsumptionDecimal+" "+settings.getFuelPerHourUnits());
      
        Button save = (Button)findViewById(R.id.saveButton);
        Button delete = (Button)findViewById(R.id.deleteButton);
        Button share = (Button)findViewById(R.id.shareButton);
        
        save.setOnClickListener(this);
        delete.setOnClickListener(this);
        share.setOnClickListener(this);
        
        LinearLayout l = (LinearLayout)findViewById(R.id.routeDetailsLinear);
        
        int index = 1;
        Vector<WayPoint> points = route.getPoints();
        // n waypoints give n-1 rows, numbered from 1; a route with fewer than two points gets no
        // rows.
        for(int i=0;i<points.size()-1;i++)
        {
        	Point p1 = route.getPoints().elementAt(i).getPoint();
        	Point p2 = route.getPoints().elementAt(i+1).getPoint();
        	l.addView( new WpInfo(this,p1.x,p1.y,p2.x,p2.y,index));
        	NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);	
			info.add(Utils.getDistanceText(NavManager.syncGetDistance(p1.x,p1.y,p2.x,p2.y),settings));
		    info.add(nf.format(NavManager.syncGetBearing(p1.x,p1.y,p2.x,p2.y))+"\u00b0");
		    index++;   		     	
        }      
        // Default result, so a caller sees RESULT_OK when nothing is changed; later commits or a
        // delete replace it.
        setResult(RESULT_OK);
    }
		
	/**
	 * Back is consumed in every case and only passed on to the base class through reallyBack once
	 * the name is unchanged or committed; an empty or already used name keeps the screen open.
	 * Other keys go to the base class.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN) && keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Kept so the in-memory rename can be undone if the commit fails.
			String originalName = route.getName();
			String newName = routeName.getText().toString();
			
			// Empty name: warn, put the stored name back in the field and stay on screen.
			if(newName.length() == 0)
			{
				AlertDialog.Builder alertS = new AlertDialog.Builder(this);
				alertS.setTitle(getResources().getString(R.string.error)); 
				alertS.setMessage(getResources().getString(R.string.alert_insert_name));
				alertS.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				      dialog.cancel();
				    }
				  });
				alertS.show();
				routeName.setText(route.getName());
			}else
			{
				// Unchanged name needs no commit, so back proceeds at once.
				if(newName.equals(route.getName()))
				{
					reallyBack(keyCode, event);
				}else
				{
					// done stays false when the name check fails, so the else branch below handles
					// both a taken name and a failed commit with the same message.
					boolean done = false;
					boolean notExist = Utils.verifyNameForType(this,newName,2);
					if(notExist)
					{
						route.setName(routeName.getText().toString());
						route.temp = false;
						done = route.commitOnDb(this);				
					}
					if(done)
					{
						Intent data = new Intent();
						Bundle b = new Bundle(); 
						b.putInt("routeId", route.dbId);
						data.putExtras(b);
						setResult(ROUTEMODIFIED,data);
						reallyBack(keyCode, event);
					}
					else
					{
						// Undo the rename so route again holds the name it had before this key
						// press.
						route.setName(originalName);
						AlertDialog.Builder alertS = new AlertDialog.Builder(this);
						alertS.setTitle(getResources().getString(R.string.error)); 
						alertS.setMessage(getResources().getString(R.string.alert_route_already_exist));
						alertS.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int whichButton) {
						      dialog.cancel();
						    }
						  });
						alertS.show();
					}
				}	
			}
		} 
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Calls the base class directly, skipping this class's onKeyDown, which always consumes back;
	 * this is the only way back reaches the base handling.
	 */
	private void reallyBack(int keyCode, KeyEvent event)
	{
		super.onKeyDown(keyCode, event);
	}
	
	public void onConfigurationChanged (Configuration newConfig) 
	{
		// When the hardware keyboard is hidden, a changed name is committed as on back, but
		// without the verifyNameForType check; the result is set while the activity stays open.
		if(newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
		{
			if(routeName.getText().length() == 0)
			{
				AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_insert_name));
				error.show();
				routeName.setText(route.getName());
			}else
			{
				if(!routeName.getText().toString().equals(route.getName()))
				{
					route.setName(routeName.getText().toString());
					route.temp = false;
					boolean done = route.commitOnDb(this);
					if(done)
					{
						Intent data = new Intent();
						Bundle b = new Bundle(); 
						b.putInt("routeId", route.dbId);
						data.putExtras(b);
						setResult(ROUTEMODIFIED,data);					
					}
					else
					{
						AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_route_already_exist));
						error.show();
					}
				}
			}
		}
		super.onConfigurationChanged(newConfig);
	}
		
	/**
	 * Total route distance formatted according to the distance settings.
	 */
	private String getTotalLengthText()
	{
		return Utils.getDistanceText(route.calculateTotalDistance(),settings);
	}
	
	/**
	 * Time is the total distance times a fixed factor, divided by the cruising speed converted
	 * according to distanceUnits; only the values 1 to 3 are handled, and any other value leaves
	 * the time at 0, giving "0H 00'".
	 */
	private String getTotalTime()
	{
		float timeInSeconds = 0;  
		Vector<WayPoint> points = route.getPoints();  				
		double dist = route.calculateTotalDistance();
		float speed = settings.cruisingSpeed + settings.cruisingSpeedDecimal/10f;
		// travel time at cruising speed, depending on the distance unit
		switch(settings.distanceUnits)
		{
			case 1:{
				float dists = (float) (dist * 1.8522700032 * 1000);
				float speedInMS = speed/3.6f; 
				timeInSeconds = dists/speedInMS; 
				break;
			}
			case 2:{
				float dists = (float) (dist * 1.8522700032 * 1000);
				float speedInMS = (float) (speed * 1.8522700032 / 3.6f);
				timeInSeconds = dists/speedInMS;
				break;
			}
			case 3:{
				float dists = (float)(dist * 1.8522700032) * 1000;
				float speedInMS = (float) (speed / 0.6215022866597162 / 3.6f);
				timeInSeconds = dists/speedInMS;
				break;
			}
		}		
			
		// The cast applies before the division, so hours is whole. 7170 s gives hours 1 and
		// minutes round(3570/60) = round(59.5) = 60, which carries to "2H 00'"; 3900 s gives "1H
		// 05'". Hours are not padded.
		int hours = (int) timeInSeconds/3600;
		int minutes = Math.round((timeInSeconds - (hours * 3600))/60f);
		String m = ""+minutes;
		Log.i(TAG,minutes+"- m: "+m);
		if(minutes==60)
		{
			m="00";
			hours++;
		}else if(minutes<10)
			m="0"+m;
		String h = ""+hours;
		
		return h+"H "+m+"'"; 
	}
	
	/**
	 * Repeats the travel time calculation of getTotalTime, then charges fuel per hour of that
	 * time.
	 */
	private String getTotalCons()
	{
		float timeInSeconds = 0;  					
		double dist = route.calculateTotalDistance();
		float speed = settings.cruisingSpeed + settings.cruisingSpeedDecimal/10f;
		float consump = settings.fuelConsumption + settings.fuelConsumptionDecimal/10f;
		// travel time at cruising speed, depending on the distance unit
		switch(settings.distanceUnits)
		{
			case 1:{
				float dists = (float) (dist * 1.8522700032 * 1000);
				float speedInMS = speed/3.6f; 
				timeInSeconds = dists/speedInMS; 
				break;
			}
			case 2:{
				float dists = (float) (dist * 1.8522700032 * 1000);
				float speedInMS = (float) (speed * 1.8522700032 / 3.6f);
				timeInSeconds = dists/speedInMS;
				break;
			}
			case 3:{
				float dists = (float)(dist * 1.8522700032) * 1000;
				float speedInMS = (float) (speed / 0.6215022866597162 / 3.6f);
				timeInSeconds = dists/speedInMS;
				break;
			}
		}	
		// Uses the rounded minutes, so fuel follows the displayed time rather than the exact
		// seconds.
		int hours = (int) timeInSeconds/3600;
		int minutes = Math.round((timeInSeconds - (hours * 3600))/60f);
		
		String unitFuel = "";
		// A fuelUnits value other than 1 or 2 leaves the amount with no unit suffix.
		switch(settings.fuelUnits)
		{
			case 1:{
				unitFuel = " L";
				break;
			}
			case 2:{
				unitFuel = " Gl";
				break;
			}
		}
		
		NumberFormat numf = NumberFormat.getInstance();
		numf.setMaximumFractionDigits(2);
		// Example: consumption 12.5 per hour over 1 h 30 min gives 12.5 + 30 * 12.5 / 60 = 18.75,
		// formatted in the default locale with at most two decimals.
		return numf.format(hours*consump+minutes*(consump/60f))+unitFuel; 
	}

	/**
	 * One vertical block per leg between (x1,y1) and (x2,y2). It holds a header label, a line with
	 * distance and bearing, and a line with time and fuel. The weighted spacers in the two lines
	 * push the second item of each line toward the right edge.
	 */
	private class WpInfo extends LinearLayout{
		
		public WpInfo(Context context,int x1, int y1, int x2, int y2, int index) 
		{
			super(context);
			this.setOrientation(LinearLayout.VERTICAL);
			// Screen density turns the 12 and 8 dp paddings and margins below into pixels.
			float scale = getContext().getResources().getDisplayMetrics().density;
			
			LinearLayout lls = new LinearLayout(context);
			this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			TextView t = new TextView(context);
			t.setPadding((int)(12*scale), 0, (int)(12*scale),0);
			lls.setBackgroundDrawable(getResources().getDrawable(R.drawable.cellflat));
			
			// Keeps waypoint numbers at two digits: index 3 gives "WP 03 to WP 04", 9 gives "WP 09
			// to WP 10", 12 gives "WP 12 to WP 13".
			if(index==9)
				t.setText("WP 0" + index + " to WP " + (index+1));
			else if (index<9)
				t.setText("WP 0" + index + " to WP 0" + (index+1));
			else
				t.setText("WP " + index + " to WP " + (index+1));
			t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);
			lls.addView(t);
			this.addView(lls);
			
			LinearLayout line1 = new LinearLayout(context);
			line1.setOrientation(LinearLayout.HORIZONTAL);
			line1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			line1.setPadding((int)(12*scale), 0, (int)(12*scale),0);
			TextView distance = new TextView(context);
			distance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			distance.setText(Utils.getDistanceText(NavManager.syncGetDistance(x1,y1,x2,y2),RouteDetailsActivity.this.settings));
			line1.addView(distance);
			View spacer = new View(context);
			spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0.9f));
			line1.addView(spacer);
			TextView bear = new TextView(context);
			bear.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);
			bear.setText(nf.format(NavManager.syncGetBearing(x1,y1,x2,y2))+"\u00b0");			
			line1.addView(bear);
			this.addView(line1);
			
			LinearLayout line2 = new LinearLayout(context);
			line2.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams line2par = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			line2par.bottomMargin = (int)(8*scale);
			line2.setLayoutParams(line2par);
			TextView time = new TextView(context);
			time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			View spacer2 = new View(context);
			spacer2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0.9f));
			TextView cons = new TextView(context);
			cons.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			line2.setPadding((int)(12*scale), 0, (int)(12*scale),0);
			
			SettingsData settings = SettingsData.getInstance(null);
			float speed = settings.cruisingSpeed + settings.cruisingSpeedDecimal/10f;
			float consump = settings.fuelConsumption + settings.fuelConsumptionDecimal/10f;
			
			float timeInSeconds = 0;
			
			String unitFuel = "";
					
			// Same time formula as getTotalTime, applied to this leg's distance from
			// NavManager.syncGetDistance.
			switch(settings.distanceUnits)
			{
				case 1:{
					timeInSeconds =(float)(NavManager.syncGetDistance(x1,y1,x2,y2)*1.8522700032*1000 / (speed/3.6f));
					break;
				}
				case 2:{
					float dist = (float) (NavManager.syncGetDistance(x1,y1,x2,y2)*1.8522700032*1000);
					float speedInMS = (float) (speed * 1.8522700032/3.6);
					timeInSeconds = dist/speedInMS; 
					
					break;
				}
				case 3:{
					float dists = (float)(NavManager.syncGetDistance(x1,y1,x2,y2)*1.8522700032) * 1000;
					float speedInMS = (float) (speed / 0.6215022866597162 / 3.6);
					timeInSeconds = dists/speedInMS;
					break;
				}
			}
			
			switch(settings.fuelUnits)
			{
				case 1:{
					unitFuel = " L";
					break;
				}
				case 2:{
					unitFuel = " Gl";
					break;
				}
			}
			
			Log.i(TAG,"Route info times in seconds"+timeInSeconds);
			Log.i(TAG,"Route info speed"+speed/3.6);
			Log.i(TAG,"Route info distance"+NavManager.syncGetDistance(x1,y1,x2,y2)*1.8522700032*1000.0);
			// Here both parts are padded to two digits, so 3900 s shows as "01H 05'".
			int hours = (int) timeInSeconds/3600;
			String h = hours+"";
			int minutes = Math.round((timeInSeconds - (hours * 3600))/60f);
			String m = minutes+"";
			if(hours<10)
				h= "0" + h;
			if(minutes<10)
				m= "0" + m;
			
			time.setText(h+"H "+m+"'");
			// Same fuel formula as getTotalCons, using this leg's hours and rounded minutes.
			cons.setText(nf.format(hours*consump+minutes*(consump/60f))+unitFuel);
			Log.i(TAG,"Consumption cons"+hours*consump);
			Log.i(TAG,"Consumption consDec"+minutes*(consump/60f));
			
			line2.addView(time);
			line2.addView(spacer2);
			line2.addView(cons);
			this.addView(line2);
		}

	}
	
	/**
	 * Dispatches the three buttons registered in onCreate by view id; other views are ignored.
	 */
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.saveButton:
				saveAction();
				break;
			case R.id.shareButton:
				shareAction();
				break;
			case R.id.deleteButton:
				deleteAction();
				break;	
		}
	}
	
	/**
	 * Sharing first stores the route: an unchanged name is committed as is, a changed one is
	 * renamed and committed. A failed rename restores the name, shows an error and returns without
	 * sharing. After a commit ShareActivity is started with the route id and ActivityId 0.
	 */
	private void shareAction()
	{
		String originalName = route.getName();
		if(routeName.getText().length() == 0)
		{
			AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_insert_name));
			error.show();
			routeName.setText(route.getName());
		}
		else
		{
			if(routeName.getText().toString().equals(route.getName()))
			{
				route.setName(originalName);
				route.commitOnDb(this);				
			}
			else
			{
				originalName = route.getName();
				route.setName(routeName.getText().toString());
				route.temp = false;
				boolean done = route.commitOnDb(this);
				
				if(!done)
				{
					route.setName(originalName);
					AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_route_already_exist));
					error.show();
					return;
				}else
				{
					Intent data = new Intent();
					Bundle b = new Bundle(); 
					b.putInt("routeId", route.dbId);
					data.putExtras(b);
					setResult(ROUTEMODIFIED,data);
					
				}
			}
			
			Bundle qiBundle = new Bundle();; 
			Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
			// The id comes from the launching intent, the same one the route was loaded from.
			int routeId = getIntent().getExtras().getInt("dbId");
			qiBundle.putInt("dbId", routeId);
			qiBundle.putInt("ActivityId", 0);
			intent.putExtras(qiBundle);
			startActivity(intent);
		}
	}
	
	/**
	 * Only OK removes the route, sets ROUTEDELETED with the id and finishes; Cancel just closes
	 * the dialog.
	 */
	private void deleteAction()
	{
		AlertDialog.Builder alertS = new AlertDialog.Builder(this);
		alertS.setTitle(getResources().getString(R.string.route)); 
		alertS.setMessage(getResources().getString(R.string.alert_sure_del_route));
		alertS.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	Intent i = new Intent();
    			Bundle b = new Bundle(); 
    			// route.dbId is put in the bundle before removeFromDb runs.
    			b.putInt("routeId", route.dbId);
    			i.putExtras(b);
		    	route.removeFromDb(mRouteDetailsActivity);
    			mRouteDetailsActivity.setResult(ROUTEDELETED,i);
    			dialog.cancel();
    			finish();
		    }
		  });
		alertS.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		      
		      dialog.cancel();
		    }
		  });
		alertS.show();
	}


	protected void publicKmz(String result) 
	{
	}


	/**
	 * The name is checked with verifyNameForType only when it differs from the current one, so
	 * saving an unchanged name still commits and finishes with ROUTEMODIFIED. A failed commit
	 * restores the previous name and keeps the screen open.
	 */
	private void saveAction()
	{
		String originalName = route.getName();
		
		String newname = routeName.getText().toString();
		// An empty name shows an error and resets the field to the stored name.
		if(newname!=null && !newname.equals("")){
			
			if(originalName.compareTo(newname) != 0 && !Utils.verifyNameForType(this,newname,2))
			{
				AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_route_already_exist));
				error.show();
			}
			else
			{
				route.setName(routeName.getText().toString());
				route.temp = false;
				boolean done = route.commitOnDb(this);
				if(done)
				{
					Intent data = new Intent();
					Bundle b = new Bundle(); 
					b.putInt("routeId", route.dbId);
					data.putExtras(b);
					setResult(ROUTEMODIFIED,data);
					finish();
				}				
				else
				{
					route.setName(originalName);
					AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_route_already_exist));
					error.show();
				}
			}
		}
		else{
			AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_insert_name));
			error.show();
			routeName.setText(originalName);
		}
	}
	
}
