/*
 * Android bound service that records a GPS track in the foreground and queues track files for
 * upload. Clients bind through TrackServiceBinder, then call startNewSkiTrack or continueTrack,
 * which register the service as a location listener and post the foreground notification.
 * gpsUpdated feeds each fix to the current SkiTrack unless paused, and mRunnable broadcasts track
 * data every second once posted. Paused time builds up in pauseLenght, which is passed to every
 * data fill. saveSkiTrack and deleteSkiTrack stop listening, cancel the save timer and leave the
 * foreground, while the upload queue is read from a text file in onCreate and sent one entry at a
 * time.
 */
package it.brinotor.track;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.SplashActivity;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.map.SavedData;
import it.brinotor.resources.R;
import it.brinotor.target.TargetCostants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import galberio.navnetwork.NavFileUploaderManager;
import galberio.navtrack.Track;

public class TrackService extends Service implements NavGpsListener, NavFileUploaderManager.OnFileUploaderManagerListener {

	/**
	 * Wall-clock millis when the current pause began; 0 means no pause has started, which
	 * togglePause checks before adding time.
	 */
	long tmpPauseL = 0;
	private SkiTrack mSkiTrack;
	private TrackServiceBinder mBinder;
	private Timer timer;
	private int timeStop;
	
	public final int MAX_POINTS_IN_TRACK = 2000;
	
	private TrackItem trackItem;
	
	LocalBroadcastManager mManager;
	LocalBroadcastManager mManagerPlot;
	Intent updateTrackData;
	private Intent plotIntent;
	
	/**
	 * Read from preferences in onCreate with default true; when false, addTrackToUpload only
	 * queues.
	 */
	private boolean needToSynch;

	long lastSeenPause;
	private boolean imInPause = false;
	private final String TAG = "TRACKSERVICE";

	private Handler sendDataUpdateHandler;

	private NavFileUploaderManager mTrackUploader;

	private Vector<String> mTrackToUpload;

	/**
	 * Set while the queue head is being uploaded, so a second upload is not started alongside it.
	 */
	private boolean mUploadInFlight = false;
	/**
	 * Broadcasts track data with the accumulated pause length, plus the latest plot intent if one
	 * exists, then reposts itself after 1000 ms, so it repeats until removeCallbacks is called.
	 */
	private final Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			mSkiTrack.fillUpdateTrackData(updateTrackData, pauseLenght);
			mManager.sendBroadcast(updateTrackData);
			
