package it.brinotor;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.flurry.android.FlurryAgent;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.geoViews.BlinkingView;
import it.brinotor.map.AutoZoomInfo;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.XYPlotHCS;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;
import galberio.navtrack.TrackSegment;

public class CommonBase implements DialogInterface.OnClickListener, ServiceConnection, View.OnClickListener, GetTokenInterface, RouteManager.RouteStatesListener, XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.onDownloadBasemapListener {

	protected Activity mActivity;
	protected NMainView mNMainView;



	private void undeleteUgcObject(Intent pickItem) {
		if (pickItem != null) {
			// This path reads "blinkX"/"blinkY", unlike the "x"/"y" keys read by add and edit, and
			// it blinks without checking for -1.
			int x = pickItem.getIntExtra("blinkX", -1);
			int y = pickItem.getIntExtra("blinkY", -1);
			String url = pickItem.getStringExtra("url");

			UgcNetManager instance = UgcNetManager.getInstance();
			instance.setForceDiscardUpdate(true);
			instance.undeleteUgcObject(x, y, url, getUploadUgcDataCallback());
			
			if (overlayView.blinker != null) {
				overlayView.blinker.setXY(x, y);
				overlayView.blinker.start(3, BlinkingView.BlinkColor.GREEN);
			}

			mNMainView.getOverlayView().hideBaloon();
		}
	}


	private void moveUgcObject_(Intent pickItem) {
		if (pickItem != null) {
			Bundle data = pickItem.getExtras();
			int x = data.getInt("CoordX");
			int y = data.getInt("CoordY");
			String url = data.getString("url");
			String name = data.getString("title");
			Button apply = (Button)mActivity.findViewById(R.id.apply);
			// The apply button carries the object's url in its tag for when the move is confirmed.
			apply.setTag(url);
			UgcNetManager.getInstance().setForceDiscardUpdate(true);
			mNMainView.getOverlayView().toggleUGCComponents(x, y, url, name);
			mNMainView.setCenterNA(new Point(x, y));
			// Turning off auto-centre keeps location updates from pulling the map away from the
			// object just centred. A failure here is only logged, so the move still goes ahead.
			try {
				NLocationManager.getInstance().setAutoCenter(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void addUgcObject(Intent pickItem) {
		if (pickItem != null) {
			UgcNetManager instance = UgcNetManager.getInstance();
			instance.setForceDiscardUpdate(true);

			int x = pickItem.getIntExtra("x", -1);
			int y = pickItem.getIntExtra("y", -1);
			String url = pickItem.getStringExtra("url");
			String data = pickItem.getStringExtra("data");

			instance.addUgcObject(x, y, url, data, getUploadUgcDataCallback());
			ugcBlinker(pickItem, BlinkingView.BlinkColor.GREEN);
		}
	}

	private void editUgcObject(Intent pickItem) {
		if (pickItem != null) {
			UgcNetManager instance = UgcNetManager.getInstance();
			instance.setForceDiscardUpdate(true);

			int x = pickItem.getIntExtra("x", -1);
			int y = pickItem.getIntExtra("y", -1);
			String url = pickItem.getStringExtra("url");
			String data = pickItem.getStringExtra("data");
			instance.addUgcObject(x, y, url, data, getUploadUgcDataCallback());
			ugcBlinker(pickItem, BlinkingView.BlinkColor.BLUE);
		}
	}


	private void ugcBlinker(Intent pickItem, BlinkingView.BlinkColor color) {
		final int x = pickItem.getIntExtra("x", -1);
		final int y = pickItem.getIntExtra("y", -1);
		// A -1 coordinate means the extra was missing, and then no blink is shown.
		if (x != -1 && y != -1 && overlayView.blinker!=null) {
			overlayView.blinker.setXY(x, y);
			overlayView.blinker.start(3, color);
		}
	}

	public void onNewIntent(Intent getIntent) {
		handleIntent(getIntent);
	}

	private void manageSkiPlaybackInterface(int trackCatId_trackId) {
		playbackMode = true;
		mNMainView.setIsPlayback(true);
		FlurryAgent.logEvent("62. Playback - Time spent using playback",true);
		RelativeLayout ll = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
		toggleButtons(ll, View.GONE, 3);
		View view = LayoutInflater.from(mActivity).inflate(R.layout.playbacktoplabel, null);
		view.findViewById(R.id.zoomdown).setOnClickListener(mNMainView);
		view.findViewById(R.id.zoomup).setOnClickListener(mNMainView);
		// The label stays hidden until the listeners are wired and the track item is resolved
		// below.
		view.setVisibility(View.INVISIBLE);
		ll.addView(view);
		RadioGroup g = (RadioGroup) view.findViewById(R.id.radiogroup);
		g.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radio_speed) {
					mActivity.findViewById(R.id.speedPlot).setVisibility(View.VISIBLE);
					mActivity.findViewById(R.id.altitudePlot).setVisibility(View.GONE);
					FlurryAgent.logEvent("Playback - Speed button pressed");
				} else {
					mActivity.findViewById(R.id.speedPlot).setVisibility(View.GONE);
					mActivity.findViewById(R.id.altitudePlot).setVisibility(View.VISIBLE);
					FlurryAgent.logEvent(" Playback - Altitude button pressed");
				}
			}
		});
		// Checking altitude fires the listener above, so the altitude plot starts visible and the
		// speed plot hidden.
		g.check(R.id.radio_altitude);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mActiveTrackItem = (TrackItem) Utils.buildGenericItemFromId(mActivity, trackCatId_trackId);
		view.setVisibility(View.VISIBLE);
		// The loader is started last, once mActiveTrackItem is set for it to use.
		PlaybackTrackLoader loader = new PlaybackTrackLoader();
		loader.start();
	}

