/*
 * Summarises a group of tracks whose ids arrive in the launching intent, marked by isMonth as
 * either a month or a day. A worker thread builds a SkiTrack for each id and sums time, distance,
 * vertical and top speed. It then posts to the UI thread to fill the labels, set the list adapter
 * and enable the delete button. The tracks vector is shared between that thread and the UI;
 * delete, list clicks and the adapter all read it. Share builds its message from the label texts,
 * and delete removes every track in the group from the database.
 */
package it.brinotor.digitalSearch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.quickInfo.ShareActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.SkiTrackActivity;
import it.brinotor.track.TracksIdContainer;
import it.brinotor.widgets.TitleBarHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

public class TrackGroupedActivity extends TranslucentListActivity implements View.OnClickListener
{

	/**
	 * Filled by the worker thread; the list adapter and delete button are wired only after filling
	 * ends, so they see the whole group.
	 */
	private Vector<SkiTrack> tracks;
	private TitleBarHandler handler;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		tracks = new Vector<SkiTrack>();
		setContentView(R.layout.track_group_layout);
		// The title bar handler may be null, in which case no back button or title is set.
		handler = TitleBarHandler.createHandler(this);
		if (handler != null)
		{
			handler.setBackButton(getString(R.string.back), new View.OnClickListener()
			{
				public void onClick(View v)
				{
					finish();
				}
			});

			handler.setTitle(getIntent().getStringExtra("title"));
			handler.closeHandler();
		}
		// The group's track ids come from a serialized TracksIdContainer extra named ids.
		Vector<Integer> ids = ((TracksIdContainer) getIntent().getSerializableExtra("ids")).ids;
		
