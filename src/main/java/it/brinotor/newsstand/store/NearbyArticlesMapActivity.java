/*
 * Shows store articles located around the current map view as pins, and refreshes them whenever
 * the map's centre moves. On resume the activity binds StoreService, and once it is connected
 * addNewRequest reads the view centre through getCenter and a radius through getRadius, then posts
 * the GetNearestArticles runnable on mHandler, which asks the service for the first index page.
 * The service answers through completed, which parses the downloaded JSON file, groups the
 * articles by position and installs the pins on the overlay from the UI thread. Touches and the
 * zoom or location buttons re-run the request, and onPause cancels pending requests, unbinds and
 * removes the pins.
 */
package it.brinotor.newsstand.store;

import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.newsstand.NewsStandActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talbenor.utils.Pair;
import com.talbenor.utils.ioperations.StreamUtils;

import it.brinotor.MainActivity;
import it.brinotor.common.Utils;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NOverlayView;
import it.brinotor.resources.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyArticlesMapActivity extends MainActivity implements ServiceConnection, View.OnClickListener, StoreUtils.PaginableRequestListener {

	private static final String TAG = "NewsStandCommonBase";
	/**
	 * Centre of the last request actually sent to the service, -1 before any; addNewRequest
	 * compares against it so an unchanged centre is not queried again.
	 */
	protected int centerY = -1, centerX = -1;
	/**
	 * Default delay for addNewRequest; zero means the request runs on the handler's next pass
	 * rather than inline.
	 */
	private static final long DELAY = 0;
	private Handler mHandler;
	/**
	 * One reusable runnable: each request overwrites its coordinates, and removeCallbacks on it
	 * cancels one not yet run, so a burst of addNewRequest calls ends in a single query.
	 */
	private GetNearestArticles getNearestArtciles = null;
	private StoreService mStoreService;
	private Intent mStoreServiceIntent;
	private Point centerPoint = null;

	float mapSize;
	float maxSide;
	/**
	 * Radius of the last sent request, in nautical miles as computed by getRadius; passed on to
	 * the list view together with the centre.
	 */
	public float radius;
	/**
	 * Collects every parsed article across responses, including those merged into another pin;
	 * cleared in onPause.
	 */
	private Vector<MetaInfoForArticle> metaInfo;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		centerPoint = new Point();
		mStoreServiceIntent = new Intent(this, StoreService.class);
		findViewById(R.id.viewaslist).setOnClickListener(this);
		findViewById(R.id.backToMapButton).setOnClickListener(this);
		findViewById(R.id.backToMyLibrary).setOnClickListener(this);
		metaInfo = new Vector<MetaInfoForArticle>();
		// The map view may be null, in which case the touch hook and the overlay change below are
		// skipped.
		final NMainView mainview = mBase.getMainView();
		mHandler = new Handler();
		getNearestArtciles = new GetNearestArticles();
		Intent intent = getIntent();
		int index  = intent.getIntExtra("tab_index_extra", -1);
		String activityId = intent.getStringExtra("tab_activity_id_extra");
		Log.e(TAG, "index " + index + " id " + activityId);
		
		ImageButton zoomUp = (ImageButton) findViewById(R.id.zoomup); 
		zoomUp.setOnClickListener(this);
		ImageButton zoomDown = (ImageButton) findViewById(R.id.zoomdown);
		zoomDown.setOnClickListener(this);
		CheckBox locationButton = (CheckBox) findViewById(R.id.locationButton);
		locationButton.setOnClickListener(this);
		
		
		/*
		 * Hide the Attention Button
		 */
		CheckBox attentionButton = (CheckBox) findViewById(R.id.attentionButton);
		attentionButton.setVisibility(View.INVISIBLE);
		
		/*
		 * Set the Title Text 
		 */
		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(getString(R.string.location));
		
		/*
		 * Set the "Location" icon as selected
		 */
		View view = findViewById(R.id.viewasmap);
		Drawable bkg = view.getBackground();
		bkg.setState(new int[]{ android.R.attr.state_selected});
		
		

		if(mainview != null){
			// A press cancels any pending query so a drag does not fetch intermediate positions;
			// the release schedules a new one, and the event is always forwarded to the map so
			// panning keeps working.
			mainview.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					int motionEvent = event.getAction();
					switch(motionEvent){
					case MotionEvent.ACTION_DOWN:
						mHandler.removeCallbacks(getNearestArtciles);
						break;
						
					case MotionEvent.ACTION_UP:
						// Posted rather than called directly, so it runs after this touch
						// dispatch, once the map's own onTouchEvent has handled the release and
						// the centre is final.
						mHandler.post(new Runnable() {
							
							public void run() {
								addNewRequest(false);
								
							}
						});

						break;
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_CANCEL:
						break;
					}
					return mainview.onTouchEvent(event);

				}});
			
			NOverlayView ov = mainview.getOverlayView();
			ov.disableSightOverlay();
		}
	
	}
	
	/**
	 * Cancels any pending query, then schedules one for the view's current centre and radius after
	 * delay. It returns without scheduling when the map or its MapInfos is missing, and, unless
	 * force is true, when the centre equals the last sent one; a zoom keeps the centre but changes
	 * the radius, so zoom callers must pass true.
	 */
	private void addNewRequest(boolean force, long delay){
		mHandler.removeCallbacks(getNearestArtciles);
		NMainView mainview = mBase.getMainView();
		if(mainview != null){
			MapInfos mInfos = mainview.getMapInfos();
			if(mInfos == null){
				return;
			}
			Log.e(TAG, " e " + mInfos.getEast() + " w " + mInfos.getWest() + " n " + mInfos.getNorth() + " s " + mInfos.getSouth());
			mapSize = mInfos.mapSize;
			maxSide = mInfos.maxSide;				
			getCenter(centerPoint);
			// These locals shadow the fields; the fields only change when the runnable actually
			// runs.
			int centerX = centerPoint.x;
			int centerY = centerPoint.y;
			if(centerX != this.centerX || centerY != this.centerY || force){
				float radius = getRadius();
				getNearestArtciles.setCoord(centerX, centerY, radius);
				mHandler.postDelayed(getNearestArtciles, delay);
			}
		}
	}
    
    /**
     * Converts the pixel middle of the view into map coordinates with fxyToMM, writing into the
     * given Point; for a 480x800 view that is pixel (240, 400). Without a view or MapInfos the
     * Point keeps its previous values.
     */
    private void getCenter(Point centerPoint){
			NMainView mainview = mBase.getMainView();
			if(mainview != null){
				MapInfos mInfos = mainview.getMapInfos();
				if(mInfos != null){
					int width = mainview.getWidth()/2;
					int heigth = mainview.getHeight()/2;
					mInfos.fxyToMM(width, heigth, centerPoint);
				}
			}
		}
	
	
	private void addNewRequest(boolean force){
			addNewRequest(force, DELAY);
	}
	
	/**
	 * Takes half the longer view side in pixels, multiplies by metres per pixel corrected by the
	 * mapSize/maxSide scale, and converts to kilometres. Example: an 800x480 view at 10 m per
	 * pixel with scale 1 gives 400 px, 4000 m, 4 km, about 2.16. Returns -1 when no map
	 * information is available.
	 */
	private float getRadius(){
		float radius = -1;
		final NMainView mainview = mBase.getMainView();
		if(mainview != null){
			MapInfos mInfos = mainview.getMapInfos();
			if(mInfos != null){
				int m_w = mainview.getWidth();
				int m_h = mainview.getHeight();
			    
				int max = Math.max(m_w, m_h);
				float scale = (float) mInfos.mapSize/(float)mInfos.maxSide;
				double metersPerPixel = mInfos.metersPerPixel/scale;
				// Integer division: an odd side such as 801 gives 400 pixels.
				double Km = (max/2) * metersPerPixel/1000;
				// kilometres to nautical miles
				radius = (float) (Km*0.5398780945933315);
			}
		}
		return radius;
	}
	
    
    

    @Override
    protected void onResume() {
		super.onResume();
		// Bound through the application context, so onPause must unbind through the same context;
		// the first forced query is made from onServiceConnected.
		if (!getApplicationContext().bindService(mStoreServiceIntent, this, Context.BIND_AUTO_CREATE)) {
			Log.e(TAG, "Error binding StoreService");
		}
        Utils.setViewVisibility(this, R.id.lowerMenu, View.GONE);
        Utils.setViewVisibility(this, R.id.distanceButton, View.GONE);
        Utils.setViewVisibility(this, R.id.searchButton, View.GONE);
        Utils.setViewVisibility(this, R.id.camera, View.GONE);

    }

	

    @Override
	protected void onPause() {
        // The pending query is cancelled first so it cannot run while the service is being
        // unbound.
        mHandler.removeCallbacks(getNearestArtciles);
        try {
        	// unbindService throws when the bind in onResume had failed; that exception is ignored
        	// here.
        	getApplicationContext().unbindService(this);
        } catch (Exception e) {
        	
        }
        // Pins and collected articles are dropped, so the map stays empty after resume until a new
        // response arrives.
        metaInfo.clear();
        removeArticleFromMap();
		super.onPause();
	}



	/**
	 * Holds the centre and radius for one query; it runs on the main thread through mHandler.
	 */
	private class GetNearestArticles implements Runnable{
    	int centerX;
    	int centerY;
    	float radius;
    	
    	public void setCoord(int cx, int cy, float radius){
    		centerX = cx;
    		centerY = cy;
    		this.radius = radius;
    	}
		public void run() {
			// With no connected service the query is dropped and the last sent centre stays as it
			// was.
			if (mStoreService == null) {
				return;
			}
			mStoreService.updateIndexPage(StoreService.IndexType.NearArticlesOnMap, 0, 1, centerX, centerY, radius, "downloads",  NearbyArticlesMapActivity.this);

    		// Recorded only after the call is issued, so the change test in addNewRequest compares
    		// with the last centre really requested.
    		NearbyArticlesMapActivity.this.centerX = centerX;
    		NearbyArticlesMapActivity.this.centerY = centerY;
    		NearbyArticlesMapActivity.this.radius = radius;
		}
    }

	/**
	 * Takes the centre and radius handed over by the list view, then forces a query; that query
	 * still uses the current view's centre and radius, and these fields are replaced once it runs.
	 */
	public void onServiceConnected(ComponentName name, IBinder service) {
		mStoreService = ((StoreService.StoreServiceBinder) service).getService();
		Intent intent = getIntent();
		centerX = intent.getIntExtra("centerX", -1);
		centerY = intent.getIntExtra("centerY", -1);
		// Without a radius from the list tab, the one of the current view is used.
		radius = intent.getFloatExtra("radius", -1);
		radius = (radius == -1) ? getRadius() : radius;
		addNewRequest(true);

	}

	/**
	 * With the service gone, GetNearestArticles.run becomes a no-op until the next bind.
	 */
	public void onServiceDisconnected(ComponentName name) {
		mStoreService = null;
	}


	
	public int getLayoutID() {
		return R.layout.nearby_mainscreen;
	}

	public void onHttpError(int errorCode, String message) {
		Log.e(TAG, " errorCode " + errorCode + " message " + message);
	}

	public void onException(Exception exception) {
		exception.printStackTrace();
		
	}

	/**
	 * json is the path of a file holding the response. Each element of "articles" wraps an
	 * "article" object; articles are keyed by their (lat, lng) pair, and the first one at a
	 * position becomes the pin while later ones are appended to its obj list. Example: three
	 * articles, two sharing coordinates, give two pins, one holding two objects. pageNo is not
	 * used, and on a JSON or IO error the pins are left unchanged.
	 */
	public void completed(int pageNo, String json) {
			if(json != null){
				final HashMap<Pair<Double, Double>, MetaInfoForArticle> mArticles = new HashMap<Pair<Double, Double>, MetaInfoForArticle>();
				try {
					JSONObject jObj = new JSONObject(StreamUtils.copyInStringBuilder(new FileInputStream(json)));
					JSONArray jArray = jObj.getJSONArray("articles");
					int size = jArray.length();
					
					for(int index=0; index<size;index++){
						JSONObject currentObj = jArray.optJSONObject(index);
						JSONObject article = currentObj.getJSONObject("article");
						MetaInfoForArticle info = new MetaInfoForArticle();
						info.title = article.optString("name");
						info.lat = article.optDouble("lat");
						info.lng = article.optDouble("lng");
						Pair<Double, Double> mPair = new Pair<Double, Double>(info.lat, info.lng);
						// articles at the same position share one pin
						if(!mArticles.containsKey(mPair) ){
							if(info.obj == null){
								info.obj = new Vector<JSONObject>();
							}
							info.obj.add(article);
							mArticles.put(mPair, info);
						} else{
							mArticles.get(mPair).obj.add(article);
						}
						
						metaInfo.add(info);
					}
					
					// The overlay is updated on the UI thread, since this callback may run
					// elsewhere.
					runOnUiThread(new Runnable() {
						public void run() {
							NMainView mainview = mBase.getMainView();
							if(mainview != null){
								NOverlayView overview = mainview.getOverlayView();
								if(overview != null){
									overview.setArticlePin(mArticles);
									overview.invalidate();
								}
								mainview.refreshMap();
							}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
	}
	
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "requCode " + requestCode + " result Code " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	
	
	
	
	/**
	 * Equality requires the same coordinates by Double.compare, so NaN equals NaN and 0.0 differs
	 * from -0.0, plus equal non-null titles; two entries with null titles are never equal.
	 */
	public class MetaInfoForArticle implements Serializable{
		private static final long serialVersionUID = -1151934583249493615L;
		public double lat;
		public double lng;
		public Vector<JSONObject> obj;
		public String title;
		
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if(o instanceof MetaInfoForArticle){
				MetaInfoForArticle tmp = (MetaInfoForArticle) o;
				if(Double.compare(tmp.lat, lat) == 0 && Double.compare(tmp.lng, lng) == 0 && title != null && tmp.title != null && title.equals(tmp.title)){
					result = true;
				}
			}
			return result;
		}
		
	}

	private void removeArticleFromMap(){
		NMainView mainview = mBase.getMainView();
		if(mainview != null){
			NOverlayView overview = mainview.getOverlayView();
			if(overview != null){
				overview.removeArticle();
			}
		}
	}

	public void onClick(View v) {
		int id = v.getId();
		// The parent is assumed to be the hosting StoreActivity; every branch below uses it.
		StoreActivity storeActivity = (StoreActivity) getParent();
		switch(id){
	
		case R.id.backToMapButton:
			removeArticleFromMap();
			storeActivity.setResult(LibraryActivity.STORE_RESULT_BACKTOMAP);
			storeActivity.finish();
			break;
		case R.id.zoomup:
		case R.id.zoomdown:
		case R.id.locationButton:
			// Posted before the map handles the click and run after its 500 ms animation, so the
			// centre and radius are read after the zoom or relocation has been applied.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					addNewRequest(true, 0);
				}
			}, 600);
			NMainView mainview = mBase.getMainView();
			if(mainview != null){
				mainview.onClick(v);
			}

			break;
		case R.id.viewaslist:
			try {
				removeArticleFromMap();
				Intent currentIntent = getIntent();
				int mCategoryCode = currentIntent.getIntExtra("index_category_code", 0);
				int x = currentIntent.getIntExtra("index_type", 1);
				int index  = currentIntent.getIntExtra("tab_index_extra", -1);				
				Intent startLstIntent = new Intent(this, NearbyArticlesListActivity.class);
				startLstIntent.putExtra("centerX", centerX);
				startLstIntent.putExtra("centerY", centerY);
				startLstIntent.putExtra("radius", radius);
				startLstIntent.putExtra("tab_index_extra", index);
				startLstIntent.putExtra("tab_activity_id_extra", "NEARBY");
				startLstIntent.putExtra("index_category_code", mCategoryCode);
				startLstIntent.putExtra("index_type", x);
				// The list intent carries the last requested centre and radius, so the list can
				// show the same area, and the parent swaps it in for this map.
				storeActivity.replaceLastActivityIn(3, "NEARBY_MAP", "NEARBY", startLstIntent);
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
		
			
			break;
		case R.id.backToMyLibrary: 
			storeActivity.setResult(NewsStandActivity.RESULT_GO_TO_LIBRARY);
			storeActivity.finish();
			break;
		}
	}
    


}
