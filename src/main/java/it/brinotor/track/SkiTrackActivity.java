/*
 * Shows one ski track as live statistics and two time-based plots, one for speed and one for
 * altitude. The track is either the one TrackService is recording or one loaded from the database.
 * onResume starts and binds TrackService, and onServiceConnected then runs the skiTrackLoader
 * thread. That thread picks the track, sets skiTrack and isRecording, and posts all view setup
 * back to the main thread. While recording, the local broadcasts "update_data" and "update_plot"
 * feed updateGeneralInfos and updatePlotInfos; for a stored track the loader has SkiTrack fill two
 * intents and passes them to the same two methods once. Buttons open stat popups or run rename,
 * share, delete, pause and photo flows, and rename and delete end the activity with a result code.
 */
package it.brinotor.track;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.flurry.android.FlurryAgent;
import com.talbenor.utils.Pair;

import it.brinotor.PlaybackMainActivity;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.hd.TranslucentContentManager;
import it.brinotor.map.SavedData;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.quickInfo.ShareActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.widgets.ActionWidgetFactory;
import it.brinotor.widgets.TitleBarHandler;
import it.brinotor.widgets.handset.ActionSheet;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

import galberio.navtrack.Track;

/**
 * Implements ServiceConnection, so the activity itself receives the TrackService binding
 * callbacks. It also implements View.OnClickListener, so one onClick switch serves every button
 * and stat tile.
 */
public class SkiTrackActivity  extends TranslucentActivity implements ServiceConnection, View.OnClickListener {

	
	public static final String TAG = SkiTrackActivity.class.getSimpleName();
	
	private TitleBarHandler handler = null;
	private Rect tmpRect = new Rect();
	private XYPlot speedPlot = null;
	private XYPlot altitudePlot = null;
	/**
	 * The series currently on each plot is kept so the update methods can remove it before adding
	 * the next one.
	 */
	private XYSeries altitudeSeries = null;


	/**
	 * -1 means no stored track was asked for, and the loader then attaches to or starts the
	 * service's recording. Any other value is the database id of the track to show.
	 */
	int trackId = -1;
	private TrackItem activeT;
	private boolean isRecording;
	private Dialog mSpeedDialog;
	private Dialog mRunsDialog;
	private Dialog mElevationDialog;
	/**
	 * Static, so the Uri of the photo being taken belongs to the class rather than to this
	 * instance, until onActivityResult uses it and clears it.
	 */
	private static Uri picture;
	View view;
	private int activeTrackId;
	private EditText trackNameET;
	/**
	 * Screen position taken from the launching intent, 10000 when absent, and passed to
	 * Utils.processImage with each new photo.
	 */
	private int mSavedLastX;
	private int mSavedLastY;
	
	private int liftNum;
	
	private View trackdownbar;
	private View trackupbar;
	SettingsData settings;
	/**
	 * Sample arrays from the last plot intent. Altitude and speed have separate time arrays,
	 * timeSamplesNumber and timeSpeedSamplesNumber.
	 */
	private Number[] altitudeSamplesNumber;
	private Number[] timeSamplesNumber;
	private Number[] timeSpeedSamplesNumber;
	private Number[] speedSamplesNumber;
	private IntentFilter trackFilter;
	private TextView maxSpeedLittle;
	private TextView skiDistanceDec;
	private TextView skiDistanceUnit;
	private TextView maxSpeedUnit;
	private TextView maxSpeedBig;
	private TextView skiDistanceValue;
	private TextView skiVerticalUnit;
	private TextView skiVerticalValue;
	private TextView skiTimeUnit_2;
	private TextView skiTimeValue_2;
	private TextView skiTimeUnit_1;
	private TextView skiTimeValue_1;
	private TextView elevationUnit;
	private TextView elevation;
	private TextView runsNumber;
	private View skitrackspeed;
	private Dialog mTimeDialog;
	private Dialog mVerticalDialog;
	private Dialog mDistanceDialog;
	/**
	 * Start of the track in milliseconds, or -1 until the loader reads it from skiTrack. The axis
	 * formatter captures the value passed to setupPlot, so labels stay blank while it is -1.
	 */
	private long startTrackTime;
	private ActionSheet actionSheet;
	Vector<Pair<Long, Double> > speedSamples;
	Vector<Pair<Long, Double> > altitudeSamples;
	Vector<Long> timeSamples;
	FrameLayout mFrame;

	/**
	 * Registered by the loader only for a live recording and removed in onPause. It routes stat
	 * updates and plot sample updates, matching action names without regard to case.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent != null) {
				String actionString = intent.getAction();
				if(actionString.equalsIgnoreCase("update_data")){
					updateGeneralInfos(intent);
				} else if(actionString.equalsIgnoreCase("update_plot")){
					updatePlotInfos(intent, false);
				}
			}
		}
	};
	private XYSeries speedSeries = null;
	private int runNum;
	private boolean editing;
	private Intent trackService;
	private TrackService mTrackService;
	private Button pauseButton;

	private static final int SECONDS = 60;
	private Calendar calendar;

	/**
	 * Database id of a photo not yet attached to the service's track, -1 when none is pending.
	 * onActivityResult sets it, and either that method or the loader attaches it once the service
	 * is bound.
	 */
	private int idPhoto = -1;
	private SkiTrack skiTrack;
	LocalBroadcastManager mBroadcastManager;
	
	/**
	 * Most recent general-info intent. Its extras are copied whole into SkiTrackDetailsActivity.
	 */
	private Intent lastInfos;
	public static final int TRACK_DELETE = 100;
	
	/**
	 * Event names logged through FlurryAgent. The strings are sent exactly as written, including
	 * leading spaces.
	 */
	public static final String FLURRY_TRACK_MAP_PRESSED = "Track - Start button pressed";
	public static final String FLURRY_TRACK_RUNS_PRESSED = "Track - Runs button pressed";
	public static final String FLURRY_TRACK_ELEVATION_PRESSED = "Track - Elevation pressed";
	public static final String FLURRY_TRACK_MAX_SPEED_PRESSED = "Track - Max Speed button pressed";
	public static final String FLURRY_TRACK_SKITIME_PRESSED = "Track - Ski Time pressed";
	public static final String FLURRY_TRACK_SKIVERTICAL_PRESSED = "Track - Ski Vertical button pressed";
	public static final String FLURRY_TRACK_SKIDISTANCE_PRESSED = "Track - Ski Distance pressed";
	public static final String FLURRY_TRACK_DETAILS_PRESSED = "Tracking - Details button pressed";
	public static final String FLURRY_TRACK_SHARE_PRESSED = " Tracking - Share button pressed";
	public static final String FLURRY_TRACK_DELETE_PRESSED = " Tracking - Delete button pressed";
	public static final String FLURRY_TRACK_SAVE_PRESSED = "Tracking - Save button pressed";
	public static final String FLURRY_TRACK_CAMERA_PRESSED = "Tracking – Camera button pressed";
	public static final String FLURRY_TRACK_PAUSE_PRESSED = "Tracking - Pause button pressed";
	public static final String FLURRY_TRACK_RESUME_PRESSED = "Tracking - Resume button pressed";
	public static final String FLURRY_TRACK_TIMESPENT_PRESSED = "Tracking - Time spent tracking";
	public static final String FLURRY_TRACK_PLAYBACK_PRESSED = "Archive Track - Playback button pressed";
	public static final String FLURRY_TRACK_ARCHIVE_PRESSED = "Track - Archive button pressed";
	public static final String FLURRY_TRACK_DETAILSPLAYBACK_PRESSED = "Archive Track - Details button pressed";
	public static final String FLURRY_TRACK_SHAREPLAYBACK_PRESSED = "Archive Track - Share button pressed";
	public static final String FLURRY_TRACK_DELETEPLAYBACK_PRESSED = "Archive Track - Delete button pressed";
	public static final String FLURRY_TRACK_TRACKNAMEPLAYBACK_PRESSED = " Archive Track – Track name edited";
	
