package it.brinotor.map;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import com.talbenor.widget.Baloon;
import com.talbenor.widget.BaloonBase;
import com.talbenor.widget.LateralBaloon;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.LiftPinView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.TrackPinView;
import it.brinotor.geoViews.UgcSight;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.map.singleapp.SingleAppMainView;
import it.brinotor.resources.R;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navtrack.Point3D;
import galberio.navtrack.Track;

public class NOverlayView extends ViewGroup implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, NavGpsListener {

	private Vector<GeoIconView> markers;
	private int wp_width, wp_height;
	private Vector<WayPointView> waypoints;
	private Vector<Vector<NavGeoPoint>> routePoints;
	private boolean animateCanvas;
	private View scaleLine;
	View scaleSightsLine;
	private View scaleText;
	private Route currentRoute;
	public float angle;
	private Track track;
	private boolean inSightEnabled;
	private int distanceUnits;
	private Vector<Vector<Point3D>> liftPoints;
	Point pinPoint;
	private UgcSight stillViewFinder;
	private UgcSight viewFinder;
	private boolean skiIsShowing;
	private boolean isArticleShown;
	private boolean isPlayback;
	private boolean compassActivated;
	private boolean isTidePinEnabled;
	private boolean isCurrentPinEnabled;
	private TrackItem activeTrack;
	SingleAppMainView mSingleAppMainView;
	private LiftAnimator liftAnimator;
	private GpsIconView gps;
	private NumberFormat nf;
	public double offsetX;
	public double offsetY;
	private CanvasView canvasView;
	public PinView pin1;
	public PinView pin2;
	public LiftPinView liftPinStart;
	public LiftPinView liftPinEnd;
	private TrackPinView trackPinView;
	private LateralBaloon baloonRoute;
	private LiftPinView route1;
	private LiftPinView route2;
	private Baloon baloon;
	private BaloonBase baloonDistance;
	private BaloonBase baloonWayPoint;

	/**
	 * Defines the size of the baloons (recalculation of the width)
	 */
	@Override
	protected void onLayout(boolean arg0, int l, int t, int r, int b) {
		// Balloons are laid out only when the layout changed. The steps that recalculate and
		// reposition everything else run on every pass.
		if (arg0) {
			baloonDistance.layout(l, t, r, b);
			baloonWayPoint.layout(l, t, r, b);
			baloon.layout(l, t, r, b);
			baloonRoute.layout(l, t, r, b);

			if (liftPinStart != null) {
				BaloonBase bb = liftPinStart.getBaloon();
				if (bb != null) {
					bb.layout(l, t, r, b);
				}
			}
			if (liftPinEnd != null) {
				BaloonBase bb = liftPinEnd.getBaloon();
				if (bb != null) {
					bb.layout(l, t, r, b);
				}
			}
			if (route1 != null) {
				BaloonBase bb = route1.getBaloon();
				if (bb != null) {
					bb.layout(l, t, r, b);
				}
			}
			if (route2 != null) {
				BaloonBase bb = route2.getBaloon();
				if (bb != null) {
					bb.layout(l, t, r, b);
				}
			}
		}
		Log.i("NOVERLAYVIEW", "NOverlay onLay");
		// recalculate must run before setViewsInPosition. It sets invalidated and refreshes the
		// origin, which getBoundsForView reads.
		recalculate();
		setViewsInPosition();
		canvasView.layout(l, t, r, b);
		mSingleAppMainView.layout(l, t, r, b);
		// Division binds before subtraction, so this is r - (l/12) and not (r - l)/12. With l = 0
		// the result is the full right edge.
		wp_width = r - l/12;
		wp_height = b - t/12;
		// Both sizes are clamped to the smaller one so the area is square.
		if(wp_width < wp_height) {
			wp_height = wp_width;
		} else {
			wp_width = wp_height;
		}
	}

