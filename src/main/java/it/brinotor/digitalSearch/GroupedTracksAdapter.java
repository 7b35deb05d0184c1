/*
 * Splits a track list into runs of adjacent tracks that start in the same month, or on the same
 * day when byDay is set. Each run becomes one row showing a formatted date label. updateItem
 * rebuilds two parallel vectors: the row's item is its vector of dbIds, and the label sits at the
 * same index.
 */
package it.brinotor.digitalSearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.brinotor.common.GeoItems;
import it.brinotor.common.TrackItem;
import it.brinotor.resources.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class GroupedTracksAdapter extends BaseAdapter{
	/**
	 * Holds one vector of dbIds for each row, in the same order as labels.
	 */
	Vector<Vector<Integer>> groupedTracksIds;
	Vector<String> labels;

	public GroupedTracksAdapter(Vector<GeoItems> geo, boolean byDay) {
		groupedTracksIds = new Vector<Vector<Integer>>();
		labels = new Vector<String>();
		updateItem(geo, byDay);
	}

	/**
	 * Only neighbouring tracks are merged, so input order matters. Months M, M, N, M give three
	 * rows: [a, b], [c] and [d].
	 */
	public void updateItem(Vector<GeoItems> geo, boolean byDay) {
		groupedTracksIds.clear();
		labels.clear();
		int currentDay = -1, currentYear = -1, currentMonth = -1;
		for (int i = 0; i < geo.size(); i++) {
			// Tracks with a start time of 0 are skipped completely. Every element is cast to
			// TrackItem.
			if (((TrackItem)geo.elementAt(i)).getStartTime() == 0) continue;
			Date d = new Date(((TrackItem) geo.elementAt(i)).getStartTime());
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			int day = c.get(Calendar.DAY_OF_MONTH);
			int month = c.get(Calendar.MONTH);
			int year = c.get(Calendar.YEAR);
			boolean addToLast = false;
			if (month == currentMonth && year == currentYear) addToLast = true;
			// With byDay, the day of the month must also match for the track to join the last
			// group.
			if (byDay && addToLast) if (day == currentDay) addToLast = true; else addToLast = false;
			if (addToLast) {
			} else {
				groupedTracksIds.add(new Vector<Integer>());
				SimpleDateFormat f;
				if (byDay) f = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
				else f = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
				// Each label is formatted from the first track in its group, using the default
				// locale.
				labels.add(f.format(d));
			}
			currentDay = day;
			currentMonth = month;
			currentYear = year;
			// lastElement always exists here. The first counted track never matches the starting
			// values of -1, so it always opens a group.
			groupedTracksIds.lastElement().add(geo.elementAt(i).dbId);
		}
	}
	
	@Override
	public int getCount() {return groupedTracksIds.size();}

	@Override
	public Object getItem(int position) {return groupedTracksIds.elementAt(position);}

	@Override
	public long getItemId(int position) {return position;}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Inflates a row only when no recycled view is given.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.skitrackgroupedcellview, parent, false);
		}
		TextView t = (TextView)v.findViewById(R.id.currentTrack);
		
		t.setText(labels.elementAt(position));
		return v;
	}

	public String getTitleForIndex(int position) {
		return labels.elementAt(position);
	}

}
