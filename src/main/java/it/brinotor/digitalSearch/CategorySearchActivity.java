/*
 * Lists the points of one category around a map center, sorted by distance, and hands the tapped
 * point back to the caller. onCreate maps the category key and asks the native NavManager how many
 * matches there are. A worker thread then reads each match as a delimited string, parses it with
 * info and posts it to the main-thread handler along with its sorted position. The handler fills
 * mInfos, which backs the adapter, and dismisses the progress dialog once every match is accounted
 * for. A tap records the item in a serialized history buffer, which is loaded on create and
 * written in onStop.
 */
package it.brinotor.digitalSearch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbenor.utils.CircularBuffer;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.CommonBase;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavItem;
import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.StringTokenizer;
import java.util.Vector;

public class CategorySearchActivity extends TranslucentListActivity {
	/**
	 * Runs off the main thread and touches no views: it keeps its own sorted copy of the items and
	 * sends the handler only the index where each item belongs, so the handler's inserts into
	 * mInfos rebuild the same order.
	 */
	private class CategoryResultsThread extends Thread{
		@Override
		public void run() {
			Vector<CategoryArrayElement> parsingArray = new Vector<CategoryArrayElement>();
			loop:
			for (int j =0;j<counter;j++) {
				if (isInterrupted()) {
					break loop;
				}

				String tmp = manager.syncGetSearchNameAtIndex(j);

				NavItem p = info(tmp);
				// An entry that cannot be parsed is dropped. A message without an item is still
				// posted so the handler counts it towards counter.
				if (p==null) {
					Log.e(TAG,"Skipping item: "+tmp);
					mHandler.sendMessage(Message.obtain(mHandler, -1));
					continue loop;
				}

				// Stores j, the index used to fetch this entry from the native search, on the
				// item.
				p.setQIIndex(j);
				float actualDistance = NavManager.syncGetDistance(p.getX(),p.getY(),mCenterX,mCenterY);
				// Linear scan for the first element whose distance is not smaller than this one,
				// so ties go after earlier items. Example: distances arriving as 5, 2, 7 get
				// indices 0, 0 and 2, which gives the order 2, 5, 7.
				int i=0;
				while ((i<parsingArray.size()) &&actualDistance>parsingArray.elementAt(i).getDistance()) {
					i++;
				}
				parsingArray.add(i,new CategoryArrayElement(p,actualDistance));
				// what carries the insertion index and obj the item; a null obj is what the
				// handler counts as a skipped entry.
				mHandler.sendMessage(Message.obtain(mHandler, i,p));

			}
		}

	}

	public static final int ADDMARKERACTION = 1;
	public static final int SETDISTANCEACTION = 2;
	public static final int DETAILEDINFO = 3;

	private final int CATEGPORY_SEARCH_RADIUS = 100000;
	private Bundle extras;
	private View lv; 
	private LinearLayout mMainLL;
	private final String TAG = "CategorySearchActivity";
	private Handler mHandler ;
	/**
	 * Items in ascending distance, changed only on the main thread by mHandler and shared with the
	 * adapter, which is refreshed after the last entry arrives.
	 */
	private Vector<NavItem> mInfos;
	private SearchAdapter adpt; 
	private CategorySearchActivity cSA;
	private NavManager manager;
	public volatile String scale;
	/**
	 * Number of matches reported by the native search; the handler compares arrivals against it.
	 */
	private int counter;
	/**
	 * Entries info could not parse, counted so the completion check still adds up despite them.
	 */
	private int mSkipped;
	public int mCenterX;
	public int mCenterY;


