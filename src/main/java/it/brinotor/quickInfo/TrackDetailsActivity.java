/*
 * Shows the stored statistics of one recorded track, chosen by the int "dbId" extra of the
 * launching intent, and lets the user rename, share or delete it. Renames are committed to the
 * database from the save and share buttons, from the back key, and when a hardware keyboard is
 * hidden. Each of these paths reports success to the caller as TRACKMODIFIED with a "markerId"
 * extra, and deletion reports TRACKDELETED with an "ID" extra. The activity binds to TrackService
 * while resumed, so deleting the track that the service is recording can stop that recording
 * first.
 */
package it.brinotor.quickInfo;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.TrackService;
import it.brinotor.widgets.TitleBarHandler;

public class TrackDetailsActivity extends TranslucentActivity implements ServiceConnection, View.OnClickListener {
	/**
	 * Result codes passed to setResult; the caller tells a rename from a deletion by these values.
	 */
	public static final int TRACKMODIFIED = 1225341;
	public static final int TRACKDELETED = 1225342;
    
	private final String TAG = "TRACKDETAILSACTIVITY";

	private Button save;
	private Button del;
	private Button share;

	private EditText trackName;
	private TrackItem track;

	Intent outIntent = new Intent();

	/**
	 * Stays null until onServiceConnected and again after onServiceDisconnected, so each use
	 * checks for null.
	 */
	private TrackService mTrackService = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Logs an analytics event each time the screen is created.
    	FlurryAgent.logEvent("Home Screen - Track Info button pressed");
		setContentView(R.layout.trackdetailslayout);
		
