/*
 * Singleton that runs point-to-point routing: it stores two picked points, asks the NavRouter for
 * a route between them and pushes pins and the resulting polylines to an NOverlayView. A session
 * starts with startRoute and ends with stopRoute; setNextPoint fills the first point and then the
 * second. Any change to a point or to the difficulty recalculates once both points exist and rolls
 * the change back if no route comes out. Progress is reported through the STATE constants and an
 * optional RouteStatesListener.
 */
package it.brinotor.map;

import com.flurry.android.FlurryAgent;

import it.brinotor.BrinotorApplication;

import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navinterface.NavRouter;

public class RouteManager {
	public static final int STATEDISABLED = 0;
	public static final int STATENEW = 1;
	public static final int STATEFIRSTSELECTED = 2;
	public static final int STATEIDLE = 3;
	public static final int STATESECONDSELECTED = 4;
	public static final int STATECALCULATED = 5;

	private static RouteManager mInstance;

	private int currentState = STATEDISABLED;
	private NavRouter mRouter;
	private Vector<Vector<NavGeoPoint>> currentRoute;
	private int mDifficultyLevel = 1;
	private NavGeoPoint mFirstPoint;
	private NavGeoPoint mSecondPoint;

	private RouteStatesListener mListener;

	private NOverlayView mOverlay;

	private RouteManager(NavRouter router) {
		mRouter = router;
		currentRoute = new Vector<Vector<NavGeoPoint>>();
	}

	/**
	 * Builds the instance lazily from the application's router on first use.
	 */
	public static RouteManager getInstance() {
		if (mInstance == null)
			mInstance = new RouteManager(BrinotorApplication.getAppConfig().getNavManager().getNavRouter());
		return mInstance;
	}

	public int getCurrentState() {
		return currentState;
	}
	
	public void startRoute(NOverlayView mOverlay) {
		// Loads routing data from the application's folder under external storage and sets
		// difficulty 2 before clearing all points and the drawn route.
		mRouter.loadData(BrinotorApplication.getAppConfig().getExternalStorage()
				+ "/Brinotor/" + BrinotorApplication.getAppConfig().getApplicationName()
				+ "/");
		mRouter.SetDifficultyLevel(2);
		currentState = STATENEW;
		currentRoute.clear();
		mFirstPoint = null;
		mSecondPoint = null;
		if(mOverlay != null)
			mOverlay.setActiveSkiRoute(null);
		if (mListener != null)
			mListener.onRouteStart();
		FlurryAgent.logEvent("Route - New Route button pressed");
		FlurryAgent.logEvent("Route - Time spent routing", true);
	}
	
	public void setSecondPointSelectable(boolean sel) {
		if (sel)
			currentState = STATEFIRSTSELECTED;
		else
			currentState = STATEIDLE;
	}
	
	/**
	 * Unlike startRoute, this needs a non-null overlay.
	 */
	public void stopRoute(NOverlayView mOverlay) {
		// CLEANUP all the things
		currentRoute.clear();
		// The analytics event depends on whether any point was picked before stopping.
		if (mFirstPoint == null && mSecondPoint == null) {
			FlurryAgent.logEvent("Route - Route button pressed second time to exit");
		} else {
			FlurryAgent.logEvent("Route - Delete Route button pressed");
		}
		FlurryAgent.endTimedEvent("Route - Time spent routing");
		mFirstPoint = null;
		mSecondPoint = null;
		mOverlay.setActiveSkiRoute(null);
		// SET THE STATE
		currentState = STATEDISABLED;
		if (this.mListener != null)
			mListener.onRouteStop();
	}

	/**
	 * Adds the distances between consecutive points within each track; tracks with fewer than two
	 * points add nothing, and no gap between tracks is counted.
	 */
	public float getRouteLength() {
		float length = 0;
		if (currentRoute != null) {
			for (int i = 0; i < currentRoute.size(); i++) {
				Vector<NavGeoPoint> currTrk = currentRoute.elementAt(i);
				if (currTrk.size() >= 2) {
					NavGeoPoint pt1 = currTrk.get(0);
					for (int j = 1; j < currTrk.size(); j++) {
						NavGeoPoint pt2 = currTrk.get(j);
						length += pt1.distanceTo(pt2);
						pt1 = pt2;
					}
				}
			}
		}
		return length;
	}

	/**
	 * The first point goes to setDestination and the second to setOrigin. The call succeeds only
	 * if the router filled at least one track; if the router is not ready or rejects a point,
	 * mSecondPoint is cleared.
	 */
	private boolean doRoute(NOverlayView mOverlay) {
		boolean res = true;
		currentRoute.clear();
		mRouter.clearRoute();
		res &= mRouter.setDestination(mFirstPoint);
		res &= mRouter.setOrigin(mSecondPoint);

		mRouter.SetDifficultyLevel(mDifficultyLevel);
		if (!mRouter.isReady() || !res) {
			mSecondPoint = null;
		} else {
			mRouter.calculateRoute(currentRoute);
		}
		// Difficulty goes back to 2 after each calculation, so the chosen level only applies
		// inside doRoute.
		mRouter.SetDifficultyLevel(2);

		if (currentRoute.size() > 0) {
			currentState = STATECALCULATED;
			if(mListener!=null)
				mListener.onRouteCalculated(currentRoute);
			// The overlay gets a shallow copy of the outer vector, so later clears of currentRoute
			// do not empty what it draws.
			mOverlay.setActiveSkiRoute((Vector<Vector<NavGeoPoint>>) currentRoute.clone());
			return true;
		}
		return false;
	}

