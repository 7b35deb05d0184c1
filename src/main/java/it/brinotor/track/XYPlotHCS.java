/*
 * Extends an androidplot chart so it draws the plot into a cached bitmap and, when enabled,
 * overlays a draggable vertical cursor with a rounded label showing the value interpolated at the
 * touched x position. A caller forwards touches to touched(), which records the x position and
 * starts fade timers that step alpha and invalidate the view. onDraw re-renders the plot only when
 * the width or sample count changes, then paints the cursor from the grid rectangle captured at
 * that render. setCurrentSamples supplies parallel value and time arrays, and the listener hears
 * when the sample under the cursor changes.
 */
package it.brinotor.track;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.androidplot.xy.XYSeries;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeriesFormatter;
import com.flurry.android.FlurryAgent;

import it.brinotor.common.Utils;
import it.brinotor.settings.SettingsData;

import java.text.NumberFormat;

public class XYPlotHCS extends XYPlot {
	
	/**
	 * Analytics event name logged on every touch while the cursor is enabled.
	 */
	private static final String FLURRY_DRAG_CURSOR = "Archive Track – Altitude/Speed cursor dragged";
	
	/**
	 * Display density, used to turn dp sizes into pixels for the cursor, label and clip area.
	 */
	float scale;
	
	public XYPlotHCS(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint = new Paint();
		currcolor = Color.argb(150, 0, 255, 0);
		paint.setColor(currcolor);
		scale = getResources().getDisplayMetrics().density;
		initCT();
	}
	
	public XYPlotHCS(Context context, String title) {
		super(context, title);
		scale = getResources().getDisplayMetrics().density;
		paint = new Paint();
		currcolor = Color.argb(150, 0, 255, 0);
		paint.setColor(currcolor);
		initCT();
	}
	
	/**
	 * Setting true pins alpha at 255 so the cursor stays fully visible, and touched() then starts
	 * no fade timers; setting false does not reset alpha.
	 */
	public void setIsPlayback(boolean yesorno)
	{
		playback = yesorno;
		if(yesorno)
			alpha = 255;
	}
	
	/**
	 * Chooses the label unit: true uses the speed label, false the distance label.
	 */
	public void setIsSpeed(boolean yesorno)
	{
		isSpeed = yesorno;
	}
	
	/**
	 * Fill colour of the label's inner pill; its alpha is replaced by the fade alpha on every
	 * draw.
	 */
	public void setColor(int color)
	{
		currcolor = color;
		paint.setColor(currcolor);
	}
	
	public XYPlotHCS(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		currcolor = Color.argb(150, 0, 255, 0);
		paint.setColor(currcolor);
		scale = getResources().getDisplayMetrics().density;
		initCT();
	}
	
	/**
	 * Extra view invalidated together with this one, set by the latest touched() call.
	 */
	private View toinv;
	
	@Override
	public void invalidate() {
		if(toinv != null)
			toinv.invalidate();
		super.invalidate();
	}

