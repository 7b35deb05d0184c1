/*
 * Shows a recorded track's runs and lifts as a list. onCreate reads the "dbId" extra and loads the
 * track item, then starts a SkiLoader thread. That thread builds runsDataSource, a vector of row
 * groups of Cell, and then attaches a SkiAdapter on the UI thread. Each list row is one group: a
 * lift group gets one sub-view per cell, a single run gets a detail view, and a group of several
 * runs is merged into one view with combined statistics. runsDataSource is written by the loader
 * thread and is read by the adapter only after it has been attached.
 */
package it.brinotor.track;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.widgets.TitleBarHandler;

import java.util.Locale;
import java.util.Vector;

public class TrackDetailsListActivity extends TranslucentListActivity {
	/**
	 * getItemViewType must return values below getViewTypeCount(), so SIZE covers the types 1 to 4
	 * that are used here; 0 is never returned.
	 */
	private static final int LIFT_VIEW=1,RUN_VIEW=2,MULTI_VIEW_LIFT=3,MULTI_VIEW_RUN=4,SIZE=5;
	/**
	 * One entry per list row, and each inner Vector holds the cells drawn in that row. It stays
	 * null until SkiLoader assigns it, so nothing may read it before the adapter is set.
	 */
	Vector<Vector<Cell>>  runsDataSource;
	private LayoutInflater inflater;
	private int gray,white;
	private TitleBarHandler handler = null;
	private TrackItem item;
	private SettingsData settingsData;

