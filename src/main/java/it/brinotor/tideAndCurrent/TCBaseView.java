/*
 * Draws a horizontally scrollable timeline covering seven days of samples, three minutes apiece,
 * that subclasses fill with their own wave drawing. A horizontal drag changes `minute`, the sample
 * at the centre of the view, and that recomputes the visible sample window. onLayout divides the
 * height into a top band, a wave band and a bottom time bar, and it sizes text from those bands.
 * The drawing helpers share one Paint and set their own colour, size and typeface before they
 * draw. Subclasses must set minvalue and normvalue before drawTarget is used.
 */
package it.brinotor.tideAndCurrent;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.common.Utils;
import it.brinotor.resources.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public abstract class TCBaseView extends View implements DatePickerDialog.OnDateSetListener {
	private final String TAG = "TCBASEVIEW";

	protected float minvalue;
	protected float maxvalue;
	protected float normvalue;
	
	protected boolean mIs24HourFormat;

	/**
	 * Offset of the default time zone, in milliseconds, at the moment of construction, including
	 * any daylight saving shift.
	 */
	protected long gmt_offset;// user gmt offset
	
	/**
	 * Instant of construction; changing the calendar's zone before reading it does not change the
	 * instant.
	 */
	protected long current_millis; //user current time in millis

	protected Calendar base_time;
	protected int samples_no;
	/**
	 * Visible sample window centred on minute; it can run below 0 or past samples_no, because only
	 * minute is clamped.
	 */
	protected int sample_start, sample_end;

	protected Paint paint;
	protected Path path;

	protected int wave_top;
	protected int wave_bottom;
	protected int local_max_height;
	protected int local_min_height;
	/**
	 * 3 minutes
	 */

	protected final int minutespersample = 3;
	
	/**
	 * Fraction of the wave band left blank above and below the plotted range.
	 */
	protected final float wave_margin_proportion = 0.1f;

	protected int time_height; //time bar height = local_max_height
	protected int max_text_size;
	protected int min_text_size;
	protected int text_margin;
	protected float action_start_x;
	protected float action_start_y;

	protected float pixelspersample;
	protected float minute;

	protected Typeface font_bold;
	protected Typeface font_normal;
	protected Drawable target;
	protected float density;
	
	protected boolean isOverXdphi;

	/** large or xlarge screen size */
	protected boolean hasLargeScreen;
	
	/** large screen size and high dpi */
	protected boolean hasLargeScreenAndHighDpi;

	
	public float getMinute() {
		return minute;
	}

	/**
	 * Clamps to the range 0 to samples_no - 1 and keeps a fractional position in between, so 3400
	 * becomes 3359 and -5 becomes 0.
	 */
	public void setMinute(float minute) {
		this.minute = minute;
		int s = (int) minute;
		if (s <= 0) {
			s = 0;
			this.minute = 0;
		}
		if (s >= samples_no - 1) {
			this.minute = samples_no - 1;
		}
		initSampleRange();
		invalidate();
	}

	/**
	 * With width 720 and one pixel per sample, range is 360, so minute 1000 shows samples 640 to
	 * 1360.
	 */
	protected void initSampleRange() {
		int range = (int) ((getWidth() / 2) / pixelspersample);
		sample_start = (int) minute - range;
		sample_end = (int) minute + range;
	}

	/**
	 * The pixel delta is subtracted as a sample count, so dragging right by 10 px moves 10 samples
	 * earlier when pixelspersample is 1.
	 */
	public void moveByDelta(float delta) {
		setMinute(minute - delta);
	}

	public TCBaseView(Context context, Calendar date) {
		super(context);
		mIs24HourFormat = DateFormat.is24HourFormat(context);
		
		Calendar tmp = Calendar.getInstance();
		gmt_offset = tmp.getTimeZone().getOffset(tmp.getTimeInMillis());

		
		tmp.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		Log.i(TAG, String.format("%tc", tmp));
		current_millis = tmp.getTimeInMillis();

		base_time = (Calendar) date.clone();
		Log.i(TAG, String.format("Base time: %tc", base_time));

		// 1440 minutes times 7 days, divided by 3, gives 3360 samples; this must come before
		// setMinute, which clamps against it.
		samples_no = 1440 * 7 / minutespersample;
		setMinute(0);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);

		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextAlign(Paint.Align.CENTER);

		path = new Path();

		font_bold =Typeface.create(Typeface.SANS_SERIF,Typeface.BOLD);
		font_normal=Typeface.SANS_SERIF;
		target = context.getResources().getDrawable(R.drawable.target);
		

		density = context.getResources().getDisplayMetrics().density;
	    isOverXdphi = Utils.isOverXhdpi(context);
		hasLargeScreen = Utils.isLarge(context) || ApplicationCommonCostants.hasXLargeDisplay(context);
		hasLargeScreenAndHighDpi=  hasLargeScreen && Utils.hasDpiOverATreshold(context, 290);

	}
	
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Height 400 gives bands of 100, wave 100 to 300, margin 9, text sum 73, max text 40 (or
		// 28 on dense or large-high-dpi screens), and min text 26.
		if (changed) {
			int height = bottom - top;
			local_max_height = height / 4;
			local_min_height = local_max_height;
			time_height = local_max_height;
			
			//minimum height
			if (time_height<25){
				// Bands never go below 25 px, even on very short views.
				local_max_height=local_min_height=time_height=25;
			}

			wave_top = local_max_height;
			wave_bottom = height - time_height;

			text_margin = local_min_height / 11;

			int text_height_sum = local_min_height - text_margin * 3;
			
			max_text_size = ((isOverXdphi || hasLargeScreenAndHighDpi) ? (text_height_sum * 77 / 200) :  (text_height_sum * 11 / 20)) ;
			min_text_size = text_height_sum * 4 / 11;

			pixelspersample = 1;
			initSampleRange();
		}

	}

	

	/**
	 * Maps the value linearly: minvalue lands at the bottom of the inner band and minvalue +
	 * normvalue at its top. With the wave at 100 to 300, the margin is 20 and the inner height is
	 * 160, so the midpoint lands at y 200. The marker is centred horizontally.
	 */
	protected void drawTarget(Canvas canvas, float value) {
		float wave_height = wave_bottom - wave_top;

		// margin is 10% of wave area height
		float margin = wave_height * wave_margin_proportion;

		float top = wave_bottom - margin;
		wave_height = wave_height - 2 * margin;

		float target_y = top - (float)(value - minvalue) / normvalue	* wave_height;

		float left = getWidth() / 2 - target.getIntrinsicWidth() / 2;
		target_y = target_y - target.getIntrinsicHeight() / 2;

		target.setBounds((int) left, (int) target_y,
				(int) (left + target.getIntrinsicWidth()),
				(int) (target_y + target.getIntrinsicHeight()));
		target.draw(canvas);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only down and move events are consumed; any other action returns false.
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN: {
			action_start_x = event.getX();
			action_start_y = event.getY();
		}
			break;

		case MotionEvent.ACTION_MOVE: {
			float x = event.getX();
			float delta = x - action_start_x;

			moveByDelta(delta);

			// Resetting the start point makes each move apply only the movement since the previous
			// event.
			action_start_x = event.getX();
			action_start_y = event.getY();
		}
			break;

		default:
			return false;
		}

		return true;
	}

	/**
	 * Returns the time of day of a sample index in the format HH:mm.
	 * Attention uses integer divisions
	 * 
	 * @param samples
	 * @return
	 */
	protected String sampleToTime(int samples) {
		// Sample 500 is 1500 minutes, which gives hour 25 % 24 = 1 and minute 0, so the result is
		// "01:00".
		String ret = new String();
		int thouMin = samples*minutespersample;
		int min = thouMin % 60;
		int hour = (thouMin / 60) % 24;
		if (hour < 10)
			ret += "0" + hour + ":";
		else
			ret += hour + ":";

		if (min < 10)
			ret += "0" + min;
		else
			ret += min;
		return ret;
	}

	/**
	 * 0 gives 12AM, 12 gives 12PM, 9 gives 9AM and 15 gives 3PM.
	 */
	protected String hourToString(int hour) {
		String ret=new String();
		if (hour==0)
			ret= "12AM";
		else if (hour==12)
			ret= "12PM";
		else if (hour/12 == 0)
			ret= (hour%12) + "AM";
		else 
			ret= (hour%12) + "PM";
		
		return ret;
			
	}
	
	protected void drawTimeBar(long start_time, long end_time, Canvas canvas) {
		paint.setARGB(0xFF, 0x80, 0x80, 0x80);
		paint.setTextSize(max_text_size);
		paint.setTypeface(font_normal);
		
		// Baseline that vertically centres text of max_text_size inside the time bar.
		float y = wave_bottom + (time_height-max_text_size)/2 + max_text_size;
		
		Calendar tmp=Calendar.getInstance();
		// Rounds down to a four-hour multiple of epoch milliseconds, then moves earlier by the
		// magnitude of the zone offset, so the first label can fall left of the view.
		long curr = start_time - start_time % (4 * 60 * 60 * 1000);
		curr -= Math.abs(tmp.getTimeZone().getOffset(tmp.getTimeInMillis()));
		while (curr < end_time) {
			tmp.setTimeInMillis(curr);
			// One sample is three minutes, so a mark six hours after start_time is 120 samples, or
			// 120 px at one pixel per sample.
			float x = ((float)(curr - start_time) / (3 * 60 * 1000)) * pixelspersample;
			canvas.drawText(String.format("%tl%s", tmp, tmp.get(Calendar.AM_PM) == 0 ? "AM" : "PM"), x,
					y, paint);
			curr += 4 * 60 * 60 * 1000;
		}

	}

	protected void drawCurrentTime(long startTime, long endTime, Canvas canvas) {

		// Draws the line only when the construction time falls inside the window, bounds included.
		if (current_millis >= startTime && current_millis <= endTime) {

			Calendar tmp = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
			tmp.setTimeInMillis(startTime);
			Log.i(TAG, "NTideView " + String.format("start_time: %tc", tmp));

			tmp.setTimeInMillis(current_millis);
			Log.i(TAG, "NTideView "
					+ String.format("current_millis: %tc", tmp));

			tmp.setTimeInMillis(endTime);
			Log.i(TAG, "NTideView " + String.format("end_time: %tc", tmp));

			float x = ((float)(current_millis - startTime) / (3 * 60 * 1000)) * pixelspersample;
			
			paint.setARGB(0xFF, 0x00, 0x00, 0x00);
			paint.setStrokeWidth(3);
			
			canvas.drawLine(x, wave_top, x, wave_bottom, paint);
		}

	}

	/**
	 * In 12-hour mode, half the combined measured widths of the hour and the suffix is the left
	 * shift from time_x. The hour is drawn left-aligned at full size, and the suffix follows it at
	 * half size.
	 */
	protected void drawFormattedTime(Calendar cal, Canvas canvas, float time_x, float time_y) {
		paint.setTextSize(max_text_size);

		paint.setTypeface(font_bold);

		if (mIs24HourFormat) {
			String h24 = String.format("%tk:%<tM", cal);
			canvas.drawText(h24, time_x, time_y, paint);
		} else {
			// The shared paint's alignment is saved and restored, because other helpers rely on
			// it.
			Paint.Align save = paint.getTextAlign();
			String hour = String.format("%tl:%<tM", cal);
			float hlen = paint.measureText(hour);
			String term = String.format("%Tp", cal);
			paint.setTextSize(min_text_size / 2.0f);
			float tlen = paint.measureText(term);
			float off = (hlen + tlen) / 2;
			paint.setTextAlign(Paint.Align.LEFT);

			paint.setTextSize(max_text_size);
			canvas.drawText(hour, time_x - off, time_y, paint);
			paint.setTextSize(max_text_size / 2.0f);
			canvas.drawText(term, time_x - off + hlen, time_y, paint);
			paint.setTextAlign(save);
		}

	}


}
