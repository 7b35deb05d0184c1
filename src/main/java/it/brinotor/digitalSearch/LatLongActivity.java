/*
 * Lets the user pick a latitude and longitude on two coordinate wheels and returns the choice to
 * the caller. onCreate converts the incoming map centre point to a NavLatLon, clamps each angle to
 * that wheel's limit and preselects both wheels. onClick reads the wheels back and returns the
 * coordinates as a string. The shared mIsDigiting flag times the entry with a Flurry timed event
 * that onResume starts and that whichever of onClick or onPause runs first ends.
 */
package it.brinotor.digitalSearch;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.flurry.android.FlurryAgent;

import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavLatLon;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.widgets.CoordinatesWheel;
import it.brinotor.widgets.CoordinatesWheel.Angle;
import it.brinotor.widgets.CoordinatesWheel.Direction;
import it.brinotor.widgets.TitleBarHandler;

import java.util.concurrent.atomic.AtomicBoolean;

public class LatLongActivity extends TranslucentActivity implements OnClickListener{

	private CoordinatesWheel latWheel, lonWheel;
	/**
	 * True while the Flurry timed event is open; compareAndSet lets the event start once and end
	 * once per open period.
	 */
	private AtomicBoolean mIsDigiting;
	private static final String FLURRY_EVENT = "Search - How long to insert coordinates";
	/**
	 * Limits are given in the same degree, minute, minute-millis order used for Angle below; south
	 * reuses the north object and west the east object, so both hemispheres share one limit per
	 * axis.
	 */
	private Angle maxNorth = new Angle(79,59,999)
	, maxSouth = maxNorth
	, maxEast = new Angle(179,59,999)
	, maxWest = maxEast;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.latlongsearch);
        
        TitleBarHandler tBarH = TitleBarHandler.createHandler(this);
		if(tBarH != null){
			tBarH.setBackButton(R.string.back, this);
			tBarH.setTitle(R.string.latlong);
			tBarH.closeHandler();
		}

        findViewById(R.id.LatLongContainer).requestFocus();
		
		mIsDigiting = new AtomicBoolean(false);

		Button doneLatLong = (Button)findViewById(R.id.latlongDoneButton);
		doneLatLong.setOnClickListener(this);
		latWheel = (CoordinatesWheel)findViewById(R.id.latitudeWheel);
		latWheel.setDirections(new Direction[] {
			new Direction("N", maxNorth),
			new Direction("S", maxSouth)
		});
		lonWheel = (CoordinatesWheel)findViewById(R.id.longitudeWheel);
		lonWheel.setDirections(new Direction[] {
			new Direction("E", maxEast),
			new Direction("W", maxWest)
		});
		
		// The launching intent must carry extras or b is null; a missing mCenterX or mCenterY key
		// reads as 0.
		Bundle b = getIntent().getExtras();
		int centerX = b.getInt("mCenterX"), centerY = b.getInt("mCenterY");
		Point p = new Point(centerX, centerY);
		Location latlon = NavManager.mMtoLatLong(p);
		NavLatLon navlatlon = NavLatLon.fromLocation(latlon);
		Angle latAngle = new Angle(navlatlon.getLatitudeDegree(), navlatlon.getLatitudeMinute(), navlatlon.getLatitudeMinuteMillis());
		// An angle that compares greater than the hemisphere's limit is replaced by the limit
		// object itself; any other angle is kept as read.
		if (navlatlon.isNorth()) {
			latAngle = latAngle.compareTo(maxNorth)>0 ? maxNorth : latAngle;
		} else {
			latAngle = latAngle.compareTo(maxSouth)>0 ? maxSouth : latAngle;
		}
		latWheel.setCurrentDirection(navlatlon.isNorth()?"N":"S");
		latWheel.setCurrentAngle(latAngle, false);
		Angle lonAngle = new Angle(navlatlon.getLongitudeDegree(), navlatlon.getLongitudeMinute(), navlatlon.getLongitudeMinuteMillis());
		if (navlatlon.isEast()) {
			lonAngle = lonAngle.compareTo(maxEast)>0 ? maxEast : lonAngle;
		} else {
			lonAngle = lonAngle.compareTo(maxWest)>0 ? maxWest : lonAngle;
		}
		lonWheel.setCurrentDirection(navlatlon.isEast()?"E":"W");
		lonWheel.setCurrentAngle(lonAngle, false);
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Starts timing only when no event is open; a resume after a pause starts it again because
		// onPause cleared the flag.
		if(mIsDigiting.compareAndSet(false, true))
			FlurryAgent.logEvent(FLURRY_EVENT, true);
	}

	@Override
	protected void onPause() {
		// Ends the event only if onClick has not already ended it.
		if(mIsDigiting.compareAndSet(true, false))
			FlurryAgent.endTimedEvent(FLURRY_EVENT);
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	public void onClick(View v) {
		// Timing ends before either branch, so the onPause that follows finish() finds the flag
		// false and does not end the event a second time.
		if(mIsDigiting.compareAndSet(true, false))
			FlurryAgent.endTimedEvent(FLURRY_EVENT);
		// Any click other than the title bar back button is handled as the done button.
		if( v.getId() == R.id.titleBackButton)
		{
			finish();

		} else {
			Angle latAngle = latWheel.getCurrentAngle();
			int latDegrees = latAngle.getDegrees(), latMinutes = latAngle.getMinutes(), latMinuteMillis = latAngle.getMillis();
			// The hemisphere flags come from the wheels' current direction names, which match the
			// N and E labels set in onCreate.
			boolean isNorth = new String("N").compareTo(latWheel.getCurrentDirectionName()) == 0;
			Angle lonAngle = lonWheel.getCurrentAngle();
			int lonDegrees = lonAngle.getDegrees(), lonMinutes = lonAngle.getMinutes(), lonMinuteMillis = lonAngle.getMillis();
			boolean isEast = new String("E").compareTo(lonWheel.getCurrentDirectionName()) == 0;
			NavLatLon navLatLon = new NavLatLon(
				latDegrees
				,latMinutes
				,latMinuteMillis
				,isNorth
				,lonDegrees
				,lonMinutes
				,lonMinuteMillis
				,isEast
			);	

			Intent i = new Intent();
			i.putExtra("location", navLatLon.toString());
			// Result code 6 carries the coordinate string under the location extra.
			setResult(6, i);
			// A failure while turning off auto-centre is printed and ignored, so the activity
			// still finishes with the result already set.
			try {
				NLocationManager.getInstance().setAutoCenter(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
		}


	}

}