			if (plotIntent != null) {
				mManager.sendBroadcast(plotIntent);
			}
			sendDataUpdateHandler.postDelayed(mRunnable, 1000);
		}
		
		public void runWithoutRepeat() {
			mSkiTrack.fillUpdateTrackData(updateTrackData, pauseLenght);
			mManager.sendBroadcast(updateTrackData);
			
			if (plotIntent != null) {
				mManager.sendBroadcast(plotIntent);
			}
			sendDataUpdateHandler.postDelayed(mRunnable, 1000);
		}
	};
	/**
	 * Total milliseconds of finished pauses; reset to 0 by startNewSkiTrack.
	 */
	private long pauseLenght = 0;


	public TrackService() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public SkiTrack getSkiTrack() {
		return mSkiTrack;
	}
	
	/**
	 * Does nothing without an active track; otherwise saves, then stops broadcasts, location
	 * updates and the save timer, and drops the notification.
	 */
	public void saveSkiTrack() {
		if (mSkiTrack != null) {
			mSkiTrack.finallySave(getApplicationContext(), true, false);
			if (sendDataUpdateHandler != null)
				sendDataUpdateHandler.removeCallbacks(mRunnable);
			mSkiTrack = null;
			
			try {
				NLocationManager.getInstance().removeListener(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			imInPause = false;
			if (timer != null)
				timer.cancel();
			stopForeground();
		}
	}
	
	/**
	 * Saves with the third flag set but keeps the track, listener and timer running.
	 */
	public void saveSkiTrackNew() {
		if (mSkiTrack != null)
			mSkiTrack.finallySave(getApplicationContext(), true, true);
	}

	/**
	 * Example: pause at 10,000 ms and resume at 25,000 ms adds 15,000 to pauseLenght; the start is
	 * recorded only when the state actually changes, so a repeated pause keeps the first start
	 * time.
	 */
	public void togglePause(boolean pause) {
		if (pause) {
			if (mSkiTrack != null)
				mSkiTrack.pauseTrack();
			lastSeenPause = pauseLenght;
			if (pause != imInPause) {
				tmpPauseL = System.currentTimeMillis();
			}
			sendDataUpdateHandler.removeCallbacks(mRunnable);

		} else {
			long tmpPauseL2 = System.currentTimeMillis() - tmpPauseL;
			if (tmpPauseL > 0) {
				pauseLenght += tmpPauseL2;
			}
			// Posting here is also what starts the one-second broadcast loop.
			sendDataUpdateHandler.postDelayed(mRunnable, 1000);
		}
		imInPause = pause;
		updateForeground();
	}

	/**
	 * Passes pauseLenght plus the time since the last pause start, so during a pause the ongoing
	 * interval is counted; any exception, such as no track, is ignored.
	 */
	public void sendUpdatedNotif() {
		try {
			long tmpPauseL2 = System.currentTimeMillis() - tmpPauseL;
			mSkiTrack.fillUpdateTrackData(updateTrackData, pauseLenght+tmpPauseL2);
			mManager.sendBroadcast(updateTrackData);
			if (plotIntent != null)
				mManager.sendBroadcast(plotIntent);
		} catch (Exception e) {
		}
	}

	/**
	 * Listens for fixes first, then reloads the stored track through loadTrack and switches it to
	 * continue mode; no save timer is started here.
	 */
	public SkiTrack continueTrack(int dbId) {
		try {
			NLocationManager.getInstance().addListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		SkiTrack t = loadTrack(dbId);
		t.toogleContinueTrack();
		updateForeground();
		return t;
	}

	/**
	 * mSkiTrack is cleared first, so an id whose item is not a TrackItem leaves it null and null
	 * is returned.
	 */
	public SkiTrack loadTrack(int dbId) {
		try {
			mSkiTrack = null;
			TrackItem item = (TrackItem) Utils.buildGenericItemFromId(this, dbId);
			mSkiTrack = new SkiTrack(item,null,null);
		} catch(ClassCastException e) {
			Log.e(TAG, "invalid dbId");
		}
		return mSkiTrack;
	}
	
	public void startNewSkiTrack() throws Track.TrackCreateException {
		mSkiTrack = new SkiTrack(getApplicationContext());
		
		pauseLenght = 0;
		lastSeenPause = 0;
		plotIntent = null;
		timer = new Timer();
		
		// periodically saves the track once it has more than one point
		timeStop = 500;
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Exceptions are swallowed because an uncaught one in a TimerTask would cancel the
				// whole Timer.
				try {
					if (mSkiTrack.getTrack().getTrack().getPointCount() > 1) {
						mSkiTrack.save(getApplicationContext(), false, false);
						timeStop = 30000;
					}
				} catch (Exception e) {
				}
			}
		}, timeStop, timeStop);

		try {
			NLocationManager.getInstance().addListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		updateForeground();
	}

	/**
	 * Runs the teardown even with no active track, and stores -1 as trackID in the SavedData
	 * entry.
	 */
	public void deleteSkiTrack() {
		if (sendDataUpdateHandler != null)
			sendDataUpdateHandler.removeCallbacks(mRunnable);
		try {
			NLocationManager.getInstance().removeListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (timer != null)
			timer.cancel();
		if (mSkiTrack != null) {
			mSkiTrack.delete(getApplicationContext());
			mSkiTrack = null;
		}
		imInPause = false;
		SavedData savedData= new SavedData("Marine_EuropeHD");
		savedData.trackID = -1;
		savedData.doSave();
		stopForeground();
	}
	
	public TrackItem getTrackItem(){
		return trackItem;
	}
	/**
	 * The uploader is initialized before getInstance, and the vector exists before loadTrackQueue
	 * fills it; the builder made here is needed by updateForeground.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mBinder = new TrackServiceBinder();
		updateTrackData = new Intent("update_data");
		
		mManager = LocalBroadcastManager.getInstance(getApplicationContext());
		sendDataUpdateHandler = new Handler();
		NavFileUploaderManager.initialize(this);
		mTrackToUpload = new Vector<String>();
		mTrackUploader = NavFileUploaderManager.getInstance();
		
		loadTrackQueue();
		
		SharedPreferences prefs = BrinotorApplication.getAppContext().getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Activity.MODE_PRIVATE);
		needToSynch = prefs.getBoolean("ANONYMOUS_TRACK_SYNC", true);
		
		
		Intent targetIntent = new Intent(this, SplashActivity.class);
		targetIntent.setAction(Intent.ACTION_MAIN);
		targetIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	    		targetIntent, 0);
		
		mNotificationBuilder =  new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_stat_notify_msg)
        .setContentTitle("Boating Europe HD")
        .setContentText(getString(R.string.trackservice_tracking_progress))
        .setContentIntent(contentIntent);

	}
	
	
	public NavFileUploaderManager getTrackUploader() {
		return mTrackUploader;
	}

	@Override
	public void onDestroy() {
		stopForeground();
		if (timer != null)
			timer.cancel();
		try {
			NLocationManager.getInstance().removeListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	public void gpsUpdated(Location location) {
		// Fixes arriving during a pause are dropped, not stored.
		if(!imInPause) {
			boolean update = false;
			if (mSkiTrack != null) {
				update = mSkiTrack.manageLocation(location, pauseLenght);
			}
			if (update) 
				sendUpdatePlotNotification(location);
		}
	}

	/**
	 * Replaces the stored plot intent; the runnable and sendUpdatedNotif rebroadcast it on every
	 * tick until a newer one arrives.
	 */
	private void sendUpdatePlotNotification(Location point) {
		plotIntent = new Intent("update_plot");
		mSkiTrack.fillUpdatePlotNotification(plotIntent, point);
	}

	@Override
	public void gpsEnabled() {
	}

	@Override
	public void gpsDisabled() {
	}

	public boolean getPauseStatus() {
		return imInPause;
	}

	public boolean addTrackToUpload(String TrackToUpload) {
		// New tracks go to the tail; the head is uploaded when nothing is in flight, while
		// completion removes the head and uploads the next one.
		mTrackToUpload.add(TrackToUpload);
		if(needToSynch && !mUploadInFlight) {
			mUploadInFlight = true;
			// Only the head is requested; the completion callback moves through the rest.
			mTrackUploader.RequestFileUpload(TargetCostants.BASE_URL,"tmp",mTrackToUpload.get(0));
		}
		return true;
	}

	@Override
	public void onFileUploaderManagerListenCompleted() {
		if(mTrackToUpload != null) {
			// The finished upload is always the head, so removing index 0 drops it.
			mTrackToUpload.remove(0);
			if(mTrackToUpload.size() != 0) {
				mTrackUploader.RequestFileUpload(TargetCostants.BASE_URL,"tmp",mTrackToUpload.get(0));
			} else {
				mUploadInFlight = false;
			}
		}
	}


	@Override
	public void onFileUploaderManagerListenFailed(int connectionCode) {
		mUploadInFlight = false;
	}
	
	/**
	 * One queued path per line; returns false only when the file is missing, and true even if
	 * reading fails.
	 */
	private boolean loadTrackQueue() {
		try {
			File tmp = new File(ApplicationCommonPaths.anonymousTrack+"/TrackToUpload.txt");
			if(!tmp.exists())
				return false;
			BufferedReader reader = new BufferedReader(new FileReader(tmp));

			String line;
			while ((line = reader.readLine()) != null) {
				mTrackToUpload.add(line);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Overwrites the file that loadTrackQueue reads; returns false only when the writer cannot be
	 * opened.
	 */
	public boolean saveTrackQueue() {
		File file = new File(ApplicationCommonPaths.anonymousTrack+"/TrackToUpload.txt");
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(file));
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean ret = true;
		if(out == null) {
			ret = false;
		} else {
			for(String s : mTrackToUpload)
				out.println(s);
			out.close();
		}
		return ret;
	}
	
	/**
	 * Hands same-process clients the running service instance.
	 */
	public class TrackServiceBinder extends Binder {
		public TrackService getService() {
			return TrackService.this;
		}
	}
	
	/**
	 * A fixed id makes repeated startForeground calls update one notification.
	 */
	private static final int TRACK_FOREGROUND_ID = 7;
    private NotificationCompat.Builder mNotificationBuilder;

	private void updateForeground(){
        mNotificationBuilder.setContentText(
                imInPause ? "Tracking paused." : getString(R.string.trackservice_tracking_progress))
                .setWhen(System.currentTimeMillis());

        Notification notification= mNotificationBuilder.getNotification();

        startForeground(TRACK_FOREGROUND_ID, notification);
    }

    /**
     * Passing true also removes the notification.
     */
    private void stopForeground(){
        stopForeground(true);
    }
}