	private AutoZoomInfo findAutoZoomForTrack(Track t) {
		int minx = Integer.MAX_VALUE;
		int miny = Integer.MAX_VALUE;
		int maxx = Integer.MIN_VALUE;
		int maxy = Integer.MIN_VALUE;
		Vector<TrackSegment> segs = new Vector<TrackSegment>();
		t.retrieveTrack(segs);
		for (int i = 0; i < segs.size(); i++) {
			TrackSegment seg = segs.elementAt(i);
			List<TrackPoint> points = seg.getPointsInsideSegment();
			for (int j = 0; j < points.size(); j++) {
				TrackPoint p = points.get(j);
				if (minx > p.getX())
					minx = p.getX();
				if (maxx < p.getX())
					maxx = p.getX();
				if (miny > p.getY())
					miny = p.getY();
				if (maxy < p.getY())
					maxy = p.getY();
			}
		}
		// Zoom is four times the larger side of the track's bounding box, divided by mapSide. For
		// example, a 1000-unit wide track on a 500-pixel map side gives 4 * 1000 / 500 = 8.0,
		// which leaves a margin around the track.
		float mpp = 4.0F * Math.max(Math.abs(minx-maxx),Math.abs(miny-maxy)) / mapSide;
		AutoZoomInfo azi = new AutoZoomInfo();
		// The centre is min plus half the span, not (min + max) / 2. For example, minx 100 and
		// maxx 300 give 100 + 100 = 200.
		azi.p = new Point((maxx - minx) / 2+minx, (maxy - miny) / 2+miny);
		azi.zoom = mpp;
		return azi;
	}

	private void updatePlotInfos(Intent intent, boolean adjustPlots, SettingsData settings, XYPlotHCS speedPlot, XYPlotHCS altitudePlot, long startTrackTime) {
		// Initialize boundaries for calculation
		double minAltitude = intent.getDoubleExtra("KEY_MIN_ELEVATION", 0);
		double maxAltitude = intent.getDoubleExtra("KEY_MAX_ELEVATION", 0);

		// Get speed and time samples, with time in milliseconds
		Number[] timeSpeedSamplesNumber = (Number[]) intent.getSerializableExtra("time_samples");
		Number[] speedSamplesNumber = (Number[]) intent.getSerializableExtra("speed_samples");
		double maxSpeed = 0.0d;
		if (speedSamplesNumber != null) {
			for (int i = 0; i < speedSamplesNumber.length; i++) {
				if (speedSamplesNumber[i].doubleValue() > maxSpeed)
					maxSpeed = speedSamplesNumber[i].doubleValue();
			}
			// Convert the maximum speed to the user's distance units
			double pdMaxSpeed = Utils.convertSpeedValue((float)maxSpeed, settings.distanceUnits);
			// Get the altitude and time samples, with time in milliseconds
			Number[] timeSamplesNumber = (Number[]) intent.getSerializableExtra("altitude_time_samples");
			Number[] altitudeSamplesNumber = (Number[]) intent.getSerializableExtra("altitude_samples");

			// Plots are only touched when both speed and altitude samples are present. If either
			// is missing, nothing is redrawn.
			if (altitudeSamplesNumber != null) {
				if (adjustPlots) {
					// The domain end is the last time sample. This assumes the time arrays exist
					// and are non-empty whenever the matching value samples are present.
					speedPlot.setDomainBoundaries(startTrackTime, timeSpeedSamplesNumber[timeSpeedSamplesNumber.length - 1], BoundaryMode.FIXED);
					altitudePlot.setDomainBoundaries(startTrackTime, timeSamplesNumber[timeSamplesNumber.length - 1], BoundaryMode.FIXED);
					altitudePlot.setRangeBoundaries(minAltitude, maxAltitude, BoundaryMode.FIXED);
					speedPlot.setRangeBoundaries(0d, pdMaxSpeed, BoundaryMode.FIXED);
				}
				updateSpeedPlot(timeSpeedSamplesNumber[timeSpeedSamplesNumber.length - 1].longValue(), pdMaxSpeed, startTrackTime, speedPlot, timeSpeedSamplesNumber, speedSamplesNumber);
				updateAltitudePlot(timeSamplesNumber[timeSamplesNumber.length - 1].longValue(), minAltitude, maxAltitude, startTrackTime, altitudePlot, timeSamplesNumber, altitudeSamplesNumber);

			}
		}
	}

