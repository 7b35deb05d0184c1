/*
 * Shows a scrollable week of tidal current speeds. The constructor joins daily predictions from
 * the Current model into one array of 3-minute samples. initMaxMinNorm collects each day's flood
 * and ebb events and builds a speed scale centred on zero. onDraw plots the curve over a gradient
 * and marks each event with its time, speed and a rotated direction arrow. setMinute turns the
 * scroll position into a sample index and tells the OnSampleChanged listener that sample's time,
 * its data and whether its size is rising; onDateSet reloads the week for a picked date and
 * rebuilds the scale.
 */
package it.brinotor.tideAndCurrent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;
import android.widget.DatePicker;

import it.brinotor.common.Utils;
import it.brinotor.nativelib.Current;
import it.brinotor.nativelib.Current.CurrentSample;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

public class NCurrentView extends TCBaseView {
	private final String TAG = "NCURRENTVIEW";
	/**
	 * Light, dark, light stops for the background gradient, so the band is darkest at its middle,
	 * where speed zero is drawn.
	 */
	private final int[] gradient_colors = { Color.argb(255, 127, 198, 240), Color.argb(255, 11, 48, 98),
			Color.argb(255, 127, 198, 240) };

	/**
	 * Receives the clock time of the selected sample, the sample itself and whether its absolute
	 * speed grows toward the next sample.
	 */
	public static interface OnSampleChanged {
		public void onSampleChanged(Calendar date, Current.CurrentSample curSampleInfo, boolean isCurrentIncreasing);
	}

	private Current current;

	/**
	 * One entry per 3-minute step from base_time: index i is base_time plus 3*i minutes, and
	 * samples_no holds its length.
	 */
	private Current.CurrentSample prediction[];

    private SettingsData settings;
	/**
	 * Flood and ebb events for the loaded days. initMaxMinNorm rewrites their times from minutes
	 * of the day into epoch milliseconds.
	 */
	private Vector<Current.CurrentSample> flood_events;
	private Vector<Current.CurrentSample> ebb_events;
	private Bitmap direction;
	private LinearGradient gradient;
	private OnSampleChanged listener;

	public NCurrentView(Context context, Calendar time, Current current) throws IllegalArgumentException {
		super(context, time);
		this.current = current;
        settings = SettingsData.getInstance(null);
		Calendar d = (Calendar) time.clone();
		// First sample to keep from the first day, at 20 samples per hour: 10:30 gives 10*20 +
		// 30/3 = 210.
		int start_sample = d.get(Calendar.HOUR_OF_DAY) * 20 + d.get(Calendar.MINUTE) / 3;
		// At 20 samples per hour, 3360 samples cover seven days. Eight daily fetches are needed
		// because the first day only adds samples from start_sample on.
		samples_no = 3360;

		prediction = new Current.CurrentSample[samples_no];
		int k = 0;
		for (int j = 0; j < 8; ++j) {
			Current.CurrentSample p[] = current.getDailyPrediction(d);
			// A day with no prediction stops construction with IllegalArgumentException.
			if (p == null)
				throw new IllegalArgumentException("Not enought data");
			for (int i = start_sample; i < p.length && k < samples_no; ++i, ++k)
				prediction[k] = p[i];
			// Only the first day is cut at the start offset. Later days are copied from their
			// first sample until k reaches samples_no.
			start_sample = 0;
			d.add(Calendar.HOUR_OF_DAY, 24);
		}

		listener = null;
		flood_events = new Vector<CurrentSample>();
		ebb_events = new Vector<CurrentSample>();
		direction = BitmapFactory.decodeResource(getResources(), R.drawable.direction);
		initMaxMinNorm();
	}

	public void reset() {
		current.finalize();
	}

