/*
 * Builds a station's tide screen from native tide data, or an error dialog when that data can't be
 * loaded, and forwards each sample picked on the curve to the height view and the date view. It
 * also holds the package-level helpers and constants that CurrentActivity shares: the title bar,
 * the latitude and longitude row, the no-data dialog, the half-day start offset and the sample of
 * now. As in the current screen, the date view listens to the curve, the curve reports samples
 * back here, and onDestroy releases the native station.
 */
package it.brinotor.tideAndCurrent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.nativelib.NavManager;
import it.brinotor.nativelib.Tide;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Tide screen of a station: the week of heights of the station (NTideView, dragged along the
 * time), the height and trend at the selected time (NTideHeightView) and its date and time
 * (NDateViewGroup, whose date picker moves the curve to another week). Extras: "TideURL" the
 * station description, "X" and "Y" its map position.
 */
public class TideActivity extends TranslucentActivity implements NTideView.OnSampleChanged {

	private static final String TAG = "TideActivity";

	/**
	 * The week shown starts 12 hours before now, and the selection (sample 240, 12 hours of 3
	 * minute samples) is now, as NTideView does for a picked date.
	 */
	static final long HALF_DAY_MS = 12L * 3600L * 1000L;
	/**
	 * Matches HALF_DAY_MS (12 × 3600 × 1000 = 43,200,000 ms, kept in long arithmetic); changing
	 * one offset without the other moves the selection away from now.
	 */
	static final float NOW_SAMPLE = 240.0f;

	private Tide mTide;
	private NTideView mTideView;
	private NTideHeightView mHeightView;
	private NDateViewGroup mDateView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		String url = extras != null ? extras.getString("TideURL") : null;

		setTitleBar(this, R.string.tides);

		// The same GMT start as the current screen, so both curves begin 43,200,000 ms before now.
		Calendar start = new GregorianCalendar(TimeZone.getTimeZone("GMT+0"));
		start.setTimeInMillis(System.currentTimeMillis() - HALF_DAY_MS);
		// Tide or NTideView can throw for a station without data; the dialog then takes the place
		// of the layout and its OK finishes the activity.
		try {
			mTide = new Tide(url);
			mTideView = new NTideView(this, start, mTide);
		} catch (Exception e) {
			Log.e(TAG, "No tide data for " + url, e);
			showNoData(this, e.getMessage());
			return;
		}

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(stationPosition(this, extras), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout top = new LinearLayout(this);
		top.setOrientation(LinearLayout.HORIZONTAL);
		mDateView = new NDateViewGroup(this);
		// The date view takes two thirds of the row's width and the height view one third; this
		// row and the curve share the height below the position row equally.
		top.addView(mDateView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
		mHeightView = new NTideHeightView(this, null);
		top.addView(mHeightView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		root.addView(top, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		root.addView(mTideView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);

		// Wired only after setContentView; setMinute then selects the sample of now.
		mDateView.addOnDateSetListener(mTideView);
		mTideView.setOnSampleChangeListener(this);
		mTideView.setMinute(NOW_SAMPLE);
	}

	/**
	 * The selected sample of the curve is shown by the height view and the date view.
	 */
	public void onSampleChanged(Calendar time, float height, float percent, int direction) {
		mHeightView.onSampleChanged(time, height, percent, direction);
		mDateView.setDate(time.getTimeInMillis());
	}

	/**
	 * Title bar of a station screen (tides or currents), with a back button that closes it.
	 */
	static void setTitleBar(final Activity activity, int title) {
		// createHandler can return null; the screen then has no title bar and no back button, and
		// closeHandler is called only after both are set.
		TitleBarHandler handler = TitleBarHandler.createHandler(activity);
		if (handler != null) {
			handler.setTitle(activity.getString(title));
			handler.setBackButton(activity.getString(R.string.back), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
			handler.closeHandler();
		}
	}

	/**
	 * Latitude and longitude of the station, from its map position.
	 */
	static TextView stationPosition(Activity activity, Bundle extras) {
		TextView tv = new TextView(activity);
		tv.setGravity(Gravity.CENTER);
		// Without both X and Y the row stays an empty TextView; it is still returned and added, so
		// the layout keeps the same rows.
		if (extras != null && extras.containsKey("X") && extras.containsKey("Y")) {
			// The map point goes through NavManager.mMtoLatLong to a latitude and longitude, then
			// Utils.LatLongRep gives two texts; elements 0 and 1 are shown separated by two
			// spaces.
			Vector<String> latLon = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(extras.getInt("X"), extras.getInt("Y"))));
			tv.setText(latLon.elementAt(0) + "  " + latLon.elementAt(1));
		}
		return tv;
	}

	/**
	 * The station has no data: says why and closes the screen when confirmed.
	 */
	static void showNoData(final Activity activity, String message) {
		// The dialog isn't cancelable, so back or an outside touch can't leave a screen with no
		// layout open; only OK closes it, and OK also finishes the activity.
		new AlertDialog.Builder(activity)
			.setTitle(R.string.error)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					activity.finish();
				}
			})
			.show();
	}

	/**
	 * The same release as the current screen: reset on the view, or finalize on the station when
	 * only the station was created, and nothing when both are null.
	 */
	@Override
	protected void onDestroy() {
		// The native station is freed with the screen.
		if (mTideView != null)
			mTideView.reset();
		else if (mTide != null)
			mTide.finalize();
		super.onDestroy();
	}
}
