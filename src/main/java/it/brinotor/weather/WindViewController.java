/*
 * Draws a grid of wind arrows over a map view from gridded u/v wind components and lets the user
 * step through forecast hours. New extents or zoom reach refreshModel, which asks a WindModel for
 * data centred on the view. The model's callbacks (onFirstLoaded, onDataLoaded, onOldDataLoaded,
 * onDataError, onFileLoaded) then pick the forecast hour and update the bar controller.
 * calcDrawModel turns the visible part of the grid into screen-placed WindInfo cells, and
 * startDrawAnimation reveals them through onDraw over one second. The fields hour, data, basetime
 * and mDrawModel are shared by these paths: data must be reloaded with model.getData(hour)
 * whenever hour changes, because calcDrawModel only fetches it when it is null.
 */
package it.brinotor.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.map.MapInfos;
import it.brinotor.nativelib.GribData;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A View that is also the click listener for the forecast buttons, the listener of a
 * WindBarController and the event listener of the WindModel it creates.
 */
public class WindViewController extends View
	implements View.OnClickListener, WindBarControllerListener, WindModel.ModelEventListener
{
	private static final String TAG = "WindViewController";
	/**
	 * Dividing a speed in metres per second by this factor gives knots; getSpeed applies it to the
	 * component magnitude.
	 */
	private static final double MS_TO_KTS = 0.51444445;
	
	private final int alphaTransparent = 128;
	/**
	 * Arrows are drawn and the forecast controls shown only while extents.metersPerPixel lies in
	 * ZOOM_LIMIT_LOW..ZOOM_LIMIT_HIGH inclusive.
	 */
	public static final int ZOOM_LIMIT_LOW = 202;
	public static final int ZOOM_LIMIT_HIGH = 1618;
	
	/**
	 * Sixteen compass names, one per 22.5 degree sector starting at north; getWindInfo indexes
	 * this with the wind angle divided by 22.5.
	 */
	public static final String[] NSWE = { "N", "NNE", "NE", "ENE",
		"E", "ESE", "SE", "SSE",
		"S", "SSW", "SW", "WSW",
		"W", "WNW", "NW", "NNW", "", "" };
	
	/**
	 * Set by zoomUp when it switches the overlay off, and read back by callers through
	 * getReactivate.
	 */
	boolean reactivate = false;

	/**
	 * Grid for the current forecast hour; calcDrawModel and getWindInfo fetch it only when it is
	 * null, so any change of hour must reload it.
	 */
	private GribData data = null;

	/**
	 * Forecast hour counted from midnight UTC of basetime's day, so it already includes the base
	 * hour of day; it moves in steps of 3.
	 */
	private int hour = 0;
	private Calendar basetime;
	/**
	 * First selectable offset after the base time, a multiple of 3; 0 when the base time is 72 or
	 * more hours old.
	 */
	private int basehour;
	private ViewGroup forecastBar;
	private TextView dateview = null;
	private ImageButton back;
	private ImageButton forward;
	private ImageButton home;

	private boolean enabled = false;

	private WindModel model = null;
	private MapInfos extents = null;

	private int offsetX;
	private int offsetY;
	/**
	 * Twelve arrow images, one per speed band chosen by getWindDrawable.
	 */
	private Drawable[] windIcons;
	/**
	 * Size of the first icon, used as the drawn size of every icon and as the hit box in
	 * getWindInfo.
	 */
	private int windWidth;
	private int windHeight;
	public static class WindInfo
	{
		public float latitude;
		public float longitude;
		public float angle;
		public float speed;
		public int x;
		public int y;
		public Drawable icon;
		public String nswe;
	}
	/**
	 * Screen-placed cells for the current frame; null means onDraw draws nothing.
	 */
	private WindInfo[][] mDrawModel;
	
	private WindBarController mBarController = null;
	private WindControllerInterface windControllerInterface;
	private boolean mError;
	
	private CountDownTimer mTimer;
	/**
	 * How many grid cells onDraw reveals; the animation timer raises it from 0 to the cell count.
	 */
	private int mSteps;
	/**
	 * Canvas rotation in degrees about the view centre, set by setRotate.
	 */
	private float angle;
	
	public WindViewController(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// The twelve icons are loaded once here and then shared by every drawn cell.
		windIcons = new Drawable[12];
		windIcons[0] = context.getResources().getDrawable(R.drawable.wind_arrow_1);
		windIcons[1] = context.getResources().getDrawable(R.drawable.wind_arrow_2);
		windIcons[2] = context.getResources().getDrawable(R.drawable.wind_arrow_3);
		windIcons[3] = context.getResources().getDrawable(R.drawable.wind_arrow_4);
		windIcons[4] = context.getResources().getDrawable(R.drawable.wind_arrow_5);
		windIcons[5] = context.getResources().getDrawable(R.drawable.wind_arrow_6);
		windIcons[6] = context.getResources().getDrawable(R.drawable.wind_arrow_7);
		windIcons[7] = context.getResources().getDrawable(R.drawable.wind_arrow_8);
		windIcons[8] = context.getResources().getDrawable(R.drawable.wind_arrow_9);
		windIcons[9] = context.getResources().getDrawable(R.drawable.wind_arrow_10);
		windIcons[10] = context.getResources().getDrawable(R.drawable.wind_arrow_11);
		windIcons[11] = context.getResources().getDrawable(R.drawable.wind_arrow_12);
		windWidth = windIcons[0].getIntrinsicWidth();
		windHeight = windIcons[0].getIntrinsicHeight();
		
		// Starts at midnight UTC of today so refreshDate has a base before any model has loaded.
		basetime = Calendar.getInstance();
		basetime.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		basetime.set(Calendar.MILLISECOND, 0);
		basetime.set(Calendar.SECOND, 0);
		basetime.set(Calendar.MINUTE, 0);
		basetime.set(Calendar.HOUR_OF_DAY, 0);
		
		mSteps = 0;
		mTimer = null;
	}

	public WindViewController(Context context)
	{
		this(context, null);
	}
	
	public void setWindBarController(WindBarController bar)
	{
		mBarController = bar;
		if(mBarController != null)
			mBarController.setBarControllerListener(this);
	}
	
	public void setWindControllerInterface(WindControllerInterface windControllerInterfaceListener){
		windControllerInterface = windControllerInterfaceListener;
		if(mBarController != null)
			mBarController.setWindViewListener(windControllerInterface);
	}

	/**
	 * When enabled and outside the zoom limits the seek bar is hidden, so mBarController must be
	 * set before extents arrive while enabled.
	 */
	public void setExtents(MapInfos ext)
	{
		extents = ext;
		if(enabled)
		{
			if(extents.metersPerPixel > ZOOM_LIMIT_HIGH || extents.metersPerPixel < ZOOM_LIMIT_LOW)
			{
				mBarController.hideSeekBar();
			}
			else
			{
				refreshModel();
			}
		}
	}
	
	/**
	 * Reads extents.metersPerPixel, so setExtents must have been called first.
	 */
	public void enable()
	{
		enabled = true;
		if(extents.metersPerPixel > ZOOM_LIMIT_HIGH || extents.metersPerPixel < ZOOM_LIMIT_LOW)
		{

		}
		else
		{
			refreshModel();
		}
	}
	
	public void disable()
	{
		enabled = false;
	}
	
	public boolean isWindEnabled()
	{
		return enabled;
	}
	
	
	
	
	/**
	 * Starts a download only when no model exists yet or model.checkModel(extents) returns true,
	 * and only while enabled with extents set.
	 */
	private void refreshModel()
	{
		if(model == null || model.checkModel(extents))
		{
			if(extents != null && enabled)
			{
				if (dateview != null) {
					dateview.setText(getResources().getString(R.string.downloading));
				}
				basetime = Calendar.getInstance();
				basetime.setTimeZone(TimeZone.getTimeZone("GMT+0"));
				basetime.set(Calendar.MILLISECOND, 0);
				basetime.set(Calendar.SECOND, 0);
				basetime.set(Calendar.MINUTE, 0);
				// The current UTC hour is rounded down to a multiple of 3, so 14 becomes 12.
				hour = (basetime.get(Calendar.HOUR_OF_DAY)/3)*3;
				basetime.set(Calendar.HOUR_OF_DAY, hour);
				
				if (model == null) {
					model = new WindModel(this, getContext());
				}
				// The model is requested for the centre of the current extents, halfway between
				// west and east and between south and north.
				model.setModel(
						extents.getWest() + (extents.getEast() - extents.getWest()) / 2,
						extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2, 
						basetime, WindModel.GribHour.TWELVE_PM);
				
				model.startUpdate(basetime.get(Calendar.HOUR_OF_DAY), 0);
			}
		}
	}

	/**
	 * Rebuilds mDrawModel from data and extents; each early return leaves mDrawModel null, so the
	 * next onDraw draws nothing.
	 */
	private void calcDrawModel()
	{
		mDrawModel = null;
		if(model == null || extents.metersPerPixel > ZOOM_LIMIT_HIGH || extents.metersPerPixel < ZOOM_LIMIT_LOW)
		{
			if(mBarController != null)
				mBarController.hideBaloon();
			return;
		}
		
		int west = extents.getWest();
		int east = extents.getEast();
		int north = extents.getNorth();
		int south = extents.getSouth();
		
		// A view narrower than 320000 units in either direction is replaced by a 320000-unit
		// square around its centre: west 1000000 and east 1200000 give centre 1100000, so west
		// becomes 940000 and east 1260000.
		if (east - west < 320000 || north - south < 320000)
		{
			int ox = west + (east - west)/2;
			int oy = south + (north - south) / 2;
			east = ox + 160000;
			west = ox - 160000;
			north = oy + 160000;
			south = oy - 160000;
		}
		if(data == null)
			data = model.getData(hour);
		
		if(data == null)
			return;
		
		Location west_south = NavManager.mMtoLatLong(new Point(west, south));
		Location east_north = NavManager.mMtoLatLong(new Point(east, north));
		
		float base_long = data.longitude_start;
		
		// Grid longitudes above 180 are shifted into the -180..180 range before computing indices,
		// sample and midpoint positions.
		if(base_long > 180)
			base_long -= 360;
		
		// Grid indices are truncated toward zero: latitude 43.7 with latitude_start 40 and
		// sample_step_y 0.5 gives 7.4, so row 7.
		int start_row = (int) ((west_south.getLatitude() - data.latitude_start) / data.sample_step_y);
		int start_col = (int) ((west_south.getLongitude() - base_long) / data.sample_step_x);

		int end_row = (int) ((east_north.getLatitude() - data.latitude_start) / data.sample_step_y);
		int end_col = (int) ((east_north.getLongitude() - base_long) / data.sample_step_x);
		
		// Negative starts are clamped to 0; a start past the grid ends the build with no arrows.
		if(start_row < 0) start_row = 0;
		if(start_col < 0) start_col = 0;
		if(data.vdata == null || data.vdata.length == 0 || data.vdata[0] == null ||
		   (start_row > data.vdata.length - 1 || start_col > data.vdata[0].length - 1))
		{
			Log.i(TAG, "startRow or startCol out of data");
			return;
		}
		if(data.udata == null || data.udata.length == 0 || data.udata[0] == null ||
		   (start_row > data.udata.length - 1 || start_col > data.udata[0].length - 1))
		{
			Log.i(TAG, "startRow or startCol out of data");
			return;
		}
		
		// Ends are clamped to the last row and column of vdata, and the same bounds are then used
		// to index udata.
		if(end_row > data.vdata.length - 1) end_row = data.vdata.length - 1;
		if(end_col > data.vdata[0].length - 1) end_col = data.vdata[0].length - 1;
		
		if(end_row < 0 || end_col < 0)
		{
			Log.i(TAG, "endRow or endCol out of data");
			return;
		}
		
		// Include one more sample past the far edges where available
		if(end_row < data.vdata.length - 1) end_row ++;
		if(end_col < data.vdata[0].length - 1) end_col ++;

		/* All data checks done */
		int wind_cols = (end_col - start_col);
		int wind_rows= (end_row - start_row);
		
		/* If not so zoomed in, no interpolation */
		boolean interpolate = false;
		// Below 512 metres per pixel the grid is doubled with midpoint arrows between samples.
		if(extents.metersPerPixel < 512)
			interpolate = true;
		// This local array hides the WindModel field of the same name for the rest of the method.
		WindInfo[][] model;
		if(interpolate)
		{
			// With interpolation, sample (i, j) lands at (2*(i-start_row), 2*(j-start_col)) and
			// midpoints at the odd indices next to it; for start_row 7 and end_row 10 this makes 8
			// rows, and midpoints are only built while i < end_row - 1, so slots without a value
			// stay null and onDraw skips them.
			model = new WindInfo[wind_rows * 2 + 2][wind_cols * 2 + 2];
		}
		else
		{
			model = new WindInfo[wind_rows + 1][wind_cols + 1];
		}
		Location tmploc = new Location("");
		Point mmp = new Point();
		Point scrp = new Point();

		// These locals hide the angle field, which holds the canvas rotation.
		double speed, angle;

		Log.d(TAG, "start row: " + start_row + "start col: " + start_col);
		Log.d(TAG, "end row: " + end_row + "end col: " + end_col);
		for (int i = start_row; i <= end_row; i++)
		{
			for (int j = start_col; j <= end_col; j++)
			{
				float lat = data.latitude_start + data.sample_step_y * i;
				float lon = base_long + data.sample_step_x * j;
				tmploc.setLatitude(lat);
				tmploc.setLongitude(lon);
				NavManager.latLongToMm(tmploc, mmp);

				// Each sample is converted to a lat/long, then to NavManager map units, then to
				// screen pixels through extents.
				speed = WindViewController.getSpeed(data.vdata[i][j], data.udata[i][j]);
				angle = WindViewController.getAngle(data.udata[i][j], data.vdata[i][j]);

				extents.MMToXy(mmp, scrp);
				WindInfo wind = new WindInfo();
				wind.angle = (float) angle;
				wind.speed = (float) speed;
				wind.x = scrp.x;
				wind.y = scrp.y;
				wind.icon = getWindDrawable(wind.speed);

				if (!interpolate)
				{
					model[i - start_row][j - start_col] = wind;
				}
				else
				{
					
					model[(i - start_row)*2][(j - start_col)*2] = wind;

					if (i < end_row - 1)
					{
						// A midpoint arrow averages the u and v components of the two samples, not
						// their speeds or angles.
						float ut = (data.udata[i][j] + data.udata[i+1][j])/2;
						float vt = (data.vdata[i][j] + data.vdata[i+1][j])/2;
						speed = WindViewController.getSpeed(vt, ut);
						angle = WindViewController.getAngle(ut, vt);

						tmploc.setLatitude(data.latitude_start + data.sample_step_y * (i + 0.5F));
						tmploc.setLongitude(base_long + data.sample_step_x * j);
						NavManager.latLongToMm(tmploc, mmp);
						extents.MMToXy(mmp, scrp);

						wind = new WindInfo();
						wind.angle = (float) angle;
						wind.speed = (float) speed;
						wind.x = scrp.x;
						wind.y = scrp.y;
						wind.icon = getWindDrawable(wind.speed);
						model[(i - start_row)*2 + 1][(j - start_col)*2] = wind;
					}
					
					if (j < end_col - 1)
					{
						float ut = (data.udata[i][j] + data.udata[i][j+1])/2;
						float vt = (data.vdata[i][j] + data.vdata[i][j+1])/2;
						speed = WindViewController.getSpeed(vt, ut);
						angle = WindViewController.getAngle(ut, vt);

						tmploc.setLatitude(data.latitude_start + data.sample_step_y * i);
						tmploc.setLongitude(base_long + data.sample_step_x * (j + 0.5F));
						NavManager.latLongToMm(tmploc, mmp);
						extents.MMToXy(mmp, scrp);

						wind = new WindInfo();
						wind.angle = (float) angle;
						wind.speed = (float) speed;
						wind.x = scrp.x;
						wind.y = scrp.y;
						wind.icon = getWindDrawable(wind.speed);
						model[(i - start_row)*2][(j - start_col)*2 + 1] = wind;
					}
					
					if (j < end_col - 1 && i < end_row - 1)
					{
						float ut = (data.udata[i][j] + data.udata[i+1][j+1])/2;
						float vt = (data.vdata[i][j] + data.vdata[i+1][j+1])/2;
						speed = WindViewController.getSpeed(vt, ut);
						angle = WindViewController.getAngle(ut, vt);

						tmploc.setLatitude(data.latitude_start + data.sample_step_y * (i + 0.5F));
						tmploc.setLongitude(base_long + data.sample_step_x * (j + 0.5F));
						NavManager.latLongToMm(tmploc, mmp);
						extents.MMToXy(mmp, scrp);

						wind = new WindInfo();
						wind.angle = (float) angle;
						wind.speed = (float) speed;
						wind.x = scrp.x;
						wind.y = scrp.y;
						wind.icon = getWindDrawable(wind.speed);
						model[(i - start_row)*2 + 1][(j - start_col)*2 + 1] = wind;
					}
					
				}
			}
		}
		// Offsets are zeroed because the new positions already reflect the current extents.
		mDrawModel = model;
		offsetX = 0;
		offsetY = 0;
		startDrawAnimation();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if(mDrawModel == null){
			return;
		}
		canvas.save();
		// The whole grid is rotated about the view centre by the map rotation before any arrow is
		// drawn.
		canvas.rotate(angle, getWidth()/ 2, getHeight() / 2);
		// Walk the grid in a spiral starting from the middle
		int direction = -1;
		int span = 0;
		int a = 1;
		int step = 0;
		// The spiral starts at the middle cell of the grid; cells outside the grid are skipped by
		// the bounds check below and not counted as steps.
		int c = mDrawModel.length/2;
		int d = mDrawModel[0].length/2;
		
		// The loop ends once mSteps in-grid cells have been visited; since the spiral reaches
		// every cell and mSteps never exceeds the cell count, it always ends.
		while (step < mSteps) {
			if(c >= 0 && c < mDrawModel.length && d >= 0 && d < mDrawModel[0].length){
				if(mDrawModel[c][d] != null)
					this.drawWind(mDrawModel[c][d].x + offsetX,mDrawModel[c][d].y + offsetY,
					mDrawModel[c][d].speed,
					mDrawModel[c][d].angle,
					canvas);
				// Null cells inside the grid still count as a step, so the reveal timing stays
				// tied to grid size.
				step ++;
			}
			// When an arm is used up the direction turns; span grows on every second turn, giving
			// two arms of each length.
			if(--a<=0){
				direction = (direction+1) % 4;
				if(direction % 2 == 0)
					span++;
				a = span;
			}
			switch (direction) {
				case 0:
					c++;
					break;
				case 1:
					d++;
					break;
				case 2:
					c--;
					break;
				case 3:
					d--;
					break;
				default:
					break;
			}
		}
		
		canvas.restore();
	}

	/**
	 * Draws one arrow centred on (x, y), rotated by the wind angle plus 180 degrees, with its icon
	 * picked again from the speed.
	 */
	private void drawWind(float x, float y, float windSpeed, float windAngle, Canvas canvas)
	{
		canvas.save();
		canvas.translate(x, y);
		canvas.rotate(180 + windAngle);
		Rect bounds = new Rect(-windWidth / 2, -windHeight / 2, windWidth / 2, windHeight / 2);
		Drawable icon = getWindDrawable(windSpeed);
		icon.setBounds(bounds);
		icon.draw(canvas);
		canvas.restore();
	}
	
	

	/**
	 * Maps speed to one of twelve bands 5 units wide starting at 3: below 3 gives 0, 9.72 gives 2,
	 * and 53 or more gives 11. A NaN speed fails every comparison and gets 11.
	 */
	private Drawable getWindDrawable(float windSpeed)
	{
		int iconIndex = 0;
		if(windSpeed < 3)											iconIndex = 0;
		else if(windSpeed >= 3 && windSpeed < 8)					iconIndex = 1;
		else if(windSpeed >= 8 && windSpeed < 13)					iconIndex = 2;
		else if(windSpeed >= 13 && windSpeed < 18)					iconIndex = 3;
		else if(windSpeed >= 18 && windSpeed < 23)					iconIndex = 4;
		else if(windSpeed >= 23 && windSpeed < 28)					iconIndex = 5;
		else if(windSpeed >= 28 && windSpeed < 33)					iconIndex = 6;
		else if(windSpeed >= 33 && windSpeed < 38)					iconIndex = 7;
		else if(windSpeed >= 38 && windSpeed < 43)					iconIndex = 8;
		else if(windSpeed >= 43 && windSpeed < 48)					iconIndex = 9;
		else if(windSpeed >= 48 && windSpeed < 53)					iconIndex = 10;
		else														iconIndex = 11;
		
		return windIcons[iconIndex];
	}

	public void setReactivate(boolean r) {
		reactivate = r;
	}
	
	public boolean getReactivate(){
		return reactivate;
	}
	
	/**
	 * Updates the forecast controls for the current zoom level and redraws the wind arrows
	 */
	@Deprecated
	public void zoomUp(){
		if(enabled){
			if(extents.metersPerPixel > ZOOM_LIMIT_HIGH || extents.metersPerPixel < ZOOM_LIMIT_LOW){
				if(mBarController != null)
				{
					mBarController.hideSeekBar();
				}
				setForecastBarActive(false);
				if(windControllerInterface != null)
				{
					windControllerInterface.dismissBaloon();
				}
				
			}else{
				if(mBarController != null && model != null && model.isLoaded() && !model.checkModel(extents))
				{
					mBarController.showSeekBar();
				}
				setForecastBarActive(true);
				if(model != null && model.isLoaded()){
					refreshDate();
				}
				if(model == null || model.checkModel(extents))
				{
					refreshModel();
					if(mBarController != null)
						mBarController.onModelRefresh();
				}
			}
			// isEnabled is View's own enabled state, not the wind flag; when it is true the
			// overlay is switched off and reactivate is set.
			if (this.isEnabled()) {
				disable();
				reactivate = true;
			}
		}
		// The draw model is rebuilt whatever the zoom state, so outside the limits it becomes null
		// and nothing is drawn.
		calcDrawModel();
		startDrawAnimation();
	}
	
	/**
	 * Same as {@link #zoomUp()}
	 */
	@Deprecated
	public void zoomDown(){
		this.zoomUp();				
	}
	
	/**
	 * Offsets the drawn wind arrows by a given amount of pixels
	 * @param x the x offset
	 * @param y the y offset
	 */
	public void scroll(int x, int y){
		// Drag deltas are subtracted so the arrows follow the map; onDraw adds these offsets to
		// each cell until resetScroll or calcDrawModel zeroes them.
		offsetX -= x;
		offsetY -= y;
		startDrawAnimation();
	}
	
	/**
	 * Prepares a post-drag action
	 */
	public void resetScroll()
	{
		offsetX = 0;
		offsetY = 0;
		/*
		 *  Here we check if the model has to be refreshed for the current extents.
		 */
		if(model != null && model.checkModel(extents))
		{
			// A running download is stopped before refreshModel starts one for the new extents.
			model.stopDownload();
			refreshModel();
			if(mBarController != null)
				mBarController.onModelRefresh();
		}
		calcDrawModel();
	}
	
	/**
	 * Hit-tests a screen point against the arrows, returning the first grid sample or midpoint
	 * whose icon-sized box contains it, or null when disabled, not loaded, outside the zoom limits
	 * or nothing matches.
	 */
	public WindInfo getWindInfo(int x, int y)
	{
		boolean interpolate = false;
		if(model == null || (!enabled || !model.isLoaded()
			|| extents.metersPerPixel > ZOOM_LIMIT_HIGH || extents.metersPerPixel < ZOOM_LIMIT_LOW))
			return null;
		
		int west = extents.getWest();
		int east = extents.getEast();
		int north = extents.getNorth();
		int south = extents.getSouth();
		
		// The view is widened the same way as in calcDrawModel so hit testing covers the same
		// samples.
		if (east - west < 320000 || north - south < 320000)
		{
			int ox = west + (east - west)/2;
			int oy = south + (north - south) / 2;
			east = ox + 160000;
			west = ox - 160000;
			north = oy + 160000;
			south = oy - 160000;
		}
		
		if(data == null || data.vdata == null || data.udata == null)
		{
			data = model.getData(hour);
			if(data == null || data.vdata == null || data.udata == null)
				return null;
		}

		/* All data checks done */
		/* If not so zoomed in, no interpolation */
		if(extents.metersPerPixel < 512)
			interpolate = true;
		
		Location tmploc = new Location("");
		Point mmp = new Point();
		Point scrp = new Point();		

		double speed, angle;
		
		// Unlike calcDrawModel this scans the whole grid and skips samples whose map position
		// falls outside the view.
		int row_no = data.vdata.length;
		int col_no = row_no > 0 && data.vdata[0] != null ? data.vdata[0].length : 0;
		
		float base_long = data.longitude_start;
		if(base_long > 180)
			base_long -= 360;
		
		for (int i = 0; i < row_no; i++)
		{
			for (int j = 0; j < col_no; j++)
			{
				tmploc.setLatitude(data.latitude_start + data.sample_step_y * i);
				tmploc.setLongitude(base_long + data.sample_step_x * j);
				NavManager.latLongToMm(tmploc, mmp);
				if(mmp.x < west || mmp.x > east || mmp.y < south || mmp.y > north)
					continue;
				
				speed = WindViewController.getSpeed(data.vdata[i][j], data.udata[i][j]);
				angle = WindViewController.getAngle(data.udata[i][j], data.vdata[i][j]);
				extents.MMToXy(mmp, scrp);
				
				// A hit needs the point within half the icon width and half the icon height of the
				// arrow centre.
				if(Math.abs(scrp.x - x) < windWidth / 2 && Math.abs(scrp.y - y) < windHeight / 2)
				{
					WindInfo wind = new WindInfo();
					wind.latitude = (float)tmploc.getLatitude();
					wind.longitude = (float)tmploc.getLongitude();
					wind.angle = (float) angle;
					wind.speed = (float) speed;
					wind.x = scrp.x;
					wind.y = scrp.y;
					wind.icon = getWindDrawable(wind.speed);
					// The angle lies in 0..360, and the modulo folds exactly 360 back to 0: 100
					// degrees gives 4.44, index 4, "E".
					int index = (int)((wind.angle % 360.0) / 22.5);
					wind.nswe = NSWE[index];
					return wind;
				}
				// Midpoints are only tested when interpolation is active, matching what
				// calcDrawModel draws.
				if(!interpolate)
					continue;
				
				if (i < row_no - 1 && i > 0)
				{
					float ut = (data.udata[i][j] + data.udata[i+1][j])/2;
					float vt = (data.vdata[i][j] + data.vdata[i+1][j])/2;
					speed = WindViewController.getSpeed(vt, ut);
					angle = WindViewController.getAngle(ut, vt);

					tmploc.setLatitude(data.latitude_start + data.sample_step_y * (i + 0.5F));
					tmploc.setLongitude(base_long + data.sample_step_x * j);
					NavManager.latLongToMm(tmploc, mmp);
					extents.MMToXy(mmp, scrp);

					if(Math.abs(scrp.x - x) < windWidth / 2 && Math.abs(scrp.y - y) < windHeight / 2)
					{
						WindInfo wind = new WindInfo();
						wind.latitude = (float)tmploc.getLatitude();
						wind.longitude = (float)tmploc.getLongitude();
						wind.angle = (float) angle;
						wind.speed = (float) speed;
						wind.x = scrp.x;
						wind.y = scrp.y;
						wind.icon = getWindDrawable(wind.speed);
						int index = (int)((wind.angle % 360.0) / 22.5);
						wind.nswe = NSWE[index];
						return wind;
					}
				}
				
				if (j < col_no - 1 && j > 0)
				{
					float ut = (data.udata[i][j] + data.udata[i][j+1])/2;
					float vt = (data.vdata[i][j] + data.vdata[i][j+1])/2;
					speed = WindViewController.getSpeed(vt, ut);
					angle = WindViewController.getAngle(ut, vt);

					tmploc.setLatitude(data.latitude_start + data.sample_step_y * i);
					tmploc.setLongitude(base_long + data.sample_step_x * (j + 0.5F));
					NavManager.latLongToMm(tmploc, mmp);
					extents.MMToXy(mmp, scrp);
					if(Math.abs(scrp.x - x) < windWidth / 2 && Math.abs(scrp.y - y) < windHeight / 2)
					{
						WindInfo wind = new WindInfo();
						wind.latitude = (float)tmploc.getLatitude();
						wind.longitude = (float)tmploc.getLongitude();
						wind.angle = (float) angle;
						wind.speed = (float) speed;
						wind.x = scrp.x;
						wind.y = scrp.y;
						wind.icon = getWindDrawable(wind.speed);
						int index = (int)((wind.angle % 360.0) / 22.5);
						wind.nswe = NSWE[index];
						return wind;
					}
				}
				
				if (j < col_no - 1 && i < row_no - 1)
				{
					float ut = (data.udata[i][j] + data.udata[i+1][j+1])/2;
					float vt = (data.vdata[i][j] + data.vdata[i+1][j+1])/2;
					speed = WindViewController.getSpeed(vt, ut);
					angle = WindViewController.getAngle(ut, vt);

					tmploc.setLatitude(data.latitude_start + data.sample_step_y * (i + 0.5F));
					tmploc.setLongitude(base_long + data.sample_step_x * (j + 0.5F));
					NavManager.latLongToMm(tmploc, mmp);
					extents.MMToXy(mmp, scrp);
					if(Math.abs(scrp.x - x) < windWidth / 2 && Math.abs(scrp.y - y) < windHeight / 2)
					{
						WindInfo wind = new WindInfo();
						wind.latitude = (float)tmploc.getLatitude();
						wind.longitude = (float)tmploc.getLongitude();
						wind.angle = (float) angle;
						wind.speed = (float) speed;
						wind.x = scrp.x;
						wind.y = scrp.y;
						wind.icon = getWindDrawable(wind.speed);
						int index = (int)((wind.angle % 360.0) / 22.5);
						wind.nswe = NSWE[index];
						return wind;
					}
				}
				
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the magnitude of the two components converted to knots: u 3 and v 4 give 5, which
	 * becomes about 9.72.
	 */
	private static double getSpeed(double v, double u)
	{
		return Math.hypot(v, u) / MS_TO_KTS;
	}
	
	/**
	 * Adding pi to atan2(u, v) turns the flow direction into the direction the wind comes from, in
	 * 0..360 degrees clockwise from north: u 0 and v 5, flowing north, gives 180.
	 */
	private static double getAngle(double u, double v)
	{
		return Math.toDegrees(Math.atan2(u, v) + Math.PI);
	}
	
	public void setDateView(TextView tv)
	{
		dateview = tv;
		if (basetime != null)
			refreshDate();
	}
	@Deprecated
	public void setForecastBar(ViewGroup vg){
		forecastBar = vg;
		home = (ImageButton) forecastBar.findViewById(R.id.weather_home);
		back = (ImageButton) forecastBar.findViewById(R.id.weather_skip_backward);
		forward = (ImageButton) forecastBar.findViewById(R.id.weather_skip_forward);
		home.setAlpha(alphaTransparent);
		back.setAlpha(alphaTransparent);
		if (basetime != null)
			refreshDate();
	}
	
	/**
	 * Shows the selected forecast time: basetime's day at midnight plus hour hours, so base 06 UTC
	 * with hour 15 shows 15:00 UTC converted to the device zone, as weekday, month, day, 12-hour
	 * hour and AM/PM.
	 */
	private void refreshDate()
	{
		if (dateview != null)
		{
			Calendar t = (Calendar) basetime.clone();
			t.set(Calendar.HOUR_OF_DAY, 0);
			t.setTimeInMillis(t.getTimeInMillis() + hour * 60 * 60 * 1000);
			t.setTimeZone(TimeZone.getDefault());
			dateview.setText(String.format("%ta, %<tb %<td %<tI:00 %<Tp", t));
		}
	}

	@Override
	public void onClick(View v)
	{
		if (!model.isLoaded() || data == null) return;
		int id = v.getId();
		// With base hour 6 and basehour 6, the allowed range is hours 12 to 78, in steps of 3.
		int first = basehour + basetime.get(Calendar.HOUR_OF_DAY);
		int last = 72 + basetime.get(Calendar.HOUR_OF_DAY);
		// Forward steps stop at 72 hours and backward steps at basehour, both after the base time;
		// buttons at a limit are dimmed to half alpha.
		if (id == R.id.weather_skip_forward && hour < last)
		{
			hour += 3;
			back.setAlpha(0xFF);
			if(hour == first)
				home.setAlpha(alphaTransparent);
			else
				home.setAlpha(0xFF);
			if (hour == last)
				forward.setAlpha(alphaTransparent);
		}
		else if (id == R.id.weather_skip_backward && hour > first)
		{
			hour -= 3;
			forward.setAlpha(0xFF);
			if(hour == first)
			{
				home.setAlpha(alphaTransparent);
				back.setAlpha(alphaTransparent);
			}
			else
			{
				home.setAlpha(0xFF);
			}
		}
		else if (id == R.id.weather_home)
		{
			hour = first;
			back.setAlpha(alphaTransparent);
			home.setAlpha(alphaTransparent);
			forward.setAlpha(0xFF);
		}
		forecastBar.invalidate();
		// The grid is reloaded for the new hour before rebuilding, because calcDrawModel reuses a
		// non-null data.
		data = model.getData(hour);
		calcDrawModel();
		startDrawAnimation();
		refreshDate();
		if(windControllerInterface != null)
			windControllerInterface.updateData();
	}
	
	@Deprecated
	private void setForecastBarActive(boolean active) {
		if (forecastBar != null) {
			View skipforward = forecastBar.findViewById(R.id.weather_skip_forward);
			View skipbackward = forecastBar.findViewById(R.id.weather_skip_backward);
			View home = forecastBar.findViewById(R.id.weather_home);
			View zoomin = forecastBar.findViewById(R.id.weather_zoomin_msg); 
			if (!active) {
				skipforward.setVisibility(INVISIBLE);
				skipbackward.setVisibility(INVISIBLE);
				home.setVisibility(INVISIBLE);
				dateview.setVisibility(INVISIBLE);
				zoomin.setVisibility(VISIBLE);
			} else {
				skipforward.setVisibility(VISIBLE);
				skipbackward.setVisibility(VISIBLE);
				home.setVisibility(VISIBLE);
				dateview.setVisibility(VISIBLE);
				zoomin.setVisibility(INVISIBLE);
			}
		}
	}

	/**
	 * Turns the wind forecast setting off and saves it, disables play and shows the no-data error
	 * at most once; nothing in this class clears mError.
	 */
	@Override
	public void onDataError(WindModel windModel) 
	{
		windModel.stopDownload();
		SettingsData settings = SettingsData.getInstance(null); 
		settings.windForecast = false;
		settings.doSave();
		mBarController.disablePlayButton();
		if(!mError)
		{
			mError = true;
			final AlertDialog error = Utils.buildErrorForMessage(getContext(), getResources().getString(R.string.error), getResources().getString(R.string.alert_wind_no_data));
			error.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					error.dismiss();
				}
             });
			if(getContext() instanceof Activity)
			{
				if(!((Activity)getContext()).isFinishing())
				{
					error.show();
				}
			}
		}
	}

	/**
	 * The first time, a dialog that cannot be cancelled is shown and its OK button continues to
	 * onDataLoaded; once mError is set, later calls go straight to onDataLoaded.
	 */
	@Override
	public void onOldDataLoaded(final WindModel windModel, Calendar d1) 
	{
		windModel.stopDownload();
		if(!mError)
		{
			mError = true;
			mBarController.setTimeAndDate(d1);
			final AlertDialog error = Utils.buildErrorForMessage(getContext(), getResources().getString(R.string.error), getResources().getString(R.string.alert_wind_no_data));
			error.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					onDataLoaded(windModel);
					error.dismiss();
				}
             });
			// Not cancellable, so the only way out runs onDataLoaded.
			error.setCancelable(false);

			if(!((Activity)getContext()).isFinishing())
			{
				error.show();
			}
		}
		else
		{
			mBarController.setTimeAndDate(d1);
			onDataLoaded(windModel);
		}
	}

	@Override
	public void onFirstLoaded(WindModel windModel) {
		Calendar d1 = windModel.getBaseTime();
		d1.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		Calendar d2 = Calendar.getInstance();
		d2.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		// Integer division truncates partial hours, and the result is then rounded down to a
		// multiple of 3.
		long hours_between = (d2.getTimeInMillis() - d1.getTimeInMillis()) / (1000 * 60 * 60);
		if(hours_between >= 72)
		{
			hour = 0;
			basehour = 0;
		}
		else
		{
			basehour = (int)hours_between / 3 * 3;
			hour = (int)hours_between / 3 * 3;
		}
		hour += d1.get(Calendar.HOUR_OF_DAY);
		data = windModel.getData(hour);
		basetime = d1;
		calcDrawModel();
		startDrawAnimation();
		refreshDate();
	}
	
	/**
	 * Restarts the one-second reveal: mSteps goes from 0 to the cell count, so a 10 by 12 grid
	 * ticks about every 8 ms and shows 60 cells halfway through.
	 */
	private void startDrawAnimation() {
		
		if(mDrawModel == null)
		{
			return;
		}
		// A running timer is cancelled first so two animations never write mSteps at once.
		if (mTimer != null)
			mTimer.cancel();
		mSteps = 0;
		final int timeInMS = 1000;
		final int steps = mDrawModel.length * mDrawModel[0].length;
		postInvalidate();
		int ms = Math.round((float)timeInMS/(float)steps);
		mTimer = new CountDownTimer(timeInMS, ms) {
			@Override
			public void onTick(long millisUntilFinished) {
				Log.d(TAG, "Steps: " + mSteps);
				mSteps = Math.round((1 - (float)millisUntilFinished/(float)timeInMS)*steps);
				invalidate();
			}

			@Override
			public void onFinish() {
				Log.d(TAG, "onFinish() Steps: " + mSteps);
				// The final tick may stop short, so onFinish sets the full count and every cell is
				// drawn.
				mSteps = steps;
				invalidate();
			}
		};
		mTimer.start();
	}
	
	/**
	 * Marks the bar as loaded and shows the seek bar only inside the zoom limits; the shown branch
	 * uses mBarController without a null check.
	 */
	@Override
	public void onDataLoaded(WindModel windModel) {
		if(mBarController != null)
			mBarController.setLoaded();
		if(extents.metersPerPixel > ZOOM_LIMIT_HIGH || extents.metersPerPixel < ZOOM_LIMIT_LOW)
		{

		}
		else
		{
			mBarController.showSeekBar();
		}
	}

	@Override
	public void onFileLoaded(WindModel windModel) {
		if(mBarController != null)
			mBarController.incrementProgress();
	}

	@Override
	public void showFrame(int f) {
		if(model == null)
			this.refreshModel();
		Calendar d1 = model.getBaseTime();
		d1.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		Calendar d2 = Calendar.getInstance();
		d2.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		long hours_between = (d2.getTimeInMillis() - d1.getTimeInMillis()) / (1000 * 60 * 60);
		if(hours_between >= 72)
		{
			hour = 0;
			basehour = 0;
		}
		else
		{
			basehour = (int)hours_between / 3 * 3;
			hour = (int)hours_between / 3 * 3;
		}
		hour += d1.get(Calendar.HOUR_OF_DAY) + 3 * f;
		data = model.getData(hour);
		basetime = d1;
		calcDrawModel();
		startDrawAnimation();
		refreshDate();
	}
	
	/*
	 *  Stops any download the model still has in progress.
	 */
	public void stopModelDownload()
	{
		if(model != null)
			model.stopDownload();
	}
	
	/**
	 * Only stores the rotation; it takes effect on the next redraw.
	 */
	public void setRotate(float angle){
		this.angle = angle;
	}
}