	/**
	 * A null point resets to STATENEW. Otherwise the old point is kept so it can be restored if
	 * recalculation fails, and the pin stays on the last point that worked.
	 */
	public void setFirstPoint(NavGeoPoint point, NOverlayView mOverlay) {
		if (point == null) {
			mFirstPoint = null;
			currentState = STATENEW;
		} else {
			mRouter.setDestination(point);
			NavGeoPoint backup = mFirstPoint;
			mFirstPoint = point;
			if (mSecondPoint == null)
				currentState = STATEIDLE;
			boolean routingDone = true;
			if (mSecondPoint != null)
				routingDone = doRoute(mOverlay);
			else {
				if (mListener != null)
					mListener.onFirstSelected();
				mOverlay.setActiveSkiRoute(null); 
			}
				
			if (routingDone) {
				mOverlay.setRoutePin1(point);
			} else {
				if (mListener != null)
					mListener.onCalculationError();
				mFirstPoint = backup;
				if (mFirstPoint != null)
					mOverlay.setRoutePin1(mFirstPoint);
			}
		}
	}

	/**
	 * Same rollback rule as setFirstPoint; if the failed point had no previous value, the state
	 * drops to STATEIDLE and onSecondSelectionError fires.
	 */
	public void setSecondPoint(NavGeoPoint point, NOverlayView mOverlay) {
		if (point == null) {
			mSecondPoint = null;
			currentState = STATEFIRSTSELECTED;
		} else {
			mRouter.setOrigin(point);
			NavGeoPoint backup = mSecondPoint;
			mSecondPoint = point;
			boolean routingDone = true;
			if (mFirstPoint != null) {
				routingDone = doRoute(mOverlay);
			} 
			if (routingDone) {
				mOverlay.setRoutePin2(point);
			} else {
				if (mListener != null)
					mListener.onCalculationError();
				mSecondPoint = backup;
				if (mSecondPoint != null) {
					mOverlay.setRoutePin2(mSecondPoint);
				} else {
					currentState = STATEIDLE;
					if (mListener != null) {
						mListener.onSecondSelectionError();
					}
				}
			}
		}
	}

	public RouteStatesListener getmListener() {
		return mListener;
	}

	public void setmListener(RouteStatesListener mListener) {
		this.mListener = mListener;
	}

	public int getDifficultyLevel() {
		return mDifficultyLevel;
	}

	/**
	 * Recalculates only when a route is already shown, and restores the previous level if that
	 * fails.
	 */
	public void setDifficultyLevel(int difficultyLevel, NOverlayView mOverlay) {
		int prev = mDifficultyLevel;
		mDifficultyLevel = difficultyLevel;
		if (currentState == STATECALCULATED) {
			boolean ok = doRoute(mOverlay);
			if (!ok) {
				mDifficultyLevel = prev;
				if (mListener != null)
					mListener.onCalculationError();
			}
		}
	}
	
	public boolean isNextSecondPoint() {
		if (mFirstPoint != null) {
			return true;
		}
		return false;
	}

	/**
	 * Replays the stored route, pins and listener callbacks onto an overlay, for example after it
	 * has been recreated.
	 */
	public void applyState(NOverlayView mOverlay) {
		mOverlay.setActiveSkiRoute((Vector<Vector<NavGeoPoint>>) currentRoute.clone());
		if (mFirstPoint != null) {
			mOverlay.setRoutePin1(mFirstPoint);
			if (mListener != null)
				mListener.onFirstSelected();
		}
		if (mSecondPoint != null){
			mOverlay.setRoutePin2(mSecondPoint);
		}
		if (mFirstPoint != null && mSecondPoint != null) {
			if (mListener != null) {
				mListener.onRouteCalculated(currentRoute);
			}
		}
	}

	/**
	 * Fills the first point while it is unset and the second point after that.
	 */
	public void setNextPoint(NavGeoPoint point, NOverlayView mOverlay) {
		if (mFirstPoint == null) {
			setFirstPoint(point, mOverlay);
		} else {
			setSecondPoint(point, mOverlay);
		}
	}

	public void setOverlay(NOverlayView mOverlay) {
		this.mOverlay = mOverlay;
	}
	
	public static interface RouteStatesListener {
		public void onSecondSelectionError();

		public void onFirstSelected();

		public void onRouteCalculated(Vector<Vector<NavGeoPoint>> skiRoute);

		public void onRouteStop();

		public void onRouteStart();

		public void onCalculationError();

	}
}
