/*
 * Shows track items as rows with a name, a start time and a checkbox, passing true as the second
 * argument to QuickInfoAdapter's constructor. Each row's checked state comes from the inherited
 * resp listener read as a FavouriteSearch, and that listener also receives the checkbox changes.
 */
package it.brinotor.digitalSearch;

import android.app.Activity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import it.brinotor.common.GeoItems;
import it.brinotor.common.TrackItem;
import it.brinotor.quickInfo.QuickInfoAdapter;
import it.brinotor.resources.R;

import java.util.Vector;

public class SkiTracksAdapter extends QuickInfoAdapter {
	
	public SkiTracksAdapter(Vector<GeoItems> infos,
			OnCheckedChangeListener onCheckedChangeListener,
			Activity activity) {
		super(infos,true,onCheckedChangeListener,activity);
	}
	public SkiTracksAdapter(Vector<GeoItems> infos,
			OnCheckedChangeListener onCheckedChangeListener,
			Activity activity, String Scale) {
		super(infos,true,onCheckedChangeListener,activity, Scale);
	}
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when no view is recycled, and every item must be a TrackItem or
		// the cast below fails.
		if (convertView==null)
			{convertView = activity.getLayoutInflater().inflate(R.layout.skitrackcellview, null);
			}
			// retrieve the TrackItem

			TrackItem item = (TrackItem) getItem(position);

			TextView name = (TextView) convertView.findViewById(R.id.trackName);
			TextView date = (TextView) convertView.findViewById(R.id.trackDate);

			name.setText(item.getName());
			// The start time follows the device's 12 or 24 hour setting.
			date.setText(item.getFormattedStart(DateFormat.is24HourFormat(convertView.getContext())));

			CheckBox cb = (CheckBox) convertView.findViewById(R.id.checkBox);
			// The tag is set before setChecked, so any change callback fired on a recycled row
			// refers to this row's item.
			cb.setTag(item);
			
			cb.setChecked(((FavouriteSearch)resp).isItemChecked(item));

			cb.setOnCheckedChangeListener(resp);

		
		return convertView;
	}

}
