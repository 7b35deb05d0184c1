package it.brinotor.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.talbenor.widget.Baloon;
import it.brinotor.BrinotorApplication;
import it.brinotor.account.AccountConstants;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.NavItem;
import it.brinotor.common.NavLatLon;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.geoViews.BlinkingView;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.TrackPinView;
import it.brinotor.geoViews.UgcSight;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.map.singleapp.SingleAppMainView;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.photoManagement.PhotoActivity;
import it.brinotor.quickInfo.AddMarkerActivity;
import it.brinotor.quickInfo.QuickInfoActivity;
import it.brinotor.quickInfo.QuickInfoDetails;
import it.brinotor.quickInfo.ugc.ArticlesNetManager;
import it.brinotor.resources.R;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;

import java.io.File;
import java.util.List;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavigationData;
import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;

public class NOverlayView extends ViewGroup 
implements View.OnClickListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnTouchListener, NavGpsListener {

	
	private Rect tmpRect;
	private Route currentRoute;
	private Track track;
	private TrackItem activeTrack;
	private boolean isPlayback;
	public int itemId;
	public double offsetX;
	public double offsetY;
	private boolean invalidated;
	private UgcSight viewFinder;
	private UgcSight stillViewFinder;
	private View ugc_move;
	private Point movePoint;
	private LinearLayout routeInfoContainer;
	private Vector<GeoIconView> markers;
	private MapInfos mExtents;
	private CanvasView canvasView;
	private SharedPreferences mPreferences;

	private Button undo;
	public BlinkingView blinker;
	private Baloon baloon;
	
    SingleAppMainView mSingleAppMainView;

	private int distanceUnits;
	private View scaleLine;
	private View scaleText;
	
	View scaleSightsLine;
	
	private GpsIconView gps;
	public NavItem balNI;
	private TrackPinView trackPinView;
	private NOverlaySpeedMgr speedMgr;
	private NavigationData navData;

	
	public void setTrack(TrackItem track, boolean playBack){
		this.activeTrack = track;
		isPlayback = playBack;
		// Playback shows only the track pin, so all markers are cleared first.
		if(playBack) removeAllMarkers(); 
		if(track!=null){
			this.track = track.getTrack();
			if(playBack){
				// Both points start at zero and are filled in by getFirstAndLast; the pin is
				// placed on the first point.
				TrackPoint po1=new TrackPoint(0, 0, 0, 0L);
				TrackPoint po2 =new TrackPoint(0, 0, 0, 0L);
				this.track.getFirstAndLast(po1, po2);
				trackPinView.setXY(po1.getX(), po1.getY());
				// addView fails if the pin already has a parent, for example when playback is
				// started twice; the error is logged and the existing pin is reused.
				try{
					addView(trackPinView);
				}catch (Exception e) {
					e.printStackTrace();
				}
				setViewsInPosition();
				invalidate();
			}
		}else{
			this.track = null;
			
		}
		// The canvas redraws on every call, including when the track is cleared with null.
		canvasView.invalidate(); 
	}
	
	public void setTrack(TrackItem track){
		setTrack(track,false);
	}

	public void refreshMarkers(){
		Drawable prova;
		prova = getContext().getResources().getDrawable(R.drawable.icon_);
		// Bounds take the intrinsic height as width and the intrinsic width as height; only square
		// icons come out unchanged.
		prova.setBounds(0, 0, prova.getIntrinsicHeight()+0,prova.getIntrinsicWidth()+0 );
		String[] columns = {"_id","NAME","X","Y","EXTENDED_INFOS","TYPE","UUID"};
		removeAllMarkers();
		Uri myUri = Uri.parse("content://it.brinotor.singleAppEuropeHD.GeoItemsContentProvider");
		Cursor cur = null;
		try {
		cur = getContext().getContentResolver().query(myUri, columns, "TYPE=0 OR TYPE=1", null, null);
		if(cur!=null){
			if (cur.moveToFirst()) {
				do {
					GeoIcon ic = null;
					int type = cur.getInt(cur.getColumnIndex("TYPE"));
					if(type==1){
						ic = Utils.buildPhotoFromCursor(cur);
						//check if image is still in SD
						File photo = new File(((GeoPhoto)ic).getPhotoPath()+".jpg");
						if(!photo.exists()){
							// continue inside do/while jumps to the moveToNext() condition, so
							// skipped rows still advance the cursor.
							if(!Environment.getExternalStorageDirectory().canRead()) continue;
							Log.w("NOVERLAYVIEW", "NOverlayView Removing photomarker from db, id: "+ic.dbId);
							ic.removeFromDb(getContext());
							continue;
						}
					}else{
						ic = Utils.buildGeoIconFromCursor(cur);
					}
					if(ic!=null){
						GeoIconView itemProv = (GeoIconView) ic.createView(getContext());
						markers.add(itemProv);
						addView(itemProv);
						// Markers start with a placeholder box at the origin; setViewsInPosition()
						// at the end of refreshMarkers() lays them out at their real places.
						itemProv.layout(0, 0, prova.getIntrinsicHeight(),prova.getIntrinsicWidth() );
					}
					
				}while(cur.moveToNext());
			}
		}
		}finally{
			// The cursor is closed on every path, including when building an icon or view throws.
			if(cur!=null) cur.close();
		}
		addGPSView();
		if(!showGpsIcon(true)){
			hideGpsIcon();
		}
		// The GPS view joins the markers list even when hidden, so positioning code treats it like
		// any marker.
		markers.add(gps);
		invalidated = true;
		// The balloon is removed and re-added so it sits last among the children and draws above
		// the markers just added; if it is not yet a child, removeView has no effect.
		try{
			removeView(baloon);
			addView(baloon);
		}catch (Exception e) {
		}
		setViewsInPosition();
	}

	
	public void setRouteLayout(LinearLayout l){
		this.routeInfoContainer = l;
		if (routeInfoContainer != null) routeInfoContainer.setVisibility(GONE);
	}
	
	/**
	 * The info and console layouts are ignored; this overload only sets the route container.
	 */
	public void setRouteLayout(LinearLayout l, LinearLayout info,RelativeLayout routeInConsole){
		this.setRouteLayout(l);
	}
	
	
	/**
	 * A target index of 0 is reported the same way as no navigation data.
	 */
	public int getTargetIndex() {
		// a target index of 0 is reported as no target (-1)
		return navData == null ? -1 : navData.getTargetWPIndex() == 0 ? -1 : navData.getTargetWPIndex();
	}
	
	public NavItem getNavItem(){
		NavItem nav = null;
		 try{
			 nav = (NavItem) baloon.getTag();
		 }catch (Exception e) {
			}
		return nav;
	}
	
	/**
	 * Items are saved only when the balloon holds a NavItem; a null or non-NavItem tag returns
	 * quietly.
	 */
	public void addNavItemToFav(){
		NavItem nav;
		 try{
			 nav = (NavItem) baloon.getTag();
			 if(nav==null) return;
		 }catch (Exception e) {
			return;
			}
		 // getContext() must be an Activity here, or the cast throws.
		 nav.commitOnDb((Activity) getContext());
	}
	
	public void setNavItem(NavItem item){
		if(baloon!=null){
			balNI = item;
			baloon.setTag(item);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		if (v.getId() != R.id.route_edit_console_container) {
			if(v.getId()==R.id.routeUndoButton){
				Vector<WayPointView> rout = currentRoute.getPointViews(getContext());
				// Removing the last remaining waypoint also hides the undo button and the route
				// info.
				if(rout.size()==1){
					if(undo!=null)undo.setVisibility(INVISIBLE);
					if(routeInfoContainer != null) routeInfoContainer.setVisibility(GONE);
				}
				if(rout.size()>0){
					// The last point view is removed from the layout before the route drops it,
					// while the view can still be found in the route's list.
					removeView(rout.elementAt(rout.size()-1));
					currentRoute.removeLastPoint();
					recalculate();
					setViewsInPosition();
			    	invalidate();
			    	requestLayout();
				}
			}
			
			if(v.getId()==R.id.baloon_button || v.getId() == R.id.baloon_img){
				
				
				// Balloon type 1 opens map quick info at the anchor; types 0 and 10 open the item
				// behind the balloon; other types just close the balloon.
				int baloonType = baloon.baloonType;
				if(baloonType == 1){
					doGCQuickInfo(baloon.getAnchorX() ,baloon.getAnchorY());
				} else if(baloonType == 0 || baloonType == 10){

					Activity owner = (Activity) getContext();
					
					if (balNI !=null){
						

						NavItem nav = balNI;
						Vector<String> mUrls = nav.getUrls();
						
						final boolean hasUrls = !nav.getUrls().isEmpty();

						String url = "";
						if(hasUrls){
							url = nav.getUrls().elementAt(0);
						}
						for(String s: mUrls) {
							Log.i("NOVERLAYVIEW", "POI url: "+s);
						}
						if(!hasUrls){

							String alertTitle = getResources().getString(R.string.error);
							String alertText = getResources().getString(R.string.alert_unable_retrieve_info);
							int categoryId = nav.getCategoryId();
							// For categories 256, 257 and 264 with no URLs the balloon closes
							// quietly instead of showing an error.
							if(categoryId==264 || categoryId==257 || categoryId==256 ){
								hideBaloon();
								return;
							}

							AlertDialog ad =Utils.buildErrorForMessage(getContext(), alertTitle, alertText);
							ad.setButton(DialogInterface.BUTTON_POSITIVE,getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									ad.dismiss();
								}
							});
							ad.show();
							return;

						}

					// Category 260 opens currents and 259 opens tides; both get the first URL and
					// the current scale text.
					if (nav.getCategoryId() == 260)
					{
						Intent i1 = new Intent(owner, CurrentActivity.class);

						Bundle qiBundle = new Bundle();
						qiBundle.putInt("X", nav.getX());
						qiBundle.putInt("Y", nav.getY());
						qiBundle.putString("scale", ((TextView)scaleText).getText().toString());

						qiBundle.putString("CurrentURL", url);
						i1.putExtras(qiBundle);
						owner.startActivity(i1);
					}
					else if (nav.getCategoryId() == 259)
					{
						Intent i1 = new Intent(owner, TideActivity.class);

						Bundle qiBundle = new Bundle();
						qiBundle.putInt("X", nav.getX());
						qiBundle.putInt("Y", nav.getY());
						qiBundle.putString("scale", ((TextView)scaleText).getText().toString());
						qiBundle.putString("TideURL", url);
						i1.putExtras(qiBundle);
						owner.startActivity(i1);
					}
					else
					{
						Intent i1 = new Intent(getContext(), QuickInfoDetails.class);
						Bundle qiBundle = new Bundle();
						// Detailed info is fetched synchronously for each URL, in order, before
						// the details screen opens, so the UI thread waits for every lookup.
						String[] detInfos = new String[nav.getUrls().size()];
						for (int x=0; x < detInfos.length; x++)
						{					
							SharedPreferences mPreferences = getContext().getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", 0);
							boolean ugcOn = mPreferences.getBoolean("UGC_ON",true);
							detInfos[x] = BrinotorApplication.getAppConfig().getNavManager().syncGetDetailedInfoForUrl(nav.getUrls().elementAt(x), nav.getName(), nav.geoPoint.x, nav.geoPoint.y,ugcOn);
						}
						qiBundle.putString("url", url);
						qiBundle.putStringArray("detInfos", detInfos);
						qiBundle.putInt("Position", -1);
						qiBundle.putInt("x", nav.getX());
						qiBundle.putInt("y", nav.getY());
						qiBundle.putString("category", nav.getCategory());
						qiBundle.putInt("categoryId",nav.getCategoryId());
						qiBundle.putInt("subtype", nav.getSubType());
						qiBundle.putString("scale", ((TextView)scaleText).getText().toString());
						
						Bitmap icon = nav.fetchAndGetBitmap();
						if (icon != null) {
							QuickInfoDetails.setIconBitmap(icon);
						}
						else {
							QuickInfoDetails.setIconBitmap(null);
						}
						
						if (nav.getIconId() > 0){
							
							qiBundle.putInt("iconId", nav.getIconId());
						}
						else{
						qiBundle.putInt("iconId", R.drawable.nil_icon);
						}
						qiBundle.putString("name", nav.getName());
						qiBundle.putInt("dbId",  nav.dbId);

						i1.putExtras(qiBundle);
						owner.startActivityForResult(i1, 3);
					}
					}else{
						// With no balloon item, the item is loaded by itemId; only exact GeoIcon
						// or GeoPhoto classes match, so subclasses open nothing.
						GeoItems i1 = Utils.buildGenericItemFromId(getContext(), itemId);
						if(i1!=null && i1.getClass().equals(GeoIcon.class)){
							Intent inte = new Intent(getContext(), AddMarkerActivity.class);

							Log.i("NOVERLAYVIEW", "MARKER INFO");
							Bundle qiBundle = new Bundle();
							qiBundle.putInt("dbId", itemId);
							qiBundle.putInt("XCoord", i1.getX());
							qiBundle.putInt("YCoord", i1.getY());
							inte.putExtras(qiBundle);
							owner.startActivityForResult(inte,1);
						}
						
						if(i1!=null && i1.getClass().equals(GeoPhoto.class)){
							Intent inte = new Intent(getContext(), PhotoActivity.class);

							Bundle qiBundle = new Bundle();
							GeoPhoto photo = (GeoPhoto)i1;
							qiBundle.putInt("dbId", i1.dbId);
							qiBundle.putInt("XCoord", i1.getX());
							qiBundle.putInt("YCoord", i1.getY());
							qiBundle.putDouble("altitude", i1.getAltitude());
							qiBundle.putString("path", photo.getPhotoPath());
							qiBundle.putString("Name", photo.getName());
							qiBundle.putString("descr", photo.getDescr());

							boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
							qiBundle.putString("Date",photo.getDate(is24HourFormat));
							inte.putExtras(qiBundle);
							owner.startActivityForResult(inte,4);
						}
					}
					// The tag is set back before balNI is cleared, so getNavItem() still returns
					// the item after the screen opens.
					baloon.setTag(balNI);
					balNI = null;
				}
				hideBaloon();
			}
		}
	}
	
	private void doGCQuickInfo(int x, int y)
	{
		Point xyPoint = new Point(x, y);
		Point mmPoint = new Point();
		mExtents.xyToMM(xyPoint, mmPoint);

		// The search radius is 40 pixels in map units: for example an extent 8000 units wide with
		// maxSide 800 gives 8000/800*40 = 400.
		int radius=(int)((float)(mExtents.getEast() - mExtents.getWest())/mExtents.maxSide * 40F);
		doGCQuickInfoWithCoords(mExtents, xyPoint, x, y, radius);
	}
	
	public void doGCQuickInfoWithCoords(final MapInfos extents, final Point xyPoint, final int latX, final int latY, final int radius){

		String info = BrinotorApplication.getAppConfig().getNavManager().syncQuickInfo(extents, latX, latY, radius);
		List<ArticleInfo> articlesId = ArticlesNetManager.getArticlesIdNear(latX, latY, radius);
		Activity owner = (Activity) getContext();
		
		Bundle qiBundle = new Bundle();
        
        Log.i("NOVERLAYVIEW", "INFO" +info);
        // Tide and current replies open their own screens; any other reply goes to the general
        // quick info screen.
        if (info.startsWith("@TIDE@"))
		{
			try
			{
				// payload between the second '@' and '|': url:::x:::y
				int start = info.indexOf('@', 1) + 1;
				// If the '|' is missing, end is -1 and substring throws; the catch logs the error
				// and no screen opens.
				int end = info.indexOf('|', start);
				
				String[] data = info.substring(start, end).split(":::");
				if ((data != null) && (data.length > 2))
				{
			    	qiBundle.putString("TideURL", data[0]);
			    	// Coordinates come as decimal text and are truncated to int, so "12.9" becomes
			    	// 12.
			    	qiBundle.putInt("X", (int)Double.parseDouble(data[1]));
			    	qiBundle.putInt("Y", (int)Double.parseDouble(data[2]));
			    	Intent myIntent = new Intent(getContext(), TideActivity.class);
			    	myIntent.putExtras(qiBundle);
					if (owner != null) owner.startActivity(myIntent);
		        }
		        else
		        {
		        	Log.e("NOVERLAYVIEW", "Error while parsing:"+info);
		        }
			}
			catch (Exception e)
			{
				Log.e("NOVERLAYVIEW", "Exception while parsing:"+info, e);
			}
		}
		else if (info.startsWith("@CURRENT@"))
		{
			try
			{
				int start = info.indexOf('@', 1) + 1;
				int end = info.indexOf('|', start);
				
				String[] data = info.substring(start, end).split(":::");
				if ((data != null) && (data.length > 2))
				{
					qiBundle.putString("CurrentURL", data[0]);
			    	qiBundle.putInt("X", (int)Double.parseDouble(data[1]));
			    	qiBundle.putInt("Y", (int)Double.parseDouble(data[2]));
			    	Intent myIntent = new Intent(getContext(), CurrentActivity.class);
			    	myIntent.putExtras(qiBundle);
					if (owner != null) owner.startActivity(myIntent);
		        }
		        else
		        {
		        	Log.e("NOVERLAYVIEW", "Error while parsing:"+info);
		        }
			}
			catch (Exception e)
			{
				Log.e("NOVERLAYVIEW", "Exception while parsing:"+info, e);
			}
		}
		else
		{
	        qiBundle.putString("QuickInfo", info);
			qiBundle.putString("OverInfo", doQuickInfo(xyPoint.x, xyPoint.y));
	        qiBundle.putInt("XCoord", latX);
	        qiBundle.putInt("YCoord", latY);
	        
	        // A NavLatLon tag is used once: it is cleared after being copied into the bundle.
	        if (baloon.getTag() != null && baloon.getTag() instanceof NavLatLon){
				NavLatLon latlon = (NavLatLon) baloon.getTag();
				baloon.setTag(null);
				qiBundle.putString("location", latlon.toString());
			}
			qiBundle.putString("scale", ((TextView)scaleText).getText().toString());
	        qiBundle.putSerializable("articles",articlesId.toArray());
	        
	        Intent myIntent = new Intent(getContext(), QuickInfoActivity.class);
	        myIntent.putExtras(qiBundle);
	        if (owner != null) owner.startActivityForResult(myIntent, 1);
		}
		
	}

	public void setDistanceUnits(int distanceUnits) {
		this.distanceUnits = distanceUnits;
		
		setDistanceForPins();
		updateScaleLine();
	}

	public void setScaleLine(View scaleLine){
		this.scaleLine = scaleLine;
	}
	public void setScaleText(View scaleText){
		this.scaleText = scaleText;
	}

	public String getScaleTextValue(){
		return ((TextView)scaleText).getText().toString();
	}
	
	public NavGeoPoint getLowerLeftCorner() {
		return mSingleAppMainView.getLowerLeftCorner();
	}
	
	public NavGeoPoint getUpperRightCorner() {
		return mSingleAppMainView.getUpperRightCorner();
	}

	
	public void setSightScaleText(View sightsText) {
		this.scaleSightsLine = sightsText;
	}
	
	
	public boolean isTracking(){
		return activeTrack == null ? false : activeTrack.editing;
	}

	public void updateRoutes(){
	}

	@Deprecated
	public void setSpeedLabel(LinearLayout speedText, boolean showSpeed) {
		this.speedMgr.setSpeedLabel(speedText, showSpeed);
		
	}
	
	

	public Point applyUgcMove(){
		return applyUgcMove(viewFinder.item.getX(),viewFinder.item.getY());
	}
	
	public Point applyUgcMove(int x, int y){
        // Moving UGC requires a logged-in user; otherwise null is returned and nothing is moved.
        if(AccountConstants.getUsername() == null){
			return null;
		}else{

	       // The same Point instance is reused and returned, so callers see later changes unless
	       // they copy it.
	       movePoint.set(x, y);
	       return movePoint;
		}
	}
	
	private void setBlinkerInPosition() {
		// invalidated is forced true only while the blinker bounds are computed, then restored.
		boolean tmpInv = invalidated; 
		invalidated = true;
		Rect tmp = getBoundsForView(blinker,tmpRect);
		blinker.layout(tmp.left+(int)offsetX, tmp.top+(int)offsetY, tmp.right+(int)offsetX, tmp.bottom+(int)offsetY);
		blinker.invalidate();
		invalidated = tmpInv;
	}
	
	public void disableUGC(){
		// The other UGC views are hidden only when the view finder is visible, so the three are
		// expected to show and hide together.
		if(viewFinder.getVisibility()==View.VISIBLE ){
			viewFinder.setVisibility(View.GONE);
			stillViewFinder.setVisibility(View.GONE);
			ugc_move.setVisibility(View.GONE);
		}
	}
	
	public Point[] getPointsMM(){
		return mSingleAppMainView.getPointsMM();
	}
	
	public boolean isGoing(){
		boolean ret = false;
		// A view with no animation, or one that has ended, counts as not moving.
		if(	getAnimation() == null || getAnimation().hasEnded()){
			ret = false;
		}else{
			ret = true;
		}
		return ret;
	}
	
}
