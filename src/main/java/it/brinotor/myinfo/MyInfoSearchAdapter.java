/*
 * Supplies the search list's rows from a list of place records. getView inflates a row or reuses
 * one, then sets the icon, the name, and the distance cut to one decimal with the unit label given
 * at construction. The activity replaces the data with updateItems or empties it with clearItems,
 * then calls notifyDataSetChanged itself.
 */
package it.brinotor.myinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.brinotor.resources.R;

import java.util.List;
import java.util.Vector;

public class MyInfoSearchAdapter extends BaseAdapter {

	private Context context;
	private List<MyInfoMarinasInformation> marinas;
	private TextView marinaTextView = null;
	private TextView distance = null;
	private Bitmap mIcon;
	private String unit;

	public MyInfoSearchAdapter(Context context,String unit) {
		this.unit = unit;
		marinas = new Vector<MyInfoMarinasInformation>();
		this.context = context;

	}

	public int getCount() {
		return marinas.size();
	}

	public Object getItem(int position) {
		return marinas.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater vi;
			vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(R.layout.myinfo_marinas_search, null);
		}
		
		ImageView icon=(ImageView)convertView.findViewById(R.id.marinaIcon);
		int icondId = ((MyInfoMarinasInformation) getItem(position)).getIconId();
		// Records whose icon id is 0 or less leave the icon untouched, so a reused row keeps the
		// icon it showed before.
		if ( icondId > 0) icon.setImageDrawable(this.context.getResources().getDrawable(icondId));
		marinaTextView = (TextView) convertView.findViewById(R.id.marinaName);
		distance = (TextView) convertView.findViewById(R.id.distance);
		
		String marinaName = ((MyInfoMarinasInformation) getItem(position)).getName();
		String dist = String.valueOf((((MyInfoMarinasInformation) getItem(position)).getDistance()));		
		marinaTextView.setText(marinaName);
		// Cuts the text one digit past the point without rounding, so 12.39 shows as "12.3".
		dist=dist.substring(0,dist.indexOf(".")+2);
		distance.setText(dist+" "+unit);

		return convertView;
	}

	public void updateItems(List<MyInfoMarinasInformation> infos) {
		// Copies into a fresh Vector, so later changes to the caller's list do not alter the rows
		// shown.
		marinas = new Vector<MyInfoMarinasInformation>();
		int count = infos.size();

		for (int i = 0; i < count; i++) {
			marinas.add(infos.get(i));
		}

	}

	public void clearItems() {
		marinas.clear();
	}

}