	private ProgressDialog mProgress;
	/**
	 * Recently opened items, read from the navhistory file in onCreate and written back in onStop;
	 * a new buffer is created with HISTORY_RESULTS when none loads.
	 */
	private CircularBuffer<HistoryEntry> mHistory;
	private static final int HISTORY_RESULTS = 20;
	private int mIconId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);	
		String categoria_passata = null;

		extras = getIntent().getExtras();
		categoria_passata = extras.getString("categoria");
		mCenterX = extras.getInt("mCenterX");
		mCenterY = extras.getInt("mCenterY");

		lv=new ListView(this);
		RelativeLayout main = new RelativeLayout(this);
		mMainLL = new LinearLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		mMainLL.setLayoutParams(params);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, main.getId());

		TextView toplabel  = new TextView(this);
		
		
		toplabel.setLayoutParams(params);
		Log.i(TAG,"Category: "+categoria_passata);

		String category = categoria_passata;
		String scrollBarTitle = "";

		// Maps the passed key to the name the native search expects and to the title-bar text.
		// Marina, Restaurant, Tide and Current use localized names at indices 0, 10, 1 and 2,
		// while Sport Shop, Repair and Dealer are searched as given. Any other key is also
		// searched as given, with an empty title.
		if (categoria_passata.equals("Marina")) {
			category = ApplicationCommonCostants.getLocalizedCategoryName(0);
			scrollBarTitle = getString(R.string.marina);
		} else {
			toplabel.setText(categoria_passata);
		}
		if (categoria_passata.equals("Sport Shop")) {
			category = categoria_passata;
			scrollBarTitle = getString(R.string.marine_outdoor_shop);
		}
		if (categoria_passata.equals("Repair")) {
			category = categoria_passata;
			scrollBarTitle = getString(R.string.marine_repair);;
		}
		if (categoria_passata.equals("Dealer")) {
			category = categoria_passata;
			scrollBarTitle = getString(R.string.boat_builder);
		}
		if (categoria_passata.equals("Restaurant")) {
			category = ApplicationCommonCostants.getLocalizedCategoryName(10);
			scrollBarTitle = getString(R.string.waterfront_rest);
		}
		if (categoria_passata.equals("Tide")) {
			category = ApplicationCommonCostants.getLocalizedCategoryName(1);
			scrollBarTitle = getString(R.string.tides);
		}
		if (categoria_passata.equals("Current")) {
			category = ApplicationCommonCostants.getLocalizedCategoryName(2);
			scrollBarTitle = getString(R.string.currents);
		}

		toplabel.setPadding(10, 0, 0, 0);
		toplabel.bringToFront();
		toplabel.setBackgroundDrawable(getResources().getDrawable(R.color.dark_gray));
		mMainLL.setGravity(Gravity.LEFT);
		mMainLL.setVerticalGravity(Gravity.CENTER);
		main.setGravity(Gravity.BOTTOM);
		main.setVerticalGravity(Gravity.BOTTOM);
		RelativeLayout.LayoutParams lvLay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		// Places the list below the view with id 1, which is mMainLL once setId(1) runs below.
		lvLay.addRule(RelativeLayout.BELOW,1);
		lv.setLayoutParams(lvLay);
		main.addView(lv);
		main.addView(mMainLL);

		mMainLL.setId(1);
		// android.R.id.list is the id list activities look up for getListView and setListAdapter,
		// which this class uses later.
		lv.setId(android.R.id.list);

		setContentView(main);
		
		//Create TitleBarHandler to get the top-bar.
		//If it is null ignore it.
		TitleBarHandler tb = TitleBarHandler.createHandler(this);
		if (tb!=null) {
			tb.setTitle(scrollBarTitle);
			tb.setBackButton(R.string.back, new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					CategorySearchActivity.this.finish();
				}
			});
			tb.closeHandler();
		}

		// Not cancelable, so it stays up until the handler or onDestroy dismisses it.
		mProgress = new ProgressDialog(this);
		mProgress.setCancelable(false);

		final Window win = mProgress.getWindow();

		final WindowManager.LayoutParams winParams = win.getAttributes();
		winParams.windowAnimations = android.R.style.Animation;
		win.setAttributes(winParams);

		// Bound to the main thread that creates it, so mInfos is modified only here and the
		// inserts run in the order the worker sent them.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					mInfos.add(msg.what,(NavItem)msg.obj);
				} else {
					mSkipped++;
				}
				// Complete when each of the counter entries is either in mInfos or skipped; the
				// adapter is refreshed once here rather than after every item.
				if (mInfos.size() + mSkipped == counter) {
					adpt.notifyDataSetChanged();
					if (mProgress!=null && mProgress.isShowing()) {
						mProgress.dismiss();
					}
				}
			}
		};

		cSA = this;			

		counter = 0;
		manager = BrinotorApplication.getAppConfig().getNavManager();
		// Returns the number of matches; the worker later fetches them one by one at indices 0 to
		// counter-1.
		counter =manager.syncSearchInCategoryFrom("",category,CATEGPORY_SEARCH_RADIUS);

		mInfos = new Vector<NavItem>();
		scale = extras.getString("scale");
		adpt = new SearchAdapter(mInfos, this);
		adpt.scale = scale; 
		setListAdapter(adpt);

		if ( counter > 0 )
		{
			//If results are higher than 0, count will give the number of points in the current map
			if (isFinishing()) {
				return;
			}
			mProgress.show();
			new CategoryResultsThread().start();
		}
		else {
			// No matches: the OK button closes both the dialog and the activity.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.search));
			alert.setMessage(getString(R.string.alert_no_point_selected));
			alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					cSA.finish();    
				}
			});
			alert.show();
		}

		this.getListView().setBackgroundColor(Color.WHITE);

		restoreHistory();
	}


	/**
	 * Loads the saved history. Any failure, including a missing file or a stored object of another
	 * type, falls back to an empty buffer.
	 */
	@SuppressWarnings("unchecked")
	private void restoreHistory() {
		final File f = new File(ApplicationCommonPaths.appPath, "navhistory");
		try {
			ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
			mHistory = (CircularBuffer<HistoryEntry>) ois.readObject();
			ois.close();
		}
		catch (Exception exc) {
			exc.printStackTrace();
			Log.w(TAG, "Creating a new history file");
			mHistory = new CircularBuffer<HistoryEntry>(HISTORY_RESULTS);
		}
	}

	/**
	 * Dismisses a still-visible progress dialog before the window goes away, then clears the field
	 * so the handler's null check skips it afterwards.
	 */
	@Override
	protected void onDestroy() {
		if (mProgress!=null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
		mProgress = null;
		super.onDestroy();
	}

	/**
	 * Sends the tapped item's name, category, coordinates, icon and first URL back to the caller
	 * with result DETAILEDINFO, then finishes; before that it may add the item to the history.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		int x = ((GeoItems)adpt.getItem(position)).getX();
		int y =((GeoItems)adpt.getItem(position)).getY();

		GeoItems geoItem = (GeoItems)adpt.getItem(position);

		String url = "";
		NavItem cargo = ((NavItem)adpt.getItem(position) );
		if (!cargo.getUrls().isEmpty()) {
			url = cargo.getUrls().get(0);
		}

		String cat = ((NavItem)adpt.getItem(position)).getCategory();
		int catId = ((NavItem)adpt.getItem(position)).getCategoryId();

		String pointsJson = null;
		// Only categories 256 and 257 get extra point data from the native manager, and it goes
		// into the bundle only when non-null.
		if (catId == 257 || catId == 256) {
			pointsJson = BrinotorApplication.getAppConfig().getNavManager().syncgetPointsForTrailOrLift(geoItem.getName(), x, y, catId);
		}
		
		Bundle bundle = new Bundle();
		if (pointsJson != null) {
			bundle.putString("pointsJson", pointsJson);
		}
		bundle.putString("cat", cat);
		bundle.putString("url", url);
		bundle.putInt("catId", catId);
		bundle.putInt("X", x);
		bundle.putInt("Y", y);
		mIconId = geoItem.getIconId();
		bundle.putInt("iconid", mIconId);
		bundle.putString("name", geoItem.getName());

		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);

		int ugcStatus = 0;
		// ugcStatus stays 0 when the item has no URL longer than one character; otherwise
		// NavManager reports it.
		if (url!=null && url.length()>1) {
			ugcStatus = manager.ugcStatus(url);
		}

		// Items with status 1 are not recorded in history. Others get an entry with the icon
		// decoded from mIconId, the distance from the search center and the details flag; the same
		// bitmap, or null, is also handed to CommonBase.
		if (ugcStatus != 1) {
			HistoryEntry h = new HistoryEntry();
			BitmapFactory.Options options = new BitmapFactory.Options(); 
			options.inDensity = 0; 
			options.inTargetDensity = 120;
			options.inScaled = true; 	        
			Bitmap bmp = BitmapFactory.decodeResource(getResources(), mIconId,options);
			h.setBitmap(bmp);
			h.x = x;
			h.y = y;
			h.category = cat;
			h.categoryID = catId; 
			h.distance = NavManager.syncGetDistance(mCenterX,mCenterY,cargo.getX(),cargo.getY());
			h.hasMoreDetails = ((NavItem)adpt.getItem(position)).hasMoreInfo();
			h.name = geoItem.getName();
			h.url = url;
			h.ugcStatus = ugcStatus;
			if (bmp!=null) {
				CommonBase.setIconBitmap(bmp);
			}
			else {
				CommonBase.setIconBitmap(null);
			}
			
			// The entry is added only when contains reports it absent, so reopening an item does
			// not add it twice.
			if (!mHistory.contains(h)) {
				mHistory.add(h);
			}
		}
		this.setResult(DETAILEDINFO,mIntent);
		finish();

	}

	/**
	 * Saves the history each time the activity stops; a write failure is only logged, and the
	 * buffer in memory is kept.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		final File f = new File(ApplicationCommonPaths.appPath, "navhistory");
		try {
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));
			oos.writeObject(mHistory);
			oos.close();
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Error saving search history: " + e.getMessage());
		}
	}


	/**
	 * Result codes 41, 42, 44, 45 and 16724 are passed up to this activity's caller with their
	 * data. Codes 43 and 4128 both go up as 4128 without data, and 16465 goes up without data;
	 * each of these closes this screen.
	 */
	@Override
	protected void onActivityResult (int reqCode, int resultCode, Intent data)
	{

		if (resultCode == 41) {
			setResult(41, data);
			finish();
			return;
		}
		if (resultCode == 4128 || resultCode == 43)  {
			setResult(4128);
			finish();
			return;
		}
		if (resultCode == 42) {
			setResult(42, data);
			finish();
			return;
		}
		if (resultCode == 16465) {
			this.setResult(16465);
			finish();
			return;
		}
		if (resultCode == 44) {
			setResult(44, data);
			finish();
			return;
		}
		if (resultCode == 45) {
			setResult(45, data);
			finish();
			return;
		}
		if (resultCode == 16724) {
			setResult(16724, data);
			finish();
			return;
		}


		// Otherwise, for a DETAILEDINFO request with a positive code, the returned Position picks
		// the list item. Code 1 stores it through commitOnDb and keeps the screen open, code 4
		// returns its coordinates with result 4 and finishes, and any other code does nothing.
		if ((reqCode == DETAILEDINFO) && (resultCode > 0))
		{

			int position = data.getExtras().getInt("Position");

			// Read the selected position from intent data

			GeoItems geoItem = (GeoItems)this.getListView().getItemAtPosition(position);
			switch (resultCode) {
			case ADDMARKERACTION:
				//We add a marker to the current list of user waypoints
				geoItem.commitOnDb(this);
				break; 
			case 4:
				Intent mIntent = new Intent();
				Bundle bundle = new Bundle();

				bundle.putInt("X", geoItem.getX());
				bundle.putInt("Y", geoItem.getY());

				mIntent.putExtras(bundle);
				this.setResult(4, mIntent);
				finish();
				return;

			default:
				return;		
			}
			return;

		}
	}

	/**
	 * Parses one native result string: '|' separates records and ':::' separates the fields name,
	 * flag, x, y, category id, category and, when the flag is MD, an optional URL. The first
	 * record with at least six fields that parses is returned; records that throw are logged and
	 * skipped, and null means none qualified. Example: Pier:::XX:::10:::20:::3:::Marina gives an
	 * item at 10, 20 with category id 3, no URL, built with the constructor that takes no URL.
	 */
	private NavItem info(String fromQISocket) {
		StringTokenizer st = new StringTokenizer(fromQISocket, "|");
		while (st.hasMoreElements()) {
			try {
				String tmp = st.nextToken();
				String[] tmpArr = tmp.split(":::");
				if (tmpArr!=null && tmpArr.length>=6) {
					String name = tmpArr[0];
					boolean m = tmpArr[1].equals("MD");
					int x = Integer.parseInt(tmpArr[2]);
					int y = Integer.parseInt(tmpArr[3]);
					int catId = Integer.parseInt(tmpArr[4]);
					String category = tmpArr[5];

					String url = "";
					if (m) {
						if (tmpArr.length > 6)
							url = tmpArr[6];
					}
	            
	            // The icon depends on the category and on a code Utils takes from the URL, which
	            // is empty for records not flagged MD.
	            int imgId = Utils.findIconIdForCat(catId, category, Utils.getCodeFromURL(url));
	            
	            return m ? 
	                    new NavItem(x, y, -1, name, category, catId, url, imgId): 
	                    new NavItem(x, y, -1, name, category, catId, imgId);
				}
			} catch (Exception e) {
				Log.e("CategorySearchActivity", "NavItem info exception parsing:"+fromQISocket, e);
				continue;
			}
		}
		return null;
	}
}
