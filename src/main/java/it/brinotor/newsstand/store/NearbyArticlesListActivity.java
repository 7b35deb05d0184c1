/*
 * Shows nearby articles with a toggle between two modes. List mode shows the inherited list view.
 * Map mode opens NearbyArticlesMapActivity with the location and category extras copied from this
 * activity's intent. currentChecked records the active mode so that a repeated tap on the same
 * button does nothing, and onCreate selects list mode first.
 */
package it.brinotor.newsstand.store;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import it.brinotor.resources.R;

public class NearbyArticlesListActivity extends ArticlesListActivity {
	
	private static final String TAG = "NearbyArticleList";
	
	private ListView listview;
	private StoreActivity storeActivity;
	private static final int NEARBY_LIST_REQUEST_CODE = 1234;
	/**
	 * -1 matches neither button id, so the first call from onCreate runs the list branch.
	 */
	private int currentChecked = -1;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.newsstand_nearby_layout);
        
        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(getString(R.string.location));
        
        Intent intent = getIntent();
        int mCategoryCode = intent.getIntExtra("index_category_code", 0);
        int x = intent.getIntExtra("index_type", 1);    	
        Log.e(TAG, " mCategoryCode " + mCategoryCode + " x " + x);
        findViewById(R.id.viewaslist).setOnClickListener(this);
        findViewById(R.id.viewasmap).setOnClickListener(this);
        listview = this.getListView();
        // A simulated click selects list mode and hides the progress bar before the list button is
        // drawn as selected.
        onClick(findViewById(R.id.viewaslist));
        findViewById(R.id.viewaslist).getBackground().setState(new int[] {android.R.attr.state_selected});
        getListView().setOnItemClickListener(this);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
	    	case R.id.viewasmap:
	    		if (currentChecked != R.id.viewasmap) {
	    			try {
	    				// A parent that is not a StoreActivity aborts the switch and leaves the
	    				// mode unchanged; a null parent is allowed and leads to the stacked map
	    				// below.
	    				storeActivity = (StoreActivity)getParent();
	    			} catch (ClassCastException e) {
	    				break;
	    			}
	    			currentChecked = R.id.viewasmap;
	    			listview.setVisibility(View.GONE);
	    			Intent intent = getIntent();
	    			int centerX, centerY;
	    			float radius;
	    			int index, index_category_code, index_type;
	    			
	    			// Missing extras default to -1 for the centre, radius and tab index, 0 for the
	    			// category code and 1 for the index type.
	    			centerX = intent.getIntExtra("centerX", -1);
	    			centerY = intent.getIntExtra("centerY", -1);
	    			radius = intent.getFloatExtra("radius", -1);
	    			index = intent.getIntExtra("tab_index_extra", -1);
	    			index_category_code = intent.getIntExtra("index_category_code", 0);
	    			index_type = intent.getIntExtra("index_type", 1);    	
	    			
	    			Intent listNearbyMap = new Intent(this, NearbyArticlesMapActivity.class);
	    			listNearbyMap.putExtra("centerX", centerX);
	    			listNearbyMap.putExtra("centerY", centerY);										
	    			listNearbyMap.putExtra("radius", radius); 
	    			listNearbyMap.putExtra("index_category_code", index_category_code);
	    			listNearbyMap.putExtra("index_type", index_type);										
	    			listNearbyMap.putExtra("tab_index_extra", index);
	    			listNearbyMap.putExtra("tab_activity_id_extra", "NEARBY");
	    			if (storeActivity != null) {
	    				// Hands the map intent to the parent StoreActivity for tab 3 instead of
	    				// starting it here.
	    				storeActivity.replaceLastActivityIn(3, "NEARBY", "NEARBY_MAP", listNearbyMap);
	    			} else {
	    				startActivityForResult(listNearbyMap, NEARBY_LIST_REQUEST_CODE); 
	    				// The map is stacked on top, so list mode is restored for when it returns.
	    				onClick(findViewById(R.id.viewaslist));
	    			}
	    		}
	    		break;
	    	case R.id.viewaslist:
    			if (currentChecked != R.id.viewaslist) {
    				currentChecked = R.id.viewaslist;			
    				listview.setVisibility(View.VISIBLE);
    				// Also hides the progress bar from this activity's layout.
    				findViewById(R.id.magazinesPB).setVisibility(View.GONE);
    			}
    			break;
	    	default: 
	    		// Clicks on any other view go to the ArticlesListActivity handler.
	    		super.onClick(v);
	    		break;
		}
	}

	
}
