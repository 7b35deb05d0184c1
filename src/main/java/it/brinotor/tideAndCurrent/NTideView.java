/*
 * Shows a scrollable week of tide heights sampled every 3 minutes and reports the sample under the
 * current position to a listener. The constructor fills prediction with 3360 samples starting at
 * start_time's time of day. initMaxMinNorm then turns the daily highs and lows into events with
 * absolute times and derives the minimum, maximum and range that scale both the curve and the
 * reported fraction. onDraw paints the gradient-filled curve, labels highs above it and lows below
 * it, then draws the current time and target. setMinute and onDateSet move the position or reload
 * a new week and rerun the same scaling.
 */
package it.brinotor.tideAndCurrent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.widget.DatePicker;

import it.brinotor.nativelib.Tide;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class NTideView extends TCBaseView {
    private Tide tide;
    private float[] prediction;
    private LinearGradient gradient;
    /**
     * After initMaxMinNorm, event times are epoch milliseconds in day order.
     */
    private Vector<Tide.TideSample> max_events;
    private Vector<Tide.TideSample> min_events;
    public interface OnSampleChanged {
        public void onSampleChanged(Calendar time, float height, float percent, int direction);
    }
    private OnSampleChanged listener;
    private SettingsData settings;

    public NTideView(final Context context, final Calendar start_time, final Tide tide) throws java.lang.IllegalArgumentException {
        super(context, start_time);
        this.tide = tide;
        Calendar timeModifiable = (Calendar) start_time.clone();
        // 20 samples per hour, so 14:37 gives 280 + 12 = 292.
        int sample_offset = timeModifiable.get(Calendar.HOUR_OF_DAY) * 20 + timeModifiable.get(Calendar.MINUTE) / 3;
        // 20 per hour × 24 hours × 7 days = 3360 samples.
        this.samples_no = 60/3*24*7;
        prediction = new float[ this.samples_no];
        int offset = 0;
        // Eight days are read because the first contributes only from sample_offset onward. With
        // 480-sample days and offset 292, day one gives 188 samples and later days fill the rest
        // until offset reaches 3360. A missing day throws.
        for (int i = 0; i < 8; ++i) {
            final Tide.TideSample[] daily = tide.getDailyPrediction(timeModifiable);
            if (daily == null) {
                throw new java.lang.IllegalArgumentException("Not enought data");
            }
            for (int j = sample_offset; j < daily.length && offset < this.samples_no; ++ offset, ++j) {
                prediction[offset] = daily[j].value;
            }
            // Only the first day starts mid-day; later days are copied from their first sample.
            sample_offset = 0;
            timeModifiable.add(Calendar.HOUR_OF_DAY,24);
        }
        listener = null;
        max_events = new Vector<Tide.TideSample>();
        min_events = new Vector<Tide.TideSample>();
        initMaxMinNorm();
        settings = SettingsData.getInstance(null);
    }

    private void initMaxMinNorm() {
        this.max_events.clear();
        this.min_events.clear();
        // Seeded from the first sample, then widened only by event values, not by every sample.
        this.maxvalue = this.prediction[0];
        this.minvalue = this.prediction[0];
        // Event times come in minutes after this midnight and are converted to ms, so 90 becomes
        // midnight + 5,400,000.
        final Calendar current = (Calendar)base_time.clone();
        current.set(Calendar.HOUR_OF_DAY, 0);
        current.set(Calendar.MINUTE, 0);
        for (int i = 0; i < 8; ++i) {
            final long offset = current.getTimeInMillis();
            final Tide.TideSample[][] daily_events = this.tide.getDailyEvents(current);
            final Tide.TideSample[] maxima = daily_events[1];
            final Tide.TideSample[] minima = daily_events[0];
            for (int j = 0; j < maxima.length; ++j) {
                final Tide.TideSample sample = maxima[j];
                if (sample.value > this.maxvalue) {
                    this.maxvalue = sample.value;
                }
                // This overwrites the time field in the sample objects returned by tide.
                sample.time = sample.time * 60L * 1000L + offset;
                this.max_events.add(sample);
            }
            for (int j = 0; j < minima.length; ++j) {
                final Tide.TideSample sample = minima[j];
                if (sample.value < this.minvalue) {
                    this.minvalue = sample.value;
                }
                sample.time = sample.time * 60L * 1000L + offset;
                this.min_events.add(sample);
            }
            // Steps exactly 86,400,000 ms (24 h) rather than one calendar day.
            current.setTimeInMillis(current.getTimeInMillis() + 86400000L);
        }
        // The range is the divisor for the curve's y scale and for the listener's fraction.
        this.normvalue = this.maxvalue - this.minvalue;
    }

    @Override
    public void setMinute(float minute) {
        super.setMinute(minute);
        // minute is used as a sample index: each unit is 3 minutes, as the date calculation below
        // shows.
        final int sample = (int)minute;
        if (this.listener != null && sample >= 0 && sample < samples_no) {
            // Fraction of the range: with min 0.2, max 1.8 and height 1.0 the result is 0.5.
            final float percent = (prediction[sample] - minvalue) / normvalue;
            // 1 = rising, -1 = falling
            int trend_direction = -1;
            // Compares with the next sample. The last sample has no next, so it compares with the
            // previous one, and there equal heights count as rising.
            if (sample < prediction.length - 1) {
                if (prediction[sample] < prediction[sample + 1]) {
                    trend_direction = 1;
                }
            }
            else {
                if (prediction[sample - 1] <= prediction[sample]) {
                    trend_direction = 1;
                }
            }
            final java.util.Calendar date = (java.util.Calendar)this.base_time.clone();
            date.add(Calendar.MINUTE, sample * 3);
            this.listener.onSampleChanged(date, this.prediction[sample], percent, trend_direction);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // The gradient starts 10% of the wave height below wave_top. It is pure white up to
            // 10% of its span and pure blue from 40%.
            float offset = 0.1f * (wave_bottom-wave_top);
            gradient = new LinearGradient(0.0f, wave_top + offset, 0.0f, wave_bottom, new int[] { 0xFFFFFFFF, 0xFF0000FF }, new float[] { 0.1f, 0.4f }, Shader.TileMode.CLAMP);
        }
    }

    /**
     * Releasing the view means calling finalize on the native tide object.
     */
    public void reset() {
    	tide.finalize();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        drawCurve(canvas);
        paint.setARGB(255, 11, 48, 90);
        canvas.drawRect(0.0f, wave_bottom, (float)getWidth(), (float)getHeight(), paint);
        final long base = base_time.getTimeInMillis();
        // 604,800,000 ms is seven days; events after the end of the week get no label.
        final long max = base + 604800000L;
        // Converts the visible sample range to milliseconds from base_time.
        final long start_time = base + sample_start * 3 * 60 * 1000;
        final long end_time = base + sample_end * 3 * 60 * 1000;
        paint.setARGB(255, 0, 0, 0);
        // Event i is labelled once the following event reaches the visible start, so one event
        // left of the screen still draws its label. The loop stops when the event before i lies
        // past the visible end.
        for (int i = 0; i < max_events.size() - 1; ++i) {
            final Tide.TideSample next = max_events.elementAt(i + 1);
            if (next.time >= start_time && next.time >= base) {
                final Tide.TideSample current = max_events.elementAt((i > 0) ? (i - 1) : i);
                if (current.time > end_time || current.time > max) {
                    break;
                }
                Tide.TideSample sample = max_events.elementAt(i);
                if (sample.time < base) continue;
                if (sample.time > max) {
                    break;
                }
                float text_y = text_margin + max_text_size;
                // x is elapsed 3-minute samples times pixelspersample; 540,000 ms after start_time
                // is 3 samples.
                float text_x = (sample.time - start_time) / 180000.0f * pixelspersample;
                // Built in GMT and then switched to the default zone, so the label shows local
                // time.
                Calendar date = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
                date.setTimeInMillis(sample.time);
                date.setTimeZone(Calendar.getInstance().getTimeZone());
                drawFormattedTime(date, canvas, text_x, text_y);
                text_y += text_margin + min_text_size;
                paint.setTextSize(min_text_size);
                paint.setTypeface(font_normal);
                canvas.drawText(formatPrediction(sample.value), text_x, text_y, paint);
            }
        }
        paint.setARGB(255, 255, 255, 255);
        for (int i = 0; i < this.min_events.size() - 1; ++i) {
            final Tide.TideSample next_sample = this.min_events.elementAt(i + 1);
            if (next_sample.time >= start_time && next_sample.time >= base) {
                final Tide.TideSample current = this.min_events.elementAt((i > 0) ? (i - 1) : i);
                if (current.time > end_time || current.time > max) {
                    break;
                }
                Tide.TideSample sample = this.min_events.elementAt(i);
                if (sample.time < base) continue;
                if (sample.time > max) {
                    break;
                }
                // Low labels sit below wave_bottom, in white on the dark band.
                float text_y = wave_bottom + text_margin + max_text_size;
                float text_x = (sample.time - start_time) / 180000.0f * pixelspersample;
                Calendar date = new GregorianCalendar();
                date.setTimeZone(Calendar.getInstance().getTimeZone());
                date.setTimeInMillis(sample.time);
                drawFormattedTime(date, canvas, text_x, text_y);
                text_y += text_margin + min_text_size;
                paint.setTextSize(min_text_size);
                paint.setTypeface(font_normal);
                canvas.drawText(formatPrediction(sample.value), text_x, text_y, paint);
            }
        }
        drawCurrentTime(start_time, end_time, canvas);
        // The marker uses the height of the current sample.
        drawTarget(canvas, prediction[(int)minute]);
    }

    /**
     * Maps each sample between miny and miny − plotheigth, leaving a 10% margin above and below.
     * The filled shape closes down to wave_bottom.
     */
    private void drawCurve(final Canvas canvas) {
        final int sample_draw_start = sample_start;
        final float curve_height = wave_bottom - wave_top;
        final float y_offset = curve_height * 0.1f;
        final float miny = wave_bottom - y_offset;
        final float plotheigth = curve_height - 2.0f * y_offset;
        final float baseline = miny - 0.05f * curve_height;
        float y = baseline;
        float x = 0;
        int offset;
        path.reset();
        paint.setShader(gradient);
        path.moveTo(0.0f, wave_bottom);
        offset = sample_draw_start;
        // A negative start means the view is scrolled before sample 0, so a flat baseline runs
        // from the left edge to sample 0's x.
        if (sample_draw_start < 0) {
            path.lineTo(0.0f, baseline);
            x = -sample_draw_start * pixelspersample;
            path.lineTo(x, baseline);
            offset = 0;
        }
        int i = offset;
        for (; i <= sample_end && i < prediction.length; ++i) {
            y = miny - (prediction[i] - minvalue) / normvalue * plotheigth;
            path.lineTo(x, y);
            x += pixelspersample;
        }
        // prediction data ended before the visible range: close with a flat line
        if (i < sample_end) {
            path.lineTo(x - pixelspersample, baseline);
            path.lineTo(sample_end * pixelspersample, baseline);
        }
        else {
            // Extends the last height flat to the right edge.
            path.lineTo((float)getWidth(), y);
        }
        path.lineTo((float)getWidth(), wave_bottom);
        path.lineTo(0.0f, wave_bottom);
        canvas.drawPath(path, paint);
        paint.setShader(null);
    }

    /**
     * The new listener is notified at once, with base_time and a falling trend.
     */
    public void setOnSampleChangeListener(final OnSampleChanged listener) {
        this.listener = listener;
        final float percent = (prediction[(int)minute] - minvalue) / normvalue;
        listener.onSampleChanged(base_time, prediction[(int)minute], percent, -1);
    }

    @Override
    public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
        // Only years 2008 to 2018 are accepted; any other date shows an error dialog.
        if (year <= 2018 && year >= 2008) {
            // Advances base_time by the current position (minute × 3 min) to keep the time of day
            // before replacing the date. The get calls make Calendar recompute its fields before
            // each change of zone or time.
            base_time.setTimeInMillis(base_time.getTimeInMillis() + (int)getMinute() * 60 * 1000 * 3);
            base_time.setTimeZone(TimeZone.getDefault());
            base_time.get(Calendar.DAY_OF_MONTH);
            base_time.set(year, monthOfYear, dayOfMonth);
            base_time.get(Calendar.DAY_OF_MONTH);
            base_time.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            base_time.get(Calendar.DAY_OF_MONTH);
            // Reinterprets the date in GMT and then moves it back 12 hours.
            base_time.setTimeInMillis(base_time.getTimeInMillis() - 43200000L);
            base_time.get(Calendar.DAY_OF_MONTH);
            prediction = tide.getWeekTidePrediction(base_time);
            // samples_no follows the length of the newly returned array.
            this.samples_no = prediction.length;
            initMaxMinNorm();
            // 240 samples × 3 minutes = 12 hours, offsetting the 12 hours subtracted above.
            setMinute(240.0f);
        }
        else {
            final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(getResources().getString(R.string.error));
            alert.setMessage(getResources().getString(R.string.alert_prev_date));
            alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    dialog.cancel();
                }
            });
            alert.show();
        }
    }
    
    /**
     * Value and unit have no space between them: 1.5 in feet becomes "4.92ft".
     */
    private String formatPrediction(float prediction){
        String symbol;
        switch (settings.depthUnits) {
		case 2:
			prediction = (float)(prediction * 3.280839895);
			symbol = "ft";
			break;
		case 3:
			prediction = (float)(prediction * 0.54701999);
			symbol = "fa";
			break;
		default:
			symbol = "m";
			break;
		}
		return String.format(Locale.US, "%4.2f%s", prediction, symbol);
    }
}
