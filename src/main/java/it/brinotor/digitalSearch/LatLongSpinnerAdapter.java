/*
 * Spinner adapter over a vector of strings. Each entry is shown as a 25 dip black TextView, both
 * in the closed spinner and in its drop-down list. Item ids are the positions, and the vector
 * passed in is read directly on every call.
 */
package it.brinotor.digitalSearch;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.Vector;

public class LatLongSpinnerAdapter implements SpinnerAdapter 
{
	/**
	 * Indexed by position in getItem, getView and getDropDownView; a position outside 0 to size-1
	 * makes elementAt throw.
	 */
	Vector<String> stringa;
	
	public LatLongSpinnerAdapter(Vector<String> _strings)
	{
		stringa = _strings; 
	}
	
	public int getItemViewType(int position) 
	{
		return 0;
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent) 
	{
		// A new TextView is built on every call; convertView is not reused.
		TextView tmp = new TextView(parent.getContext());
		tmp.setText(stringa.elementAt(position));
		tmp.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
		tmp.setTextColor(Color.BLACK);
		return tmp;
	}

	public int getViewTypeCount() 
	{
		return 0;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
	}

	public boolean hasStableIds() 
	{
		return false;
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

	public int getCount() 
	{
		return stringa.size();
	}

	public Object getItem(int position) 
	{
		return stringa.elementAt(position);
	}

	public long getItemId(int position) 
	{
		return position;
	}

	public boolean isEmpty() 
	{
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		TextView tmp = new TextView(parent.getContext());
		tmp.setText(stringa.elementAt(position));
		tmp.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
		tmp.setTextColor(Color.BLACK);
		return tmp;
	}

}