	/**
	 * On the Done action of the name field, hides the soft keyboard and consumes the action. Any
	 * other action returns false, so default handling goes on.
	 */
	private TextView.OnEditorActionListener mEditorActionListener = new TextView.OnEditorActionListener() 
	{
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
		{
			boolean res = false;
			if (actionId == EditorInfo.IME_ACTION_DONE)
			{
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(trackNameET.getWindowToken(), 0);
				res = true;
			}
			return res;
		};
	};



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset before setupPlot captures it below, so the plots start with blank time labels.
		startTrackTime = -1;
		view = getLayoutInflater().inflate(R.layout.skitrackmain, null);
		// getExtras() must not be null here. A missing dbId gives -1, which is the live recording
		// case.
		trackId = getIntent().getExtras().getInt("dbId", -1);
		settings = SettingsData.getInstance(this);
		// Only a positive id is written to SavedData; -1 and 0 leave it as it was.
		if(trackId>0)
		{
			SavedData data = new SavedData("Marine_EuropeHD");
			data.trackID = trackId;
			data.doSave();
		}
		mSavedLastX = getIntent().getIntExtra("mSavedLastX", 10000);
		mSavedLastY = getIntent().getIntExtra("mSavedLastY", 10000);
		
		calendar = Calendar.getInstance();
		setContentView(view);

		speedSamples = new Vector<Pair<Long, Double> >();
		altitudeSamples = new Vector<Pair<Long, Double> >();
		handler = TitleBarHandler.createHandler(this);
		if( handler !=null){
			handler.setBackButton(getString(R.string.back), this);
			handler.setRightButton(getString(R.string.details), this);
			handler.hideRightButton();
		}
		// Setup the Speed Plot

		speedPlot = (XYPlot)view.findViewById(R.id.speedPlot);

		speedPlot.setDomainLabel("");
		// These arrays only fix how many subdivisions the axes get: four domain steps and three
		// range steps.
		Number[] hours  = { 0, 1, 2, 3 };
		Number[] altitude  = { 0, 1, 2 };
		float scale = getResources().getDisplayMetrics().density;
		speedPlot.setGridPadding(0, 5*scale, 5*scale, 0);
		speedPlot.getGraphWidget().setMarginRight(22*scale);

		speedPlot.setRangeStep(XYStepMode.SUBDIVIDE, altitude.length);
		speedPlot.setDomainStep(XYStepMode.SUBDIVIDE, hours.length);
		boolean is24 = DateFormat.is24HourFormat(this);
		// Both plots are styled here with a start time of -1. The loader calls setupPlot again
		// once the real start time is known.
		Paint lineFill = setupPlot(speedPlot, this, startTrackTime, is24);
		LineAndPointFormatter formatter = new LineAndPointFormatter(
				Color.WHITE,                   // line color
				Color.WHITE,                   // point color
				Color.rgb(200, 6, 9), null);                        // fill color
		formatter.setFillPaint(lineFill);
		speedPlot.getGraphWidget().setPaddingRight(2);

		altitudePlot = (XYPlot)view.findViewById(R.id.altitudePlot);

		altitudePlot.getGraphWidget().setMarginRight(22*scale);
		altitudePlot.setGridPadding(0, 5*scale, 5*scale, 0);
		altitudePlot.setRangeStep(XYStepMode.SUBDIVIDE, altitude.length);
		altitudePlot.setDomainStep(XYStepMode.SUBDIVIDE, hours.length);
		// Altitude range labels print whole numbers.
		altitudePlot.setRangeValueFormat(new DecimalFormat("0"));
		setupPlot(altitudePlot, this, startTrackTime, is24);

		altitudePlot.setDomainLabel("");
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
		// Filter for the two local broadcast actions. It is registered by the loader, not here.
		trackFilter = new IntentFilter();
		trackFilter.addAction("update_data");
		trackFilter.addAction("update_plot");

		view.findViewById(R.id.runs_layout).setOnClickListener(this);
		runsNumber = (TextView)view.findViewById(R.id.number_of_runs);

		view.findViewById(R.id.max_speed_layout).setOnClickListener(this);
		skitrackspeed = view.findViewById(R.id.skitrackspeed);
		trackupbar= view.findViewById(R.id.trackupbar);
		trackdownbar= view.findViewById(R.id.trackdownbar);
		maxSpeedBig = (TextView) view.findViewById(R.id.max_speed_value);
		maxSpeedLittle = (TextView) view.findViewById(R.id.max_speed_dec_value);
		maxSpeedUnit = (TextView) view.findViewById(R.id.max_speed_unit);

		view.findViewById(R.id.elevation_layout).setOnClickListener(this);
		elevation = (TextView) view.findViewById(R.id.elevation_text);
		elevationUnit = (TextView) view.findViewById(R.id.elevation_unit);

		view.findViewById(R.id.ski_time_layout).setOnClickListener(this);
		skiTimeValue_1 = (TextView) view.findViewById(R.id.ski_time_val1);
		skiTimeUnit_1 = (TextView) view.findViewById(R.id.ski_time_unit1);
		skiTimeValue_2 = (TextView) view.findViewById(R.id.ski_time_val2);
		skiTimeUnit_2 = (TextView) view.findViewById(R.id.ski_time_unit2);

		view.findViewById(R.id.ski_vertical_layout).setOnClickListener(this);
		skiVerticalValue = (TextView) view.findViewById(R.id.ski_vertical_val);
		skiVerticalUnit = (TextView) view.findViewById(R.id.ski_vertical_unit);

		view.findViewById(R.id.ski_distance_layout).setOnClickListener(this);
		skiDistanceValue = (TextView) view.findViewById(R.id.ski_distance_val);
		skiDistanceDec = (TextView) view.findViewById(R.id.ski_distance_val_dec);
		skiDistanceUnit = (TextView) view.findViewById(R.id.ski_distance_unit);

		// Reused by onResume to start and then bind TrackService.
		trackService = new Intent(getApplicationContext(), TrackService.class);

		// pauseButton keeps its pause state as a Boolean view tag, read in onClick and written in
		// setPause.
		pauseButton = (Button) view.findViewById(R.id.pauseTrackButton);
		pauseButton.setOnClickListener(this);
		view.findViewById(R.id.deleteTrackButton).setOnClickListener(this);
		view.findViewById(R.id.deleteTrackButton2).setOnClickListener(this);
		view.findViewById(R.id.trackPhotoButtom).setOnClickListener(this);
		view.findViewById(R.id.saveTrackButton).setOnClickListener(this);
		// Save and both share buttons start disabled. updateGeneralInfos enables them once the
		// track has more than one point.
		view.findViewById(R.id.saveTrackButton).setEnabled(false);