	private void recalculate() {
		// scaleFactor is mapSize/maxSide. The origin is then shifted so that a maxSide square of
		// map is centred on this view. For example, with maxSide 1000, width 800, scaleFactor 1
		// and metersPerPixel 2, originX becomes west + 2*200/2 = west + 200.
		scaleFactor = (double)mExtents.mapSize/mExtents.maxSide;
		// The cast to int truncates the half-margin before it is added to west, or subtracted from
		// north on the next line.
		mExtents.originX = mExtents.getWest() + (int)((mExtents.metersPerPixel*(((double)mExtents.maxSide - getWidth())*scaleFactor))/2);
		mExtents.originY = mExtents.getNorth() - (int)((mExtents.metersPerPixel*(((double)mExtents.maxSide - getHeight())*scaleFactor))/2);
		invalidated = true;
		
	}

	/**
	 * Quick info. The result will be a string of xx|xx|xx where xx is the dbid of the object, terminated by -1.
	 * If x and y are both != 0 they set the touch point, otherwise the center of the view is used.
	 */
	public String doQuickInfo(int xi, int yi) {
		String res = "";
		int na1;
		int na2;
		Point touch;
		// A touch on the x = 0 or y = 0 axis is treated as no touch and falls back to the view
		// centre.
		if (xi != 0 && yi != 0)
			touch = new Point(xi, yi);
		else
			touch = new Point(getWidth()/2, getHeight()/2);
		// For every object with touch area.
		for (int i = 0; i < markers.size(); i++) {
			GeoIconView element = markers.elementAt(i);
			element.getHitRect(tmpRect);
			if (tmpRect.contains(touch.x, touch.y) && element.item.dbId > 0)
				res += element.item.dbId + "|";
		}
		// For active tracks
		boolean found = false;
        if (activeTrack != null && activeTrack.getTrack().getPointCount() > 1) 
        {
        	try
			{
	        	Vector<Vector <Vector <Point3D> > > OpenLimits = new Vector<Vector<Vector<Point3D>>>();
	            // Only the visible extent is sampled. The touch test is done in screen pixels
	            // after MMToXy.
	            track.getPointsInsideRect(new Point3D(mExtents.getWest(), mExtents.getSouth(), 0), new Point3D(mExtents.getEast(), mExtents.getNorth(), 0), 10L, OpenLimits);
	            // Check whether the touch point lies near a segment of the track.
	            for (Iterator<Vector<Vector<Point3D>>> iterator = OpenLimits.iterator(); iterator.hasNext();) 
	            {
					Vector<Vector<Point3D>> pVectVectPoint3D = (Vector<Vector<Point3D>>) iterator.next();
					for (Iterator<Vector<Point3D>> iterator2 = pVectVectPoint3D.iterator(); iterator2.hasNext();) 
					{
						Vector<Point3D> pVectPoint3D = (Vector<Point3D>) iterator2.next();
						int nPntNum = pVectPoint3D.size();
	                	if (nPntNum >= 2)
	    				{
	    					Point3D pCP = pVectPoint3D.get(0);
	    					Point gp = new Point();
	    					mExtents.MMToXy(pCP, gp);
	    					int oldx = gp.x;
	    					int oldy = gp.y; 
	
	    					for (int k=1; k < nPntNum; k++) 
	    					{
	    						pCP = pVectPoint3D.get(k);
	                           	mExtents.MMToXy(pCP, gp);
	                           	// Once found is true it stays true for the remaining points of
	                           	// this polyline, and the loop below then breaks out of the
	                           	// polyline loop. Only the segment being tested can set it.
	                           	if (found || Utils.isPointNearSegment(touch, new Point(oldx,oldy), gp))
	
	                           		found = true;
	                           	else
	                           		found = false;
	                           	oldx = gp.x;
	                           	oldy = gp.y;
	    					}
	                    }
	                    if (found)
	                    	break;
					}
				}
	            // An active track with no positive dbId is reported as -2.
	            if (found) {
	            	if (activeTrack.dbId > 0)
	            		res += activeTrack.dbId + "|";
	            	else
	            		res += "-2|";
	            }
			}
			catch (ArrayStoreException eAS)
			{
				Log.e("NOVERLAYVIEW","Caught ArrayStoreException");
			}
        }

		if (currentRoute != null) {
			found = false;
			Point tmpA = new Point();
			Point tmpB = new Point();
			
			// Consecutive waypoints form the route segments. With fewer than two waypoints nothing
			// is tested.
			for (int i = 0; i < waypoints.size() - 1; i++) {
				WayPointView wp1 = waypoints.elementAt(i);
				WayPointView wp2 = waypoints.elementAt(i + 1);
				// Both bounds are written into tmpRect. The centre of wp1 is read into na1 and na2
				// before wp2 overwrites the rectangle.
				Rect wp1R = getBoundsForView(wp1, tmpRect);
				na1 = wp1R.left + (wp1.getWidth()/2);
				na2 = wp1R.top+ (wp1.getHeight()/2);
				Rect wp2R = getBoundsForView(wp2, tmpRect);
				int nb1 = wp2R.left + (wp2.getWidth()/2);
				int nb2 = wp2R.top + (wp2.getHeight()/2);
				tmpA.x = na1;
				tmpA.y = na2;
				tmpB.x = nb1;
				tmpB.y = nb2;
				found = Utils.isPointNearSegment(touch, tmpA, tmpB);
				if (found) break;
			}
			if (found)
			{
				res += currentRoute.dbId + "|";
			}
		}
		
        
        // The result always ends in "-1", so with no hit it is just "-1".
        return( res +"-1" );
	}
	