	private void initMaxMinNorm() {
		flood_events.clear();
		ebb_events.clear();
		// Starting points for the running maximum of flood speeds and minimum of ebb speeds. Both
		// are replaced by the symmetric range below.
		maxvalue = Float.MIN_VALUE;
		minvalue = Float.MAX_VALUE;
		Calendar d = (Calendar) base_time.clone();
		// Events are fetched per day from local midnight of base_time, because their times count
		// minutes from that midnight. Each step below adds exactly 24 hours in milliseconds.
		d.set(Calendar.HOUR_OF_DAY, 0);
		d.set(Calendar.MINUTE, 0);
		Log.i(TAG, "Current maxmin " + String.format("%tc", d));
		for (int i = 0; i < 8; ++i) {
			long day_start_date = d.getTimeInMillis();
			Current.CurrentSample[][] dailyEvents = current.getDailyEvents(d);
			Current.CurrentSample[] cs = dailyEvents[0];
			CurrentSample[] cs2 = dailyEvents[1];

			for (int j = 0; j < cs.length; j++) {
				Current.CurrentSample cur = cs[j];
				// event time is in minutes from the start of the day
				cur.time = day_start_date + cur.time*60L*1000L;
				flood_events.add(cur);
				if (cur.speed > maxvalue)
					maxvalue = (float)cur.speed;
			}

			for (int j = 0; j < cs2.length; j++) {
				Current.CurrentSample cur = cs2[j];
				cur.time = day_start_date + cur.time*60L*1000L;
				ebb_events.add(cur);
                if (cur.speed < minvalue)
                    minvalue = (float)cur.speed;
			}
			d.setTimeInMillis(d.getTimeInMillis() + 86400000);
		}
        // Makes the scale symmetric about zero using the larger size. A flood peak of 2.0 and an
        // ebb low of -3.0 give maxvalue 3, minvalue -3 and normvalue 6, so speed 0 maps halfway up
        // the drawing band.
        maxvalue = Math.abs(maxvalue);
        minvalue = Math.abs(minvalue);
        maxvalue = maxvalue > minvalue ? maxvalue : minvalue;
        minvalue = -1.0f* maxvalue;
		normvalue = 2.0f * maxvalue;
	}

	@Override
	public void setMinute(float m) {
		super.setMinute(m);
		// Each whole unit of m is one 3-minute sample. The listener fires only for an index inside
		// the prediction array.
		int sample = (int) m;
        boolean isCurrentIncreasing;
		if (listener != null && sample >= 0 && sample < samples_no) {
            isCurrentIncreasing = isSpeedIncreasing(sample);
			Calendar c = (Calendar) base_time.clone();
			c.add(Calendar.MINUTE, sample * 3);
			listener.onSampleChanged(c, prediction[sample], isCurrentIncreasing);
		}
	}

    /**
     * Compares absolute speeds with the next sample, or for the last sample with the one before,
     * so ebb and flood are treated alike. Equal sizes count as not increasing.
     */
    private boolean isSpeedIncreasing(int sample){
        boolean isCurrentIncreasing;
        if(sample <samples_no-1) {
            if(Math.abs(prediction[sample].speed) < Math.abs((prediction[sample+1].speed)))
                isCurrentIncreasing = true;
            else
                isCurrentIncreasing = false;


        }else{
            if(Math.abs(prediction[sample-1].speed) < Math.abs(prediction[sample].speed))
                isCurrentIncreasing = true;
            else
                isCurrentIncreasing = false;
        }
        return isCurrentIncreasing;
    }

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Rebuilt only when the bounds change, because wave_top and wave_bottom come from the
		// layout.
		if (changed)
			gradient = new LinearGradient(0, wave_top, 0, wave_bottom, gradient_colors, new float[] { 0, 0.5f, 1.0f },
					Shader.TileMode.CLAMP);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The curve uses the middle 80% of the wave band. For a 200-pixel band starting at 0, 20
		// pixels are left at top and bottom, wave_min_y is 180 and wave_draw_h is 160.
		float wave_area_h = wave_bottom - wave_top;
		float wave_area_offset = wave_area_h * 0.1f;

		float wave_min_y = wave_bottom - wave_area_offset;
		float wave_draw_h = wave_area_h - 2 * wave_area_offset;

		paint.setShader(gradient);
		canvas.drawRect(0, wave_top, getWidth(), wave_bottom, paint);
		paint.setShader(null);

		drawCurve(canvas);

		paint.setARGB(255, 11, 48, 90);
		canvas.drawRect(0, wave_bottom, getWidth(), wave_bottom + local_min_height, paint);