		// Each stat tile opens its own popup. The dialogs are built once and refreshed by
		// updateGeneralInfos on every update.
		mSpeedDialog = Utils.createSkiTrackSpeedDialog(this);
		mRunsDialog = Utils.createSkiTrackRunsDialog(this);
		mElevationDialog = Utils.createSkiTrackElevationDialog(this);
		mTimeDialog = Utils.createSkiTrackTimeDialog(this);
		mVerticalDialog = Utils.createSkiTrackVerticalDialog(this);
		mDistanceDialog = Utils.createSkiTrackDistanceDialog(this);
		view.findViewById(R.id.trackShare).setEnabled(false);
		view.findViewById(R.id.trackShare2).setEnabled(false);
		
		view.findViewById(R.id.playbackButton).setOnClickListener(this);		

		view.findViewById(R.id.trackShare).setOnClickListener(this);	
		view.findViewById(R.id.trackShare2).setOnClickListener(this);	

		
		
	}

	
	/**
	 * Shown when a rename is tried with an empty string. OK only cancels the dialog.
	 */
	private void showEmptyNameAlertDialog(){
		AlertDialog.Builder alertS = new AlertDialog.Builder(this);
		alertS.setTitle(getResources().getString(R.string.error));
		alertS.setMessage(getResources().getString(R.string.alert_insert_name));
		alertS.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		
		alertS.show();
		
	}
	
	/**
	 * Shown when a new name is rejected, either because the name is taken or because the database
	 * commit did not report success.
	 */
	private void showTrackNamePresentAlertDialog(){
		AlertDialog.Builder alertS = new AlertDialog.Builder(this);
		alertS.setTitle(getResources().getString(R.string.error));
		alertS.setMessage(getResources().getString(R.string.alert_track_already_exist));
		alertS.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		
		alertS.show();
		
	}
	
	
	/**
	 * Renames the live track from the save dialog. An empty name shows an alert and restores the
	 * field. A name equal to the current one commits the track unchanged, records its id in
	 * SavedData and asks the service to save. A different name is checked with
	 * Utils.checkIfNameExists for type 3 and, if free, set and committed. When a dialog is passed,
	 * success finishes the activity; otherwise it only sets result 1225341 with the track id as
	 * markerId.
	 */
	protected void saveTrackName(String name, View tokenHolder, DialogInterface todismiss) {
		
		String originalName = skiTrack.getTrack().getName();
		if (name.length()==0){
			showEmptyNameAlertDialog();
			if(trackNameET!= null)
				trackNameET.setText(skiTrack.getTrack().getName());
			
		}else{
			
	        TrackItem trackItem = skiTrack.getTrack();
	        
	        
	        if (name.toString().equals(trackItem.getName())){
	        	trackItem.setName(originalName);
	        	trackItem.commitOnDb(this, false);
        		SavedData sd = new SavedData("Marine_EuropeHD");
        		sd.trackID = trackItem.dbId;
        		sd.doSave();
        		mTrackService.saveSkiTrack();
        		
		        Utils.closeKeyboard(this, tokenHolder.getWindowToken());
		        if(todismiss!=null)
		        	finish();
		        else{
		        	Bundle b = new Bundle();
		        	b.putInt("markerId", trackId);
		        	Intent i = new Intent();
		        	i.putExtras(b);
		        	setResult(1225341, i);
		        
		        }
	        }
	        else{
	        	// Kept so the name can be reverted when the check or the commit fails.
	        	originalName = skiTrack.getTrack().getName();
	        	boolean alreadypresent = Utils.checkIfNameExists(this, name.toString(), 3);
		        // Stays false when the name is taken, so that case falls into the revert-and-alert
		        // branch below, as does a commit that returns false.
		        boolean done = false;
		        if (!alreadypresent){
			        skiTrack.getTrack().setName(name.toString());	
			        // temp is cleared before the commit, so the stored row carries the cleared
			        // flag.
			        skiTrack.getTrack().temp = false;
			        done = skiTrack.getTrack().commitOnDb(this, false);
			        mTrackService.saveSkiTrack();
			        FlurryAgent.logEvent(FLURRY_TRACK_TRACKNAMEPLAYBACK_PRESSED);
		        }
		        if (done){
		        	
		        	
			        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.hideSoftInputFromWindow(tokenHolder.getWindowToken(), 0);
			    	if(todismiss!=null)
			        	finish();
			        else{
			        	Bundle bu = new Bundle();
			        	bu.putInt("markerId", trackId);
			        	Intent i = new Intent();
			        	i.putExtras(bu);
			        	setResult(1225341, i);
			        }
		        }else {
		        	skiTrack.getTrack().setName(originalName);
		        	showTrackNamePresentAlertDialog();
		        	
		        }
		        
	        }
	       
		}
		
		
		
	}
	
	/**
	 * Used on back navigation for a stored track, where trackNameET exists. An unchanged name just
	 * finishes. A changed name is applied only when Utils.verifyNameForType returns true for type
	 * 3; the track is then committed, finallySave runs, result 1225341 carries the track id as
	 * markerId and the activity finishes. Otherwise the alert shows, the field reverts and the
	 * activity stays open.
	 */
	protected void saveTrackWithNewName(String name) {
		
		skiTrack.getTrack().getName();
		if (name.length()==0){
			showEmptyNameAlertDialog();
			if(trackNameET!= null)
				trackNameET.setText(skiTrack.getTrack().getName());
			
		}else{
			
	        TrackItem trackItem = skiTrack.getTrack();
	        
	        
	        if (!name.equals(trackItem.getName())){
	        	boolean namePresentFlag= Utils.verifyNameForType(this, name.toString(), 3);
	        	if(namePresentFlag){
		        	trackItem.setName(name);
		        	
		        	trackItem.commitOnDb(this, false);
		        	skiTrack.finallySave(this, false, false);
		        	
		        	
		        	Bundle b = new Bundle();
		        	b.putInt("markerId", trackId);
		        	Intent i = new Intent();
		        	i.putExtras(b);
		        	setResult(1225341, i);
		        	finish();
	        	}else {
	        		showTrackNamePresentAlertDialog();
	        		if(trackNameET!= null)
	    				trackNameET.setText(skiTrack.getTrack().getName());
	        	}
		       
	        }
	        else
	        {
	        	finish();
	        }
	       
		}
		
		
		
	}
	
	/**
	 * Details need at least one run or lift; otherwise an error popup with a close button is
	 * shown. The last general-info intent is passed whole, together with dbId, and with a
	 * recording flag set to true only while recording.
	 */
	protected void startDetailActivity(){
		if(runNum>0 || liftNum>0){
		
			Intent i = new Intent(this, SkiTrackDetailsActivity.class);
			// runNum and liftNum are set in the same call that stores lastInfos, so this branch
			// never sees lastInfos unset.
			i.putExtras(lastInfos);
			i.putExtra("dbId", trackId);
			if(isRecording)
				i.putExtra("recording", true);
			startActivity(i);
		}else{
			final AlertDialog ad = Utils.buildErrorForMessage(this, "", getString(R.string.notrailsorliftrec));
			ad.setButton(getString(R.string.close), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ad.dismiss();
					
				}
			});
			ad.show();
		}
	}
	/**
	 * Shared styling for both plots, static so that it needs only a Context. It sets a black grid,
	 * white dotted grid lines, a hidden legend, a rounded dark border, and an x-axis formatter
	 * that turns millisecond timestamps into clock times. The formatter captures startTrackTime
	 * and is24, so changing either means calling this again. Returns the black fill paint.
	 */
	public static Paint setupPlot(final XYPlot mySimpleXYPlot, Context c, final long startTrackTime, final boolean is24) {
		float scale = c.getResources().getDisplayMetrics().density;

		mySimpleXYPlot.setBackgroundColor(Color.TRANSPARENT);

		mySimpleXYPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);
		mySimpleXYPlot.getGraphWidget().getDomainGridLinePaint().setColor(Color.WHITE);
		// A DashPathEffect of {1, 1} draws one pixel on and one off, giving dotted lines.
		mySimpleXYPlot.getGraphWidget().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1, 1}, 1));

		mySimpleXYPlot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
		Paint rangeOrigin = new Paint();
		rangeOrigin.setColor(Color.WHITE);
		rangeOrigin.setStyle(Paint.Style.STROKE);
		rangeOrigin.setPathEffect(new DashPathEffect(new float[]{1, 1}, 1));
		// One dotted paint serves both the range and the domain grid lines, replacing the domain
		// paint styled just above.
		mySimpleXYPlot.getGraphWidget().setRangeGridLinePaint(rangeOrigin);
		mySimpleXYPlot.getGraphWidget().setDomainGridLinePaint(rangeOrigin);
		mySimpleXYPlot.getGraphWidget().getRangeGridLinePaint().setColor(Color.WHITE);

		// hide the legend
		mySimpleXYPlot.getLegendWidget().setVisible(false);
		mySimpleXYPlot.setBorderStyle(Plot.BorderStyle.ROUNDED, 10*scale, 10*scale);
		mySimpleXYPlot.getBorderPaint().setStrokeWidth(2*scale);
		mySimpleXYPlot.getBorderPaint().setAntiAlias(false);
		mySimpleXYPlot.getBorderPaint().setColor(Color.rgb(15,15,15));

			Paint lineFill = new Paint();
			lineFill.setColor(Color.BLACK);

			Paint linePaint = new Paint();
			linePaint.setColor(Color.rgb(200, 6, 9));
			linePaint.setStrokeJoin(Paint.Join.ROUND);
			linePaint.setStrokeWidth(4*scale);

			LineAndPointFormatter formatter = new LineAndPointFormatter(
					Color.WHITE,                   // line color
					Color.WHITE,                   // point color
					Color.rgb(200, 6, 9), null);          
			formatter.setFillPaint(lineFill);
			formatter.setLinePaint(linePaint);
			mySimpleXYPlot.getGraphWidget().setPaddingRight(2);  

		mySimpleXYPlot.setDomainValueFormat(new Format() {
			// The pattern follows the device's 12/24-hour setting, and Locale.US fixes the AM/PM
			// text. Example: a sample at 14:05 is labelled "14:05" or "02:05 PM".
			String pattern = is24?"HH:mm":"hh:mm a";
	        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern ,Locale.US);
			
	        @Override
	        public StringBuffer format(Object obj, StringBuffer toAppendTo,
	                FieldPosition pos) {
	           // While the start time is unknown (-1), every label is empty.
	           if(startTrackTime<0)return new StringBuffer();
	           Calendar c = Calendar.getInstance();
	           // Axis values are epoch milliseconds taken from the sample arrays.
	           c.setTimeInMillis(((Number)obj).longValue());
	           return dateFormat.format(c.getTime(), toAppendTo, pos);
	        }

			@Override
			public Object parseObject(String source, ParsePosition pos) {
				// Axis labels are never parsed back, so this returns null.
				return null;
			}

	     });
		mySimpleXYPlot.setMarkupEnabled(false);
		return lineFill;

		
		
	}
	
	/**
	 * Does nothing until the service is bound. It offers the current name in a single-line field.
	 * OK passes the text, the field (for its window token) and the dialog to saveTrackName, so a
	 * successful save finishes the activity.
	 */
	private void saveTrack() {
		
		if(mTrackService!=null){
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(getString(R.string.insert_track_name));
			final EditText input = new EditText(this);
			input.setMaxLines(1);
			input.setSingleLine();
			input.setText(skiTrack.getTrack().getName());
			alert.setView(input);
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String value = input.getText().toString();
						
					saveTrackName(value, input, dialog);

					
				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, int which) {
					Utils.closeKeyboard(SkiTrackActivity.this, input.getWindowToken()	);
					dialog.dismiss();
				}
			});
			alert.show();
			
		}
	}
	/**
	 * Range labels use the current distance unit setting, so a unit change made elsewhere shows on
	 * return. The plots are redrawn from any samples already held, then the service is started and
	 * bound. Binding leads to onServiceConnected and the loader; the bindService result is not
	 * acted on.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		int distanceUnit = settings.distanceUnits;
		String speed = getResources().getString(R.string.ski_speed);
		speedPlot.setRangeLabel(speed.concat(" (" + Utils.getSpeedLabelNoSpace(distanceUnit) +")"));
		String altitude = getResources().getString(R.string.altitude);
		altitudePlot.setRangeLabel(altitude.concat(" (").concat(Utils.getSKIDistanceLabel(distanceUnit)).concat(")"));
		refreshSpeedPlot();
		refreshAltitudePlot();
		startService(trackService);
		
		if(!getApplicationContext().bindService(trackService, this, Context.BIND_AUTO_CREATE)){
		}
		
		// skiTrack is assigned by the loader only after binding completes, so on a first resume
		// this block can throw. The empty catch swallows that and any other failure, leaving the
		// name as it is.
		TrackItem ti;
		try {
			ti = (TrackItem)Utils.buildGenericItemFromId(this, trackId);
			skiTrack.getTrack().setName(ti.getName());
			((EditText) findViewById(R.id.trackNameET)).setText(ti.getName());
			((EditText) findViewById(R.id.trackNameET)).setSingleLine();
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Removes the receiver and unbinds, so the next onResume binds again and the loader runs
	 * again. Unbinding errors are only printed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mBroadcastManager.unregisterReceiver(mReceiver);
		try {
			getApplicationContext().unbindService(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Copies sample arrays from the intent into the fields the refresh methods read: speed samples
	 * with their times, and altitude samples with their own times. Nothing is drawn unless both
	 * speed and altitude samples are present. Max speed is the largest raw speed sample, starting
	 * from 0, converted to the display unit. adjustPlots is true only for a stored track, where
	 * ranges are fixed to the measured extremes and the window is not stretched.
	 */
	private void updatePlotInfos(Intent intent, boolean adjustPlots) {
		double minAltitude = intent.getDoubleExtra("KEY_MIN_ELEVATION", 0.0d);
		double maxAltitude = intent.getDoubleExtra("KEY_MAX_ELEVATION", 0.0d);
		Serializable temp = intent.getSerializableExtra("time_samples");
		timeSpeedSamplesNumber  = (Number[]) temp;
		
		temp = intent.getSerializableExtra("speed_samples");
		speedSamplesNumber = (Number[]) temp;
		double maxSpeed = 0;
		if(speedSamplesNumber!=null){
			
		
			for (int i = 0; i < speedSamplesNumber.length; i++) {
				if(speedSamplesNumber[i].doubleValue() > maxSpeed)
					maxSpeed = speedSamplesNumber[i].doubleValue();
			}
			double pdMaxSpeed = Utils.convertSpeedValue((float) maxSpeed, settings.distanceUnits);
			temp = intent.getSerializableExtra("altitude_time_samples");
			timeSamplesNumber = (Number[]) temp;
			temp = intent.getSerializableExtra("altitude_samples");
			altitudeSamplesNumber = (Number[]) temp;
	
			if(altitudeSamplesNumber!=null){
				
				if(adjustPlots){
					altitudePlot.setRangeBoundaries(minAltitude, maxAltitude, BoundaryMode.FIXED);
					speedPlot.setRangeBoundaries(0.0d, pdMaxSpeed, BoundaryMode.FIXED);
					
				}
				// A single sample gives no time span, so boundaries change only with two or more
				// samples. The first speed time also becomes startTrackTime.
				if(timeSpeedSamplesNumber.length>1){
					long firstValue = timeSpeedSamplesNumber[0].longValue();
					startTrackTime = firstValue;
					long lastValue = timeSpeedSamplesNumber[timeSpeedSamplesNumber.length-1].longValue();
					// show at least four minutes while recording
					if(lastValue - firstValue < 240000L && adjustPlots==false)
						lastValue = firstValue + 240000L;
					
					// Example while recording: times 0 to 60000 are stretched to a 0..240000
					// window. The update calls below narrow it to start..last when the last time
					// is more than 180000 past startTrackTime; a last time of 200000 gives
					// 0..200000.
					speedPlot.setDomainBoundaries(firstValue, lastValue, BoundaryMode.FIXED);
					altitudePlot.setDomainBoundaries(firstValue, lastValue, BoundaryMode.FIXED);
				}
				// The last time in each array drives the window. updateAltitudePlot sets the
				// altitude range again in converted units, replacing the raw values set above.
				updateSpeedPlot(timeSpeedSamplesNumber[timeSpeedSamplesNumber.length-1].longValue(), pdMaxSpeed);
				updateAltitudePlot(timeSamplesNumber[timeSamplesNumber.length-1].longValue(), minAltitude, maxAltitude);
			}
		}
		
	}
	/**
	 * Applies one general-info intent to the stat bars, the title bar and all six popups, with
	 * missing extras falling back to zero or to the current time. The intent is kept as lastInfos
	 * for the details screen.
	 */
	private void updateGeneralInfos(Intent intent) {
		lastInfos = intent;
		runNum = intent.getIntExtra("runs", 0);
		liftNum = intent.getIntExtra("KEY_LIFTS", 0);
		// The Details button is visible only once at least one run or lift has been counted.
		if(runNum == 0 && liftNum==0){
			handler.hideRightButton();
		}else
			handler.showRightButton();
			

		Utils.setSKIRuns( trackupbar, runNum);

		double maxSpeed = intent.getDoubleExtra("KEY_MAX_SPEED_RUN", 0.0d);
		Utils.setSKIMaxSpeed( skitrackspeed, maxSpeed, settings.distanceUnits);

		int elevation = intent.getIntExtra("altitude", 0);
		Utils.setSKIAltitude(trackupbar, elevation, settings.distanceUnits);

		// ski_time is read as a long and passed on as a long; the double only carries it between
		// the two conversions.
		double skiTime = intent.getLongExtra("ski_time", 0);
		Utils.setSKITime( trackdownbar, (long)skiTime);

		double skiDistance = intent.getDoubleExtra("ski_distance", 0.0d);
		Utils.setSKIDistance( trackdownbar, skiDistance, settings.distanceUnits);

		double skiSteps = intent.getIntExtra("ski_down_step", 0);
		Utils.setSKIVerticalValues( trackdownbar, (int) skiSteps, settings.distanceUnits);

		// Defaults to the current time when absent. It is shown in the title bar only while
		// recording.
		long time = intent.getLongExtra("time", System.currentTimeMillis());
		if(isRecording)
			Utils.setSKITime(handler, time);
		
		// Save and share become available once the track holds more than one point and the save
		// button is visible. Nothing in this method disables them again.
		if (view.findViewById(R.id.saveTrackButton).getVisibility() == View.VISIBLE && skiTrack.getTrack().getPointCount()>1){
			view.findViewById(R.id.saveTrackButton).setEnabled(true);
			view.findViewById(R.id.trackShare).setEnabled(true);
			view.findViewById(R.id.trackShare2).setEnabled(true);
		}

		////POPUPS////

		Utils.updateSkiTrackSpeedDialog(mSpeedDialog, maxSpeed, settings.distanceUnits, intent.getDoubleExtra("KEY_AVG_RUN", 0.0d), 
				intent.getDoubleExtra("KEY_MAX_SPEED_LAST_RUN", 0.0d));
		Utils.updateSkiTrackRunsDialog(mRunsDialog, runNum, liftNum);

		Utils.updateSkiTrackElevationDialog(mElevationDialog, elevation, settings.distanceUnits, intent.getDoubleExtra("KEY_MAX_ELEVATION", 0.0d), intent.getDoubleExtra("KEY_MIN_ELEVATION", 0.0d));

		Utils.updateSkiTrackTimeDialog(mTimeDialog, (long)skiTime, intent.getLongExtra("KEY_LIFT_TIME", 0));

		Utils.updateSkiTrackVerticalDialog(mVerticalDialog, (int) skiSteps, settings.distanceUnits, intent.getIntExtra("KEY_LIFT_VERTICAL", 0), intent.getIntExtra("KEY_TOTAL_VERTICAL", 0));
		Utils.updateSkiTrackDistanceDialog(mDistanceDialog, skiDistance, settings.distanceUnits, intent.getDoubleExtra("KEY_LIFT_DISTANCE", 0.0d), intent.getDoubleExtra("KEY_TOTAL_DISTANC",0.0d));

	}

	/**
	 * Once time passes startTrackTime plus three minutes, the window widens to start..time; before
	 * that the current window stays. Example: with a start of 0, a time of 150000 keeps the
	 * window, while 200000 sets 0..200000. The range is then set in display units, the old series
	 * removed and the plot redrawn.
	 */
	private void updateAltitudePlot(long time, double minAltitude, double maxAltitude) {
		if(time > startTrackTime + 180000L){
			altitudePlot.setDomainBoundaries(startTrackTime, time, BoundaryMode.FIXED);
		}
		altitudePlot.setRangeBoundaries(Utils.convertAltitudeValue(minAltitude, settings.distanceUnits), Utils.convertAltitudeValue(maxAltitude, settings.distanceUnits), BoundaryMode.FIXED);
		if (altitudeSeries != null){
			altitudePlot.removeSeries(altitudeSeries);
		}

		refreshAltitudePlot();
	}

	/**
	 * Builds a new series from the altitude times and converted altitudes, and does nothing until
	 * both arrays are held. The converted values go to the plot's current samples with index 0;
	 * the speed plot uses 1.
	 */
	private void refreshAltitudePlot() {
		if (timeSamplesNumber != null && altitudeSamplesNumber != null) {
			Number[] tmp = new Number[altitudeSamplesNumber.length];
			for (int i = 0; i < altitudeSamplesNumber.length; i++) {
				double altitude = altitudeSamplesNumber[i].doubleValue();
				tmp[i] = Utils.convertAltitudeValue(altitude, settings.distanceUnits);
			}
			altitudeSeries = new SimpleXYSeries(Arrays.asList(timeSamplesNumber), Arrays.asList(tmp), "");
			LineAndPointFormatter formatter = new LineAndPointFormatter(
					Color.rgb(2, 115, 225),                   // line color
					0,                   // point color
					Color.rgb(2, 115, 225), null);                        // fill color
			Paint lineFill = new Paint();
			lineFill.setAlpha(220);
			float scale = getResources().getDisplayMetrics().density;
			// The fill is a vertical gradient from the line colour at the top to fully transparent
			// (color 0) 200 dp down, mirrored beyond that.
			lineFill.setShader(new LinearGradient(0, 0, 0, 200*scale, Color.rgb(2, 115, 225), 0, Shader.TileMode.MIRROR));
			Paint linePaint = new Paint();
			linePaint.setColor(Color.rgb(2, 115, 225));
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setAntiAlias(true);
			linePaint.setStrokeJoin(Paint.Join.ROUND);
			linePaint.setStrokeWidth(4*scale);

			formatter.setLinePaint(linePaint);

			formatter.setFillPaint(lineFill);

			((XYPlotHCS) altitudePlot).setCurrentSamples(tmp, timeSamplesNumber, 0);
			altitudePlot.addSeries(altitudeSeries, formatter);
			altitudePlot.redraw();
		}
	}

	/**
	 * Works like the altitude refresh, but for speed. Negative samples are clamped to 0 before
	 * unit conversion, and the x values come from the speed times.
	 */
	private void refreshSpeedPlot() {
		if (speedSamplesNumber == null || timeSamplesNumber == null)
			return;
		
		Number[] tmp = new Number[speedSamplesNumber.length];
		for (int i = 0; i < speedSamplesNumber.length; i++) {
			double speed = speedSamplesNumber[i].doubleValue();
			if(speed<0)speed=0;
			tmp[i] = Utils.convertSpeedValue(speed, settings.distanceUnits);
		}
		speedSeries = new SimpleXYSeries(Arrays.asList(timeSpeedSamplesNumber), Arrays.asList(tmp), "");
		LineAndPointFormatter formatter = new LineAndPointFormatter(
				Color.rgb(200, 6, 9),                     // line color
				0,                   // point color
				Color.rgb(200, 6, 9), null);                        // fill color

		Paint lineFill = new Paint();
		lineFill.setAlpha(220);
		float scale = getResources().getDisplayMetrics().density;
		lineFill.setShader(new LinearGradient(0, 0, 0, 200*scale, Color.rgb(200, 6, 9), 0, Shader.TileMode.MIRROR));
		Paint linePaint = new Paint();
		linePaint.setColor(Color.rgb(200, 6, 9));
		linePaint.setAntiAlias(true);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(4*scale);

		formatter.setLinePaint(linePaint);
		formatter.setFillPaint(lineFill);

		((XYPlotHCS) speedPlot).setCurrentSamples(tmp, timeSpeedSamplesNumber, 1);
		speedPlot.addSeries(speedSeries, formatter);
		speedPlot.redraw();
	}

	/**
	 * The window logic matches updateAltitudePlot. The range becomes 0..currentMaxSpeed only when
	 * that is non-zero; a zero max keeps the range already set, such as the loader's 0..20
	 * default, so an all-zero track keeps a non-empty axis.
	 */
	private void updateSpeedPlot(long time,double currentMaxSpeed) {
		if(time > startTrackTime + 180000L){
			speedPlot.setDomainBoundaries(startTrackTime, time, BoundaryMode.FIXED);
		}
		if(currentMaxSpeed!=0){
			speedPlot.setRangeBoundaries(0.0d, currentMaxSpeed, BoundaryMode.FIXED);
		}
		if (speedSeries != null){
			speedPlot.removeSeries(speedSeries);
		}

		refreshSpeedPlot();
	}

    /**
     * Offers a single red Delete action with id 0, which runs deleteTrack; dismissing the sheet
     * deletes nothing. On tablets the sheet window takes the translucent panel size and
     * background.
     */
    private void showDeleteDialog() {
		
		ActionWidgetFactory factory = new ActionWidgetFactory(this);
		
		actionSheet = factory.createActionSheet(new ActionSheet.BaseAction[]{
				factory.createRedAction(0, getString(R.string.del))
				}
				, ActionSheet.ActionSheetAlign.CENTER, false);
		if( getResources().getBoolean(R.bool.isTablet)  ){
			Window actionSheetWindow = actionSheet.getWindow();
			actionSheetWindow.setLayout(TranslucentContentManager.getTranslucentWidth(), TranslucentContentManager.getTranslucentHeight());
			actionSheetWindow.setBackgroundDrawableResource(R.drawable.panel_background_empty_transp);
		}
		actionSheet.setActionListener(new ActionSheet.OnActionClickListener(){

			@Override
			public void onClick(ActionSheet.BaseAction action) {
				int actionId = action.getId();
				switch (actionId){
					case 0:
						deleteTrack();
					break;
				}
			}
			
		});
		
		// While recording, the sheet is shifted by half the width of deleteTrackButton2: a button
		// from x=40 to x=200 gives 80. Otherwise there is no shift.
		int paddiL = 0;
		if (isRecording)
		{
			final int r = view.findViewById(R.id.deleteTrackButton2).getRight();
			final int l = view.findViewById(R.id.deleteTrackButton2).getLeft();
			paddiL= (r-l)/2;
		}
		
		// The vertical offset is the container's top minus its height.
		final int padding = view.findViewById(R.id.skitrackbuttoncontaier).getTop() - view.findViewById(R.id.skitrackbuttoncontaier).getHeight();
		actionSheet.setBottomMargin(view.findViewById(R.id.deleteTrackButton2), view.findViewById(R.id.skitrackbuttoncontaier), paddiL, padding);
		
		actionSheet.show();
		
	}

	/**
	 * A live track is deleted through the service and a stored one by skiTrack itself. Either way,
	 * result 1225342 with an empty bundle is set and the activity finishes.
	 */
	private void deleteTrack() {
		if(isRecording)
			mTrackService.deleteSkiTrack();
		else
			skiTrack.delete(this);
		Bundle b = new Bundle();
		Intent result = new Intent();
		result.putExtras(b);
		setResult(1225342, result);
		finish();
	}

	/**
	 * A photo is taken only when location is enabled and the last GPS point is not at 0,0;
	 * otherwise the GPS alert is shown. Any exception from these checks aborts without a photo.
	 * The Uri from Utils.camera is kept in picture for onActivityResult.
	 */
	private void camera() {
		
		FlurryAgent.logEvent("Home Screen - camera button pressed");
		
		try {
			NLocationManager loc = NLocationManager.getInstance();
			if (!loc.isEnabled()) {
				Utils.showGpsDisabledAlert(this);
				return;
			}
			if (loc.getLastGpsPoint().equals(0, 0)) {
				Utils.showGpsDisabledAlert(this);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		  picture = Utils.camera(this);

	}
	

	/**
	 * Back saves a changed name for a stored track through saveTrackWithNewName, or finishes when
	 * there is no name field. The key is still passed to the superclass afterwards.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(trackNameET!=null){
				String nameTrk = trackNameET.getText().toString();
				saveTrackWithNewName(nameTrk);
				

			}
			else
				finish();
		}
		return super.onKeyDown(keyCode, event);
		
	}
	/**
	 * Single dispatcher for the title bar, the buttons and the stat tiles. Most cases log a
	 * FlurryAgent event, picking the live or archive event name by isRecording.
	 */
	@Override
	public void onClick(View v) {

		final int vid = v.getId();

		switch (vid) {
		// The title back button behaves like the hardware back key.
		case R.id.titleBackButton:
			FlurryAgent.logEvent(FLURRY_TRACK_MAP_PRESSED);
			if(trackNameET!=null){
				String nameTrk = trackNameET.getText().toString();
				saveTrackWithNewName(nameTrk);
				

			}
			else
				finish();

			break;
		case R.id.titleRightButton:
			if(isRecording)
				FlurryAgent.logEvent(FLURRY_TRACK_DETAILS_PRESSED);
			else
				FlurryAgent.logEvent(FLURRY_TRACK_DETAILSPLAYBACK_PRESSED); 
				
			startDetailActivity();		
			break;
		case R.id.deleteTrackButton:
		case R.id.deleteTrackButton2:
			if(isRecording)
				FlurryAgent.logEvent(FLURRY_TRACK_DELETE_PRESSED);
			else
				FlurryAgent.logEvent(FLURRY_TRACK_DELETEPLAYBACK_PRESSED); 
			showDeleteDialog();
			break;
		case R.id.trackShare:
		case R.id.trackShare2:
			// The track is committed first, because ShareActivity receives only the database id
			// and must read current data.
			skiTrack.getTrack().commitOnDb(this, false);
			if(isRecording)
				FlurryAgent.logEvent(FLURRY_TRACK_SHARE_PRESSED);
			else
				FlurryAgent.logEvent(FLURRY_TRACK_SHAREPLAYBACK_PRESSED); 
			Bundle qiBundle = new Bundle();
			Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
			// This local shadows the field and takes the id of the loaded track.
			int trackId = skiTrack.getTrack().dbId;
	        qiBundle.putInt("dbId", trackId);
			qiBundle.putInt("ActivityId", 1);
			intent.putExtras(qiBundle);
			startActivity(intent);
			break;

		case R.id.playbackButton:
			FlurryAgent.logEvent(FLURRY_TRACK_PLAYBACK_PRESSED); 
			// Playback, like Details, needs at least one run or lift.
			if(runNum<=0 && liftNum<=0){
	    		final AlertDialog ad = Utils.buildErrorForMessage(this, "", getString(R.string.notrailsorliftrec));
	    		ad.setButton(getString(R.string.close), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ad.dismiss();
						
					}
				});
	    		ad.show();
			}else{
				String overlayName = getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", MODE_PRIVATE).getString("MAP_OVERLAY", "MainActivity");
				Class<? extends Activity> c = PlaybackMainActivity.class;
				if(overlayName.equals("GoogleMapsMainActivity")){
					c = PlaybackMainActivity.class;
				}
				// The playback intent carries the field trackId as dbId, plus a fixed action
				// string.
				Intent i = new Intent(this, c);
				i.putExtra("dbId", this.trackId);
				i.setAction("it.brinotor.track.PLAYBACK_ACTION");
				startActivity(i);
			}
			break;

			
		case R.id.ski_time_layout:
			FlurryAgent.logEvent(FLURRY_TRACK_SKITIME_PRESSED);
			mTimeDialog.show();
			break;
		case R.id.ski_vertical_layout:
			FlurryAgent.logEvent(FLURRY_TRACK_SKIVERTICAL_PRESSED);
			mVerticalDialog.show();
			break;
		case R.id.ski_distance_layout:
			FlurryAgent.logEvent(FLURRY_TRACK_SKIDISTANCE_PRESSED);
			mDistanceDialog.show();
			break;
			
		case R.id.max_speed_layout:
			FlurryAgent.logEvent(FLURRY_TRACK_MAX_SPEED_PRESSED);
			mSpeedDialog.show();
			break;
		case R.id.runs_layout:
			FlurryAgent.logEvent(FLURRY_TRACK_RUNS_PRESSED);
			mRunsDialog.show();
			break;
		case R.id.elevation_layout:
			FlurryAgent.logEvent(FLURRY_TRACK_ELEVATION_PRESSED);

			mElevationDialog.show();
			break;
		case R.id.trackPhotoButtom:
			FlurryAgent.logEvent(FLURRY_TRACK_CAMERA_PRESSED);
			camera();
			break;
		case R.id.saveTrackButton:
			FlurryAgent.logEvent(FLURRY_TRACK_SAVE_PRESSED);
			saveTrack();
			break;
		case R.id.pauseTrackButton:
			FlurryAgent.logEvent(FLURRY_TRACK_PAUSE_PRESSED);
			// The tag holds the state to pass to setPause; a null tag, as on the first tap, counts
			// as false. The case then falls into default, which only breaks.
			boolean b = false;
			Boolean bb = (Boolean) v.getTag();
			if(bb!=null)
				b = bb.booleanValue();
			setPause(b);
		default:
			break;
		}
	}
	
	/**
	 * Passes !b to togglePause and stores !b as the new tag, so taps alternate. Trace: tag null,
	 * so b is false, togglePause(true) runs, the tag becomes true and the label reads resume. On
	 * the next tap b is true, togglePause(false) runs, the tag becomes false and the label reads
	 * pause.
	 */
	private void setPause(boolean b){
		mTrackService.togglePause(!b);
		pauseButton.setTag(Boolean.valueOf(!b));
		if(b)
			pauseButton.setText(getString(R.string.ski_pause));
		else
			pauseButton.setText(getString(R.string.ski_resume));
		
	}
	/**
	 * Request code 8 is handled as the camera result, and cancel only logs. Otherwise the image is
	 * processed with the stored Uri and screen position, the Uri is cleared, and the new photo id
	 * is attached to the service's track and committed. Every path in case 8 returns, so it never
	 * reaches default.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 8:
			switch (resultCode) {
			case RESULT_CANCELED:
				Log.w("PICTURE_RESULT", "cancel button pressed");
				return;

			default:
	    		GeoPhoto photo = Utils.processImage(data, this, picture, mSavedLastX, mSavedLastY);
				picture = null;	
				if(photo == null) {
					Utils.showCameraErrorAlert(this);
					return;
				}
				idPhoto = photo.dbId;
				// If the service is not bound yet, idPhoto stays set and the loader attaches the
				// photo once it runs.
				if (mTrackService != null)
				{
					SkiTrack skt = mTrackService.getSkiTrack();
					if (skt != null)
					{
						TrackItem activeT = mTrackService.getSkiTrack().getTrack();
						if (activeT != null)
						{
							activeT.addPhotoDbId(idPhoto);
							activeT.commitOnDb(this);
						}
						idPhoto = -1;
					}
				}
				return;
			}
		default:
			break;
		}
	}


	/**
	 * A touch inside either plot's visible rectangle is forwarded to both plots, so touching one
	 * acts on both, and the altitude plot also gets trackdownbar. Every event still goes through
	 * normal dispatch and returns the superclass result.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean res;
		altitudePlot.getGlobalVisibleRect(tmpRect);
		if (tmpRect.contains((int) ev.getX(), (int) ev.getY())) {
			((XYPlotHCS) altitudePlot).touched(ev, view.findViewById(R.id.trackdownbar));
			((XYPlotHCS) speedPlot).touched(ev, null);
			res = super.dispatchTouchEvent(ev);
		} else {
			speedPlot.getGlobalVisibleRect(tmpRect);
			if (tmpRect.contains((int) ev.getX(), (int) ev.getY())) {
				((XYPlotHCS) altitudePlot).touched(ev, view.findViewById(R.id.trackdownbar));
				((XYPlotHCS) speedPlot).touched(ev, null);
				res = super.dispatchTouchEvent(ev);
			} else
				res = super.dispatchTouchEvent(ev);
		}
		return res;
	}

	/**
	 * Releases the title bar handler after the superclass teardown.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			handler.closeHandler();
		}

	}
	/**
	 * Returns true only when location is enabled. Otherwise it shows an alert and returns false,
	 * which it also does when the check throws.
	 */
	private boolean isGpsActive() {
		boolean status = false;
		try {
			if(!NLocationManager.getInstance().isEnabled()){
				AlertDialog ad = Utils.buildErrorForMessage(this, getString(R.string.status_gps), getString(R.string.alert_gps_not_active));
				ad.setButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ad.dismiss();

					}
				});
				ad.show();
			}else{
				status = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Runs after each successful bind, so every resume starts the loader again on a new
		// thread.
		mTrackService = ((TrackService.TrackServiceBinder) service).getService();
		new skiTrackLoader().start();


	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The plots' cached drawing is invalidated before the superclass handles the change.
		if(speedPlot!=null)((XYPlotHCS)speedPlot).invalidateOldDraw();
		if(altitudePlot!=null)((XYPlotHCS)altitudePlot).invalidateOldDraw();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Runs off the main thread to pick the track: the service's recording when trackId is -1 or
	 * matches its track, otherwise a stored track from the database. It sets skiTrack and
	 * isRecording, and posts all view work with runOnUiThread, which runs the blocks in the order
	 * they are posted.
	 */
	private class skiTrackLoader extends Thread{
		@Override
		public void run() {
			boolean shouldSetDefValues = true;
			// Assumes a live recording; only the stored-track branch clears these defaults.
			isRecording = true;
			boolean getInitialUpdate = true;
			
			if(trackId == -1){
				// A new track is started only when the service has none. A resumed recording keeps
				// getInitialUpdate true.
				if(mTrackService.getSkiTrack()==null){
					try {
						mTrackService.startNewSkiTrack();
					} catch (Track.TrackCreateException e) {
						// Without a track file nothing can be shown, so the activity finishes.
						Log.e(TAG, "Can't create the track file", e);
						runOnUiThread(new Runnable(){
							@Override
							public void run() {
								finish();
							}
						});
						return;
					}
					// A freshly started track has no earlier state to resend.
					getInitialUpdate = false;
				}

				skiTrack = mTrackService.getSkiTrack();

			}else if(mTrackService.getSkiTrack()!= null && mTrackService.getSkiTrack().getTrack().dbId == (trackId)){
				// The requested id is the one being recorded, so the live view is used.
				skiTrack = mTrackService.getSkiTrack();

				if(skiTrack == null) {
					isRecording = false;
				}
			}else{
				// Stored track: the item is loaded from the database and wrapped in a SkiTrack
				// together with two empty intents.
				TrackItem item = (TrackItem)Utils.buildGenericItemFromId(SkiTrackActivity.this.getApplicationContext(), trackId);

				isRecording = false;
				shouldSetDefValues = false;
				Intent general = new Intent();
				Intent plot = new Intent();
				final Intent gener = general;
				final Intent plo = plot;
				final TrackItem itemf = item;
				// The same two intent objects are read on the UI thread below, as general info and
				// as plot data.
				skiTrack = new SkiTrack(item, general, plot);
				runOnUiThread(new Runnable(){
					@Override
					public void run() {
						startTrackTime = skiTrack.getTrackStartTime();
						lastInfos = gener;
						updateGeneralInfos(gener);
						// adjustPlots true fixes the ranges to the recorded extremes and uses the
						// exact time span.
						updatePlotInfos(plo, true);
						view.findViewById(R.id.trackPlaybackButton).setVisibility(View.VISIBLE);
						view.findViewById(R.id.trackEditButton).setVisibility(View.GONE);
						TextView tv = (TextView)view.findViewById(R.id.elevationString);
						tv.setText(getResources().getString(R.string.max_elevation));
						LayoutInflater inf = LayoutInflater.from(SkiTrackActivity.this);
						
						// The name editor is put into the title bar only once. A non-null
						// trackNameET later marks stored-track mode for back navigation.
						if (trackNameET == null){
							View mview = inf.inflate(R.layout.track_name, null);
							trackNameET = (EditText) mview.findViewById(R.id.TrackNameEditText);
							trackNameET.setSingleLine();
							trackNameET.setOnEditorActionListener(mEditorActionListener);
							handler.setTitle(mview);
						}
						
						if (trackNameET !=null)
							trackNameET.setText(itemf.getName());
					}
				});
			}

			final boolean defValues = shouldSetDefValues;
			final boolean getInUps = getInitialUpdate;
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Live recording only: listen for broadcasts, sync the pause button, and show
					// a three-minute window with ranges 0..1000 and 0..20 until real data arrives.
					if(defValues){
						mBroadcastManager.registerReceiver(mReceiver, trackFilter);

						// When the service is paused this calls setPause(false), which passes true
						// to togglePause, sets the tag to true and the label to resume.
						if(mTrackService.getPauseStatus())	setPause(!mTrackService.getPauseStatus());
						startTrackTime = skiTrack.getTrackStartTime();
						// initial three minute window
						speedPlot.setDomainBoundaries(startTrackTime, startTrackTime + 180000L, BoundaryMode.FIXED);
						altitudePlot.setDomainBoundaries(startTrackTime, startTrackTime + 180000L, BoundaryMode.FIXED);
						altitudePlot.setRangeBoundaries(0.0d, 1000.0d, BoundaryMode.FIXED);
						speedPlot.setRangeBoundaries(0.0d, 20.0d, BoundaryMode.FIXED);
						// For an already running recording that is paused, the service is asked to
						// send an updated notification.
						if(getInUps && mTrackService.getPauseStatus()){
							mTrackService.sendUpdatedNotif();
						}
					}
					boolean is24 = DateFormat.is24HourFormat(SkiTrackActivity.this);
					// Both plots are restyled with the now known start time, so axis labels
					// appear.
					setupPlot(speedPlot, SkiTrackActivity.this, startTrackTime, is24);
					setupPlot(altitudePlot, SkiTrackActivity.this, startTrackTime, is24);
					((XYPlotHCS)altitudePlot).setShouldShowPunctualValue(!isRecording);
					((XYPlotHCS)speedPlot).setShouldShowPunctualValue(!isRecording);
					((XYPlotHCS)altitudePlot).setIsSpeed(false);
					((XYPlotHCS)altitudePlot).setColor(Color.rgb(2, 115, 225));
					((XYPlotHCS)speedPlot).setColor(Color.rgb(200, 6, 9));

					// Attaches a photo that was taken before the service was bound.
					if (idPhoto > 0 && mTrackService.getSkiTrack() != null)
					{
						TrackItem activeT = mTrackService.getSkiTrack().getTrack();
						if (activeT != null)
						{
							activeT.addPhotoDbId(idPhoto);
							activeT.commitOnDb(SkiTrackActivity.this);
						}
						idPhoto = -1;
					}
				}
			});
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					
						// The max elevation lines in the popup show only while recording, and its
						// label reads elevation when live or max elevation for a stored track. The
						// plots then replace the loading layout.
						Utils.setViewVisibility(mElevationDialog, R.id.maxElevationLine,isRecording?View.VISIBLE:View.GONE);
						Utils.setViewVisibility(mElevationDialog, R.id.maxElevationInfo, isRecording?View.VISIBLE:View.GONE);
						TextView tv = (TextView)mElevationDialog.findViewById(R.id.ski_elevation_text);
						tv.setText(isRecording? R.string.elevation:R.string.max_elevation);
						findViewById(R.id.altitudePlot).setVisibility(View.VISIBLE);
						findViewById(R.id.speedPlot).setVisibility(View.VISIBLE);
						findViewById(R.id.loadingLayout).setVisibility(View.GONE);
					
				}
				
			});
		}
	};

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Once this is null, saveTrack does nothing until the next bind.
		mTrackService = null;
	}




}