	/**
	 * Check if the touch point is into a route. 
	 * @param touch the touch point on the screen
	 * @return A NavGeoPoint with the coordinate of the nearest point on the route or null if no route was found.
	 */
	private NavGeoPoint checkIfRouteIntersectPoint(Point touch) 
	{
		NavGeoPoint intersect = null;
		Point gp = new Point();
		if ( routePoints != null ){
			for (int i = 0; i < routePoints.size(); i++) {
				Vector<NavGeoPoint> seg = routePoints.elementAt(i);
				if (seg.size() >= 2)
				{
					NavGeoPoint pCP = seg.get(0);
					canvasView.updatevalue(pCP.getX(), pCP.getY(), gp);
					int oldx = gp.x;
					int oldy = gp.y;

					for (int k=1; k < seg.size(); k++) 
					{
						pCP = (NavGeoPoint) seg.get(k);
						canvasView.updatevalue(pCP.getX(), pCP.getY(), gp);
						int xx1 = oldx;
						int yy1 = oldy;
						int xx2 = gp.x;
						int yy2 = gp.y;
						boolean found = Utils.isPointNearSegment(touch, new Point(xx1,yy1), new Point(xx2,yy2));
						if (found)
						{
							// We found it. We must get the nearest point on the line.
							int idx = k-1;
							// Setting both loop indexes past their ends stops both loops after the
							// first segment that matches.
							i = routePoints.size(); // End external loop.
							k = seg.size(); // End  internal loop.
							intersect = new NavGeoPoint(pCP.getX(), pCP.getY());
							NavGeoPoint pA = (NavGeoPoint) seg.firstElement();
							// If idx is 0 the last point is used, otherwise the point at idx.
							NavGeoPoint pB = (idx<=0)?(NavGeoPoint)seg.lastElement():(NavGeoPoint)seg.elementAt(idx);
							Point off = nearestPointOnLine(pA, pB, touch, true);
							// Now convert in point in MM
							Point dst = new Point();
							// The nearest point is converted from screen to map units before it is
							// stored in the result.
							mExtents.xyToMM(off, dst);
							intersect.setCoords(dst.x, dst.y);
						}
					}
				}
			}
		}		
		return intersect;
	}
	
	private Rect tmpRect;

	public void hideBaloon() {
		// Clearing liftPoints and cancelling the animator stop any lift animation that is tied to
		// this balloon.
		liftPoints = null;
		liftAnimator.cancel();
		baloon.setVisibility(INVISIBLE);
		// The tag is cleared so the balloon keeps no association with its last item.
		baloon.setTag(null);
	}

	public void hideBaloonDistance() {
		baloonDistance.setVisibility(INVISIBLE);
	}

	public boolean isDistanceVisible() {
		return baloonDistance.getVisibility() == VISIBLE;
	}

	public boolean isBallonVisible() {
		return baloon != null && baloon.getVisibility() == VISIBLE;
	}