	/**
	 * Builds the row data off the UI thread, because SkiTrack processing runs inside run(); only
	 * the view work is posted back.
	 */
	private class SkiLoader extends Thread {
		public void run () {
			Intent composed = new Intent();
			Intent simpleIntent = new Intent();
			SkiTrack skiTrack = new SkiTrack (item, composed, simpleIntent);
			runsDataSource = skiTrack.buildDataSourceAtRuntime();
			// Adapter, divider and loading overlay must be changed on the UI thread, after
			// runsDataSource has been assigned above.
			runOnUiThread(new Runnable() {
				public void run() {
					SkiAdapter skiAdapter = new SkiAdapter();
					ListView listview = TrackDetailsListActivity.this.getListView();
					listview.setAdapter(skiAdapter);
					listview.setDividerHeight(1);
					ColorDrawable color = new ColorDrawable(Color.argb(255, 170, 170, 170));
					listview.setDivider(color);
					skiAdapter.notifyDataSetChanged();
					TrackDetailsListActivity.this.findViewById(R.id.loadingLayout).setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		// -1 is the default when the extra is absent, so a missing id ends the activity before any
		// layout or loader is set up.
		int dbId = getIntent().getIntExtra("dbId", -1);
		if(dbId == -1){
			finish();
		}
		else{

			gray = Color.argb(255, 230, 230, 230);
			white = Color.argb(255, 255, 255, 255);
			settingsData = SettingsData.getInstance(this);
			setContentView(R.layout.skitracklistdetails);
			item = (TrackItem) Utils.buildGenericItemFromId(this.getApplicationContext(), dbId);
			handler = TitleBarHandler.createHandler(this);
			// createHandler can return null, in which case the screen has no back button or title,
			// but loading still continues.
			if (handler != null) {
				handler.setBackButton(getString(R.string.back), new View.OnClickListener() {
					public void onClick(View arg0) {
						TrackDetailsListActivity.this.finish();
					}
				});
				handler.setTitle(R.string.runs_and_lifts);
				handler.closeHandler();
			}
			new SkiLoader().start();
		}
	}

	private class SkiAdapter extends BaseAdapter {
		public int getCount() {
			return runsDataSource.size();
		}

		@Override
		public Object getItem(int position) {
			Object returnObject = runsDataSource.elementAt(position);
			return returnObject;
		}

		@Override
		public int getViewTypeCount() {
			return SIZE;
		}

		@Override
		public int getItemViewType(int position) {
			// Groups with several cells are classified by their first cell only; a one-cell group
			// is a lift unless its type is neither CLIMB_TYPE nor UNKNOWN_UP. For example, two
			// cells starting with CLIMB_TYPE give MULTI_VIEW_LIFT, and one downhill cell gives
			// RUN_VIEW. firstElement throws on an empty group, so every group needs at least one
			// cell.
			int retVal = LIFT_VIEW;
			Vector<Cell> currentCell = runsDataSource.elementAt(position);
			if (currentCell.size() > 1) {
				Cell first = currentCell.firstElement();
				retVal = (first.info.runType == RunKind.CLIMB_TYPE || first.info.runType == RunKind.UNKNOWN_UP) ? MULTI_VIEW_LIFT : MULTI_VIEW_RUN;
			} else {
				Cell cc = currentCell.firstElement();
				if (cc.info.runType != RunKind.CLIMB_TYPE && cc.info.runType != RunKind.UNKNOWN_UP)
					retVal = RUN_VIEW;
			}
			return retVal;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			// A recycled view keeps its old sub-views; each fill method clears verticalContainer
			// first so rows do not pile up.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.skidetails_base_cell, null);

			Vector<Cell> currentCell = runsDataSource.elementAt(position);
			Cell me = currentCell.firstElement();
			TextView title = (TextView) convertView.findViewById(R.id.title);
			if(title != null){
				title.setText(me.info.runName);
			}
			// The ombra view is made visible only on the last row and hidden on every other, since
			// recycled views may carry either state.
			if (position != getCount() - 1)
				convertView.findViewById(R.id.ombra).setVisibility(View.GONE);
			else
				convertView.findViewById(R.id.ombra).setVisibility(View.VISIBLE);
			TextView view = (TextView) convertView.findViewById(R.id.liftOrRun);
			int color;
			// Even positions get gray and odd positions white, giving alternating row backgrounds.
			if (position % 2 == 0)
				color = gray;
			else
				color = white;
			convertView.setBackgroundColor(color);
			switch (type) {
				case LIFT_VIEW:
				case MULTI_VIEW_LIFT:
					// The number is position / 2 + 1, so positions 0 and 1 both show 1 and
					// positions 4 and 5 both show 3. The label is only right when lifts and runs
					// alternate.
					view.setText("Lift ".concat(String.valueOf((position / 2) + 1)));
					this.fillLift(convertView, currentCell);
					break;
				case RUN_VIEW:
				case MULTI_VIEW_RUN:
					view.setText("Run ".concat(String.valueOf((position / 2) + 1)));
					this.fillRun(convertView, currentCell);
					break;
				default:
					break;
			}
			return convertView;
		}

		/**
		 * Adds one lift sub-view per cell, in group order, under the shared base cell.
		 */
		private void fillLift(View convertView, Vector<Cell> currentCell) {
			LinearLayout verticalContainer = (LinearLayout) convertView.findViewById(R.id.verticalContainer);
			verticalContainer.removeAllViews();
			for (Cell cell : currentCell) {

				// The default name is written into the cell itself, so later redraws and the
				// header title see it.
				if (cell.info.runName == null)
					cell.info.runName = getString(R.string.lift);

				View view = inflater.inflate(R.layout.skidetails_lift_layout, null);
				// UNKNOWN_UP cells get the gray arrow; all other lift types get the lift icon.
				if (cell.info.runType == RunKind.UNKNOWN_UP)
					((ImageView) view.findViewById(R.id.liftIcon)).setImageResource(R.drawable.up_gray);
				else
					((ImageView) view.findViewById(R.id.liftIcon)).setImageResource(R.drawable.lift_detail_icon);
				TextView title = ((TextView) view.findViewById(R.id.title));
				title.setText(cell.info.runName);
				TextView distance = ((TextView) view.findViewById(R.id.distance));

				float distance_ = Utils.convertDistance(settingsData.distanceUnits, (float) cell.pack.distance);
				distance.setText(String.valueOf(distance_).concat(Utils.getDistanceLabel(settingsData.distanceUnits, distance_)));
				distance = ((TextView) view.findViewById(R.id.distance2));
				// posHeightSum is shown as climbed height, truncated to an int, e.g. 412.9 shows
				// as 412.
				distance.setText(String.valueOf((int) cell.pack.posHeightSum).concat(Utils.getSKIDistanceLabel(settingsData.distanceUnits)));
				SpannableStringBuilder b = Utils.formatSKITime(TrackDetailsListActivity.this, cell.info.elapsedSecs, 15, 10);
				TextView time = ((TextView) view.findViewById(R.id.time));
				time.setText(b);
				verticalContainer.addView(view);
			}
		}

		private void fillRun(View convertView, Vector<Cell> currentCell) {
			LinearLayout verticalContainer = (LinearLayout) convertView.findViewById(R.id.verticalContainer);
			verticalContainer.removeAllViews();
			boolean aggregate;
			int layoutId, imageLayout;

			// The three choices below all depend on the same size test, so aggregate is true
			// exactly when the group has more than one cell.
			if (currentCell.size() > 1) {
				layoutId = R.layout.skidetails_multiple;
			} else {
				layoutId = R.layout.skidetails_run_layour;
			}

			if (currentCell.size() > 1) {
				imageLayout = R.layout.skidetails_littleicon;
			} else {
				imageLayout = -1;
			}

			if (currentCell.size() > 1) {
				aggregate = true;
			} else {
				aggregate = false;
			}

			// A single run is drawn as one detail view; groups of several runs are merged by
			// aggregateData instead.
			if(!aggregate) {
				for (Cell cell : currentCell) {

					if (cell.info.runName == null)
						cell.info.runName = getString(R.string.run);

					View view = inflater.inflate(layoutId, null);
					if (imageLayout != -1) {
						View v = inflater.inflate(R.layout.skidetails_littleicon, null);
						if (v != null) {
							ImageView iw = (ImageView) v.findViewById(R.id.arrowM);
							int diffLev = getIconForDifficulty(cell.info.difficulty);
							if (cell.info.runType == RunKind.UNKNOWN_DOWN || diffLev == -1) {
								iw.setImageResource(R.drawable.down_gray);
							} else {
								iw.setImageResource(diffLev);
								TextView title = ((TextView) convertView.findViewById(R.id.distanceM));
								if (title != null) {
									title.setText(cell.info.runName);
								}
							}
						}
					} else {
						// getIconForDifficulty returns -1 for unlisted codes, and that case is
						// drawn with the gray arrow, the same as UNKNOWN_DOWN.
						int k = getIconForDifficulty(cell.info.difficulty);
						if (cell.info.runType == RunKind.UNKNOWN_DOWN || k == -1) {
							ImageView im = ((ImageView) view.findViewById(R.id.liftIcon));
							im.setImageResource(R.drawable.down_gray);
						} else {
							ImageView im = ((ImageView) view.findViewById(R.id.liftIcon));
							im.setImageResource(k);
						}
						TextView title = ((TextView) view.findViewById(R.id.title));
						title.setText(cell.info.runName);
					}
					TextView rundistance = ((TextView) view.findViewById(R.id.distance));
					float rundistance_ = Utils.convertDistance(settingsData.distanceUnits, (float) cell.pack.distance);
					rundistance.setText(String.valueOf(rundistance_).concat(Utils.getDistanceLabel(settingsData.distanceUnits, rundistance_)));
					TextView distance = ((TextView) view.findViewById(R.id.distance2));
					// Runs show negHeightSum, the descent, where lifts show posHeightSum.
					distance.setText(String.valueOf((int) cell.pack.negHeightSum).concat(Utils.getSKIDistanceLabel(settingsData.distanceUnits)));
					TextView maxSpeed = ((TextView) view.findViewById(R.id.maxSpeed));
					float maxSpeedDouble = (float) Utils.convertSpeedValue(cell.pack.speed_max, settingsData.distanceUnits);
					// Locale.US keeps a dot as the decimal separator whatever the device locale;
					// one decimal is kept, so 12.34 becomes "12.3".
					String tmpFloat = String.format(Locale.US, "%3.1f", maxSpeedDouble);
					maxSpeed.setText(tmpFloat.concat(Utils.getSpeedLabel(settingsData.distanceUnits)));
					TextView avgSpeed = ((TextView) view.findViewById(R.id.avgSpeed));
					float avgSpeedDouble = (float) Utils.convertSpeedValue(cell.pack.speed_avg, settingsData.distanceUnits);
					tmpFloat = String.format(Locale.US, "%3.1f", avgSpeedDouble);
					avgSpeed.setText(tmpFloat.concat(Utils.getSpeedLabel(settingsData.distanceUnits)));
					SpannableStringBuilder b = Utils.formatSKITime(TrackDetailsListActivity.this, cell.info.elapsedSecs, 15, 10);
					TextView time = ((TextView) view.findViewById(R.id.time));
					time.setText(b);
					verticalContainer.addView(view);
				}
			}
			else
			{//START AGGREGATION
				aggregateData(convertView, currentCell);
			}//STOP AGGREGATION
		}//END FILL RUN METHOD
		//START AGGREGATION METHOD
		private void aggregateData(View convertView, Vector<Cell> currentCell)
		{
			// Builds a single merged view for a run group: one small icon per cell plus totals for
			// all of them.
			LinearLayout verticalContainer = (LinearLayout) convertView.findViewById(R.id.verticalContainer);
			verticalContainer.removeAllViews();
			int layoutId = R.layout.skidetails_multiple,
				imageLayout = R.layout.skidetails_littleicon;

			LinearLayout view = (LinearLayout) inflater.inflate(layoutId, null);
			LinearLayout iconContainer = (LinearLayout) view.findViewById(R.id.multiIconsContainer);
			View v;
			// Accumulators stay in the stored units; each is converted to the user's units once,
			// after the loop.
			float maxSpeedDouble = 0.0f;
			float maxNegSum = 0.0f;
			float maxAvgSpeed = 0.0f;
			float runDistance = 0.0f;
			double _avg = 0.0f;
			long maxElapsedSeconds = 0;
			for (Cell cell : currentCell)
			{
				if (imageLayout != -1)
				{
					v = inflater.inflate(R.layout.skidetails_littleicon, null);
					if (v != null)
					{
						ImageView iw = (ImageView) v.findViewById(R.id.arrowM);
						int diffLev = getIconForDifficulty(cell.info.difficulty);
						// When the difficulty has no icon, the small view is still added, just
						// without an image or name set.
						if (diffLev != -1)
						{
							iw.setImageResource(diffLev);
							TextView title = ((TextView) v.findViewById(R.id.distanceM));
							if (title != null) {
								title.setText(cell.info.runName == null ? getString(R.string.run)
										: cell.info.runName);
							}
						}
						iconContainer.addView(v);
					}
				}

				//check if max speed is greater than current
				if(maxSpeedDouble < cell.pack.speed_max)
					maxSpeedDouble = (float)cell.pack.speed_max;
				//Increment negative height sum
				maxNegSum += cell.pack.negHeightSum;
				//add run distance
				runDistance += cell.pack.distance;
					//elapsed secs incrementation and avg speed calc
				_avg = ((double) maxAvgSpeed * maxElapsedSeconds) + (cell.pack.speed_avg * cell.info.elapsedSecs);
				// _avg turns the running average back into a total and adds this cell's speed
				// times its time, giving an average weighted by time. Example: 10 over 60 s, then
				// 20 over 120 s, gives 600, then 600 + 2400 = 3000 over 180 s, which is about
				// 16.7.
				maxElapsedSeconds += cell.info.elapsedSecs;
				// This avoids dividing by zero while every cell so far has zero elapsed seconds;
				// the average then stays 0.
				if(maxElapsedSeconds < 1)
					maxAvgSpeed = 0.0f;
				else
					maxAvgSpeed = (float)(_avg/maxElapsedSeconds);

			}//end of for
			// The largest raw max speed is converted only here; maxElapsedSeconds holds the summed
			// time of the group, not a maximum.
			maxSpeedDouble = (float) Utils.convertSpeedValue(maxSpeedDouble, settingsData.distanceUnits);
			String tmpFloat = String.format(Locale.US, "%3.1f", maxSpeedDouble);
			//Setting data in TextViews
			TextView maxSpeed = ((TextView) view.findViewById(R.id.maxSpeed));
			maxSpeed.setText(tmpFloat.concat(Utils.getSpeedLabel(settingsData.distanceUnits)));

			TextView distance = ((TextView) view.findViewById(R.id.distance2));
			distance.setText(String.valueOf((int) maxNegSum).concat(Utils.getSKIDistanceLabel(settingsData.distanceUnits)));

			TextView runDistanceView = ((TextView) view.findViewById(R.id.distance));
			// The distances were summed raw and are converted once, so the rounding done by the
			// conversion happens only once.
			runDistance = Utils.convertDistance(settingsData.distanceUnits, runDistance);
			String runDistanceString = String.valueOf(runDistance).concat(Utils.getDistanceLabel(settingsData.distanceUnits, runDistance));
			runDistanceView.setText(runDistanceString);

			TextView avgSpeed = ((TextView) view.findViewById(R.id.avgSpeed));
			float avgSpeedDouble = (float) Utils.convertSpeedValue(maxAvgSpeed, settingsData.distanceUnits);
			tmpFloat = String.format(Locale.US, "%3.1f", avgSpeedDouble);
			avgSpeed.setText(tmpFloat.concat(Utils.getSpeedLabel(settingsData.distanceUnits)));

			SpannableStringBuilder b = Utils.formatSKITime(TrackDetailsListActivity.this, maxElapsedSeconds, 15, 10);
			TextView time = ((TextView) view.findViewById(R.id.time));
			time.setText(b);
			verticalContainer.addView(view);

		}//STOP AGGREGATION METHOD

		/**
		 * Maps the difficulty codes listed in the switch to drawable ids. Any other code returns
		 * -1, which both callers test for.
		 */
		private int getIconForDifficulty(int difficulty) {
			int icon;
				switch (difficulty) {
					case 3://green
						icon = R.drawable.down_green;
						break;
					case 4://blue
						icon = R.drawable.down_blu;
						break;
					case 5://red
						icon = R.drawable.down_red;
						break;
					case 6://black
						icon = R.drawable.down_black;
						break;
					case 8://single diamond
						icon = R.drawable.diamonds;
						break;
					case 9://double diamond
						icon = R.drawable.diamonds_2;
						break;
					case 10://triple diamond
						icon = R.drawable.diamonds_3;
						break;
					default:
						icon = -1;
						break;
				}
			return icon;
		}

	}
}