	private void updateAltitudePlot(long time, double minAltitude, double maxAltitude, long startTrackTime, XYPlotHCS altitudePlot, Number[] times, Number[] vals) {
		// The domain is widened to the last sample only after three minutes (180000 ms). Before
		// that, the boundaries already set on the plot are kept, so a short track does not fill
		// the whole axis.
		if (time > startTrackTime + 3 * 60 * 1000) // 3 minute
			altitudePlot.setDomainBoundaries(startTrackTime, time, BoundaryMode.FIXED);
		altitudePlot.setRangeBoundaries(Utils.convertAltitudeValue(minAltitude, settingsData.distanceUnits), Utils.convertAltitudeValue(maxAltitude, settingsData.distanceUnits), BoundaryMode.FIXED);
		// The previous series is removed before refreshAltitudePlot adds a new one. Without this,
		// each update would stack another line on the plot.
		if (altitudeSeries != null)
			altitudePlot.removeSeries(altitudeSeries);
		refreshAltitudePlot(times, vals, settingsData, altitudePlot);

	}

	private void refreshAltitudePlot(Number[] timeSamplesNumber, Number[] altitudeSamplesNumber, SettingsData settings, XYPlotHCS altitudePlot) {
		if (timeSamplesNumber == null || altitudeSamplesNumber==null)
			return;
		// Convert the altitude to a number according to the preferred units
		Number[] tmp = new Number[altitudeSamplesNumber.length];

		int chartColor1 = Color.rgb(2, 115, 225);

		for (int i = 0; i < altitudeSamplesNumber.length; i++) {
			double altitude = altitudeSamplesNumber[i].doubleValue();
			tmp[i] = Utils.convertAltitudeValue(altitude, settings.distanceUnits);
		}
		// The series is kept in the field so the next updateAltitudePlot can remove it.
		altitudeSeries = new SimpleXYSeries(Arrays.asList(timeSamplesNumber), Arrays.asList(tmp), "");
		LineAndPointFormatter formatter = new LineAndPointFormatter(chartColor1, Color.TRANSPARENT, chartColor1);
		Paint lineFill = new Paint();
		lineFill.setAlpha(220);
		// Density turns dp into pixels, so the 4 dp stroke and the 200 dp gradient look the same
		// on every screen.
		float scale =mActivity.getResources().getDisplayMetrics().density;
		// The fill fades from the chart colour to transparent over 200 dp. MIRROR repeats the fade
		// in reverse beyond that height.
		LinearGradient grad = new LinearGradient(0, 0, 0, 200 * scale, chartColor1, Color.TRANSPARENT, Shader.TileMode.MIRROR);
		lineFill.setShader(grad);
		Paint linePaint = new Paint();
		linePaint.setColor(chartColor1);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeWidth(4*scale);
		formatter.setLinePaint(linePaint);
		formatter.setFillPaint(lineFill);
		altitudePlot.setCurrentSamples(tmp, timeSamplesNumber, 0);
		altitudePlot.addSeries(altitudeSeries, formatter);
		altitudePlot.redraw();
	}

