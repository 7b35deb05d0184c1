/*
 * Supplies the rows of a route's leg list from a Vector of RouteInfo passed to updateRouteInfo,
 * which must be called before rows are requested, since getItem reads the stored vector directly.
 * Each row is inflated from one of two layouts, chosen by whether the row's finalWpLabel equals
 * its activeLeg. Its TextViews are cached in a ViewHolder kept as the view's tag. inflateInfo
 * copies the leg's fields into the row, and getView then styles the start label as a square when
 * that leg starts at the active one.
 */
package it.brinotor.quickInfo;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.brinotor.enm.routedetails.RouteDetailsView.RouteInfo;
import it.brinotor.resources.R;

import java.util.Vector;

public class RouteDetailsAdapter extends BaseAdapter {

	/**
	 * Start label of the first element, shown as the route start in every row; it keeps its
	 * previous value when an empty vector is passed.
	 */
	private int firstWaypointLabel;
	private Vector<RouteInfo> routeInfoList;

	private static final int TYPE_NOLEG = 0;
	private static final int TYPE_LEG = 1;
	private static final int VIEW_COUNT = 2;
	private LayoutInflater inflater;
	/**
	 * Pixel minimum width given to the start label while it is drawn as a square.
	 */
	private final int minWidthOfSquare;

	public RouteDetailsAdapter(LayoutInflater inflater, DisplayMetrics displayMetrics) {
		this.inflater = inflater;
		float temp = inflater.getContext().getResources()
				.getDimension(R.dimen.advanced_route_details_cell_waypoint_number_size);
		// Treats the resource value as dp and converts it with the given display metrics, rounding
		// up so that, for example, 24.2 becomes 25.
		minWidthOfSquare = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, temp, displayMetrics));
	}

	@Override
	public int getCount() {
		// A null or empty list counts as zero rows.
		return (routeInfoList != null && !routeInfoList.isEmpty()) ? routeInfoList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing; getItemViewType and getView use
		// the result directly, so they depend on positions below getCount.
		return (position >= 0 && position < routeInfoList.size()) ? routeInfoList.elementAt(position) : null;
	}

	public void updateRouteInfo(Vector<RouteInfo> routeInfoList) {
		this.routeInfoList = routeInfoList;
		// Skipped when empty because firstElement would throw NoSuchElementException.
		if (routeInfoList.size() != 0)
			firstWaypointLabel = routeInfoList.firstElement().startWpLabel;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types let the list hand back a recycled view with the same layout as the row being
		// drawn.
		return VIEW_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		RouteInfo route = (RouteInfo) getItem(position);
		// For example, finalWpLabel 3 with activeLeg 3 gives TYPE_LEG and the selected-cell
		// layout.
		return route.finalWpLabel == route.activeLeg ? TYPE_LEG : TYPE_NOLEG;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int type = getItemViewType(position);
		ViewHolder holder;
		// A view is inflated only when none is recycled; a recycled one already has the matching
		// layout and a holder in its tag.
		if (convertView == null) {
			switch (type) {
			case TYPE_NOLEG:
				convertView = inflater.inflate(R.layout.route_cell, null);
				break;
			case TYPE_LEG:
				convertView = inflater.inflate(R.layout.route_selected_cell, null);
				break;
			}
			holder = new ViewHolder();
			holder.legStartPoint = (TextView) convertView.findViewById(R.id.legStartPoint);
			holder.legEndPoint = (TextView) convertView.findViewById(R.id.legEndPoint);
			holder.routeStartPoint = (TextView) convertView.findViewById(R.id.routeStartPoint);
			holder.routeEndPoint = (TextView) convertView.findViewById(R.id.routeEndPoint);
			holder.legDistanceValue = (TextView) convertView.findViewById(R.id.legDistanceValue);
			holder.directionValue = (TextView) convertView.findViewById(R.id.directionValue);
			holder.routeDistanceValue = (TextView) convertView.findViewById(R.id.routeDistanceValue);
			holder.routeDurationValue = (TextView) convertView.findViewById(R.id.routeDurationValue);
			holder.durationValue = (TextView) convertView.findViewById(R.id.durationValue);
			holder.consumeValue = (TextView) convertView.findViewById(R.id.consumeValue);
			// Storing the holder lets recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		RouteInfo routeInfo = (RouteInfo) getItem(position);
		inflateInfo(holder, routeInfo);

		// With activeLeg -1 the start label keeps whatever style the view already has. Otherwise
		// it is first reset to the circle style, because a recycled view may still show the
		// square.
		if (routeInfo.activeLeg != -1) {
			holder.legStartPoint.setTextColor(Color.BLACK);
			holder.legStartPoint.setBackgroundResource(R.drawable.little_circle);
			// Clears the square's minimum width that a recycled view may carry.
			holder.legStartPoint.setMinWidth(0);
			if (routeInfo.startWpLabel == routeInfo.activeLeg) {
				holder.legStartPoint.setTextColor(Color.WHITE);
				holder.legStartPoint.setBackgroundResource(R.drawable.route_wp_square);
				holder.legStartPoint.setMinWidth(minWidthOfSquare);
			}
		}

		return convertView;
	}

	private void inflateInfo(ViewHolder holder, RouteInfo routeInfo) {
		holder.legStartPoint.setText(String.valueOf(routeInfo.startWpLabel));
		holder.legEndPoint.setText(String.valueOf(routeInfo.finalWpLabel));
		// Pairs the first waypoint of the whole list with this leg's end, so the route fields span
		// from the route start to the end of this leg.
		holder.routeStartPoint.setText(String.valueOf(firstWaypointLabel));
		holder.routeEndPoint.setText(String.valueOf(routeInfo.finalWpLabel));
		holder.legDistanceValue.setText(routeInfo.distance);
		// The SPANNABLE buffer stores the text as a Spannable, so spans can be changed on it
		// later.
		holder.durationValue.setText(routeInfo.duration, TextView.BufferType.SPANNABLE);
		holder.consumeValue.setText(routeInfo.consume);
		holder.directionValue.setText(routeInfo.bearing);

		holder.routeDistanceValue.setText(routeInfo.partialDistance, TextView.BufferType.SPANNABLE);
		holder.routeDurationValue.setText(routeInfo.partialDuration, TextView.BufferType.SPANNABLE);
	}

	private class ViewHolder {
		TextView legStartPoint;
		TextView legEndPoint;
		TextView routeStartPoint;
		TextView routeEndPoint;
		TextView legDistanceValue;
		TextView durationValue;
		TextView directionValue;

		TextView consumeValue;
		TextView routeDistanceValue;
		TextView routeDurationValue;
	}
}
