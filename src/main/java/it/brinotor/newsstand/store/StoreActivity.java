/*
 * Shows a store with five tabs inside one host screen. Each tab owns a stack of entries, each
 * pairing an activity id with an intent, and the top entry of the shown tab is started through the
 * LocalActivityManager with its window placed in the content frame. onCreate builds one root entry
 * per tab, adds extras to the root intents, and reopens the tab whose index onPause last saved in
 * preferences. pushActivityOn, replaceLastActivityIn and popActivityFrom change a tab's stack and
 * show its new top; popping a stack's last entry finishes the host. Without a connection the child
 * activities are removed, a no-connection screen takes the frame and the menu bar is hidden.
 */
package it.brinotor.newsstand.store;

import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.newsstand.NewsStandActivity;
import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.NLocationManager;
import it.brinotor.hd.TranslucentActivityGroup;
import it.brinotor.map.MapInfos;
import it.brinotor.map.SavedData;
import it.brinotor.resources.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Map;
import java.util.Stack;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends TranslucentActivityGroup implements View.OnClickListener{
	
	private static final String TAG = "StoreActivity";
	private Vector<View> mTabButtons;
	private TextView activeTab;
	private FrameLayout mActivityArea;
	private LocalActivityManager mManager;
	/**
	 * One stack per tab, indexed by the *_INDEX constants; the bottom entry is the tab's root and
	 * the top entry is what the tab shows.
	 */
	private Vector<Stack<TabStackElement>> mTabIntents;
	public static final String NEARBY_LIST_ACTIVITY_ID = "NEARBY";
	public static final String NEARBY_MAP_ACTIVITY_ID = "NEARBY_MAP";
	public static final String TOPFREE_LIST_ACTIVITY_ID = "TOPFREE";
	public static final String MAGAZINES_LIST_ACTIVITY_ID = "MAGAZINES";
	public static final String CATEGORIES_LIST_ACTIVITY_ID = "CATEGORIES";
	public static final String SEARCH_ACTIVITY_ID = "SEARCH";
	public static final String CATEGORY_ACTIVITY_ID = "CATEGORY";
	public static final String MAGAZINE_ACTIVITY_ID = "MAGAZINE";
	public static final String PIN_LIST_ACTIVITY_ID = "NEARBY_PIN";
	public static final String NEARBY_ARTICLES_SWITCHER_ACTIVITY_ID = "NEARBYARTICLESSWITCHER";
	public static final String ARTICLE_DETAILS_FROM_NEARBY_ACTIVITY_ID = "ARTICLE_DETAILS_FROM_NEARBY";
	public static final String ARTICLE_DETAILS_FROM_TOP_ACTIVITY_ID = "ARTICLE_DETAILS_FROM_TOP";
	public static final String ARTICLE_DETAILS_FROM_CATEGORIES_ACTIVITY_ID = "ARTICLE_DETAILS_FROM_CATEGORIES";
	public static final String ARTICLE_DETAILS_FROM_SEARCH_ACTIVITY_ID = "ARTICLE_DETAILS_FROM_SEARCH";
	public static final String ARTICLE_DETAILS_FROM_MAGAZINES_ACTIVITY_ID = "ARTICLE_DETAILS_FROM_MAGAZINES";
	/**
	 * Positions in both mTabIntents and mTabButtons; each tab button's tag and the saved
	 * preference hold these values, so they must stay within 0 to 4.
	 */
	public static final int TOP_INDEX = 0;
	public static final int CATEGORIES_INDEX = 1;
	public static final int MAGAZINES_INDEX = 2;
	public static final int NEARBY_INDEX = 3;
	public static final int SEARCH_INDEX = 4;
	
	public static final String TAB_ACTIVITY_ID_EXTRA = "tab_activity_id_extra";
	public static final String TAB_INDEX_EXTRA = "tab_index_extra";
	private Intent mStoreServiceIntent;
	/**
	 * Preference key under which onPause stores the active tab's index and onCreate reads it back.
	 */
	private static final String SAVED_ACTIVITY_ID = "STORE_ACTIVITY_INDEX";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
		setNoTitleFeature();
        super.onCreate(savedInstanceState);
        mStoreServiceIntent = new Intent(getApplicationContext(), StoreService.class);
        startService(mStoreServiceIntent);
        mManager = getLocalActivityManager();

        // setSize fills the vector with five nulls; without it the set calls in initTabIntents
        // would throw, since Vector.set only accepts indices below the current size.
        mTabIntents = new Vector<Stack<TabStackElement>>(5);
        mTabIntents.setSize(5);
        initTabIntents(TOP_INDEX, TOPFREE_LIST_ACTIVITY_ID, ArticlesListActivity.class);
        
        initTabIntents(CATEGORIES_INDEX, CATEGORIES_LIST_ACTIVITY_ID, CategoriesActivity.class);
        
        initTabIntents(NEARBY_INDEX, NEARBY_MAP_ACTIVITY_ID, NearbyArticlesMapActivity.class);
        
        initTabIntents(MAGAZINES_INDEX, MAGAZINES_LIST_ACTIVITY_ID, MagazinesActivity.class);
        
        initTabIntents(SEARCH_INDEX, SEARCH_ACTIVITY_ID, SearchResultsActivity.class);
        
        // peek returns the Intent object held in the stack, so extras written here stay on the
        // root intent for every later restore of that tab.
        Intent i = mTabIntents.get(TOP_INDEX).peek().intent;
        
        i.putExtra(TAB_INDEX_EXTRA, 0);
        i.putExtra(TAB_ACTIVITY_ID_EXTRA, ARTICLE_DETAILS_FROM_TOP_ACTIVITY_ID);
        
        Intent nearIntent = mTabIntents.get(NEARBY_INDEX).peek().intent;
        nearIntent.putExtra("index_type",NEARBY_INDEX);
        nearIntent.putExtra(TAB_INDEX_EXTRA, 3);
        nearIntent.putExtra(TAB_ACTIVITY_ID_EXTRA, NEARBY_MAP_ACTIVITY_ID);
        
        i = mTabIntents.get(SEARCH_INDEX).peek().intent;
        i.putExtra(TAB_INDEX_EXTRA, 4);
        i.putExtra(TAB_ACTIVITY_ID_EXTRA, ARTICLE_DETAILS_FROM_SEARCH_ACTIVITY_ID);
        
		String mapName = "Marine_EuropeHD";
		SavedData mData = new SavedData(mapName);
		
		// Without readable saved map state the nearby intent gets no centerX or centerY extras.
		if(mData.stateReaded() == true)
		{
			MapInfos mApp = new MapInfos();
			mApp.setWest(mData.west);
			mApp.setNorth(mData.north);
			mApp.setEast(mData.east);
			mApp.setSouth(mData.south);

			int cx,cy;
			
			// center of the saved map extents, passed to the nearby map tab
			cx = (int) (mApp.getWest() + (( mApp.getEast()-mApp.getWest() )/2));
			// For south 40.6 and north 41.6, cy = (int)(40.6 + 0.5) = 41; the cast drops the
			// fraction, so both centre values are whole numbers.
			cy = (int) (mApp.getSouth() + (( mApp.getNorth()-mApp.getSouth() )/2));
			nearIntent.putExtra("centerX", cx);
			nearIntent.putExtra("centerY", cy);
		}

		// This is the same search root intent edited above; index_type is added to it as well.
		Intent mLiveSearchIntent = mTabIntents.get(SEARCH_INDEX).peek().intent; 
		mLiveSearchIntent.putExtra("index_type",SEARCH_INDEX);
			
		setContentView(R.layout.newsstand_main_layout);
		
        View b = findViewById(R.id.backToMapButton);
        if(b != null)
        	b.setOnClickListener(this);
        b = findViewById(R.id.backToMyLibrary);
        if(b != null)
        	b.setOnClickListener(this);
        
        mActivityArea = (FrameLayout) findViewById(R.id.newsStandActivityFrame);
        // When offline, checkConnection has already shown the no-connection screen; returning here
        // leaves mTabButtons null, shows no tab and skips the location manager setup below.
        if(!checkConnection())
        	return;
        
        mTabButtons = new Vector<View>(5);
        mTabButtons.setSize(5);

        initTabButtons(TOP_INDEX, R.id.topfreeButton);
        initTabButtons(NEARBY_INDEX, R.id.nearByButton);
        initTabButtons(CATEGORIES_INDEX, R.id.categoriesButton);
        initTabButtons(SEARCH_INDEX, R.id.searchButton);
        initTabButtons(MAGAZINES_INDEX, R.id.magazinesButton);
        
        SharedPreferences mPreferences = getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
        // Falls back to the top tab when nothing was saved; the stored value indexes both vectors
        // directly.
        int lastActivityIndex = mPreferences.getInt(SAVED_ACTIVITY_ID, TOP_INDEX);

        // Right after the stacks are built each one holds only its root, so this starts the saved
        // tab's root screen.
        TabStackElement t = mTabIntents.get(lastActivityIndex).peek();
        resumeOrCreateActivity(t.activityID, t.intent);
        setActiveTab(mTabButtons.get(lastActivityIndex));
        // the tab's title, as a tap on its button gives it (onClick)
        setTitle(new int[] {R.string.newsstandmenu, R.string.categories, R.string.magazines, R.string.near_articles, R.string.search}[lastActivityIndex]);
        
        // Any exception from getInstance is taken to mean the location manager does not exist yet,
        // and it is then initialised with the application context.
        try {
        	NLocationManager.getInstance();
		}
		catch (Exception e) {
			NLocationManager.init(getApplicationContext(), null);
		}
	}

	/**
	 * The tag stores the tab index that onPause reads back; unlike the two back buttons, the view
	 * is used without a null check, so each id must exist in the layout.
	 */
	private void initTabButtons(int index, int layoutID ){
		View v = findViewById(layoutID);
        mTabButtons.set(index, v);
        v.setOnClickListener(this);
        v.setTag(new Integer(index));
	}

	/**
	 * Replaces whatever stack sits at index with a fresh stack holding only this root entry.
	 */
	private void initTabIntents(int index, String activityID, Class<?> clazz){
		
		TabStackElement t = new TabStackElement();
        t.activityID = activityID;
        t.intent = new Intent(getApplicationContext(), clazz);
        Stack<TabStackElement> stack = new Stack<TabStackElement>();
        stack.push(t);
        mTabIntents.set(index, stack);
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		// Checked again on each resume, so losing the connection while paused swaps in the
		// no-connection screen.
		checkConnection();
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {	
		super.onPause();

		SharedPreferences mPreferences = getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		// Stays 0, the top tab, when no tab was made active, as after onCreate returned early for
		// lack of a connection.
		int i = 0;
		if (activeTab != null) {
			Object tabTag = activeTab.getTag();
			if (tabTag != null && tabTag instanceof Integer) {
				i = ((Integer)tabTag).intValue();
			}
		} 
		
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(SAVED_ACTIVITY_ID, i);
		editor.commit();
	}

	@Override
	protected void onDestroy() {
		// Restores the active button's inactive look, then stops the service that onCreate
		// started.
		unsetActiveTab();
		super.onDestroy();
		stopService(mStoreServiceIntent);
	}



	/**
	 * The activity id is the key the LocalActivityManager stores the started activity under, so
	 * starting an intent under an id already in use goes to that existing record.
	 */
	private static final class TabStackElement {
		
		String activityID;
		Intent intent;
	}
	
	/**
	 * Cuts the tab's stack down to its root and shows it, skipping the start when the manager's
	 * current activity already has the root's id. Popped entries are only dropped from the stack;
	 * their activities are not destroyed here.
	 */
	private void restoreTab(int index) {

		 String topActivityID = mManager.getCurrentId();
		 Stack<TabStackElement> stack = mTabIntents.get(index);
		 while (stack.size() > 1){
			 stack.pop();
		 }

		 TabStackElement t = mTabIntents.get(index).peek();
		 
		 // if requested we are not already there
		 if (topActivityID == null || !topActivityID.equals(t.activityID)) {
			 resumeOrCreateActivity(t.activityID, t.intent);
		 }
	}
	
	private void switchToTab(View button, int titleID, int index) {
		// A tap on the tab already shown does nothing.
		if (activeTab != button) {
			setActiveTab(button);
			setTitle(titleID);
			restoreTab(index);
		} 
	}

	/**
	 * A second tap on the shown tab pops it back to its root. Each popActivityFrom call gets the
	 * top's own id, so every pass pops one entry and the loop stops at size 1. Example: a stack of
	 * three entries pops twice, showing the middle entry and then the root.
	 */
	private void clearStackOrSwitchToTab(View button, int titleID, int index) {
		if (activeTab == button) {
			Stack<TabStackElement> stack = mTabIntents.get(index);
			while (stack.size() > 1){
				TabStackElement t = stack.peek();
				popActivityFrom(index, t.activityID);
			}
		} else {
			switchToTab(button, titleID, index);
		}
		
	}

	@Override
	public void onClick(View button) {


		// The two back buttons set a result for the caller and finish; the tab buttons go through
		// switchToTab, or clearStackOrSwitchToTab for categories and magazines.
		switch (button.getId()) {
		
		case R.id.backToMapButton:
			setResult(LibraryActivity.STORE_RESULT_BACKTOMAP);
			finish();
			break;
			
		case R.id.searchButton:
			switchToTab(button, R.string.search, SEARCH_INDEX);
			break;
			
		case R.id.topfreeButton:
			switchToTab(button, R.string.newsstandmenu, TOP_INDEX);
			break;

		case R.id.categoriesButton:
			clearStackOrSwitchToTab(button, R.string.categories, CATEGORIES_INDEX);
			break;

		case R.id.magazinesButton:
			clearStackOrSwitchToTab(button, R.string.magazines, MAGAZINES_INDEX);
			break;

		case R.id.nearByButton:
			switchToTab(button, R.string.near_articles, NEARBY_INDEX);
			break;
			
		case R.id.backToMyLibrary:
			setResult(NewsStandActivity.RESULT_GO_TO_LIBRARY);
        	finish();
			break;
			
		default:
			break;
		}
		
	}

	/**
	 * Returns true with no side effects when connected. Otherwise the child activities are removed
	 * and the no-connection screen is started under its own id; the tab stacks are left as they
	 * were.
	 */
	boolean checkConnection() {
		boolean isConnected = true;
		if (!ConnectionBroadcastReceiver.isConnectionEnabled(this)) {
			isConnected = false;
			mManager.removeAllActivities();
			
			resumeOrCreateActivity("NO CONNECTION", new Intent(this, NoConnectionActivity.class));
			
			View topBar = findViewById(R.id.menuBar);
			topBar.setVisibility(View.GONE);
		}

		return isConnected;
	}
	
	/**
	 * Pushes first, then shows the activity, so the stack top always matches what is displayed.
	 * An activity left under this id by restoreTab is destroyed first: the manager would resume
	 * it, with its old extras, instead of starting this intent.
	 */
	public void pushActivityOn(int index, String id, Intent intent) {

		Stack<TabStackElement> stack = mTabIntents.get(index);

			
		TabStackElement t = new TabStackElement();
        t.activityID = id;
        t.intent = intent;
        stack.push(t);
        destroyActivity(id, true);
        resumeOrCreateActivity(id, intent);
	}

	/**
	 * Does nothing unless oldActivityID is the id on top of the tab's stack. The old activity is
	 * destroyed and popped, then pushActivityOn pushes and starts the new one.
	 */
	void replaceLastActivityIn(int index, String oldActivityID, String newActivityID, Intent intent) {

		Stack<TabStackElement> stack = mTabIntents.get(index);
		TabStackElement current = stack.peek();

		if (oldActivityID != null && oldActivityID.equals(current.activityID)) {
			destroyActivity(current.activityID, true);
			stack.pop();
			pushActivityOn(index, newActivityID, intent);	
		}
	}
	
	/**
	 * Ignored unless id names the entry on top of the stack, so a stale or repeated call pops
	 * nothing.
	 */
	void popActivityFrom(int index, String id) {

		Stack<TabStackElement> stack = mTabIntents.get(index);
		TabStackElement current = stack.peek();

		if (id != null && id.equals(current.activityID)) {
			destroyActivity(id, true);
			stack.pop();
			TabStackElement newT = null;			
			// Stack.peek throws EmptyStackException on an empty stack; catching it leaves newT
			// null, which the next check turns into finishing the host.
			try {
				newT = stack.peek();
			} catch (EmptyStackException exception) {
				// we are just emptying the stack
			}
			if (newT == null) {
				Log.e(TAG, "Last activity popped");
				finish();
			} else {
				resumeOrCreateActivity(newT.activityID, newT.intent);
			}
		}
	}

	/**
	 * The frame holds one child window at a time: its views are cleared before the started
	 * activity's decor view is added.
	 */
	protected void resumeOrCreateActivity(String activityId, Intent activityIntent) {
		Window window = mManager.startActivity(activityId, activityIntent);
		mActivityArea.removeAllViews();
		mActivityArea.addView(window.getDecorView());
	}
	
	private void setActiveTab(View button) {
		// The cast requires every tab button to be a TextView.
		TextView textView = (TextView) button;
		// The previous tab is reset only when a different button becomes active, so re-selecting
		// the same one keeps its state.
		if ((activeTab != null) && (activeTab.getId() != textView.getId()) ) {
			unsetActiveTab();
		}

		activeTab = textView;
		textView.setSelected(true);
		Drawable final_drawable = getResources().getDrawable(R.drawable.ns_tab_background);
		// Alpha 100 out of 255 makes the active background partly see-through.
		final_drawable.setAlpha(100);
		
		textView.setBackgroundDrawable(final_drawable);
		textView.setTextColor(Color.WHITE);
	}
	
	
	
	private void unsetActiveTab() {
		if(activeTab != null){
			activeTab.setSelected(false);
			activeTab.setBackgroundDrawable(null);
			activeTab.setTextColor(Color.parseColor("#858585"));
		}
	}

	/**
	 * Passes each broadcast intent to the host's onNewIntent, so a broadcast is handled like a new
	 * intent.
	 */
	public class Receiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
	        onNewIntent(intent);
		}
	    
	    
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		String i = intent.getAction();
	    Log.d("StoreActivity", "onNewIntent(): " + i);
    
		
		// ACTION_VIEW intents carry a JSON object in their data string; its "article" member is
		// handed as a string extra to an article detail screen started from the top-free list
		// activity with request code 1. A parse failure is printed and nothing is started.
		if(Intent.ACTION_VIEW.equals(i)){
	    try {
	    		JSONObject j = new JSONObject(intent.getDataString());
	    		j = j.getJSONObject("article");
	    		 // this will start the activity inside the tab
	    		Intent articleDetailIntent = new Intent(getApplicationContext(), ArticleDetailsActivity.class);
        		articleDetailIntent.putExtra("article", j.toString());
        		// Only if the top-free list activity exists in the manager; otherwise nothing is
        		// started.
        		Activity ac = mManager.getActivity(TOPFREE_LIST_ACTIVITY_ID);
        		if (ac != null)
        			ac.startActivityForResult(articleDetailIntent, 1); 
	    		
	    		
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }

		}
		// The action string and extras are forwarded to SearchResultsActivity under a different
		// action name. FLAG_ACTIVITY_SINGLE_TOP lets an existing search activity receive the new
		// intent.
		if(Intent.ACTION_SEARCH.equals(i)){

			
			Intent searchIntent = new Intent(this, SearchResultsActivity.class);
			Bundle extras = intent.getExtras();
			searchIntent.putExtras(extras);
			searchIntent.setAction("it.brinotor.newsstand.REAL_ACTION_SEARCH");
			searchIntent.putExtra("index_type", SEARCH_INDEX);
			searchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The window returned here is not placed in the frame and the search tab's stack is
			// not changed.
			mManager.startActivity(SEARCH_ACTIVITY_ID, searchIntent);
		}

	  }
	
	@Override
	public void setTitle(int titleId) {
		setTitle(getString(titleId));
	}
	
	@Override
	public void setTitle(CharSequence title) {
		TextView titleView = (TextView) findViewById(R.id.titleText);
		if (titleView != null) titleView.setText(title);
	}
	
	
	// also drops the destroyed activity from LocalActivityManager's internal records via reflection
	private boolean destroyActivity (String id, boolean empty)
	{
		// After the manager destroys the activity, its entry under id is removed from the
		// manager's private map and list fields. Any exception is printed and true is still
		// returned; false comes back only when a field or the list is null.
		mManager.destroyActivity(id, empty);
		Field mActivities = null;
		
		try {
			mActivities = LocalActivityManager.class.getDeclaredField("mActivities");
		
			if(mActivities == null)
				return false;
		
			mActivities.setAccessible(true);
			
			Map<String, Object> tmpDict  = ( Map<String, Object>)mActivities.get(mManager);
			if(tmpDict != null)
				tmpDict.remove(id);
		
			Field mActivityArray = LocalActivityManager.class.getDeclaredField("mActivityArray");
			if(mActivityArray == null)
				return false;
		
			mActivityArray.setAccessible(true);
		
			ArrayList<Object> tmpArrayList = ( ArrayList<Object>)mActivityArray.get(mManager);
			if(tmpArrayList != null)
			{
				for (Object object : tmpArrayList) {
				
					Field tmpId = object.getClass().getDeclaredField("id");
				
					if(tmpId == null)
						continue;
				
					tmpId.setAccessible(true);
					String _id = (String)tmpId.get(object);
				
					if(id.equals(_id))
					{
						tmpArrayList.remove(object);
						// Breaking right after the removal stops the for-each loop before it steps
						// the modified list, which could throw ConcurrentModificationException.
						break;
					}
				}
			}
			else
				return false;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

}