	/**
	 * Scales label text and margins by density, makes axis labels white, and builds the two fade
	 * timers.
	 */
	private void initCT() {
		double densityScale = getResources().getDisplayMetrics().density;
		
		getRangeLabelWidget().getLabelPaint().setTextSize((float) (14 * densityScale));
		getGraphWidget().getDomainLabelPaint().setTextSize((float) (12 * densityScale));
		getGraphWidget().getDomainOriginLabelPaint().setTextSize((float)  (12 * densityScale));
		getGraphWidget().getRangeLabelPaint().setTextSize((float)  (12 * densityScale));
		getGraphWidget().getRangeOriginLabelPaint().setTextSize((float)  (12 * densityScale));
		
		settings = SettingsData.getInstance(null);
		
		tmpRect = new RectF();
		
		getGraphWidget().setMarginTop((float) (10* densityScale));
		getGraphWidget().setMarginBottom((float) (10 * densityScale));	
		getGraphWidget().setMarginRight((float) (22 * densityScale));
		getGraphWidget().setMarginLeft((float) (22 * densityScale));
		
		setMarkupEnabled(false);
		
		int color = Color.argb(255, 255, 255, 255);
		getGraphWidget().getRangeOriginLabelPaint().setDither(true);
		getGraphWidget().getRangeOriginLabelPaint().setColor(color);
		getGraphWidget().getDomainOriginLabelPaint().setDither(true);
		getGraphWidget().getDomainOriginLabelPaint().setColor(color);
		getGraphWidget().getDomainLabelPaint().setDither(true);
		getGraphWidget().getDomainLabelPaint().setColor(color);
		getGraphWidget().getRangeLabelPaint().setDither(true);
		getGraphWidget().getRangeLabelPaint().setColor(color);
		
		getDomainLabelWidget().pack();
		getRangeLabelWidget().pack();
		
		// Fades the cursor out during the last 200 ms
		vanishCT = new CountDownTimer(500, 20){

			@Override
			public void onFinish() {
				alpha = 0;
				invalidate();
			}

			@Override
			public void onTick(long arg0) {
				if(arg0 <= 200)
				{
					float perc = arg0 / 200f;
					alpha = (int) (perc * 255);
					invalidate();
				}
			}
			
		};
		
		// Fades the cursor in
		showCT = new CountDownTimer(200, 20){

			@Override
			public void onFinish() {
				startedShowing = false;
				alpha = 255;
				invalidate();
			}

			@Override
			public void onTick(long arg0) {
				startedShowing = true;
				float perc = arg0 / 200f;
				alpha = (int) ((1-perc) * 255);
				invalidate();
			}
			
		};
		
	}
	
	public interface SampleChangedListener{
		public void onSampleChanged(long sampleTime);
	}
	

	
	private SampleChangedListener liste;
	float xTouch = -1;
	private boolean disp = false;
	
	/**
	 * Example: min = max = 120 gives a range of 0 to 120, and min = max = 0.0 gives 0 to 500.
	 */
	@Override
	public synchronized void setRangeBoundaries(Number min, BoundaryMode minMode, Number max, BoundaryMode maxMode) {
		// A flat range is widened so the plot still has a visible span
		if(min.equals(max))
		{
			if(max.equals((double)0))
				max = 500d;
			min = 0;
		}
		super.setRangeBoundaries(min, minMode, max, maxMode);
	}

	/**
	 * Defaults stand until setCurrentSamples gets at least two times.
	 */
	private long minTime = Long.MIN_VALUE, maxTime = Long.MAX_VALUE;
	private Number[] currentSamples, times;
	private long currentSample;
	private SettingsData settings;
	private int fractionDigits;
	private boolean isSpeed = true, playback;
	
	/**
	 * Cancelling the fade-out first keeps a new touch from being hidden by an earlier release.
	 * With the cursor disabled, x goes to Integer.MIN_VALUE, off the left of the view. Fade-in
	 * starts on DOWN, or on MOVE once fully faded and not already fading in.
	 */
	public void touched(MotionEvent event, View toinvalidate) {
		toinv = toinvalidate;
		vanishCT.cancel();
		if(disp)
		{
			FlurryAgent.logEvent(FLURRY_DRAG_CURSOR);
		xTouch = event.getX();
		}
		else
			xTouch = Integer.MIN_VALUE;
		invalidate();
		if(!playback && (event.getAction() == MotionEvent.ACTION_DOWN || (event.getAction() == MotionEvent.ACTION_MOVE && alpha == 0 && !startedShowing)))
			showCT.start();
		if(!playback && event.getAction() == MotionEvent.ACTION_UP)
			vanishCT.start();
	}
	