	private void updateSpeedPlot(long time, double currentMaxSpeed, long startTrackTime, XYPlotHCS speedPlot, Number[] times, Number[] vals) {
		if (time > startTrackTime + 3 * 60 * 1000) // 3 minute
			speedPlot.setDomainBoundaries(startTrackTime, time, BoundaryMode.FIXED);
		// A maximum of zero would give an empty 0..0 range, so the current range boundaries are
		// kept in that case.
		if (currentMaxSpeed != 0d)
			speedPlot.setRangeBoundaries(0d, currentMaxSpeed, BoundaryMode.FIXED);
		if (speedSeries != null)
			speedPlot.removeSeries(speedSeries);
		refreshSpeedPlot(times, vals, settingsData, speedPlot);
	}

	private void refreshSpeedPlot(Number[] timeSpeedSamplesNumber, Number[] speedSamplesNumber, SettingsData settings, XYPlotHCS speedPlot) {
		if (speedSamplesNumber == null || timeSpeedSamplesNumber==null)
			return;
		// Convert the speed to a number according to the preferred units
		Number[] tmp = new Number[speedSamplesNumber.length];

		int chartColor1 = Color.rgb(200, 6, 9);

		for (int i = 0; i < speedSamplesNumber.length; i++) {
			double speed = speedSamplesNumber[i].doubleValue();
			tmp[i] = Utils.convertSpeedValue(speed, settings.distanceUnits);
		}
		SimpleXYSeries speedSeries = new SimpleXYSeries(Arrays.asList(timeSpeedSamplesNumber), Arrays.asList(tmp), "");
		LineAndPointFormatter formatter = new LineAndPointFormatter(chartColor1, Color.TRANSPARENT, chartColor1);
		Paint lineFill = new Paint();
		lineFill.setAlpha(220);
		float scale = mActivity.getResources().getDisplayMetrics().density;
		LinearGradient grad = new LinearGradient(0, 0, 0, 200*scale , chartColor1, Color.TRANSPARENT, Shader.TileMode.MIRROR);
		lineFill.setShader(grad);
		Paint linePaint = new Paint();
		linePaint.setColor(chartColor1);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(4*scale);
		formatter.setLinePaint(linePaint);
		formatter.setFillPaint(lineFill);
		speedPlot.setCurrentSamples(tmp, timeSpeedSamplesNumber, 1);
		speedPlot.addSeries(speedSeries, formatter);
		speedPlot.redraw();
	}


	private void setupPlot(XYPlot mySimpleXYPlot,final long startTrackTime) {


		float scale = mActivity.getResources().getDisplayMetrics().density;
		mySimpleXYPlot.setBackgroundColor(Color.TRANSPARENT);
		mySimpleXYPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);
		mySimpleXYPlot.getGraphWidget().getGridLinePaint().setColor(Color.WHITE);
		mySimpleXYPlot.getGraphWidget().getGridLinePaint().setPathEffect(new DashPathEffect(new float[] { 1, 1 }, 1));
		mySimpleXYPlot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setPathEffect(new DashPathEffect(new float[] { 1, 1 }, 1));
		mySimpleXYPlot.getGraphWidget().setGridRangeLinePaint(p);
		mySimpleXYPlot.getGraphWidget().setGridDomainLinePaint(p);
		mySimpleXYPlot.getGraphWidget().getGridRangeLinePaint().setColor(Color.WHITE);
		mySimpleXYPlot.getLegendWidget().setVisible(false);
		mySimpleXYPlot.setBorderStyle(Plot.BorderStyle.ROUNDED, 10 * scale, 10 * scale);
		mySimpleXYPlot.getBorderPaint().setStrokeWidth(2 * scale);
		mySimpleXYPlot.getBorderPaint().setAntiAlias(false);
		mySimpleXYPlot.getBorderPaint().setColor(Color.rgb(15, 15, 15));

		int chartColor1 = Color.rgb(200, 6, 9);

		Paint lineFill = new Paint();
		lineFill.setColor(Color.BLACK);

