/*
 * Builds a station's current screen from native current data at run time. When the data can't be
 * loaded it shows an error dialog instead. It keeps the direction arrow, the speed text and the
 * date view in step with the sample picked on the curve. The curve view listens to the date view
 * and reports sample changes back to this activity, while the shared helpers of TideActivity
 * supply the title bar, the position row and the no-data dialog. onDestroy releases the native
 * station however creation ended.
 */
package it.brinotor.tideAndCurrent;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.nativelib.Current;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Current screen of a station: the week of current speeds of the station with its flood and ebb
 * events (NCurrentView, dragged along the time), the speed, direction and trend at the selected
 * time and its date and time (NDateViewGroup, whose date picker moves the curve to another week).
 * Extras: "CurrentURL" the station description, "X" and "Y" its map position.
 */
public class CurrentActivity extends TranslucentActivity implements NCurrentView.OnSampleChanged {

	private static final String TAG = "CurrentActivity";

	/**
	 * Native current data of the station; it is created before the curve view, so it can exist
	 * alone when the view's constructor fails.
	 */
	private Current mCurrent;
	private NCurrentView mCurrentView;
	private ImageView mDirectionView;
	private TextView mSpeedView;
	private NDateViewGroup mDateView;
	/**
	 * Supplies the speed unit that Utils.getSpeedText uses.
	 */
	private SettingsData mSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		String url = extras != null ? extras.getString("CurrentURL") : null;
		mSettings = SettingsData.getInstance(this);

		TideActivity.setTitleBar(this, R.string.currents);

		// The curve's week starts 12 hours before now, in GMT; at 10:00 GMT, for example, it
		// starts at 22:00 GMT the day before.
		Calendar start = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		start.setTimeInMillis(System.currentTimeMillis() - TideActivity.HALF_DAY_MS);
		// Either constructor can throw for a station without data; the screen then shows only the
		// dialog, whose OK closes it, and no layout is built.
		try {
			mCurrent = new Current(url);
			mCurrentView = new NCurrentView(this, start, mCurrent);
		} catch (Exception e) {
			Log.e(TAG, "No current data for " + url, e);
			TideActivity.showNoData(this, e.getMessage());
			return;
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(TideActivity.stationPosition(this, extras), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout top = new LinearLayout(this);
		top.setOrientation(LinearLayout.HORIZONTAL);
		mDateView = new NDateViewGroup(this);
		// Weights 2 and 1 give the date view two thirds of the top row's width and the value
		// column one third; the top row and the curve each get half of the height below the
		// position row.
		top.addView(mDateView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
		LinearLayout value = new LinearLayout(this);
		value.setOrientation(LinearLayout.VERTICAL);
		value.setGravity(Gravity.CENTER);
		mDirectionView = new ImageView(this);
		mDirectionView.setImageResource(R.drawable.direction);
		value.addView(mDirectionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mSpeedView = new TextView(this);
		mSpeedView.setGravity(Gravity.CENTER);
		value.addView(mSpeedView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		top.addView(value, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		root.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		root.addView(mCurrentView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		// The date picker drives the curve and the curve reports each selected sample back here;
		// then the selection is set to now, at sample 240.
		mDateView.addOnDateSetListener(mCurrentView);
		mCurrentView.setOnSampleChangeListener(this);
		mCurrentView.setMinute(TideActivity.NOW_SAMPLE);
	}

	/**
	 * The selected sample of the curve: the arrow points where the current goes, the text gives
	 * its speed in the speed unit of the settings, its direction and whether it is growing.
	 */
	public void onSampleChanged(Calendar date, Current.CurrentSample curSampleInfo, boolean isCurrentIncreasing) {
		// setRotation takes degrees, so the arrow turns by the direction as given. The speed's
		// sign is dropped with Math.abs and the direction is rounded, so 92.6 shows as "93°".
		mDirectionView.setRotation((float) curSampleInfo.direction);
		mSpeedView.setText((isCurrentIncreasing ? "\u25B2 " : "\u25BC ") + Utils.getSpeedText(Math.abs(curSampleInfo.speed), mSettings)
				+ "\n" + Math.round(curSampleInfo.direction) + "\u00B0");
		mDateView.setDate(date.getTimeInMillis());
	}

	/**
	 * Only one release is made: reset on the curve when it was built, or finalize on the station
	 * when the curve's constructor threw after the station was made. If the station itself failed,
	 * both are null and nothing is called.
	 */
	@Override
	protected void onDestroy() {
		// The native station is freed with the screen.
		if (mCurrentView != null)
			mCurrentView.reset();
		else if (mCurrent != null)
			mCurrent.finalize();
		super.onDestroy();
	}
}