	private int sampleNumbers;
	private Bitmap mCache;
	@Override
	protected void onDraw(Canvas arg0) {
		getBackgroundPaint().setColor(Color.rgb(38, 38, 38));
		getGraphWidget().getGridBackgroundPaint().setColor(Color.rgb(51, 51, 51));
		getGraphWidget().getBackgroundPaint().setColor(Color.rgb(38, 38, 38));
		
		// The clip reaches 5 dp above the view top because the label pill starts at −5 dp.
		tmpRect.set(0, -5 * scale, arg0.getWidth(), arg0.getHeight() + 5 * scale);
		arg0.clipRect(tmpRect, Region.Op.REPLACE);
		if(currentSamples != null)
		{
			// The plot itself is rendered into a cached bitmap and redrawn only when the size or sample count changes
			if(mCache == null || mCache.getWidth() != arg0.getWidth() || currentSamples.length != sampleNumbers)
			{
				sampleNumbers = currentSamples.length;
				// If the bitmap cannot be allocated, temp stays the screen canvas and the plot is
				// drawn directly on every frame.
				Canvas temp = arg0;
				
				if(mCache == null || mCache.getWidth() != arg0.getWidth())
				{
					if(mCache != null)
						try{
							mCache.recycle();
						}catch(Exception e){
							
						}
					try{
						mCache = Bitmap.createBitmap(arg0.getWidth(), arg0.getHeight(), Bitmap.Config.ARGB_8888);
					}catch(OutOfMemoryError e){
						mCache = null;
					}
				}
				
				if(mCache != null)
					temp = new Canvas(mCache);
				
				super.onDraw(temp);
				// Grid rectangle from this render; the cursor and value mapping rely on it between
				// re-renders.
				rf = getGraphWidget().getGridRect();
			}
			
			
			try
			{
				if(mCache != null)
					arg0.drawBitmap(mCache, 0, 0, getBackgroundPaint());
			}catch(Exception e){
				// Dropping the cache forces a full re-render on the next draw.
				mCache = null;
			}
			if(disp && currentSamples != null)
			{
				paint.setAntiAlias(true);
				rfcopy.left = rf.left;
				rfcopy.right = rf.right;
				rfcopy.top = rf.top;
				rfcopy.bottom = rf.bottom;
				
				// The bar is clamped inside the grid and raised 5 dp so it meets the label.
				if(xTouch > 0)
				{
					if(xTouch < rfcopy.left)
						xTouch = rfcopy.left;
					if(xTouch > rfcopy.right)
						xTouch = rfcopy.right - 2 * scale;
					rfcopy.top -=  5 * scale;
				}
				
				float minL = rfcopy.left, maxR = rfcopy.right;
				
				rfcopy.left = xTouch;
				rfcopy.right = xTouch + 2 * scale;
				
				paint.setColor(Color.WHITE);
				paint.setAlpha(alpha);
				
				arg0.drawRect(rfcopy, paint);
				
				// The label is 30 dp tall and 120 dp plus the bar width wide, centred on the
				// cursor, then shifted to stay inside the grid. Example with scale 2, left edge 44
				// and x 60: it spans −60 to 184, so it moves by 104 to 44–288.
				rfcopy.top = -5 * scale;
				rfcopy.bottom = rfcopy.top + 30 * scale;
				
				float off = 0;
				
				rfcopy.left -= 60 * scale;
				rfcopy.right += 60 * scale;
				
				if(rfcopy.left < minL)
					off = minL - rfcopy.left;
				else if(rfcopy.right > maxR)
					off = maxR - rfcopy.right;
				
				rfcopy.left += off;
				rfcopy.right += off;
				
				arg0.drawRoundRect(rfcopy, (rfcopy.bottom - rfcopy.top) / 2f, (rfcopy.bottom - rfcopy.top) / 2f, paint);
				
				paint.setColor(currcolor);
				paint.setAlpha(alpha);
				
				// Insetting by 2 dp leaves a white border around the coloured pill.
				rfcopy.left += 2 * scale;
				rfcopy.right -= 2 * scale;
				rfcopy.top += 2 * scale;
				rfcopy.bottom -= 2 * scale;
			
				arg0.drawRoundRect(rfcopy, (rfcopy.bottom - rfcopy.top) / 2f, (rfcopy.bottom - rfcopy.top) / 2f, paint);
						
				double val = -1;
				if(currentSamples != null)
				{
					// The x fraction across the grid maps linearly onto minTime..maxTime.
					float perc = (xTouch - minL) / (maxR - minL);
					int offs = (int) ((maxTime - minTime) * perc);
					long time = minTime + offs;
					
					int i = 0;
					
					// Stops at the first time after the cursor time, or at the last index; times
					// must be ascending.
					while(i < times.length - 1 && times[i].longValue() <= time)
						i++;
					
					float secondPerc = 1;
					
					// Example: times 0, 10, 20, values 100, 200, 300, time 15 gives i = 2,
					// secondPerc 0.5 and value 250.
					if(i > 0)
					{
						long start = times[i - 1].longValue();
						
						long tot = times[i].longValue() - start;
						float rel = (float)(time - start);
						
						secondPerc = rel / (float)tot;
					}
					
					float fi = i;
					
					long oldts = currentSample;
					currentSample = times[i].longValue();
					
					// Linear interpolation between the two samples around the cursor
					if(i == 0)
						val = currentSamples[(int) fi].doubleValue();
					else if(i > 0)
						val = (currentSamples[i].doubleValue() * secondPerc) + (currentSamples[i - 1].doubleValue() * (1 - secondPerc));
					// The listener fires only when the time under the cursor moves to a different
					// sample.
					if(oldts != currentSample && liste != null)
						liste.onSampleChanged(currentSample);
				}
				
				paint.setTextSize(20 * scale);
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setColor(Color.WHITE);
				paint.setAlpha(alpha);
				NumberFormat format = NumberFormat.getInstance();
				format.setMaximumFractionDigits(fractionDigits);
				String unit;
				if(isSpeed)
					unit = Utils.getSpeedLabel(settings.distanceUnits);
				else
					unit = Utils.getSKIDistanceLabel(settings.distanceUnits);
				// Text is centred in the pill with its baseline 3 dp above the pill bottom.
				arg0.drawText(format.format(val) +" " + unit, ((rfcopy.right - rfcopy.left) / 2f) + rfcopy.left, rfcopy.bottom - 3 * scale, paint);
				
			}
		}
		else
		{
			// With no samples, only a missing cache or a width change triggers a re-render.
			if(mCache == null || mCache.getWidth() != arg0.getWidth())
			{
				mCache = Bitmap.createBitmap(arg0.getWidth(), arg0.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas temp = new Canvas(mCache);
				super.onDraw(temp);
				rf = getGraphWidget().getGridRect();
			}
			
			try
			{
				arg0.drawBitmap(mCache, 0, 0, getBackgroundPaint());
			}catch(Exception e){
				mCache = null;
			}
		}
	}
	
	/**
	 * Time of the sample at or right of the cursor at the last draw.
	 */
	public long getCurrentSample(){
		return currentSample;
	}
	
	/**
	 * Enables the cursor, its label and recording of touch positions.
	 */
	public void setShouldShowPunctualValue(boolean disp){
		this.disp = disp;
	}
	
	/**
	 * Values and times correspond by index. A new array length forces a re-render on the next
	 * draw; a same-length update needs invalidateOldDraw.
	 */
	public void setCurrentSamples(Number[] currentSamples, Number[] times, int fractionDigits) {
		this.times = times;
		this.fractionDigits = fractionDigits;
		if(times.length >= 2)
		{
			minTime = times[0].longValue();
			maxTime = times[times.length - 1].longValue();
		}
		this.currentSamples = currentSamples;
	}

	@Override
	public boolean addSeries(XYSeries series, XYSeriesFormatter formatter) {
		return super.addSeries(series, formatter);
	}
	
	public SampleChangedListener getListener() {
		return liste;
	}

	public void setListener(SampleChangedListener l) {
		this.liste = l;
	}
	
	private boolean startedShowing = false;

	private CountDownTimer vanishCT, showCT;
	
	/**
	 * Starts at 0, so the cursor is invisible until a touch fades it in or playback is set.
	 */
	private int alpha = 0;
	private Paint paint;
	private int currcolor;
	
	private RectF tmpRect;
	/**
	 * rf keeps the grid rectangle from the last render; rfcopy is scratch space reused on each
	 * draw.
	 */
	private RectF rf = new RectF(), rfcopy = new RectF();
	
	/**
	 * Drops the cached plot so the next onDraw renders it again, for data changes that keep the
	 * width and sample count.
	 */
	public void invalidateOldDraw()
	{
		if(mCache != null)
			mCache = null;
	}
}