		Paint linePaint = new Paint();
		linePaint.setColor(chartColor1);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeWidth(4*scale);
		LineAndPointFormatter formatter = new LineAndPointFormatter(Color.WHITE, Color.WHITE, chartColor1);
		formatter.setFillPaint(lineFill);
		formatter.setLinePaint(linePaint);
		mySimpleXYPlot.getGraphWidget().setPaddingRight(2);
		mySimpleXYPlot.setDomainValueFormat(new Format() {
			private static final long serialVersionUID = 1L;
			// Locale.US keeps the 24-hour HH:mm digits the same whatever the device locale is.
			private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm",Locale.US);

			@Override
			public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
				// A negative start time means there is no real track time, so the axis labels are
				// left blank.
				if(startTrackTime<0)
					return new StringBuffer();
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(((Number) obj).longValue());
				return dateFormat.format(c.getTime(), toAppendTo, pos);
			}

			@Override
			public Object parseObject(String string, ParsePosition position) {
				// Only formatting is used on this axis; parsing a label back into a value is not
				// supported.
				return null;
			}
		});

	mySimpleXYPlot.disableAllMarkup();

	}

	private ChartSelectorHandler chartSelectorHandler;

	private boolean playbackMode;
	private TrackItem mActiveTrackItem;

	private SimpleXYSeries altitudeSeries;
	private SimpleXYSeries speedSeries;

	protected static MapInfos extents;
	protected NOverlayView overlayView;
	private int mapSide;

	private void handleUpdate() {
		Point center = new Point();
		// The update check is centred on the middle of the shared static map extents.
		center.x = extents.getCenterX();
		center.y = extents.getCenterY();
		chartSelectorHandler.initiateSilentUpdateCheck(center);
	}

	private CheckBox attentionButton;
	private PopupWindow attentionWindow;
	private boolean shouldShowAttention;
	public SettingsData settingsData;
	int offset;

	private void handleAttentionButton() {
		// The check box is always reset, so it behaves as a push button rather than keeping a
		// checked state.
		attentionButton.setChecked(false);
		// The button toggles: a second press closes an open popup instead of opening another one.
		if(attentionWindow != null) {
			attentionWindow.dismiss();
			attentionWindow = null;
		} else if (!mActivity.isFinishing()) {
			RelativeLayout main = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
			View contentView =  LayoutInflater.from(mActivity).inflate(R.layout.popup_attention_layout, null, false);
			TextView contentText = (TextView) contentView.findViewById(R.id.popup_attention_text);
			attentionWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
			attentionWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Right);
			// Outside touches only reach the interceptor below because a background drawable is
			// set.
			attentionWindow.setOutsideTouchable(true);
			attentionWindow.setBackgroundDrawable(new BitmapDrawable());
			View.OnTouchListener touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int xPosition = (int) event.getRawX();
					int yPosition = (int) event.getRawY();
					Rect r = new Rect();
					attentionButton.getGlobalVisibleRect(r);
					// Touches on the attention button itself are ignored here. Otherwise the popup
					// would close on the down event and the button's click would reopen it at
					// once.
					if (!r.contains(xPosition, yPosition)) {
						if(event.getAction()==MotionEvent.ACTION_OUTSIDE || event.getAction()==MotionEvent.ACTION_DOWN){
							attentionWindow.dismiss();
							attentionWindow = null;
						}
					}
					// Every touch is consumed, so touches never reach the popup's own content.
					return true;
				}
			};

			attentionWindow.setTouchInterceptor(touchListener);
			SettingsData settings=SettingsData.getInstance(mActivity);
			int waterLevel = settings.waterLevel;
			int unitValue = settings.depthUnits;
			String depthUnits = SettingsData.getShortDepthUnits(unitValue);
			CharSequence attentionText = mActivity.getText(R.string.water_level_attention);
			// The prefix is upper-cased using the device locale, so case rules follow the user's
			// language.
			String attention = attentionText.toString().toUpperCase(Locale.getDefault());
			contentText.setText(attention + " " + waterLevel + " " + depthUnits);
			// This offset places the popup's bottom edge at the button's top, so the popup sits
			// just above the button.
			int offset = calculateOffsetFromBottomForAttentionPopup();
			attentionWindow.showAtLocation(main, Gravity.BOTTOM|Gravity.RIGHT, 0, offset);
			shouldShowAttention = false;
		}
	}



	private int calculateOffsetFromBottomForAttentionPopup() {
		Rect rc = new Rect();
		attentionButton.getWindowVisibleDisplayFrame(rc);
		int[] xy = new int[2];
		attentionButton.getLocationInWindow(xy);
		// Distance from the bottom of the visible frame to the button's top. For example, a frame
		// bottom of 1920 and a button top at 1700 give 220 px.
		return rc.bottom - xy[1];
	}


}