		long start_base_time = base_time.getTimeInMillis();
		// 604800000 ms is seven days, the end of the loaded data. start_time and end_time mark the
		// visible window, at 3 minutes (180000 ms) per sample.
		long end_base_time = start_base_time + 604800000L;
		long start_time = start_base_time + sample_start * 3 * 60 * 1000;
		long end_time = start_base_time + sample_end * 3 * 60 * 1000;

		paint.setARGB(255, 0, 0, 0);
		int flood_fst = 0;
		// An event is drawn once its successor reaches the visible start, so the event just before
		// the window is still drawn and its label can slide in from the left. The loop ends when
		// the preceding event lies past the window or the loaded week. The last event only serves
		// as look-ahead and is never drawn.
		for (; flood_fst < flood_events.size() - 1; ++flood_fst) {
			CurrentSample cs = flood_events.elementAt(flood_fst + 1);
			if (cs.time >= start_time && cs.time >= start_base_time) {
				CurrentSample cs2 = flood_events.elementAt(flood_fst > 0 ? flood_fst - 1 : flood_fst);
				if (cs2.time > end_time || cs2.time > end_base_time)
					break;
				cs2 = flood_events.elementAt(flood_fst);
				if (cs2.time >= start_base_time) {
					if (cs2.time > end_base_time)
						break;
					float y = max_text_size + text_margin;
					// Pixels from the left edge: milliseconds since the window start, divided into
					// 3-minute samples, times pixelspersample. The value is negative for events
					// before the window.
					float current_pos = ((float) (cs2.time - start_time) / 180000.0f) * pixelspersample;
					// Built in GMT from the instant, then moved to the device time zone so the
					// drawn fields show local time.
					Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
					c.setTimeInMillis(cs2.time);
					c.setTimeZone(Calendar.getInstance().getTimeZone());
					drawFormattedTime(c, canvas, current_pos, y);

					y += text_margin + min_text_size;
					paint.setTextSize(min_text_size);
					paint.setTypeface(font_normal);
					canvas.drawText(Utils.getSpeedText( cs2.speed,settings), current_pos, y, paint);

					canvas.save();
					// The arrow sits on the curve at the event's speed and turns by its direction,
					// in degrees, around its own centre.
					y = wave_min_y - (((float) cs2.speed - this.minvalue) / this.normvalue) * wave_draw_h;
					canvas.translate(current_pos, y);
					canvas.rotate((float) cs2.direction, 0, 0);
					canvas.drawBitmap(direction, null,
							new Rect(-direction.getWidth() / 2, -direction.getHeight() / 2, direction.getWidth() / 2,
									direction.getHeight() / 2), paint);
					canvas.restore();
				}
			}
		}