		// Loading runs off the UI thread; the progress view stays until the worker posts its
		// results.
		new TracksDataExtractor(ids).start();
		// Wired immediately, so a tap before loading finishes shares whatever the labels hold at
		// that moment.
		findViewById(R.id.shareTrackButton).setOnClickListener(this);
	}

	private class TracksDataExtractor extends Thread
	{

		private Vector<Integer> ids;
		

		public TracksDataExtractor(Vector<Integer> trackIds)
		{
			ids = trackIds;
		}

		public void run()
		{
			double maxSpeed = 0;
			int totalDist = 0;
			long totalTime = 0;
			int skiVertical = 0;
			
			for (int i = 0; i < ids.size(); i++)
			{
				TrackItem ti = (TrackItem) Utils.buildGenericItemFromId(TrackGroupedActivity.this, ids.elementAt(i));
				Intent general = new Intent();
				Intent plot = new Intent();
				// SkiTrack is given two intents; the per-track figures are then read back from
				// general as extras, with 0 when absent.
				SkiTrack st = new SkiTrack(ti, general, plot);
				
				skiVertical += general.getIntExtra("ski_down_step", 0);
				
				totalTime += general.getLongExtra("KEY_TOTAL_TIME", 0);
				// Compound assignment narrows the double sum back to int each time, so 10 plus 2.7
				// gives 12.
				totalDist += general.getDoubleExtra("KEY_TOTAL_DISTANC", 0);
				// Keeps the largest per-track top speed; with no tracks it stays 0.
				if (general.getDoubleExtra("KEY_MAX_SPEED_RUN", 0) > maxSpeed)
					maxSpeed = general.getDoubleExtra("KEY_MAX_SPEED_RUN", 0);
				
				tracks.add(st);
			}
			
			SettingsData settings = SettingsData.getInstance(null);
			
			// Components 0, 1 and 2 are used as hours, minutes and seconds.
			final int[] components = Utils.parseSeconds(totalTime);
			int hours = components[0];
			int mins = components[1];
			final String hoursString;
			final String minutesString;
			final String secondsString;
			// With %01d below 10 and %02d from 10 up, hours and minutes never get a leading zero
			// (5 gives "5"), while seconds always use two digits (7 gives "07").
			if (hours < 10)
				hoursString = String.format(Locale.US, "%01d", hours);
			else
				hoursString = String.format(Locale.US, "%02d", hours);
			if (mins < 10)
				minutesString = String.format(Locale.US, "%01d", components[1]);
			else
				minutesString = String.format(Locale.US, "%02d", components[1]);
			secondsString = String.format(Locale.US, "%02d", components[2]);

			String time;
			// Hours hide seconds: 1h 5m gives "1H 5M", and 0h 5m 7s gives "5M 07S".
			if (hours > 0)
				time = hoursString + "H " + minutesString + "M";
			else
				time = minutesString + "M " + secondsString + "S";
			final String timee = time;

			// Values are converted to the unit setting and printed with one decimal and a minimum
			// width of 3, followed by the matching unit label.
			String totalVert = String.format(Locale.US,"%3.1f",Utils.convertAltitudeValue(skiVertical, settings.distanceUnits)) + " " + Utils.getSKIDistanceLabel(settings.distanceUnits);
			String totalDistS = String.format(Locale.US,"%3.1f",Utils.convertDistance(settings.distanceUnits, totalDist)) + " " + Utils.getDistanceLabel(settings.distanceUnits, totalDist);
			
			final String totalVert2 = totalVert;
			final String totalDist2 = totalDistS;
			final String maxSpeedR = String.format(Locale.US,"%3.1f",Utils.convertSpeedValue(maxSpeed, settings.distanceUnits)) + " " + Utils.getSpeedLabel(settings.distanceUnits);

			// Views may be touched only on the UI thread, so every result is captured in final
			// locals and posted here.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					findViewById(R.id.progress).setVisibility(View.GONE);
					findViewById(R.id.scroll).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.totalTimeLabel)).setText(timee);
					((TextView) findViewById(R.id.skiVertLabel)).setText(totalVert2);
					((TextView) findViewById(R.id.maxSpeedLabel)).setText(maxSpeedR);
					((TextView) findViewById(R.id.totalDistLabel)).setText(totalDist2);
					setListAdapter(new GroupTrackAdapter());
					// Enabled only after loading, so the delete loop covers every track in the
					// group.
					findViewById(R.id.deleteTrackButton).setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							deleteAndQuit();
						}
					});

				}
			});
		}
	}

	private void deleteAndQuit()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.confirm);
		// The month flag picks which confirmation text is shown.
		boolean isMonth = getIntent().getBooleanExtra("isMonth", false);
		b.setMessage((isMonth) ? R.string.alert_delete_track_mont : R.string.alert_delete_track_day);
		b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{

				// Deletes every track in the group, then closes the screen without setting a
				// result.
				for (int i = 0; i < tracks.size(); i++)
				{
					tracks.elementAt(i).getTrack().removeFromDb(TrackGroupedActivity.this);
				}
				finish();
			}
		});

		// The negative button does nothing beyond the dialog's own dismissal.
		b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});

		b.show();

	}

	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// The list has no header rows, so the position indexes tracks directly.
		final SkiTrack tmp = tracks.elementAt(position);
		Intent i = new Intent(this, SkiTrackActivity.class);
		Bundle qiBundle = new Bundle();
		qiBundle.putInt("dbId", tmp.getTrack().dbId);
		i.putExtras(qiBundle);

		startActivityForResult(i, 6);

	}



	public void onClick(View v)
	{
		int id = v.getId();
		if(id==R.id.shareTrackButton){
			Bundle qiBundle = new Bundle();
			Intent intent = new Intent(getApplicationContext(), it.brinotor.quickInfo.ShareActivity.class);

			String name = getResources().getString(R.string.trackinfo) + " " + getIntent().getStringExtra("title") + " (Boating Europe HD)";
			qiBundle.putString("Name", name);
			qiBundle.putInt("ActivityId", 4);
			ArrayList<String> details = new ArrayList<String>();
			// Each detail line pairs a localized caption with the text currently in the matching
			// label.
			String trackdetails1 = getResources().getString(R.string.tottime).concat(" ").concat(((TextView)findViewById(R.id.totalTimeLabel)).getText().toString());
			String trackdetails2 = getResources().getString(R.string.ski_vertical).concat(" ").concat(((TextView)findViewById(R.id.skiVertLabel)).getText().toString());
			String trackdetails3 = getResources().getString(R.string.max_speed_ski).concat(" ").concat(((TextView)findViewById(R.id.maxSpeedLabel)).getText().toString());
			String trackdetails4 = getResources().getString(R.string.total_distance).concat(" ").concat(((TextView)findViewById(R.id.totalDistLabel)).getText().toString());
			boolean isMonth = getIntent().getBooleanExtra("isMonth", false);
			// The track count from the intent is used as is for a day; for a month it is replaced
			// below.
			int counter = getIntent().getIntExtra("numoftracks", 0);

			// For a month, count the distinct days on which tracks were recorded
			if(isMonth){
				// Counts changes of day-of-month between consecutive tracks in list order, so days
				// 3, 3, 5 count 2, but 3, 5, 3 would count 3.
				int previousDay=-1;
				int countercalendar=0;
			    Calendar calendar = Calendar.getInstance();
			    for(SkiTrack t : tracks){
					long time = t.getTrackStartTime();
					calendar.setTimeInMillis(time);
					if( calendar.get(Calendar.DAY_OF_MONTH) != previousDay){
						previousDay = calendar.get(Calendar.DAY_OF_MONTH);
						countercalendar++;
					}
			    }
				counter = countercalendar;
			}
			
			
			String s = (isMonth) ? getResources().getString(R.string.days) : getString(R.string.tracks); 
				 
			String n = "in " + counter + " " + s;
			// Lines go out in a fixed order: time, distance, top speed, vertical, then the count
			// line.
			details.add(trackdetails1);
			details.add(trackdetails4);
			details.add(trackdetails3);
			details.add(trackdetails2);
			details.add(n);
			qiBundle.putStringArrayList("trackdetails", details);
			intent.putExtras(qiBundle);
			startActivity(intent);
		}
		
	}
	
	/**
	 * Shows each track's name, with backgrounds chosen so the rows read as one rounded group.
	 */
	private class GroupTrackAdapter extends BaseAdapter
	{

		public GroupTrackAdapter()
		{

		}

		public int getCount()
		{
			return tracks.size();
		}

		public Object getItem(int position)
		{
			return tracks.elementAt(position);
		}

		public long getItemId(int position)
		{
			// The item id is just the position, matching how onListItemClick indexes tracks.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row is reused, and both its name and background are set again below.
			if(convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.grouped_track_trackitem, parent,false);
			((TextView) convertView.findViewById(R.id.trackName)).setText(tracks.elementAt(position).getTrack().getName());
			// With 3 tracks, row 0 gets the top-rounded background, row 2 the bottom-rounded one
			// and row 1 the plain one. A single track gets the fully rounded background.
			if (position == 0)
				if (tracks.size() == 1)
					convertView.setBackgroundResource(R.drawable.item_bg_rounded);
				else
					convertView.setBackgroundResource(R.drawable.item_bg_rounded_top);
			else
				if (position == tracks.size() - 1)
					convertView.setBackgroundResource(R.drawable.item_bg_rounded_bottom);
				else
					convertView.setBackgroundResource(R.drawable.item_bg);
			return convertView;
		}

	}

}
