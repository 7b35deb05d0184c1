/*
 * Shows the summary of one ski track. On creation it fills every section from the extras of the
 * launching intent. When that intent carries recording=true, the screen also binds to
 * TrackService, and live UPDATE_DATA local broadcasts then refill the same views. The receiver is
 * registered only after the service connects and reports a current ski track, and onPause
 * unregisters it and unbinds. The title bar's right button opens TrackDetailsListActivity with the
 * track's dbId, which may come from the service's track when the intent gave none.
 */
package it.brinotor.track;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.view.View;

import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.widgets.HelveticaTextView;
import it.brinotor.widgets.TitleBarHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SkiTrackDetailsActivity extends TranslucentActivity implements
		ServiceConnection {

	/**
	 * Read in onCreate before the first view update, because every section needs its distance
	 * units.
	 */
	private SettingsData settings;

	private LocalBroadcastManager mBroadcastManager;
	private IntentFilter trackFilter;
	/**
	 * Explicit intent for TrackService, reused to start and to bind the service on each resume.
	 */
	private Intent trackService;
	private TrackService mTrackService;
	/**
	 * Database id of the shown track, or -1 when the launching intent had no dbId extra;
	 * onServiceConnected may fill it in later.
	 */
	private int trackId;
	/**
	 * Null when createHandler returns none; every use is guarded, so the screen still fills its
	 * views without a title bar.
	 */
	private TitleBarHandler handler=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.skitrack_details);
		handler = TitleBarHandler.createHandler(this);
		trackId=getIntent().getIntExtra("dbId",-1);
		if (handler!=null){
			handler.setBackButton(getString(R.string.back), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			handler.setTitle(R.string.details);
			handler.setRightButton(getString(R.string.runs_and_lifts), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(SkiTrackDetailsActivity.this, TrackDetailsListActivity.class);
					// Reads trackId when clicked, so an id filled in later by onServiceConnected
					// is passed on.
					i.putExtra("dbId",trackId);
					startActivity(i);
				}
			});
			handler.closeHandler();

		}

		settings=SettingsData.getInstance(this);
		// Fills the views from the intent extras, the only data source unless the service is bound
		// later.
		updateGeneralInfos(getIntent());


		mBroadcastManager  = LocalBroadcastManager.getInstance(this);
		trackFilter = new IntentFilter();
		// Only UPDATE_DATA broadcasts are accepted; the filter is registered in
		// onServiceConnected.
		trackFilter.addAction(TrackConstants.UPDATE_DATA);

		trackService = new Intent(getApplicationContext(),TrackService.class);
	}
	@Override
	protected void onResume() {
		super.onResume();

		// Started as well as bound, so the service keeps running after onPause unbinds it.
		startService(trackService);
		if (getIntent().getBooleanExtra("recording", false)){
			// if we are recording, update data on real time.
			if (! getApplicationContext().bindService(trackService,this,Context.BIND_AUTO_CREATE)){
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Undoes the registration from onServiceConnected and runs on every pause, whether or not
		// the receiver was registered.
		mBroadcastManager.unregisterReceiver(mReceiver);
		// When no bind happened because the screen is not recording, unbindService throws
		// IllegalArgumentException, which is caught here and only printed.
		try{
			getApplicationContext().unbindService(this);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Compares the action ignoring case and drops intents without it.
			if (intent != null && intent.getAction().equalsIgnoreCase(TrackConstants.UPDATE_DATA)) {
				updateGeneralInfos(intent);
			}
		}
	};
	/**
	 * The launching intent and each UPDATE_DATA broadcast take this same path. A missing numeric
	 * extra shows as 0, and a missing time falls back to the current time. The values go to the
	 * Utils section updaters together with the distance units.
	 */
	private void updateGeneralInfos(Intent intent){
		// UPDATING VIEWS FOR SKI TRACK

		int runNum = intent.getIntExtra("runs", 0);
		double maxSpeed = intent.getDoubleExtra("KEY_MAX_SPEED_RUN", 0);
		int vertical = intent.getIntExtra("altitude", 0);
		double time = (double)intent.getLongExtra("ski_time", 0);
		double distance = intent.getDoubleExtra("ski_distance", 0);
		// The integer ski_down_step value is cast back to int before it reaches the vertical
		// section.
		double tracklength = (double)intent.getIntExtra("ski_down_step", 0);
		long startTime = intent.getLongExtra("time", System.currentTimeMillis());
		if(handler!=null)
			Utils.setSKITime(handler,startTime);
		// SPEED_DATA_SECTIONS
		Utils.updateSkiTrackSpeedView(findViewById(R.id.alldetails), maxSpeed, settings.distanceUnits,
				intent.getDoubleExtra("KEY_AVG_RUN", 0),
				intent.getDoubleExtra("KEY_MAX_SPEED_LAST_RUN", 0));

		// RUNS_SECTIONS
		Utils.updateSkiTrackRunsView(findViewById(R.id.alldetails), runNum, intent.getIntExtra("KEY_LIFTS", 0));

		// ELEVATION_SECTION
		Utils.updateSkiTrackElevationView(findViewById(R.id.alldetails), vertical, settings.distanceUnits,
				intent.getDoubleExtra("KEY_MAX_ELEVATION", 0),
				intent.getDoubleExtra("KEY_MIN_ELEVATION", 0));

		// TIME_SECTIONS
		Utils.updateSkiTrackTimeView(findViewById(R.id.alldetails), (long)time,
				intent.getLongExtra("KEY_LIFT_TIME", 0));

		// VERTICAL_SECTIONS
		Utils.updateSkiTrackVerticalView(findViewById(R.id.alldetails), (int)tracklength, settings.distanceUnits,
				intent.getIntExtra("KEY_LIFT_VERTICAL", 0),
				intent.getIntExtra("KEY_TOTAL_VERTICAL", 0) );

		// DISTANCE_SECTIONS
		Utils.updateSkiTrackDistanceView(findViewById(R.id.alldetails), distance,settings.distanceUnits,
				intent.getDoubleExtra("KEY_LIFT_DISTANCE", 0),
				intent.getDoubleExtra("KEY_TOTAL_DISTANC", 0));

		// HOURS
		long startRun = intent.getLongExtra("KEY_START_TIME", 0);
		// A missing start or end time stays 0 and is formatted as the epoch's clock time in the
		// device time zone.
		long endRun = intent.getLongExtra("KEY_END_TIME", 0);

		String format=null;
		// Follows the device clock setting: a run ending at 14:05 shows as 14:05, or as 02:05 PM
		// in 12-hour mode.
		if (DateFormat.is24HourFormat(SkiTrackDetailsActivity.this)){
			format="HH:mm";
		}else{
			format="hh:mm a";
		}
		// Locale.US keeps the AM/PM marker in English form whatever the device language.
		SimpleDateFormat startHourFormat = new SimpleDateFormat(format, Locale.US);
		SimpleDateFormat endHourFormat = new SimpleDateFormat(format, Locale.US);

		String hoursStr = startHourFormat.format(new Date(startRun)) + " - " + endHourFormat.format(new Date(endRun));

		HelveticaTextView hours_tV = (HelveticaTextView)findViewById(R.id.skitrack_detail_hours_textview);
		hours_tV.setText(hoursStr);

		//DATE
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy");
		// Uses the default locale for the month abbreviation and shows only the start day.
		HelveticaTextView date_tV = (HelveticaTextView)findViewById(R.id.skitrack_detail_date_textview);
		date_tV.setText(dateFormat.format(new Date(startRun)));
	}
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast holds only for the binder that TrackService returns from onBind.
		mTrackService = ((TrackService.TrackServiceBinder) service).getService();
		// Live updates are subscribed only while the service has a ski track; without one, the
		// screen keeps the intent's values.
		if(mTrackService.getSkiTrack()!=null){
			mBroadcastManager.registerReceiver(mReceiver, trackFilter);
			try{
				// An id from the launching intent is kept. A missing id is taken from the recorded
				// track, and any failure while reading it leaves -1.
				if (trackId==-1)
					trackId = mTrackService.getSkiTrack().getTrack().dbId;
			}catch (Exception e){

			}
		}
	}
	@Override
	public void onServiceDisconnected(ComponentName arg0) {

	}
}
