/*
 * Custom-drawn date view that paints the time large and the date centred beneath it. A tap opens a
 * DatePickerDialog, and accepted dates go to each listener added through addOnDateSetListener.
 * init picks the time pattern from the device's 24-hour setting and stores it in a static field
 * shared by all instances.
 */
package it.brinotor.tideAndCurrent;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import it.brinotor.resources.R;

import java.util.Calendar;
import java.util.Vector;

@Deprecated
public class NDateView extends View implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    private Calendar calendar;

    private Paint paint;
    private float max_text_size;
    private float min_text_size;

    private Vector<DatePickerDialog.OnDateSetListener> listeners;

    /**
     * %tk gives the hour 0-23 and %tl gives 1-12. %<tM reuses the same argument for minutes, and
     * %<Tp adds an upper-case AM/PM marker.
     */
    public final static String TIME_SHOW_FORMAT_24 = "%tk:%<tM";	//TIME SHOWN IN 24 HOURS
	public final static String TIME_SHOW_FORMAT_12 = "%tl:%<tM%<Tp";	//TIME SHOWN IN 12 HOURS + "AM/PM"
    /**
     * Static, so the most recently built instance decides the pattern every caller gets.
     */
    private static String mCurrentFormat;
    
    public static String getCurrentFormat(){
    	 return mCurrentFormat;
    }
    
    /**
     * Every constructor sets up the calendar, paint and listeners through init.
     */
    public NDateView(Context context) {
        super(context);
        init(context);
    }

    public NDateView(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context);
    }
    
    public NDateView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        init(context);
    }

    private void init(Context context) {
        calendar = Calendar.getInstance();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        setOnClickListener(this);
        listeners = new Vector<DatePickerDialog.OnDateSetListener>();
        if(DateFormat.is24HourFormat(context))
        	mCurrentFormat = TIME_SHOW_FORMAT_24;
        else
        	mCurrentFormat = TIME_SHOW_FORMAT_12;
    }

    public void setDate(long when)
    {
        calendar.setTimeInMillis(when);
        invalidate();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed,left,top,right,bottom);
        // The time text is a quarter of the view height and the date line a seventh.
        max_text_size = getHeight() / 4.0f;
        min_text_size = getHeight() / 7.0f;
    }

	@Override
    public void onDraw(Canvas canvas)
    {
        int width = getWidth();
        int height = getHeight();
        
        String time = String.format(mCurrentFormat, calendar);
        // Short weekday, month and day of month in the default locale, for example Mon, Jan 5.
        String day = String.format("%1$ta, %1$tb %1$te", calendar);

        paint.setTextSize(max_text_size);
        canvas.drawText(time, width / 2.0f, height / 2.0f, paint);

        paint.setTextSize(min_text_size);
        // The date baseline sits one time-text height below the centred time.
        canvas.drawText(day, width / 2.0f, height / 2.0f + max_text_size, paint);
    }

    public void onClick(View v) {
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year =  calendar.get(Calendar.YEAR);
        // The dialog opens on the shown date and reports back to onDateSet.
        DatePickerDialog dg = new DatePickerDialog(getContext(), this, year, month, day);
        dg.show();
    }

	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Only years 2008 to 2018 are accepted. Earlier and later years get different error
		// messages.
		if (year >= 2008 && year <= 2018) {
			// A new calendar keeps the current time of day with the picked date. getTime makes it
			// recompute its fields before drawing.
			calendar = Calendar.getInstance();
			calendar.set(year, monthOfYear, dayOfMonth);
			calendar.getTime();
			invalidate();
			// Listeners are called in the order they were added.
			for (int i = 0; i < listeners.size(); ++i)
				listeners.elementAt(i).onDateSet(view, year, monthOfYear,
						dayOfMonth);
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			String msg;
			if (year < 2008) {
				msg = getResources().getString(R.string.alert_prev_date_min);
			} else {
				msg = getResources().getString(R.string.alert_prev_date_max);
			}
			alert.setTitle(getResources().getString(R.string.error));
			alert.setMessage(msg);
			alert.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});
			alert.show();
		}
	};

    public void addOnDateSetListener(DatePickerDialog.OnDateSetListener l)
    {
        listeners.add(l);
    }
}
