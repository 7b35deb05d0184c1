/*
 * Lets the user search places around a center point given in the launching intent, and returns the
 * chosen place to the caller. On creation it builds a search box above a list and fills the list
 * with a quick synchronous category query; a text change that inserts two or more characters at
 * once repeats that query. A submitted search starts SearchThread, which queries two categories on
 * a worker thread, sorts the hits nearest-first and posts them back through mHandler to the
 * adapter. The volatile hasBeenCancelled flag is shared between the progress dialog and that
 * thread, and the search button stays disabled until the posted result arrives.
 */
package it.brinotor.myinfo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONObject;

public class MyInfoSearch extends TranslucentListActivity implements
		TextWatcher, View.OnClickListener, View.OnKeyListener {
	private static final String TAG = MyInfoSearch.class.getSimpleName();
	/**
	 * Created along with the activity, so runnables that SearchThread posts here run on the
	 * activity's thread and may touch views.
	 */
	private final Handler mHandler = new Handler();
	private Button searchButton;
	private EditText searchEditText;
	private LinearLayout l;
	private NavManager manager;
	private MyInfoSearchAdapter adapter;
	/**
	 * Center of every search, read from the centerX and centerY extras; all distances and the
	 * around-search are measured from it.
	 */
	private int mCenterX;
	private int mCenterY;
	private Bundle b;
	private ListView marinasList;
	/**
	 * Written on the UI side and read by SearchThread between steps, hence volatile; when true,
	 * the thread stops its loops and returns no results.
	 */
	private volatile boolean hasBeenCancelled = false;
	/**
	 * The hint as inflated, kept so the focus listener can restore it after it has been cleared.
	 */
	private String mHintString;

	private ProgressDialog mProgress;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.setNoTitleFeature();
		super.onCreate(savedInstanceState);
		SettingsData s = SettingsData.getInstance(null);
		l = new LinearLayout(this);
	    l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
	    l.setOrientation(LinearLayout.VERTICAL);
	    LayoutInflater vi;
	    vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    LinearLayout searchBox = (LinearLayout)vi.inflate(R.layout.searchcontainer, null).findViewById(R.id.searchcontainer_l);

	    searchEditText = (EditText) searchBox.findViewById(R.id.myInfoSearch);
	    mHintString = (String) searchEditText.getHint();
	    searchEditText.setFocusableInTouchMode(true);
			searchEditText.addTextChangedListener(this);
			searchEditText.setOnKeyListener(this);
			searchEditText.
			setOnFocusChangeListener(new View.OnFocusChangeListener() {

				// Clears the hint while the field has focus and puts the saved hint back when
				// focus leaves.
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						((EditText)v).setHint("");
					}
					else {
						((EditText)v).setHint(mHintString);
					}
					
				}
			});
			
		InputMethodManager imm = (InputMethodManager)getSystemService(
	      Context.INPUT_METHOD_SERVICE);
	    // Keeps the soft keyboard hidden when the screen opens.
	    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);	
			// A view keeps a single key listener, so this one replaces the one set just above; it
			// also accepts the d-pad center key.
			searchEditText.setOnKeyListener(new View.OnKeyListener() {
				public boolean onKey(View v, int keyCode, KeyEvent event) {
			        if ((event.getAction() == KeyEvent.ACTION_DOWN)){
			        	
			            switch (keyCode){
			                case KeyEvent.KEYCODE_DPAD_CENTER:
			                case KeyEvent.KEYCODE_ENTER:
			                	String key = searchEditText.getText().toString();
			                	searchMarinas(key);
			                    return true;
			                default:
			                    break;
			            }
			        }
			        return false;
			    }
			});
	    searchButton = (Button) searchBox.findViewById(R.id.myInfoSearchButton);
	    searchButton.setOnClickListener(this);
	    searchButton.setEnabled(true);
		l.addView(searchBox);
		// The extras bundle must be present, since the reads below dereference it; missing int
		// keys read as 0.
		b = this.getIntent().getExtras();
		mCenterX = b.getInt("centerX");
		mCenterY = b.getInt("centerY");
		marinasList = new ListView(this);
		// ListActivity finds its list by this id, which makes getListView and onListItemClick work
		// with the list built here.
		marinasList.setId(android.R.id.list);
		l.addView(marinasList);
		setContentView(l);
		manager = BrinotorApplication.getAppConfig().getNavManager();
		String unit="";
		// Maps the distance setting to the label the adapter appends: 1 gives km, 2 gives NM, 3
		// gives mi, and any other value leaves the label empty.
		switch(s.distanceUnits){
		   case 1 : unit="km";
		   break;
		   case 2 : unit="NM";
		   break; 
		   case 3 : unit="mi";
		   break;
		   
		}
		adapter = new MyInfoSearchAdapter(this,unit);
		marinasList.setAdapter(adapter);
		String category = ApplicationCommonCostants.getLocalizedCategoryName(0) ;
		// Runs a query with an empty name on category 0, so the screen opens with results already
		// listed.
		doFastResearch("",category);
		getListView().setDivider(new ColorDrawable(getResources().getColor(R.color.myinfo_bg_gray)));
		getListView().setDividerHeight(1);
	}
	@Override
	protected void onResume() {
		super.onResume();
		
			searchEditText.requestFocus();
		
		// Runs on every resume, so a true startSearch extra repeats the search each time the
		// screen comes back to the foreground.
		if (b.getBoolean("startSearch")){
			searchEditText.setText(b.getString("key"));
			searchMarinas(searchEditText.getText().toString());
			
		}
		
	};

	/**
	 * Splits s on "|" and returns a record for the first token that parses. Within a token the
	 * fields are separated by ":::" and are read as name, an ignored field, x, y, category id,
	 * category, and optional URLs. For example, "A:::b:::10:::20:::3:::Marina" gives x 10, y 20,
	 * category id 3 and no URLs.
	 */
	private MyInfoMarinasInformation info(String s)
	{
		StringTokenizer t = new StringTokenizer(s, "|");
		while(t.hasMoreElements())
		{	
			try
			{
				String[] data = t.nextToken().split(":::");
				if (data != null && data.length>=6) {
				String name = data[0];
				int x = Integer.parseInt(data[2]);
				int y = Integer.parseInt(data[3]);
				int catId = Integer.parseInt(data[4]);
				String cat = data[5];
				String urls = (data.length>6) ? data[6] : "";
				int iconId = Utils.findIconIdForCat(catId, cat,Utils.getCodeFromURL(urls));
				// The distance is computed here from the activity's center, so it is fixed when
				// each record is built.
				float dist = NavManager.syncGetDistance(x, y, mCenterX, mCenterY);
				return new MyInfoMarinasInformation(x, y,-1,name, cat, catId, urls, iconId,dist);
				}
			}catch (Exception e) {
				// A token that fails to parse is logged, and the next token is tried; null is
				// returned only when no token yields a record.
				Log.e(TAG, "MyInfoMarinasInformation parsing exception for:" + s, e);
			}
		} 
		return null;
		
	}
	
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		MyInfoMarinasInformation tmp = (MyInfoMarinasInformation) adapter.getItem(position);
		try {
			// Fetches and logs metadata for the first URL. Any failure here, including an item
			// with no URLs, is swallowed, so the selection still goes through.
			JSONObject obj = new JSONObject(NavManager.syncUgcGetMetainfoForURL(tmp.getUrls().elementAt(0)));
			Log.i("MyInfoSearch","JSON " + obj.toString());
			obj.optBoolean("isAdded", false);
		}catch (Exception e) {
			
		}

		int x = ((GeoItems) adapter.getItem(position)).getX();
		int y = ((GeoItems) adapter.getItem(position)).getY();
		Bundle b = new Bundle();
        String name = ((GeoItems) adapter.getItem(position)).getName();
        b.putString("name", name);
        b.putInt("X", x);
        b.putInt("Y", y);
        Intent i = new Intent();
        i.putExtras(b);
        // The caller receives result code 3 with name, X and Y extras. finish only schedules
        // closing, so the analytics call below still runs.
        setResult(3, i); //sent value back
        finish();
        
        FlurryAgent.logEvent("Snow Report \u2013 Selected item in search list");

	}
	
	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Hides the hint as soon as editing starts, even before the field reports focus.
		searchEditText.setHint("");
		
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		boolean isSki = false;
		String category;
		if (isSki) {
			category = ApplicationCommonCostants.getLocalizedCategoryName(4) ;
		}
		else {
			category = ApplicationCommonCostants.getLocalizedCategoryName(0) ;
		}
		// count is the number of characters inserted by this change, not the text length. A paste
		// of two or more characters triggers a query, while single keystrokes do not.
		if (count >= 2) { 
					if (!isSki) {
							// With isSki false, this branch always runs, and it queries the
							// "Marina" category.
							doFastResearch(s.toString());
						}
					else {
						doFastResearch(s.toString(), category);
					}
		
				}

	}

	private void doFastResearch(String searchKey) {
		doFastResearch(searchKey,"Marina");
	}
	private void doFastResearch(String searchKey, String categoty) {

		List<MyInfoMarinasInformation> infos = new Vector<MyInfoMarinasInformation>();
		// Blocking native query with an empty first argument and 50000 as the third argument. The
		// returned count bounds the index reads below.
		int counter = manager.syncSearchInCategoryByName("", categoty, 50000,
				searchKey);

		for (int i = 0; i < (counter); i++) {
			String tmp = manager.syncGetSearchNameAtIndex(i);
			MyInfoMarinasInformation v = info(tmp);
			if (v != null) {
				// i stays the raw result index, so a record keeps its position in the native
				// result set even when earlier entries failed to parse.
				v.setQIIndex(i);
				infos.add(v);
			}
				// The sort and the adapter refresh run on every pass, so the list is redrawn
				// nearest-first after each record.
				Collections.sort(infos, new Comparator<MyInfoMarinasInformation>() {
							@Override
							public int compare(MyInfoMarinasInformation object1,
									MyInfoMarinasInformation object2) {
								float diff = object1.getDistance()
										- object2.getDistance();
								// Equal distances return 0, so they compare the same in both
								// directions. That keeps the Comparator contract that
								// Collections.sort relies on.
								return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
							}
						});
			adapter.updateItems(infos);
			adapter.notifyDataSetChanged();
		}
		
		
	}

	private void addProgressDialog() {
		mProgress = new ProgressDialog(this);
		mProgress.setMessage(getString(R.string.loading));
		// Back cannot dismiss the dialog, so hasBeenCancelled is set only if the dialog is
		// cancelled in code.
		mProgress.setCancelable(false);
		mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				hasBeenCancelled = true;
				
			}
		});
		// Showing a dialog on a finishing activity would fail, so the show is skipped in that
		// case.
		if (!isFinishing())
			mProgress.show();
	}
	

	

	/**
	 * Worker that runs one search for searchKey in two categories. It reads the activity's center
	 * and cancellation flag, and it hands every UI change to mHandler.
	 */
	private class SearchThread extends Thread {
		private String searchKey;
		public SearchThread(String searchKey){
			this.searchKey = searchKey;
		}
		private List<MyInfoMarinasInformation> lookInCategory(String category) {
			String[] results = MyInfoSearch.this.manager.searchInCategoryAround(searchKey, category, 20038300, mCenterX, mCenterY);
			// The flag is checked only after the blocking search returns. On cancel, the results
			// are dropped and the button is re-enabled on the UI thread.
			if (hasBeenCancelled) { 
    			interrupt();
    			mHandler.post(new Runnable() {
    				public void run() {
    					searchButton.setEnabled(true);
    					}
    				});
    			return null;
    		}      		
        	return results != null ? updateForAdapter(results) : null;

		}

		private List<MyInfoMarinasInformation> updateForAdapter(String[] results) {
			List<MyInfoMarinasInformation> infos = new Vector<MyInfoMarinasInformation>();
            // Counts only the records that parsed, so the kept records get consecutive indexes
            // from 0.
            int i = 0;
 	       for(String tmp : results) {
        		if (hasBeenCancelled) { 
         			interrupt();
	    			mHandler.post(new Runnable() {
	    				public void run() {
	    					searchButton.setEnabled(true);
	    					}
	    				});
	    			break;
	    		}      		
	       		MyInfoMarinasInformation v = info(tmp);
	       		if (v != null) {
	           			v.setQIIndex(i);  
	           			infos.add(v);
	           			i++;
	           	} else Log.e(TAG, "Found invalid location:" + tmp);
	       		
	       	}
			return infos;
		}

		@Override
        public void run() {
            super.run();
            String searchMarina = ApplicationCommonCostants.getLocalizedCategoryName(0) ;
            List<MyInfoMarinasInformation> infos = lookInCategory(searchMarina);
            
            String searchLake = ApplicationCommonCostants.getLocalizedCategoryName(6);
            List<MyInfoMarinasInformation> infos2 = lookInCategory(searchLake);
            // If the first lookup returns null, the second list is not kept and the final list is
            // empty.
            if (infos2 != null && infos != null)
            	infos.addAll(infos2);
            if (infos != null)
				Collections.sort(infos, new Comparator<MyInfoMarinasInformation>() {
					
					@Override
					public int compare(MyInfoMarinasInformation object1,
							MyInfoMarinasInformation object2) {
						float diff = object1.getDistance()
								- object2.getDistance();
						return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
					}
				});
			// The runnable needs a final reference; a null result becomes an empty list so the
			// code below can rely on size.
			final List<MyInfoMarinasInformation> infosFin = infos != null ? infos : new Vector<MyInfoMarinasInformation>();
			mHandler.post(new Runnable() {				
				public void run() {
					// The no-results alert appears only for a search that was not cancelled. The
					// list, the dialog and the button are updated in either case.
					if (infosFin.size() == 0 && !hasBeenCancelled){
						AlertDialog.Builder alert = new AlertDialog.Builder(MyInfoSearch.this);
			            alert.setTitle(getResources().getString(R.string.search));
			            alert.setMessage(getResources().getString(R.string.alert_no_res_found));
			            alert.setPositiveButton(MyInfoSearch.this.getString(R.string.ok),
						  new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
			            if (!isFinishing())
			            	alert.show();
	
					}				
	            adapter.updateItems(infosFin);
	            adapter.notifyDataSetChanged();
	            if (mProgress.isShowing()) mProgress.dismiss();
	            searchButton.setEnabled(true);
				}
	        });
        }
	}


	/**
	 * Entry point for a submitted search. It hides the keyboard and requires at least two
	 * characters, otherwise it shows an error alert. The flag is reset before the thread starts so
	 * that an earlier cancel cannot stop the new search. The progress dialog is shown first,
	 * because the thread's final runnable dismisses it.
	 */
	private void searchMarinas(String key) {
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
		
		if(key.length() >= 2){
			FlurryAgent.logEvent("Snow Report - User started typing in search view (3 characters)");
			if (adapter != null) adapter.clearItems();
			l.setBackgroundColor(Color.WHITE);
			hasBeenCancelled = false;
			searchButton.setEnabled(false);
			addProgressDialog();
			SearchThread s = new SearchThread(key);
			s.start();
			  			
		}else{
					AlertDialog.Builder ad = new AlertDialog.Builder(MyInfoSearch.this);
		            ad.setTitle(getResources().getString(R.string.error));
		            ad.setMessage(getResources().getString(R.string.alert_insert_at_least2char));
		            ad.setPositiveButton(getResources().getString(R.string.ok),null);
		            ad.show();
		}
	
	}

	public void onClick(View v) {
		int id = v.getId();
		Log.i(TAG,"onClick--- searchButton: " + (id == R.id.myInfoSearchButton));
		switch (id){
			case R.id.myInfoSearchButton :
			  	String key = searchEditText.getText().toString();
                searchMarinas(key);
	        

			default:

			}
        
    }

	/**
	 * Starts a search on Enter key-down and consumes that event; every other key passes through.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN){
            switch (keyCode){
            
                case KeyEvent.KEYCODE_ENTER:
                	
                	String key = searchEditText.getText().toString();
                	searchMarinas(key);
                	return true;
                default:
                    break;
            }
        }
        return false;
    }

	

}
