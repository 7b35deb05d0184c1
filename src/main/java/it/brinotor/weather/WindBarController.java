/*
 * Drives the wind-map timeline: a seek bar picks a forecast frame and a play/pause button steps
 * through the frames on a timer. Each seek-bar change tells the WindBarControllerListener which
 * frame to show and relabels the hour and date, three hours per frame from the base calendar.
 * While frames load, the progress bar replaces the seek bar and play is disabled; setLoaded swaps
 * them back. During playback the zoom and location buttons in the info layout are disabled and
 * greyed, and pause restores them.
 */
package it.brinotor.weather;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.resources.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class WindBarController implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private static final int MAX_HOUR = 24;

    /**
     * Period between playback ticks; each tick advances the seek bar by one frame.
     */
    private static final int TIMER_STEP = 1000; // in millisecs
    /**
     * Alpha values on the 0–255 scale used by setAlpha to grey out or show the play button.
     */
    private static int DISABLED_ALPHA = 65;
    private static int ENABLED_ALPHA = 255;

    /** Playback is paused; the button will start playing */
    public final static int MODE_PAUSE = 0;

    /** Playback is running; the button will pause it */
    public final static int MODE_PLAY = 1;

    private WindControllerInterface mViewListener;

    private WindBarControllerListener mBarListener;
    private SeekBar mSeekBar;
    private ProgressBar mProgressBar;
    private ImageView mButton;
    private LinearLayout mInfoLayout;
    private Timer mTimer;
    /**
     * Holds MODE_PAUSE or MODE_PLAY; onClick reads it to decide whether the button plays or
     * pauses.
     */
    private int mode;
    /**
     * Remembered so that showSeekBar restores the play button to the state set by
     * disablePlayButton or enablePlayButton.
     */
    private boolean mPlayEnabled;

    /**
     * Base time of frame 0, stored by setTimeAndDate; it must be set before the seek-bar progress
     * first changes, because onProgressChanged clones it.
     */
    private Calendar mCalendar;
    private TextView mDateTextView;
    private TextView mHourTextView;
    private SimpleDateFormat windbarDateFormat;
    private boolean is24Format;

    private boolean mIsLoaded = false;

    /**
     * Constructs a new controller bar
     * 
     * @param infoLayout layout holding the zoom and location buttons
     * @param button play/pause button
     * @param progressBar loading progress bar
     * @param seekBar frame seek bar
     * @param hourTextView view showing the hour
     * @param dateTextView view showing the date
     */
    public WindBarController(LinearLayout infoLayout, ImageButton button, ProgressBar progressBar, SeekBar seekBar, TextView hourTextView,
            TextView dateTextView) {
        mSeekBar = seekBar;
        mProgressBar = progressBar;
        mButton = button;
        mPlayEnabled = true;
        mDateTextView = dateTextView;
        mHourTextView = hourTextView;
        mButton.setOnClickListener(this);
        mInfoLayout = infoLayout;
        setMode(MODE_PAUSE);
        mButton.setImageResource(R.drawable.play_btn);
        mButton.setAlpha(ENABLED_ALPHA);

        mSeekBar.setOnSeekBarChangeListener(this);
        // Created here so that pause() can cancel it even if play() has never run.
        mTimer = new Timer();
        // A 12-hour or 24-hour hour pattern with a leading space, chosen from the device setting;
        // setTimeAndDate appends ":00" and, for 12-hour, AM/PM.
        String pattern = " h";
        if (DateFormat.is24HourFormat(mSeekBar.getContext())) {
            pattern = " H";
            is24Format = true;
        }
        windbarDateFormat = new SimpleDateFormat(pattern);
    }

    /**
     * Register a windbarlistener
     */
    public void setBarControllerListener(WindBarControllerListener listener) {
        mBarListener = listener;
    }
    
    /**
     * Register the windViewListener
     */
    public void setWindViewListener(WindControllerInterface listener){
    	mViewListener = listener;
    }

    /**
     * Show the seekbar, hide the progressbar and enables the play button if playing is allowed
     */
    public void showSeekBar() {
        mProgressBar.setVisibility(View.GONE);
        mSeekBar.setVisibility(View.VISIBLE);
        // showFrame(0) is also called directly below, so frame 0 is displayed even when progress
        // was already 0 and no change callback fires.
        mSeekBar.setProgress(0);
        if (mPlayEnabled) {
            mButton.setEnabled(true);
            mButton.setAlpha(ENABLED_ALPHA);
        } else {
            mButton.setEnabled(false);
            mButton.setAlpha(DISABLED_ALPHA);
        }
        if (mBarListener != null) {
            mBarListener.showFrame(0);
        }
    }

    /**
     * Show progressbar and hides seekbar. It also disables the play button
     */
    public void hideSeekBar() {
        mSeekBar.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mButton.setEnabled(false);
        mButton.setAlpha(DISABLED_ALPHA);
    }

    public boolean isLoaded() {
        return mIsLoaded;
    }

    /**
     * Marks loading finished, re-enables play even after disablePlayButton, and swaps the progress
     * bar for the seek bar.
     */
    public void setLoaded() {
        mIsLoaded = true;
        enablePlayButton();
        showSeekBar();
    }

    @Override
    public void onClick(View v) {
        switch (getMode()) {
        case MODE_PAUSE:
            play();
            break;
        case MODE_PLAY:
            pause();
            break;
        }
    }

    public void pause() {
        setMode(MODE_PAUSE);

        mButton.setImageResource(R.drawable.play_btn);
        // A cancelled Timer cannot be scheduled again, which is why play() creates a new one each
        // time.
        mTimer.cancel();
        mInfoLayout.findViewById(R.id.zoomdown).setEnabled(true);
        ((ImageButton) mInfoLayout.findViewById(R.id.zoomdown)).setImageResource(R.drawable.ui_zoom_down);
        mInfoLayout.findViewById(R.id.zoomup).setEnabled(true);
        ((ImageButton) mInfoLayout.findViewById(R.id.zoomup)).setImageResource(R.drawable.ui_zoom_up);
        mInfoLayout.findViewById(R.id.locationButton).setEnabled(true);
        ((ImageButton) mInfoLayout.findViewById(R.id.locationButton)).setImageResource(R.drawable.ui_location_button);
    }

    public void play() {
        setMode(MODE_PLAY);
        if (mViewListener != null) {
            mViewListener.dismissBaloon();
        }

        mButton.setImageResource(R.drawable.pause_btn);
        mInfoLayout.findViewById(R.id.zoomdown).setEnabled(false);
        ((ImageButton) mInfoLayout.findViewById(R.id.zoomdown)).setImageResource(R.drawable.ui_minus_disabled);
        mInfoLayout.findViewById(R.id.zoomup).setEnabled(false);
        ((ImageButton) mInfoLayout.findViewById(R.id.zoomup)).setImageResource(R.drawable.ui_plus_disabled);
        mInfoLayout.findViewById(R.id.locationButton).setEnabled(false);
        ((ImageButton) mInfoLayout.findViewById(R.id.locationButton)).setImageResource(R.drawable.ui_location_disabled);
        mTimer = new Timer();
        // Starts at once and ticks every TIMER_STEP on the timer's own thread, so seek-bar changes
        // are posted to the UI thread; the seek bar's context must be an Activity for the cast.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // MAX_HOUR is compared with the frame index, not an hour: at progress 23 a tick
                // moves to 24, and the next tick sees 24, stops playback and rewinds to frame 0.
                if (mSeekBar.getProgress() < MAX_HOUR) {
                    ((Activity) mSeekBar.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSeekBar.incrementProgressBy(1);
                        }
                    });
                } else {
                    // Set on the timer thread so getMode reports pause at once; pause() on the UI
                    // thread then restores the button icons and zoom and location controls.
                    setMode(MODE_PAUSE);
                    ((Activity) mSeekBar.getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pause();
                            mSeekBar.setProgress(0);
                        }
                    });
                    // Cancelling from inside the task stops any further ticks.
                    mTimer.cancel();
                }
            }
        }, 0, TIMER_STEP);
    }

    /**
     * Copies the seek-bar position onto the progress bar so both show the same frame.
     */
    public void setEqualProgresses() {
        mProgressBar.setProgress(mSeekBar.getProgress());
    }

    public void incrementProgress() {
        mProgressBar.incrementProgressBy(1);
    }

    /**
     * Stores the calendar as the frame-0 base and shows it; setTimeAndDateRep shows a time without
     * changing the base.
     */
    public void setTimeAndDate(Calendar calendar) {
        mCalendar = calendar;
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        Date date = calendar.getTime();
        // For 14:00, the 24-hour pattern gives " 14:00" and the 12-hour one gives " 2:00", then
        // "PM" is added, giving " 2:00PM".
        String hourString = windbarDateFormat.format(date).concat(":00");
        if (!is24Format)
            hourString = hourString.concat(hour < 12 ? "AM" : "PM");
        mHourTextView.setText(hourString);

        String month = getMonthName(calendar.get(Calendar.MONTH), mDateTextView.getContext());
        String weekDay = getDayName(calendar.get(Calendar.DAY_OF_WEEK), mDateTextView.getContext());
        // Shows "<month> <day>, <year>" on the first line and the weekday name on the second.
        mDateTextView.setText(month + " " + calendar.get(Calendar.DATE) + ", " + calendar.get(Calendar.YEAR) + "\n" + weekDay);
    }
    
    public void setTimeAndDateRep(Calendar calendar){
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        Date date = calendar.getTime();
        String hourString = windbarDateFormat.format(date).concat(":00");
        if (!is24Format)
            hourString = hourString.concat(hour < 12 ? "AM" : "PM");
        mHourTextView.setText(hourString);

        String month = getMonthName(calendar.get(Calendar.MONTH), mDateTextView.getContext());
        String weekDay = getDayName(calendar.get(Calendar.DAY_OF_WEEK), mDateTextView.getContext());
        mDateTextView.setText(month + " " + calendar.get(Calendar.DATE) + ", " + calendar.get(Calendar.YEAR) + "\n" + weekDay);
    }
    

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (mBarListener != null) {
            mBarListener.showFrame(progress);
        }
        if(mViewListener != null){
        	mViewListener.dismissBaloon();
        }
        // each frame is three hours after the previous one
        Calendar calendar = (Calendar) mCalendar.clone();
        calendar.add(Calendar.HOUR_OF_DAY, progress * 3);
        setTimeAndDateRep(calendar);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Calendar.MONTH is zero-based, like the array from getMonths, so the month indexes it
     * directly; values outside 0–11 yield an empty string.
     */
    private String getMonthName(int month, Context context) {
        String[] months;
        DateFormatSymbols dfs;
        if (month >= 0 && month <= 11) {
            dfs = new DateFormatSymbols();
            months = dfs.getMonths();
            return months[month];
        }
        return "";
    }

    private String getDayName(int day, Context context) {
        String[] days;
        DateFormatSymbols dfs;
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, and getWeekdays leaves index 0 empty, so the day
        // indexes the array directly.
        if (day >= 1 && day <= 7) {
            dfs = new DateFormatSymbols();
            days = dfs.getWeekdays();
            return days[day];
        }
        return "";
    }

    protected void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Puts the bar back into loading state: the progress bar is reset to zero and shown, and play
     * stays disabled until setLoaded.
     */
    public void onModelRefresh() {
        mProgressBar.setProgress(0);
        mIsLoaded = false;
        hideSeekBar();
    }

    /**
     * Builds the connection-error dialog through Utils and adds an OK button that just dismisses
     * it.
     */
    public void showErrorDialog() {
        Context context = mProgressBar.getContext();
        final AlertDialog error = Utils.buildErrorForMessage(context, context.getResources().getString(R.string.error),
                context.getResources().getString(R.string.alert_cant_dwld_conn_not_available));
        error.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                error.dismiss();
            }
        });
        error.show();
    }

    /**
     * Clears mPlayEnabled so that a later showSeekBar keeps the button disabled until
     * enablePlayButton runs through setLoaded.
     */
    public void disablePlayButton() {
        if (mButton != null) {
            mPlayEnabled = false;
            mButton.setEnabled(false);
            mButton.setAlpha(DISABLED_ALPHA);
        }
    }

    private void enablePlayButton() {
        if (mButton != null) {
            mPlayEnabled = true;
            mButton.setEnabled(true);
            mButton.setAlpha(255);
        }
    }
    
    /**
     * Forwards to the view listener only when one is registered.
     */
    void hideBaloon(){
    	if(mViewListener != null)
        	mViewListener.dismissBaloon();
    }
}
