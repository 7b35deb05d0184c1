/*
 * Layout-based date display. init inflates a layout holding a time text, an AM/PM text and a date
 * button, detects screen size and density, and picks 24-hour or AM/PM display from the device
 * setting. setDate fills the texts in the device time zone, and onLayout scales the text to the
 * view height. Tapping the button opens a DatePickerDialog whose accepted dates are passed to
 * registered listeners. The format is kept in a static field, so getCurrentFormat and
 * getCurrentFormatString follow the most recently built instance.
 */
package it.brinotor.tideAndCurrent;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.common.Utils;
import it.brinotor.resources.R;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public class NDateViewGroup extends LinearLayout implements DatePickerDialog.OnDateSetListener, View.OnClickListener {

    /**
     * Maps the device's 24-hour preference to the TimeFormat enum.
     */
    public static class TimeFormatUtils{

        public enum TimeFormat{
            AMPM, HR24;
        }

        public static TimeFormat getCurrentTimeFormat(Context context){
            TimeFormat currentTimeFormat;
            if(DateFormat.is24HourFormat(context))
                currentTimeFormat = TimeFormat.HR24;
            else
                currentTimeFormat = TimeFormat.AMPM;
            return currentTimeFormat;
        }
    }

    private Calendar calendar;

    private float time_text_size;


    private TextView mAmPmView;
    private TextView mTimeView;


    private Vector<DatePickerDialog.OnDateSetListener> listeners;

    public final static String TIME_SHOW_FORMAT_24 = "%tk:%<tM";	//TIME SHOWN IN 24 HOURS
	public final static String TIME_SHOW_FORMAT_12 = "%tl:%<tM";
    public final static String TIME_FORMAT_AMPM = "%<Tp";
    /**
     * HR24 until an instance's init reads the device setting.
     */
    private static TimeFormatUtils.TimeFormat mCurrentFormat = TimeFormatUtils.TimeFormat.HR24;
    private float mDateSizeRatio;
    private boolean isOverXhdpi;
    private boolean hasLargeScreen;
    private boolean hasLargeScreenAndHighDpi;
    
    public static TimeFormatUtils.TimeFormat getCurrentFormat(){
    	 return mCurrentFormat;
    }

    /**
     * Returns the full pattern for the current format. AMPM and the default branch join the
     * 12-hour pattern with %<Tp, which reuses the time argument for the marker.
     */
    public static String getCurrentFormatString(){
        String format;
        switch (mCurrentFormat){
            case HR24:
                format = TIME_SHOW_FORMAT_24;
                break;
            case AMPM:
            default:
                format = TIME_SHOW_FORMAT_12+TIME_FORMAT_AMPM;
                break;
        }
        return format;
    }
    
    private Button mDateButton;

    public NDateViewGroup(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        isOverXhdpi = Utils.isOverXhdpi(context);
        hasLargeScreen = Utils.isLarge(context)||ApplicationCommonCostants.hasXLargeDisplay(context);
        // Large screens count as high density only above 290 dpi. This flag and isOverXhdpi select
        // the smaller text ratios in onLayout.
        hasLargeScreenAndHighDpi = hasLargeScreen&&Utils.hasDpiOverATreshold(context, 290);
        calendar = Calendar.getInstance();
        listeners = new Vector<DatePickerDialog.OnDateSetListener>();
        // An integer resource stored as a float, so the height division in onLayout keeps its
        // fraction.
        mDateSizeRatio = getResources().getInteger(R.integer.tidecurrent_date_ratio);

        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot true, so the children join this layout and the lookups below
        // search it.
        View mDateLayout = inflater.inflate(R.layout.tidecurrent_dateview, this, true);
        mTimeView = (TextView) mDateLayout.findViewById(R.id.tcTimeView);
        mAmPmView = (TextView) mDateLayout.findViewById(R.id.tcAmPmView);
        mDateButton = (Button) mDateLayout.findViewById(R.id.tcDateButton);
        mDateButton.setOnClickListener(this);

        mCurrentFormat = TimeFormatUtils.getCurrentTimeFormat(context);

        // In 24-hour mode the AM/PM text is removed from the layout and takes no space.
        if(mCurrentFormat == TimeFormatUtils.TimeFormat.HR24)
            mAmPmView.setVisibility(GONE);
    }

    /**
     * These constructors inflate the same layout and create the same child views and listeners.
     */
    public NDateViewGroup(Context context, AttributeSet attrs) {
        super(context,attrs);
        init(context);
    }
    
    public NDateViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs);
        init(context);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed,left,top,right,bottom);
        if (changed) {
            // Example: height 300 with ratio 5 gives 60. On dense screens the time gets 40 and
            // AM/PM 20; otherwise they get 60 and 30.
            time_text_size = getHeight() / mDateSizeRatio;
            mTimeView.setTextSize(isOverXhdpi||hasLargeScreenAndHighDpi?time_text_size * 0.6666667f: time_text_size);
            mAmPmView.setTextSize(isOverXhdpi||hasLargeScreenAndHighDpi?time_text_size * 0.33333334f: time_text_size / 2f);

            // lay out again once the new text sizes are applied
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            }, 50L);
        }
    }

    public void setDate()
    {
        // Keeps the stored instant and only switches to the device time zone, so the texts show
        // local time.
        TimeZone phoneTimeZone = Calendar.getInstance().getTimeZone();
        calendar.setTimeZone(phoneTimeZone);
        refreshDate();
    }

    public void setDate(long when)
    {
        TimeZone phoneTimeZone = Calendar.getInstance().getTimeZone();
        // Setting the zone after the instant leaves the instant unchanged and only changes the
        // displayed fields.
        calendar.setTimeInMillis(when);
        calendar.setTimeZone(phoneTimeZone);
        refreshDate();
    }

    private void refreshDate(){

        String time = null;
        switch (mCurrentFormat){
            case AMPM:
                // In AM/PM mode the marker goes in its own view, and the main text holds only
                // hours and minutes.
                time = String.format(TIME_SHOW_FORMAT_12, calendar);
                mAmPmView.setText(String.format("%Tp", calendar));
                break;
            case HR24:
                time = String.format(TIME_SHOW_FORMAT_24, calendar);
                break;
        }

        mTimeView.setText(time);
        // A new layout pass is requested because the text widths change with the new values.
        requestLayout();
        String day = String.format("%1$ta, %1$tb %1$te", calendar);
        mDateButton.setText(day);
    }

    public void onClick(View v) {
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year =  calendar.get(Calendar.YEAR);
        DatePickerDialog dg = new DatePickerDialog(getContext(), this, year, month, day);
        dg.show();
    }

	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// Only years 2008 to 2018 are accepted; others get an error dialog with the matching
		// message. The calendar takes the picked date with the current time of day, and listeners
		// are called in the order they were added.
		if (year >= 2008 && year <= 2018) {
			calendar = Calendar.getInstance();
			calendar.set(year, monthOfYear, dayOfMonth);
			calendar.getTime();
			invalidate();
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
