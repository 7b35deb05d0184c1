/*
 * Extends the route list with an active route, taken from saved data. That route stays at the top
 * in every sort order, is drawn with a header layout, and leaving it needs a confirmation. Each
 * other row shows name, modification date, length in the user's units and estimated travel time. A
 * long press deletes a route after confirmation, and the two sort buttons reorder the adapter's
 * items by date or by length. onResume ends with a date sort, so the list opens in that order.
 */
package it.brinotor.digitalSearch.route;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.BrinotorApplication;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.map.SavedData;
import it.brinotor.quickInfo.QuickInfoAdapter;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.uds.UdsManager;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class AdvancedRouteSearch extends AbstractRouteSearch{
	
	/**
	 * Database id of the active route, or -1 for none. It is read in onCreate and reset to -1 when
	 * that route is deleted. It drives the header row, top placement and the switch confirmation.
	 */
	private int activeRoute = -1;
	/**
	 * Default-locale formatter for distances, with at most two fraction digits.
	 */
	private NumberFormat nf;
	private SettingsData settings;
	private Button btnSortDate, btnSortLength;
	private SimpleDateFormat dateFormat;
	private TextView lblSyncStatus;

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Route tmp = (Route)adapter.getItem(position);
		
		// Selecting a route other than the active one asks to confirm the switch; only a confirmed
		// switch clears the stored current waypoint.
		if(activeRoute == tmp.dbId || activeRoute == -1)
			switchRouteById(tmp.dbId);
		else{
			switchRouteDialog(tmp.dbId);
		
		}
	}

	/**
	 * Asks before switching away from the active route. Cancel leaves everything unchanged.
	 */
	private void switchRouteDialog(final int id){
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.switch_route_title));
		builder.setMessage(getString(R.string.switch_route_message));		
		builder.setPositiveButton(getString(R.string.ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences settings = BrinotorApplication.getAppContext().getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
				    SharedPreferences.Editor editor = settings.edit();
				    // commit writes synchronously, so "current_wp" is gone from the preferences
				    // file before switchRouteById finishes the activity.
				    editor.remove("current_wp");
				    editor.commit();
					switchRouteById(id);
					// After switchRouteById the activity is finishing, so this check skips the
					// dismiss.
					if (!AdvancedRouteSearch.this.isFinishing())
						dialog.dismiss(); 
				}
			});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!AdvancedRouteSearch.this.isFinishing())
							dialog.dismiss(); 
					}
				});
	 
			// The dialog is not shown over an activity that is already closing.
			if (!isFinishing()) builder.show();
		 
	}
	

	/**
	 * this class allows to sort routes list putting first the current route  (if is present in the suggested routes
	 * . all other routes must be listed in LIFO. 
	 */
	private class RouteAdapter extends QuickInfoAdapter {

		/**
		 * Two view types keep recycled rows from mixing the header layout with the item layout.
		 */
		private static final int VIEW_COUNT = 2;
		private static final int HEADER = 0;
		private static final int OTHER = 1;
		

		public RouteAdapter(Vector<GeoItems> infos, boolean isFavourite, CompoundButton.OnCheckedChangeListener responder, Activity parent) {
			super(infos, isFavourite, responder, parent);
		}
		

		@Override
		public int getViewTypeCount() {
			return VIEW_COUNT;
		}
		

		@Override
		public int getItemViewType(int position) {
			if (activeRoute == -1 ) return OTHER;            //only other rows if there is no current route
			else{
				// Any row whose route id matches activeRoute gets the header type.
				if (getItem(position) != null && ((Route)getItem(position)).dbId == activeRoute) {
					return HEADER;                                        //first row customized ..
				}
				else return OTHER;
			}
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			// Only new rows are inflated, since a recycled convertView already has the layout for
			// its view type.
			if (convertView == null) {
				switch(type) {
				case HEADER :
					convertView = LayoutInflater.from(AdvancedRouteSearch.this).inflate(R.layout.route_search_headerview, null);
					break;
				default :
					convertView = LayoutInflater.from(AdvancedRouteSearch.this).inflate(R.layout.route_search_item, null);
					break;					
				}
			}

			final Route route = (Route)getItem(position);
			// The length is computed for every row, header included.
			float distance = route.calculateTotalDistance();
			View btnRouteDetails = convertView.findViewById(R.id.btnRouteDetails);
			// On an HD tablet the details button stays in place but is hidden. Elsewhere it opens
			// the details screen with request code 5.
			if (Utils.isHDonTablet(activity)){
				btnRouteDetails.setVisibility(View.INVISIBLE);
			}else{
				btnRouteDetails.setOnClickListener(new RouteDetailsButtonOnClickListener(route.dbId, activity));
			}
			
			if(type == HEADER) {
				// header only creates view
			} else {
				((TextView) convertView.findViewById(R.id.routeName)).setText(route.getName());				
				// The modification date is in seconds. Casting to long before multiplying avoids
				// int overflow: 1,500,000,000 s times 1000 is 1.5e12 ms, which exceeds the int
				// range.
				long moddate = (long)(route.getModDate()) * 1000;
				Date date = new Date(moddate);
				String routeDate = dateFormat.format(date);
				((TextView) convertView.findViewById(R.id.routeDate)).setText(routeDate);
				// The time estimate takes the distance in nautical miles; the distance is then
				// converted to the user's unit before it is formatted.
				String timeString = getTimeString(distance);				
				distance = Utils.getDistance(settings.distanceUnits, distance);
				String distanceString = nf.format(distance); 
				((TextView) convertView.findViewById(R.id.routeDistance)).setText(distanceString+" "+getDistanceLabel(settings.distanceUnits));	
				((TextView) convertView.findViewById(R.id.routeTime)).setText(timeString);		
				
			}
			return convertView;
		}

		public void sortByDistance(){
			
			// Active route first, then longest first; differences under 0.0001 count as equal so
			// rounding noise keeps the order stable. Each length is measured once, before sorting.
			for (GeoItems route : items)
				((Route) route).calculateTotalDistance();
			Collections.sort(items, new Comparator<GeoItems>(){
			
						@Override
						public int compare(GeoItems lhs, GeoItems rhs) {
			                int i;
			                // The active route wins on either side before any lengths are
			                // compared.
			                if (lhs.dbId == activeRoute){
			                	i = -1;
			                }else if (rhs.dbId == activeRoute){
			                	i = 1;
			                }else{
			                	// A positive diff means rhs is longer and goes first. For example,
			                	// lhs 12.5 and rhs 20.0 give diff 7.5, signum 1, so lhs sorts
			                	// after rhs.
			                	float diff = (((Route)rhs).getTotDistance()-((Route)lhs).getTotDistance());
			        			if (Math.abs(diff)<0.0001)i = 0;
			                	else i = (int) Math.signum(diff);
			                }
							return i;
						}
					}
			);
		}
		
		public void sortByDate(){
			Collections.sort(items, new Comparator<GeoItems>(){
				@Override
				public int compare(GeoItems lhs, GeoItems rhs) {
					// Active route first, then newer dates first. For example, lhs date 100 and
					// rhs date 200 give signum(100) = 1, so lhs sorts after rhs.
					return lhs.dbId == activeRoute ? -1 : rhs.dbId == activeRoute ? 1 : (Integer.signum(rhs.getModDate()- lhs.getModDate()));
				}
			}
			);

		}
		

	}  // end route adapter class



	/**
	 * Maps unit codes 1, 2 and 3 to Km, NM and mi. Any other code gives an empty label.
	 */
	private String getDistanceLabel(int distanceUnits) {

		String s = "";
		switch (distanceUnits) {

		case 1:
			s = "Km";
			break;
		case 2:
			s = "NM";
			break;
		case 3:
			s = "mi";
			break;
		}
		return s;
	}



	/**
	 * Truncates the seconds from getTotalTime and splits them into hours and minutes; seconds are
	 * not shown. For example, 5430.8 s becomes 5430, which is 1 h with 1830 left, so 30 min,
	 * giving " 1h 30m". Zero minutes print as "00", while other values are space-padded to two
	 * characters.
	 */
	private String getTimeString(double dist){
		double timeInSeconds = Utils.getTotalTime(settings,dist);	
		long longVal = (long) timeInSeconds;

		int hours = (int) longVal/3600;
		int remainder = (int) longVal - hours * 3600;
		int mins = remainder / 60;
		remainder = remainder - mins * 60;
		int secs = remainder;
		String hoursString = String.format(Locale.US, "%2d", hours);
		String minsString = "00";
		if(mins > 0)
			minsString = String.format(Locale.US, "%2d", mins);

		String retString = hoursString + "h " + minsString + "m";
		return retString;
	}


	/**
	 * activeRoute must be loaded before getObjects, because addRouteToList reads it. nf, settings
	 * and dateFormat must be set before the adapter draws rows. getObjects may already show the
	 * no-results dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		SavedData savedData = new SavedData("Marine_EuropeHD"); 
		activeRoute = savedData.routeID;
		nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(2);
		this.setContentView(R.layout.route_search_layout);
		settings = SettingsData.getInstance(null);
		dateFormat = new SimpleDateFormat("d MMM, yyyy");
		adapter = new RouteAdapter(getObjects(), true, this, this);
        setListAdapter(adapter);
        // Returning true consumes the long press, so no item click follows it.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Route route = (Route)adapter.getItem(position);
				deleteAction(route);
				return true;
			}

		
        });
		
		findViewById(R.id.archiveSort).setVisibility(View.VISIBLE);
		findViewById(R.id.lblArchiveSyncState).setVisibility(View.VISIBLE);
		lblSyncStatus = (TextView) findViewById(R.id.lblArchiveSyncState);
		// A UDS state of 2 shows sync as on; every other state shows it as off.
		lblSyncStatus.setText(UdsManager.getInstance().getUdsState() == 2 ? R.string.sync_is_on : R.string.sync_is_off);
		lblSyncStatus.setVisibility(View.VISIBLE);
		
		btnSortDate = (Button) findViewById(R.id.btnRouteSortDate);
		btnSortDate.setOnClickListener(this);
		btnSortLength = (Button) findViewById(R.id.btnRouteSortLength);
		btnSortLength.setOnClickListener(this);
	}
	
	/**
	 * Confirming deletes the route from the database and removes its row. If the deleted route was
	 * active, activeRoute drops to -1, so no row keeps the header or stays pinned at the top.
	 */
	private void deleteAction(final Route route) {
		AlertDialog.Builder confirmDeleteDialog =  new AlertDialog.Builder(this);

		confirmDeleteDialog.setTitle(this.getResources().getString(R.string.route));
		confirmDeleteDialog.setMessage(getResources().getString(R.string.alert_sure_del_route));

		confirmDeleteDialog.setPositiveButton(getResources().getString(R.string.ok),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					route.removeFromDb(AdvancedRouteSearch.this);
					int id = route.dbId;
					if (id==activeRoute) activeRoute = -1;
					adapter.removeItemWithId(id);
					adapter.notifyDataSetChanged();		
					 if (!AdvancedRouteSearch.this.isFinishing())
						 dialog.dismiss();
				}
			});

		confirmDeleteDialog.setNegativeButton(getResources().getString(R.string.cancel),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (!AdvancedRouteSearch.this.isFinishing())
						dialog.dismiss(); 
				}
			});

		if (!isFinishing()) confirmDeleteDialog.show();

	}


	@Override
	public void onResume() {
		this.realOnResume();
		// Clears leftover selections and hides the delete button before the adapter is initialised
		// again.
		if(checkedItems != null) checkedItems.removeAllElements();
		hideDelButton();
    	super.checkUDS();
		initAdapter(false);
		// Ends with a date sort, so the active route returns to the top.
		if(adapter != null){
			((RouteAdapter)adapter).sortByDate();
		}
	}


	/**
	 * Putting the active route at index 0 keeps it first even before any sort runs.
	 */
	@Override
	protected void addRouteToList(Vector<GeoItems> v, Route route) {
		if (route.dbId == activeRoute)
			v.add(0, route);
		else
			v.add(route);
	}



	/**
	 * Highlights the chosen sort button, reorders the items and redraws the rows. Other views go
	 * to the parent handler.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRouteSortDate:
			btnSortDate.setBackgroundResource(R.drawable.left_active_no_rec);
			btnSortLength.setBackgroundResource(R.drawable.right_normal);
			((RouteAdapter)adapter).sortByDate();
			adapter.notifyDataSetChanged();
			break;
		case R.id.btnRouteSortLength:
			btnSortDate.setBackgroundResource(R.drawable.left_normal);
			btnSortLength.setBackgroundResource(R.drawable.right_active);
			((RouteAdapter)adapter).sortByDistance();
			adapter.notifyDataSetChanged();
			break;
		default:
			super.onClick(v);
			break;
		}
		
	}
}