	public void setViewsInPosition() {
		if(waypoints != null) {
		for(int i = 0; i < waypoints.size(); i++) {
			if (waypoints.elementAt(i).getParent() != this) {
				addView(waypoints.elementAt(i));
			}
			Rect tmp = getBoundsForView(waypoints.elementAt(i), tmpRect);
			waypoints.elementAt(i).layout( tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY );
			waypoints.elementAt(i).invalidate();
			}
		}
		if(markers != null) {
			for (int i = 0; i < markers.size(); i++) {
				Rect tmp = getBoundsForView(markers.elementAt(i), tmpRect);
				
				markers.elementAt(i).layout( tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY );
				markers.elementAt(i).invalidate();
			}
		}
		Rect tmp = getBoundsForView(pin1, tmpRect);
		pin1.layout( tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY );
		pin1.invalidate();
		tmp = getBoundsForView(pin2, tmpRect);
		pin2.layout( tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY );
		pin2.invalidate();
		tmp = getBoundsForView(route1, tmpRect);
		route1.layout( tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY );
		route1.invalidate();
		tmp = getBoundsForView(route2, tmpRect);
		route2.layout( tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY );
		route2.invalidate();
		// Re-position the baloon distance if it is drawn
		setPinInPosition(baloonDistance, pinPoint, pin1.getHeight()/2);
		// Re-position the view finder if it is drawn
		tmp = getBoundsForView(viewFinder, tmpRect);
		viewFinder.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		viewFinder.invalidate();
		// Re-position the still view finder if it is drawn
		tmp = getBoundsForView(stillViewFinder, tmpRect);
		stillViewFinder.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		// First pin for lift
		tmp = getBoundsForView(liftPinStart, tmpRect);
		liftPinStart.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		if (liftPinStart != null && liftPinStart.getVisibility() == VISIBLE)
		{
			// Setting invalidated here makes setPinInPosition compute the balloon position from
			// the geographic point rather than the current layout. The saved flag is restored
			// afterwards so the later steps of this method see the state they would otherwise have
			// had.
			boolean inv = invalidated;
			invalidated = true;
			BaloonBase endBaloon = liftPinStart.getBaloon();
			setPinInPosition(endBaloon, liftPinStart.getPoint(), liftPinStart.getHeight()/2);
			
			invalidated = inv;
		}
		// Second pin for lift
		tmp = getBoundsForView(liftPinEnd, tmpRect);
		liftPinEnd.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		if (liftPinEnd != null && liftPinEnd.getVisibility() == VISIBLE)
		{
			boolean inv = invalidated;
			invalidated = true;
			BaloonBase endBaloon = liftPinEnd.getBaloon();
			setPinInPosition(endBaloon, liftPinEnd.getPoint(), liftPinEnd.getHeight()/2);
			
			invalidated = inv;
		}
		if (isPlayback) {
			tmp = getBoundsForView(trackPinView, tmpRect);
			trackPinView.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		}
		if (baloonRoute != null && baloonRoute.getVisibility() == VISIBLE)
		{
			boolean inv = invalidated;
			invalidated = true;
			Point pos = (Point) baloonRoute.getTag();
			setPinInPosition(baloonRoute, pos, 0);
			invalidated = inv;
		}
		stillViewFinder.invalidate();
		canvasView.invalidate();
		// Offsets and the invalidated flag are only cleared after every view has been placed. Each
		// getBoundsForView and layout call above reads them, so clearing earlier would leave some
		// views unshifted or at stale bounds.
		offsetX = 0;
		offsetY = 0;
		invalidated = false;
		if(nf == null)nf = NumberFormat.getInstance();
		if (isTidePinEnabled || isCurrentPinEnabled)
		{
			setTideAndCurrentPinsInPosition();
		}
		if (isArticleShown || skiIsShowing)
		{
			setArticlePinsInPosition();
		}
		if(isBallonVisible())
		{
			setBaloonInPosition();
		}
		updateScaleLine();
		animateCanvas = false;
		gps.bringToFront();
	}
	public void updateScaleLine() {
		if(scaleLine != null) {
			float scale = getContext().getResources().getDisplayMetrics().density;			
			int scaleLineW = (int)(64*scale);
			// Despite the names, this is the midpoint of east and west, since east + (west -
			// east)/2 equals (west + east)/2; the same holds for north and south on the next line.
			int centerX = mExtents.getEast() + (mExtents.getWest() - mExtents.getEast())/2;
			int centerY = mExtents.getSouth() + (mExtents.getNorth() - mExtents.getSouth())/2;
			float mapFactor = (float)mExtents.maxSide / mExtents.mapSize;
			double centerScale = ((scaleLineW/2*mExtents.metersPerPixel)/mapFactor);
			TextView distance = (TextView)scaleText;
			
			int x1 = (int)(centerX - centerScale);
			int x2 = (int)(centerX + centerScale);
			// The wrap constants are half and whole of 40076600, so an end pushed past +/-20038300
			// is folded back by one full span. Example: 20040000 becomes 20040000 - 40076600 =
			// -20036600.
			if(x1 < -20038300) x1 += 40076600;
			if(x1 > 20038300) x1 -= 40076600;
			if(x2 < -20038300) x2 += 40076600;
			if(x2 > 20038300) x2 -= 40076600;
			String di = Utils.getDistance( distanceUnits, x1, centerY, x2, centerY);
			if(!inSightEnabled) {
				distance.setText(di);
				distance.invalidate();
			}
			if(scaleSightsLine != null)
			{
				// Reset the text before setting the new value.
				TextView scaleSightsLineTv = (TextView)scaleSightsLine;
				// The text is cleared first so the new value is set even when it equals the old
				// one.
				scaleSightsLineTv.setText("");
				scaleSightsLineTv.setText(di);
				scaleSightsLineTv.invalidate();

			}
		}

	}
	public void showBaloon() {
		baloon.setVisibility(VISIBLE); 
	}