		//TitleBarHandler
		TitleBarHandler title = TitleBarHandler.createHandler(this);
		// createHandler can return null, in which case there is no title bar back button; when
		// present, that button finishes without saving the edited name.
		if (title != null){
			title.setBackButton(R.string.back, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});
			title.closeHandler();
		}
		
		// The launching intent must carry extras, since b is dereferenced; a missing "dbId" key
		// makes getInt return 0.
		Bundle b = getIntent().getExtras();
		final int trackid = b.getInt("dbId");
		track = (TrackItem) Utils.buildGenericItemFromId(this, trackid);
		trackName = (EditText) findViewById(R.id.trackNameET);
		trackName.setText(track.getName());

		TextView v1 = (TextView) findViewById(R.id.trackStartValue);
		// The 24-hour setting of the device decides how the start and end times are formatted.
		TrackItem.TrackItemInfos infos = track.getInfos(DateFormat.is24HourFormat(this));
		v1.setText(infos.startTime);
		
		//get away of the focus
		ImageView imv = (ImageView) this.findViewById(R.id.TrackIcon);
		// In touch mode a view must be focusable in touch mode for requestFocus to take effect,
		// which keeps the initial focus off the name field.
		imv.setFocusableInTouchMode(true);
		imv.requestFocus();
	
		v1 = (TextView) findViewById(R.id.trackEndValue);
		v1.setText(infos.endTime);
		v1 = (TextView) findViewById(R.id.trackDistValue);
		v1.setText(infos.distance);
		v1 = (TextView) findViewById(R.id.trackTimeValue);
		v1.setText(infos.time);
		v1 = (TextView) findViewById(R.id.trackAvgSpeesValue);
		v1.setText(infos.averageSpeed);
		v1 = (TextView) findViewById(R.id.trackMaxSpeedValue);
		v1.setText(infos.maxSpeed);

		save = (Button) findViewById(R.id.saveButton);
		save.setOnClickListener(this);

		del = (Button) findViewById(R.id.deleteButton);
		del.setOnClickListener(this);

		share = (Button) findViewById(R.id.shareButton);
		share.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Starting the service before binding keeps it running after this activity unbinds; both
		// the bind and the unbind go through the application context so they match.
		Intent it = new Intent(getApplicationContext(), TrackService.class);
		startService(it);
		boolean bindRet = getApplicationContext().bindService(it, this, Context.BIND_AUTO_CREATE);
		if (!bindRet) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Unbinding a connection that was never bound throws, so the exception is swallowed
			// here.
			getApplicationContext().unbindService(this);
		} catch (Exception e) {
		}
	}

	@Override
	public void onClick(View v) {
		// Both names are read before the switch; originalName is used to roll back the in-memory
		// name when a commit fails.
		String originalName = track.getName();
		String newName = trackName.getText().toString();

		switch (v.getId()) {
		case R.id.saveButton: {
	    	FlurryAgent.logEvent("Track Info - Save Button pressed");
			if(newName == null || newName.equals("")){
				AlertDialog error = Utils.buildErrorForMessage(this, getString(R.string.error), getString(R.string.alert_insert_name));
				error.show();
				trackName.setText(track.getName());
				return;
			}
			
			if(originalName.compareTo(newName) != 0){
				// verifyNameForType is only called when the name actually changed, so saving an
				// unchanged name never reports it as a duplicate.
				boolean ckname = Utils.verifyNameForType(this, newName, 3);
				if(!ckname){
					AlertDialog error = Utils.buildErrorForMessage(this, getString(R.string.error), getString(R.string.alert_track_already_exist));
					error.show();
					return;
				} //altrimenti possiamo salvare
			}
			// The track is reloaded from the database by its id before the new name is applied, so
			// the commit writes the latest stored record rather than the copy held since onCreate.
			track = Utils.getTrackFromDBID(track.dbId, this);
			track.temp = false;
			Log.i(TAG, "salva " + track.dbId);
			track.setName(newName.toString());
			boolean done = track.commitOnDb(this);
			// On success the activity finishes with TRACKMODIFIED; on failure the name is rolled
			// back and the user stays on the screen.
			if(done){
				Intent returnIntent = new Intent();
				Bundle b = new Bundle();
				b.putInt("markerId", track.dbId);
				returnIntent.putExtras(b);
				setResult(TrackDetailsActivity.TRACKMODIFIED, returnIntent);
				finish();
			}else{
				track.setName(originalName);
				AlertDialog error = Utils.buildErrorForMessage(this, getString(R.string.error), getString(R.string.alert_track_already_exist));
				error.show();
				return;
			}
			break;
		}

		case R.id.shareButton:
	    	FlurryAgent.logEvent("Track Info - Share Button pressed");
			if(trackName.getText().length() == 0){
				AlertDialog error = Utils.buildErrorForMessage(this, getString(R.string.error), getString(R.string.alert_insert_name));
				error.show();
				trackName.setText(track.getName());
				return;
			}
			// Here a changed name is committed without calling verifyNameForType; a false result
			// from commitOnDb is shown as the already-exists error and stops the share.
			if(!trackName.getText().toString().equals(track.getName())){
				track.setName(trackName.getText().toString());
				track.temp = false;
				boolean done = track.commitOnDb(this);
				if(!done){
					track.setName(originalName);
					AlertDialog error = Utils.buildErrorForMessage(this, getString(R.string.error), getString(R.string.alert_track_already_exist));
					error.show();
					return;
				}
				Intent returnIntent = new Intent();
				Bundle b = new Bundle();
				b.putInt("markerId", track.dbId);
				returnIntent.putExtras(b);

				// The result is set but the activity does not finish, so the caller receives
				// TRACKMODIFIED only once the user leaves this screen after returning from
				// sharing.
				setResult(TrackDetailsActivity.TRACKMODIFIED, returnIntent);
			}

			Bundle qiBundle = new Bundle();
			Intent qiIntent = new Intent(getApplicationContext(), ShareActivity.class);

			// The id forwarded to ShareActivity is read again from the launching intent, not from
			// track.
			Bundle b = getIntent().getExtras();
			int trackId = b.getInt("dbId");
			qiBundle.putInt("dbId", trackId);

			qiBundle.putInt("ActivityId", 1);

			qiIntent.putExtras(qiBundle);
			startActivity(qiIntent);

			break;

		case R.id.deleteButton:
	    	FlurryAgent.logEvent("Track Info - Delete Button pressed");
			final AlertDialog.Builder alertS = new AlertDialog.Builder(this);
			alertS.setTitle(getString(R.string.track));
			alertS.setMessage(getString(R.string.alert_sure_del_track));
			alertS.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The service's current recording is stopped only when its track has the same
					// database id as the one being deleted.
					if (mTrackService != null) {
						SkiTrack mSkiTrack = mTrackService.getSkiTrack();
						if (mSkiTrack != null) {
							TrackItem t = mSkiTrack.getTrack();
							if(t != null && t.dbId == track.dbId){
								// stop the service's recording of the track being deleted
								mTrackService.deleteSkiTrack();
							}
						}
					}

					// The result bundle is built from track.dbId before removeFromDb runs.
					Intent retIntent = new Intent();
					Bundle b = new Bundle();
					b.putInt("ID", track.dbId);
					retIntent.putExtras(b);

					track.removeFromDb(TrackDetailsActivity.this);
					setResult(TRACKDELETED, retIntent);
					dialog.cancel();
					finish();
				}
			});
			alertS.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alertS.show();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only a back key press on ACTION_DOWN gets the checks below; any other key is passed to
		// the superclass by the return statement.
		String originalName = track.getName();
		String newName = trackName.getText().toString();

		Resources r = getResources();

		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// An empty name shows an error dialog and restores the stored name, and the
				// activity stays open.
				if(newName.length() == 0){					
					AlertDialog.Builder alertS = new AlertDialog.Builder(this);
					alertS.setTitle(r.getString(R.string.error));
					alertS.setMessage(r.getString(R.string.alert_insert_name));
					alertS.setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.cancel();
						}
					});
					alertS.show();
					trackName.setText(track.getName());
				}else if(newName.equals(track.getName())){
					reallyBack(keyCode, event);
				}else{
					boolean ckname = Utils.verifyNameForType(this, newName, 3);
					if(!ckname){
						track.setName(originalName);	

						AlertDialog.Builder alertS = new AlertDialog.Builder(this);
						alertS.setTitle(r.getString(R.string.error));
						alertS.setMessage(r.getString(R.string.alert_track_already_exist));
						alertS.setPositiveButton(r.getString(R.string.ok), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								dialog.cancel();
							}
						});
						alertS.show();
					}else { //altrimenti possiamo salvare
						//track --> nuovo nome da salvare;
						track.setName(newName);
						track.temp = false;
						boolean done = track.commitOnDb(this);
						// When commitOnDb fails, nothing is shown and the activity stays open.
						if(done){
							Intent returnIntent = new Intent();
							Bundle b = new Bundle();
							b.putInt("markerId", track.dbId);
							returnIntent.putExtras(b);
							setResult(TrackDetailsActivity.TRACKMODIFIED, returnIntent);
							reallyBack(keyCode, event);
						}
					}
				}
			}
		}
		// The back key is always reported as handled, so leaving the screen happens only through
		// reallyBack.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * Calls the superclass key handler directly; for the back key this performs the default back
	 * navigation that onKeyDown otherwise consumes.
	 */
	private void reallyBack(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		//hw kb?
		if(newConfig.hardKeyboardHidden == 2){
			String originalName = track.getName();

			if(trackName.getText().length() == 0){
				AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_insert_name));
				error.show();
				trackName.setText(track.getName());
			}else if(trackName.getText().toString().equals(track.getName())){
				track.setName(originalName);
				track.commitOnDb(this);
			}else{
				track.setName(trackName.getText().toString());
				track.temp = false;
				boolean done = track.commitOnDb(this);
				if(done){
					Intent returnIntent = new Intent();
					Bundle b = new Bundle();
					b.putInt("markerId", track.dbId);
					returnIntent.putExtras(b);
					// The result is recorded but the activity keeps running, so the next exit path
					// decides when it is delivered.
					setResult(TrackDetailsActivity.TRACKMODIFIED, returnIntent);
				}else{
					AlertDialog error = Utils.buildErrorForMessage(this, getResources().getString(R.string.error), getResources().getString(R.string.alert_track_already_exist));
					error.show();
				}
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		 // The binder is assumed to be a TrackService.TrackServiceBinder; any other binder type
		 // throws ClassCastException.
		 mTrackService= ((TrackService.TrackServiceBinder) service).getService();
		
		Bundle b = getIntent().getExtras();
		final int trackid = b.getInt("dbId");
		// track is rebuilt from the intent's "dbId" through a SkiTrack wrapper each time the
		// service connects, which replaces the copy loaded in onCreate.
		TrackItem trackI = (TrackItem) Utils.buildGenericItemFromId(this, trackid);
		SkiTrack mSkiTrack = new SkiTrack(trackI, null, null);
		if (mSkiTrack != null) {
			track = mSkiTrack.getTrack();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		 mTrackService= null;
	}
}