		// Ebb events repeat the flood pass in white. Their labels go below wave_bottom, and the
		// arrow height comes from the negated speed.
		paint.setARGB(255, 255, 255, 255);
        for (int ebb_fst = 0; ebb_fst < ebb_events.size() - 1; ++ebb_fst) {
            CurrentSample cs = ebb_events.elementAt(ebb_fst + 1);
			if (cs.time >= start_time && cs.time >= start_base_time) {
				CurrentSample cs2 = ebb_events.elementAt(ebb_fst > 0 ? ebb_fst - 1 : ebb_fst);
				if (cs2.time > end_time || cs2.time > end_base_time)
					break;
				cs2 = ebb_events.elementAt(ebb_fst);
				if (cs2.time >= start_base_time) {
					if (cs2.time > end_base_time)
						break;
					float y = max_text_size + text_margin + wave_bottom;

					float current_pos = ((float) (cs2.time - start_time) / 180000.0f) * pixelspersample;
					Calendar c = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
					c.setTimeInMillis(cs2.time);
					c.setTimeZone(Calendar.getInstance().getTimeZone());
					drawFormattedTime(c, canvas, current_pos, y);

					y += text_margin + min_text_size;
					paint.setTextSize(min_text_size);
					paint.setTypeface(font_normal);
					canvas.drawText(Utils.getSpeedText( cs2.speed,settings), current_pos, y, paint);

					canvas.save();
					y = wave_min_y - ( (float)(-1.0f*(float)cs2.speed - this.minvalue) / this.normvalue) * wave_draw_h;
					canvas.translate(current_pos, y);
					canvas.rotate((float) cs2.direction, 0, 0);
					canvas.drawBitmap(direction, null,
							new Rect(-direction.getWidth() / 2, -direction.getHeight() / 2, direction.getWidth() / 2,
									direction.getHeight() / 2), paint);
					canvas.restore();
				}
			}
		}
		drawCurrentTime(start_time, end_time, canvas);
        drawTarget(canvas, (float)prediction[(int)minute].speed);
	}

	private void drawCurve(Canvas canvas) {

        int sample = sample_start;

		float wave_area_h = wave_bottom - wave_top;
		float wave_area_offset = wave_area_h * 0.1f;

		float wave_min_y = wave_bottom - wave_area_offset;
		float wave_draw_h = wave_area_h - 2 * wave_area_offset;
        float current_pos;
		float wave_middle = wave_top + wave_draw_h/2.0f + wave_area_offset;

		current_pos = 0;

		path.reset();

		paint.setStyle(Paint.Style.STROKE);

		paint.setStrokeWidth((int) (density * 2));

		paint.setARGB(255, 224, 255, 255);
		canvas.drawLine(0, wave_middle, getWidth(), wave_middle, paint);
		paint.setARGB(255, 255, 255, 255);

		// When the view is scrolled before the first sample, a flat line at the zero level fills
		// the -sample empty slots. Otherwise the path starts at the first visible sample.
		if (sample < 0) {
			path.moveTo(0, wave_middle);
			current_pos = -sample * pixelspersample;
			path.lineTo(current_pos, wave_middle);
			sample = 0;
		} else {
			float y = wave_min_y - (((float) prediction[sample].speed - minvalue) / normvalue) * wave_draw_h;
			path.moveTo(current_pos, y);
			current_pos += pixelspersample;
			++sample;
		}

		// Stops at the visible end or at the end of the data, whichever comes first.
		for (; sample <= sample_end && sample < prediction.length; ++sample) {

			float y = wave_min_y - (((float) prediction[sample].speed - minvalue) / normvalue) * wave_draw_h;

			path.lineTo(current_pos, y);
			current_pos += pixelspersample;
		}

		// If the data ran out before the visible end, the path drops to the zero level and runs
		// flat to the x position of sample_end.
		if (sample < sample_end) {
			sample = sample_end;
			path.lineTo(current_pos - pixelspersample, wave_middle);
			path.lineTo(sample * pixelspersample, wave_middle);
		}

		canvas.drawPath(path, paint);

		paint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Fires at once so the listener starts in step with the view. Unlike setMinute, it passes
	 * base_time itself rather than base_time plus the minute offset.
	 */
	public void setOnSampleChangeListener(OnSampleChanged l) {
		listener = l;
		listener.onSampleChanged(base_time, prediction[(int) minute], isSpeedIncreasing((int) minute));
	}

	public void onDateSet(DatePicker view, int year, int month, int day) {
		if(year<=2018) {
			// Moves base_time to the selected sample's instant, at 3 minutes per unit, so the
			// set() below keeps that time of day.
			base_time.setTimeInMillis(base_time.getTimeInMillis() + (int) getMinute() * 60 * 1000 * 3);
			base_time.setTimeZone(TimeZone.getDefault());
			// Each get() makes Calendar recompute its fields, so every zone change and set acts on
			// the instant left by the step before.
			base_time.get(Calendar.DAY_OF_MONTH);

			base_time.set(year, month, day);
			base_time.get(Calendar.DAY_OF_MONTH);
			base_time.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			base_time.get(Calendar.DAY_OF_MONTH);
			// Starts the week 12 hours before the picked time of day. setMinute(240) below, 240
			// samples of 3 minutes, puts the cursor back on that time.
			base_time.setTimeInMillis(base_time.getTimeInMillis() - 12 * 3600 * 1000);
			base_time.get(Calendar.DAY_OF_MONTH);
			prediction = current.getWeekCurrentPrediction(base_time);
			// The array length now comes from the model, so samples_no is updated before the scale
			// is rebuilt.
			samples_no = prediction.length;
			initMaxMinNorm();
			setMinute(4 * 60);
		}
        else{
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle( getResources().getString(R.string.error));
                alert.setMessage(getResources().getString(R.string.alert_prev_date));
                alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
             alert.show();
        }
	};
}