	/**
	 * Returns the screen bounds of the view, recomputed from its geographic point when the layout is invalidated
	 * and rotated around the view center by the current angle.
	 */
	private Rect getBoundsForView(GeoItemView b, Rect out) {
		// When invalidated is false, the view's current layout rectangle is returned unchanged.
		// Callers then add offsetX and offsetY, which turns this into a plain scroll shift.
		if (!invalidated) {
			out.set(b.getLeft(), b.getTop(), b.getRight(), b.getBottom());
		} else {
			Point geoPoint = b.getPoint();
			// Map units are converted to pixels by dividing by metersPerPixel and then by
			// scaleFactor. Screen y grows downward, so the y difference is taken as originY minus
			// the point's y.
			int newLeft = (int)((geoPoint.x - mExtents.originX)/mExtents.metersPerPixel/scaleFactor);
			int newTop = (int)((mExtents.originY - geoPoint.y)/mExtents.metersPerPixel/scaleFactor);
			newLeft -= b.getSuggestedMinimumWidth()/2;
			int newRight = newLeft + b.getSuggestedMinimumWidth();
			newTop -= b.getSuggestedMinimumHeight()/2;
			int newBottom = newTop + b.getSuggestedMinimumHeight();
			out.set(newLeft, newTop, newRight, newBottom);
			// The view centre is rotated about the centre of this view while the half sizes are
			// kept, so the view itself is moved but not turned. The rotation is x' = cos*dx -
			// sin*dy and y' = sin*dx + cos*dy.
			if (angle != 0) {
				float angle2 = (float)Math.toRadians(angle);
				int anglecenterX = out.left + (out.right - out.left)/2;
				int anglecenterY = out.top + (out.bottom - out.top)/2;
				int centerTX = getWidth()/2;
				int centerTY = getHeight()/2;
				int newCenterX = (int)(FloatMath.cos(angle2)*(anglecenterX - centerTX) - FloatMath.sin(angle2)*(anglecenterY - centerTY) + centerTX);
				int newCenterY = (int)(FloatMath.sin(angle2)*(anglecenterX - centerTX) + FloatMath.cos(angle2)*(anglecenterY - centerTY) + centerTY);
				int halfSideX = (out.right - out.left)/2;
				int halfSideY = (out.bottom - out.top)/2;
				Log.i("NOVERLAYVIEW", " newCenterX " + newCenterX + " newCenterY " + newCenterY);
				out.set(newCenterX - halfSideX, newCenterY - halfSideY, newCenterX + halfSideX, newCenterY + halfSideY);
			}
		}
		return out;
	}

	public void toggleGpsIcon(boolean compass) {
		compassActivated = compass;
		if (compass) {
			gps.setIconId(R.drawable.compass);
			gps.setBearing(0);
		} else {
			gps.setIconId(R.drawable.gps);
		}
	}

	private void doAnimation() {
		Log.i("NOVERLAYVIEW", "OVERLAY ANIMATION");
		if(waypoints != null) {
			for(int i1 = 0; i1 < waypoints.size(); i1++) {
				Rect tmp = getBoundsForView(waypoints.elementAt(i1), tmpRect);
				TranslateAnimation tr = new TranslateAnimation(0, tmp.left - waypoints.elementAt(i1).getLeft(), 0, tmp.top - waypoints.elementAt(i1).getTop());
				tr.setDuration(500);
				waypoints.elementAt(i1).startAnimation(tr);
			}
		}
		for (int i1 = 0; i1 < markers.size(); i1++) {
			// The marker is skipped only when it is the gps icon and that icon is invisible.
			if(gps.getVisibility() != INVISIBLE || !markers.elementAt(i1).equals(gps)) {
				Rect tmp = getBoundsForView(markers.elementAt(i1), tmpRect);
				TranslateAnimation tr = new TranslateAnimation(0, tmp.left - markers.elementAt(i1).getLeft(), 0, tmp.top - markers.elementAt(i1).getTop());
				tr.setDuration(500);
				markers.elementAt(i1).startAnimation(tr);
			}
		}
		if(pin1.getVisibility() == VISIBLE) {
			Rect tmp = getBoundsForView(pin1, tmpRect);
			TranslateAnimation tr = new TranslateAnimation(0, tmp.left - pin1.getLeft(), 0, tmp.top - pin1.getTop());
			tr.setDuration(500);
			pin1.startAnimation(tr);

			tmp = getBoundsForView(pin2, tmpRect);
			TranslateAnimation tr1 = new TranslateAnimation(0, tmp.left - pin2.getLeft(), 0, tmp.top - pin2.getTop());
			tr1.setDuration(500);
			pin2.startAnimation(tr1);
		}
		if (viewFinder.getVisibility() == VISIBLE) {
			Rect tmp = getBoundsForView(viewFinder, tmpRect);
			TranslateAnimation tr = new TranslateAnimation(0, tmp.left - viewFinder.getLeft(), 0, tmp.top - viewFinder.getTop());
			tr.setDuration(500);
			viewFinder.startAnimation(tr);

			tmp = getBoundsForView(stillViewFinder, tmpRect);
			TranslateAnimation tr1 = new TranslateAnimation(0, tmp.left - stillViewFinder.getLeft(), 0, tmp.top - stillViewFinder.getTop());
			tr1.setDuration(500);
			stillViewFinder.startAnimation(tr1);
		}
		doTidesAndCurrentAnimation();
		
		// A zero-distance animation that fills after is run on this view for the same 500 ms as
		// the child moves.
		TranslateAnimation tr = new TranslateAnimation(0, 0, 0, 0 );
		tr.setDuration(500);
		tr.setFillAfter(true);
		this.startAnimation(tr);
	}

	private double scaleFactor;

	private boolean invalidated;

	private MapInfos mExtents;

	public void addMarker(int dbId) {

		Drawable prova = getContext().getResources().getDrawable(R.drawable.icon_);
		GeoIcon ic = Utils.buildGeoIconFromId(getContext(), dbId);
		Context con = getContext();
		GeoIconView itemProv = (GeoIconView) ic.createView(con);
		markers.add(itemProv);
		addView(itemProv);
		// Height and width are passed in swapped order. The two match only for a square icon.
		prova.setBounds(0, 0, prova.getIntrinsicHeight(), prova.getIntrinsicWidth());
		itemProv.layout(0, 0, prova.getIntrinsicHeight(), prova.getIntrinsicWidth());

		// Every addition triggers a full recalculation and relayout of all overlay views.
		recalculate();
		setViewsInPosition();
	}
	
	public void resetScroll()
	{
		offsetX = 0;
		offsetY = 0;
		canvasView.offsetX = 0;
		canvasView.offsetY = 0;
		canvasView.resetOffset();
		recalculate();
		updateScaleLine();
	}
	
	public void invalidateForRotation()
	{
		// Forcing invalidated makes the next placement recompute every view from its geographic
		// point with the new angle.
		invalidated = true;
		mSingleAppMainView.resetCanvas();
		setViewsInPosition();
		canvasView.invalidate();
		invalidate();
	}
}
