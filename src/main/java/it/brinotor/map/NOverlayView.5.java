package it.brinotor.map;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.talbenor.widget.LateralBaloon;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.enm.EditRouteController;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.LiftPinView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.UgcSight;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.map.singleapp.SingleAppMainView;
import it.brinotor.resources.R;
import java.util.Vector;

import galberio.NavGeoPoint;

public class NOverlayView extends ViewGroup implements
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, 
		View.OnTouchListener, View.OnClickListener, NavGpsListener {

	public PinView pin1, pin2;

	private Route currentRoute;

	private Vector<GeoIconView> markers;
	private Vector<WayPointView> waypoints;
	private Vector<Vector<NavGeoPoint>> routePoints;

	private PinView selectedRoutePin;

	private LiftPinView route1, route2;
	private LateralBaloon baloonRoute;
	private LinearLayout routeInfoContainer;

	GeoItemView movingView;
	private GpsIconView gps;

	private CanvasView canvasView;

	private UgcSight stillViewFinder;

	/** rect is only used inside functions, no more instantiations. */
	private Rect tmpRect;

	public boolean isStartPointFromGPSDeleted;

	private final int FIVEPX_INDPI;

	/** sessions preferences global accessible */
	private SharedPreferences mPreferences;

	// set when an animated zoom or recenter starts
	private boolean animateCanvas;
	private MapInfos mExtents;
	private MapInfos tmpExtents;

	// set when the animation ends
	private boolean invalidated;

	private Handler mapHandler;

	Point movoToDst;
	Point mStartPoint;
	private Point startP;
	public float angle;

	private GestureDetector detector;
	private Button undo;

	SingleAppMainView mSingleAppMainView;

	/** for nav gps */
	private PinView baloonPin;
	private boolean toggledPin;

	public static boolean editingRoute;

	private EditRouteController mEditRouteController;

	/**
	 * Runnable for the custom long press: it is posted with a delay on MotionEvent.ACTION_DOWN and removed on
	 * MotionEvent.ACTION_UP, on a move beyond the threshold or on multi-touch. If it is not removed it runs.
	 */
	TinyLongTapRunnable mTinyLongTapRunnable;

	final float testdensity;

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		// The overlay stays hidden while the child views are moved to the new extents, and is
		// shown again only after the canvas and the single-app view have dropped their animations.
		setVisibility(View.INVISIBLE);
		invalidated = true;

		setViewsInPosition();

		canvasView.clearAnimation();
		mSingleAppMainView.scaleSingleAppMainView();
		mSingleAppMainView.clearAnimation();
		

		setVisibility(View.VISIBLE);
	}

	/**
	 * Animated zoom. It is ignored while isGoing() reports a running animation, so two animations
	 * never overlap on the canvas. The new extents are kept in tmpExtents until the animation
	 * finishes.
	 */
	public void zoomWithAnimation(final AnimationSet as, final MapInfos e) {
		if (isGoing())
			return;

		animateCanvas = true;
		tmpExtents = e;

		// The set must be an AnimationSetCloneable. Each animated view gets its own clone, so the
		// canvas and the single-app view never share one Animation instance.
		final AnimationSetCloneable animation = (AnimationSetCloneable) as;
		recalculate();

		// The duration is set before cloning, so both clones run for 500 ms.
		as.setDuration(500);
		canvasView.startAnimation(animation.clone());
		
		if (isSingleAppEnabled()) {
			mSingleAppMainView.clearAnimation();
			mSingleAppMainView.startAnimation(animation.clone());
		}
		doAnimation();
	}

	public boolean isSingleAppEnabled() {
		return mSingleAppMainView.getVisibility() == View.VISIBLE;
	}

	public void resetCenter(final boolean animated, final AnimationSet as, final MapInfos e) {
		if (isGoing())
			return;

		recalculate();
		animateCanvas = true;

		if (animated) {
			// With animated set but no animation set, nothing starts, although animateCanvas is
			// already true.
			if (as != null) {
				if (e != null) {
					tmpExtents = e;
				}
				final AnimationSetCloneable animation = (AnimationSetCloneable) as;
				canvasView.startAnimation(animation.clone());
				doAnimation();
			}
		} else {
			// Without animation, the end-of-animation path runs at once, so the views are
			// repositioned immediately.
			onAnimationEnd();
		}
	}

	/** for nav gps */
	public void movePins(int x1, int y1, int x2, int y2) {

		// Both pins are shown together, so a hidden pin1 means the pins are toggled on first.
		if (pin1.getVisibility() != View.VISIBLE) {
			togglePins();
		}
		hideBaloonDistance();

		toggledPin = true;

		pin1.getGeoItem().setXY(x1, y1);
		pin2.getGeoItem().setXY(x2, y2);

		// tmpRect is shared, so each bounds result is used before getBoundsForView is called
		// again.
		Rect bounds = getBoundsForView(pin1, tmpRect);
		pin1.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);

		bounds = getBoundsForView(pin2, tmpRect);
		pin2.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);

		pin1.invalidate();
		pin2.invalidate();

		pin1.bringToFront();
		pin2.bringToFront();

		this.setDistanceForPins();

		canvasView.invalidate();

	}

	/**
	 * Retrieves the item view that contains the point passed as parameter. Note that his method is not very efficient
	 * but it is called only on a touch event.
	 * 
	 * @param rotatedPoint
	 *            The Point to verify if it is contained in a GeoItemView.
	 * @return The GeoItemView that contains the point, null otherwise.
	 */
	private GeoItemView getTouchedObject(final Point rotatedPoint) {
		final int childCount = getChildCount();

		for (int i = 0; i < childCount; i++) {
			final View v = getChildAt(i);

			if ((v instanceof GeoItemView) && (((GeoItemView) v).isTouchedByPoint(rotatedPoint))) {
				return (GeoItemView) v;
			}
		}
		return null;
	}

	private void moveTouchedRoutePin(float x, float y) {
		boolean shouldReturn = true;
		try {
			// This defaults to true, so a selected pin that is not a LiftPinView is left in place.
			// A lift pin is also left in place while its balloon is visible.
			shouldReturn = selectedRoutePin == null || ((LiftPinView) selectedRoutePin).getBaloon().getVisibility() == View.VISIBLE;
		} catch (final ClassCastException e) {
			// not a lift pin: nothing to move
		}
		if (shouldReturn)
			return;
		// The pin is lifted by its own height, so it sits above the finger rather than under it.
		y -= selectedRoutePin.getHeight();

		selectedRoutePin.clearAnimation();
		float rotatedX = x;
		float rotatedY = y;

		if (angle != 0) {
			rotatedX = x;
			rotatedY = y;
			// The map is drawn rotated by angle degrees. The screen point is turned back by -angle
			// around the view centre to get map-aligned coordinates. For example, with angle 90,
			// centre (100,100) and touch (200,100): cos is 0 and sin is -1, which gives (100,0).
			final float angle = -(float) Math.toRadians(this.angle);
			final float cosa = FloatMath.cos(angle);
			final float sina = FloatMath.sin(angle);
			final float centerTX = this.getWidth() / 2;
			final float centerTY = this.getHeight() / 2;

			x = rotatedX;
			y = rotatedY;
			rotatedX = (cosa * (x - centerTX) - sina * (y - centerTY)) + centerTX;
			rotatedY = (sina * (x - centerTX) + cosa * (y - centerTY)) + centerTY;
		}

		mExtents.fxyToMM(rotatedX, rotatedY, movoToDst);
		selectedRoutePin.moveTo(movoToDst);

		// Layout uses the unrotated screen x and y, because the child is placed in screen space.
		// The map position above uses the rotated point.
		selectedRoutePin.layout((int) x - selectedRoutePin.getWidth() / 2, (int) y - selectedRoutePin.getHeight() / 2, (int) x + selectedRoutePin.getWidth() / 2, (int) y + selectedRoutePin.getHeight() / 2);
		selectedRoutePin.invalidate();
	}

	/**
	 * Moves the given GeoItemView to be centered in the specified position if it is of any of these types:
	 * <ul>
	 * <li>PinView</li>
	 * <li>a editing WayPointView</li>
	 * <li>others moveable geoitems</li>
	 * </ul>
	 * 
	 * If a WayPointView is moved, it becomes the selected waypoint of the current route.
	 * 
	 * @param x
	 *            The x coordinate of the destination point.
	 * @param y
	 *            The y coordinate of the destination point.
	 */
	private void moveTouchedObject(float x, float y) {
		if ((movingView != null) && (movingView.isItemMovable()) &&
				(!(movingView instanceof WayPointView) || ((currentRoute != null) && ((Route) currentRoute).editing)) &&
				(movingView != stillViewFinder)) 
		{
			float rotatedX = x;
			float rotatedY = y;

			if (angle != 0) {
				rotatedX = x;
				rotatedY = y;
				// This is the same inverse rotation as for route pins: the map point comes from
				// the rotated coordinates, and the layout uses the raw ones.
				final float angle = -(float) Math.toRadians(this.angle);
				final float cosa = FloatMath.cos(angle);
				final float sina = FloatMath.sin(angle);
				final float centerTX = this.getWidth() / 2;
				final float centerTY = this.getHeight() / 2;

				x = rotatedX;
				y = rotatedY;
				rotatedX = (cosa * (x - centerTX) - sina * (y - centerTY)) + centerTX;
				rotatedY = (sina * (x - centerTX) + cosa * (y - centerTY)) + centerTY;
			}

			if (movingView instanceof PinView) { // for Nav
				togglePinIcon(); // for nav
				// A pin dropped onto the GPS icon snaps to the GPS screen point and returns before
				// moveTo. Its map item therefore keeps its previous position. Otherwise the pin is
				// marked as no longer connected.
				boolean intersect = ((PinView) movingView).hcsCheckIfIntersectWithGps((int) x, (int) y);
				if (intersect) {
					Point tmp = ((PinView) movingView).getGpsPoint();
					movingView.layout(tmp.x - movingView.getWidth() / 2, tmp.y - movingView.getHeight() / 2, tmp.x + movingView.getWidth() / 2, tmp.y + movingView.getHeight() / 2);
					setDistanceForPins();
					movingView.invalidate();
					canvasView.invalidate();
					return;
				} else {
					((PinView) movingView).connected = false;
				}
			}

			mExtents.fxyToMM(rotatedX, rotatedY, movoToDst);
			movingView.moveTo(movoToDst);

			if (movingView instanceof PinView) { // for Nav
				setDistanceForPins();
			} else if (movingView instanceof WayPointView) {
				// Dragging a waypoint makes it the route's selected waypoint and hides the
				// waypoint balloon.
				final WayPoint wp = (WayPoint) ((WayPointView) movingView).item;
				int no = wp.getNo();
				currentRoute.setSelectedWaypoint(no);
				if (mEditRouteController != null)
					mEditRouteController.updateRouteData();
				hideBaloonWaypoint();
			}
			movingView.layout((int) x - movingView.getWidth() / 2, (int) y - movingView.getHeight() / 2, (int) x + movingView.getWidth() / 2, (int) y + movingView.getHeight() / 2);
			movingView.invalidate();
			canvasView.invalidate();
		}
	}

	private void togglePinIcon() {
		try {
			PinView tmpView = (PinView) movingView;
			// The dragged pin gets the plain icon and becomes baloonPin. The other pin gets the
			// attach icon. Any exception, including a failed cast, is only logged.
			if (tmpView.equals(pin1)) {
				pin1.setIconId(R.drawable.pin);
				baloonPin = pin1;
				pin2.setIconId(R.drawable.pinattach);
			} else if (tmpView.equals(pin2)) {

				pin2.setIconId(R.drawable.pin);
				baloonPin = pin2;
				pin1.setIconId(R.drawable.pinattach);
			}
			this.setDistanceForPins();
		} catch (Exception e) {
			Log.e("NOVERLAYVIEW", "could not toogle pin icon");
		}
	}

	private int distanceAmongPoints(Point p1, Point p2) {
		// This is the Euclidean distance truncated to int. For example, (0,0) to (3,4) gives 5.
		return (int) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
	}

	private void handleCustomLongTap(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				final Point actualPoint = new Point((int) event.getX(), (int) event.getY());
				// The long-tap timer starts only on empty map. A touch on a child item cancels any
				// pending run instead. The runnable is created once and then reused with the new
				// coordinates.
				if (getTouchedObject(actualPoint) == null) {
					if (null == mTinyLongTapRunnable) {
						mTinyLongTapRunnable = new TinyLongTapRunnable(event.getX(), event.getY());
					} else {
						mTinyLongTapRunnable.setPoints(event.getX(), event.getY());
					}
					long ms = 200;

					if (mEditRouteController != null && mEditRouteController.getRoute() != null && mEditRouteController.getRoute().getPoints() != null && mEditRouteController.getRoute().getPointCount() > 1)
						ms = 200;

					v.postDelayed(mTinyLongTapRunnable, ms);
				} else {
					v.removeCallbacks(mTinyLongTapRunnable); // on the top of an object, remove
				}
				break;
			case MotionEvent.ACTION_MOVE:
				final Point endPoint = new Point((int) event.getX(), (int) event.getY());
				// Moving more than 10 dp from the start point cancels the long tap. For example,
				// density 2 gives a 20 px threshold.
				if (distanceAmongPoints(mStartPoint, endPoint) > 10 * testdensity) {
					v.removeCallbacks(mTinyLongTapRunnable); // first of all remove it from Handler queue
				}
				break;
			case MotionEvent.ACTION_UP:
				// mStartPoint is cleared when the finger lifts.
				mStartPoint = null;
				v.removeCallbacks(mTinyLongTapRunnable);
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		float rotatedX = event.getX();
		float rotatedY = event.getY();

		if (angle != 0) {
			rotatedX = event.getX();
			rotatedY = event.getY();
			final float angle = -(float) Math.toRadians(this.angle);
			final float cosa = FloatMath.cos(angle);
			final float sina = FloatMath.sin(angle);
			final float centerTX = this.getWidth() / 2;
			final float centerTY = this.getHeight() / 2;

			final float x = rotatedX;
			final float y = rotatedY;
			rotatedX = (cosa * (x - centerTX) - sina * (y - centerTY)) + centerTX;
			rotatedY = (sina * (x - centerTX) + cosa * (y - centerTY)) + centerTY;
		}

		/** to avoid multi-touch interaction */
		final int touchCounter = event.getPointerCount();

		/** PATCH used to handle LongTap. see onLongPress() */
		if (1 == touchCounter) {
			// The custom long tap is tracked only for a single pointer. A second finger cancels
			// it, and the event goes to the group's own touch handling.
			handleCustomLongTap(v, event);
		} else {
			super.onTouchEvent(event);
			if (null != mTinyLongTapRunnable) {
				v.removeCallbacks(mTinyLongTapRunnable);
			}
		}

		// to handle the zoom and double tap
		boolean res = detector.onTouchEvent(event);

		// When the gesture detector consumes the event (zoom, double tap, fling and similar), the
		// switch below is skipped.
		if (res) {
			return true;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if (selectedRoutePin != null) {
					moveTouchedRoutePin(event.getX(), event.getY());
				}

				/** ACTION_DOWN handled in methods above this switch() */
				if (movingView != null && NOverlayView.editingRoute && movingView instanceof WayPointView && 1 == touchCounter) {
					startP.x = (int) event.getX();
					startP.y = (int) event.getY();
					((WayPointView) movingView).setLens();
					moveTouchedObject(startP.x, startP.y);
					return true;
				}

				break;
			/** ACTION_DOWN handled in methods above this switch() */
			case MotionEvent.ACTION_UP:
				final RouteManager mRouteManager = RouteManager.getInstance();
				if (selectedRoutePin != null) {
					selectedRoutePin.clearAnimation();
					// Releasing route1 commits the first route point. Any other selected route pin
					// commits the second point. The selection is then cleared.
					if (selectedRoutePin.equals(route1)) {

						mRouteManager.setFirstPoint(new NavGeoPoint(selectedRoutePin.getGeoItem().getPoint().x, selectedRoutePin.getGeoItem().getPoint().y), this);
						FlurryAgent.endTimedEvent(" Route - First pin drop down by tap on map");
					} else {
						mRouteManager.setSecondPoint(new NavGeoPoint(selectedRoutePin.getGeoItem().getPoint().x, selectedRoutePin.getGeoItem().getPoint().y), this);
					}

					selectedRoutePin = null;

				}

				Log.e("NOVERLAYVIEW", "ACTION_UP ");
				startP.x = (int) event.getX();
				startP.y = (int) event.getY();

				// The drag ends here. movingView is cleared, so the next ACTION_MOVE moves nothing
				// until a new item is picked.
				if (movingView != null) {
					if (movingView instanceof WayPointView) {
						((WayPointView) movingView).resetLens();
					}
					movingView.invalidate();
					canvasView.invalidate();
					movingView = null;

					return true;
				}
			default:
				return false;
		}
		return false;
	}

	/**
	 * Adds a waypoint to the {@link #currentRoute} at the given screen position. With the navigation module the point
	 * is inserted after the segment it is next to, or appended otherwise; without it the point is always appended.
	 * 
	 * @param rotatedX
	 * @param rotatedY
	 * @return the added view when the navigation module is available, null otherwise.
	 */
	private WayPointView addWayPoint(float rotatedX, float rotatedY) {

		WayPointView wpViewAdded = null;

		if (currentRoute != null) {
			currentRoute.getPoints();

			final Point dst = new Point();

			// The preferences are loaded lazily the first time a waypoint is added.
			if (null == mPreferences) {
				mPreferences = getContext().getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", 0);
			}
			final boolean moduleNavigationPresent = Utils.isNavigationModuleAvailable(this.getContext());

			if (angle != 0) {
				final float angle = -(float) Math.toRadians(this.angle);
				final float cosa = FloatMath.cos(angle);
				final float sina = FloatMath.sin(angle);
				final float centerTX = this.getWidth() / 2;
				final float centerTY = this.getHeight() / 2;

				final float tmpx = rotatedX;
				final float tmpy = rotatedY;
				rotatedX = (cosa * (tmpx - centerTX) - sina * (tmpy - centerTY)) + centerTX;
				rotatedY = (sina * (tmpx - centerTX) + cosa * (tmpy - centerTY)) + centerTY;
			}

			int indexOfNextSegment;

			final int size = waypoints.size();

			mExtents.fxyToMM(rotatedX, rotatedY, dst);

			indexOfNextSegment = getNextIndex(rotatedX, rotatedY);
			final boolean startFromGPS = mPreferences.getBoolean("START_FROM_GPS", false);

			/**
			 * check if we can apply Navigation rules part
			 */
			if (moduleNavigationPresent) {
				int label = size;
				// getNextIndex returns the point count when the touch is near no segment. When
				// that equals size, the point is appended instead of inserted.
				boolean firstPointOrNewSegment = (size == indexOfNextSegment);

				if (firstPointOrNewSegment) {
					if (0 == indexOfNextSegment) {
						// The first user point is labelled 1. Label 0 is left for the start point
						// that addStartPointBasedOnLocation may add before it, when starting from
						// GPS is enabled and that start point was not deleted.
						label = 1;

						if (startFromGPS && !isStartPointFromGPSDeleted) {
							addStartPointBasedOnLocation(dst);
						}

					}

					final WayPoint tmp = new WayPoint(dst, -1, label);
					wpViewAdded = currentRoute.addPoint(tmp, getContext());

				} else {
					// A touch near segment i, between points i and i+1, inserts the new point at
					// i+1 with a matching label.
					final WayPoint tmp = new WayPoint(dst, -1, indexOfNextSegment + 1);
					wpViewAdded = currentRoute.addPointAt(tmp, getContext(), indexOfNextSegment + 1);
				}

				if (mEditRouteController != null)
					mEditRouteController.updateRouteData();
			}
			/**
			 * otherwise
			 */
			else {

				// Without the navigation module, the point is always appended and no view is
				// returned.
				final WayPoint tmp = new WayPoint(dst, -1, indexOfNextSegment + 1);

				currentRoute.addPoint(tmp, getContext());

				if (currentRoute.getPointCount() > 0) {
					undo.setVisibility(View.VISIBLE);
					if (routeInfoContainer != null) {
						routeInfoContainer.setVisibility(View.VISIBLE);
					}
				}
			}

			recalculate();
			setViewsInPosition();
			invalidate();
			requestLayout();

		}

		return wpViewAdded;
	}

	private void addStartPointBasedOnLocation(Point dst) {
		NLocationManager manager = null;
		try {
			manager = NLocationManager.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A last GPS point of (0,0) counts as no fix, and so does a disabled or unavailable
		// manager. In that case the start point is placed at an offset from the touch instead.
		if (null == manager || !manager.isEnabled() || manager.getLastGpsPoint().equals(0, 0)) {
			addFirstPointWithOffset(dst);
		} else {
			/** gps is on, add the point */
			addFirstPointFromGPS();
		}
	}

	/**
	 * This method adds the first Waypoint at a distance from the touched point position: an offset of 50dp converted
	 * to map units according to the current metersPerPixel scale.
	 *
	 * @param dst
	 *            is the destination point for the first point calculated in BrinotorPoint (rounded coordinate).
	 */
	private WayPointView addFirstPointWithOffset(final Point dst) {
		final float density = this.getResources().getDisplayMetrics().density;

		/** vertical offset from dst */
		final int offset = (int) (50f * density * mExtents.metersPerPixel);

		final Point point = new Point(dst.x, dst.y + offset);

		final WayPoint startPointWithOffset = new WayPoint(point, -1, 0);

		return this.currentRoute.addPoint(startPointWithOffset, this.getContext());
	}

	/** Add the First Point for the gps position. */
	private WayPointView addFirstPointFromGPS() {
		final Point dst = new Point(gps.item.getX(), gps.item.getY());
		final WayPoint gMapWP = new WayPoint(dst, -1, 0);

		// The GPS start point always goes at index 0, ahead of every user point.
		return currentRoute.addPointAt(gMapWP, getContext(), 0);
	}

	/**
	 * Returns the index of the route segment the given screen point is next to, or the point count of the route when
	 * it is next to none; -1 when there is no current route.
	 */
	public int getNextIndex(final float xmin, final float ymin) {
		/** if -1 matches nothing in contract */
		int index = -1;
		/** if the point its next to a segment */
		boolean isNextToSegment = false;

		/** conditions to enter this code block */
		if (null == currentRoute) {
			// -1 is returned only when there is no current route.
			return index;
		}

		if (Utils.isNavigationModuleAvailable(getContext())) {
			final Point tmpA = new Point();
			final Point tmpB = new Point();
			final Point touchPoint = new Point((int) xmin, (int) ymin);

			// Consecutive waypoint pairs form the segments. With fewer than two waypoints there
			// are no segments, and the point count is returned.
			for (int i = 0; i < waypoints.size() - 1; i++) {
				final WayPointView wp1 = waypoints.elementAt(i);
				final WayPointView wp2 = waypoints.elementAt(i + 1);

				// tmpRect is reused, so the centre of wp1 is read before the bounds of wp2
				// overwrite it.
				Rect wp1R = getBoundsForView(wp1, tmpRect);

				final int x1 = wp1R.left + wp1.getWidth() / 2;
				final int y1 = wp1R.top + wp1.getHeight() / 2;

				Rect wp2R = getBoundsForView(wp2, tmpRect);
				final int x2 = wp2R.left + wp2.getWidth() / 2;
				final int y2 = wp2R.top + wp2.getHeight() / 2;

				tmpA.x = x1;
				tmpA.y = y1;

				tmpB.x = x2;
				tmpB.y = y2;

				// The segment end points get the same inverse rotation as the touch, so both are
				// in the same space.
				if (angle != 0) {

					final float angle = -(float) Math.toRadians(this.angle);
					final float cosa = FloatMath.cos(angle);
					final float sina = FloatMath.sin(angle);

					float centerTX = this.getWidth() / 2;
					float centerTY = this.getHeight() / 2;

					float tmpx = x1;
					float tmpy = y1;

					tmpA.x = (int) ((cosa * (tmpx - centerTX) - sina * (tmpy - centerTY)) + centerTX);
					tmpA.y = (int) ((sina * (tmpx - centerTX) + cosa * (tmpy - centerTY)) + centerTY);

					tmpx = x2;
					tmpy = y2;

					tmpB.x = (int) ((cosa * (tmpx - centerTX) - sina * (tmpy - centerTY)) + centerTX);
					tmpB.y = (int) ((sina * (tmpx - centerTX) + cosa * (tmpy - centerTY)) + centerTY);
				}

				// The first segment within the tolerance wins. Earlier segments take precedence
				// when segments overlap.
				isNextToSegment = Utils.isPointNearSegment(touchPoint, tmpA, tmpB, FIVEPX_INDPI, 100);

				if (isNextToSegment) {
					return i;
				}
			}
		}
		if (!isNextToSegment) {
			index = currentRoute.getPointCount();
		}
		return index;
	}

	public boolean showGpsIcon(final boolean check) {
		boolean res = true;
		addGPSView();
		// The GPS view is added to markers only once, even across repeated calls.
		if (!markers.contains(gps)) {
			markers.add(gps);
		}
		gps.bringToFront();

		// With check false, the icon is shown unconditionally. Otherwise it is shown only with an
		// enabled manager and a non-(0,0) fix, and the return value reports whether it was shown.
		if (check == false) {
			gps.setVisibility(View.VISIBLE);
		} else {
			try {
				final NLocationManager nav = NLocationManager.getInstance();
				final Point gpsLastPoint = nav.getLastGpsPoint();
				if (nav.isEnabled() && !gpsLastPoint.equals(0, 0)) {
					gps.item.setPoint(gpsLastPoint);
					gps.setVisibility(View.VISIBLE);
				} else {
					res = false;
				}
			} catch (Exception e) {
				res = false;
			}
		}
		return res;
	}

	private void addGPSView() {

		// A view can have only one parent, so the GPS view is detached from any other parent
		// before it is added here.
		if (gps.getParent() != this) {

			if (gps.getParent() != null) {
				((ViewGroup) gps.getParent()).removeView(gps);
			}
			addView(gps);
		}
	}

	/** HIDE */

	public void hideGpsIcon() {
		gps.setVisibility(View.INVISIBLE);
	}

	public void setHandler(final Handler mapHandler) {
		this.mapHandler = mapHandler;

	}

	public void removeActiveRoute() {

		if (currentRoute != null) {
			hideBaloonDistance();
			hideBaloonWaypoint();
			hideBaloon();

			// Only the route's waypoint views are removed. The route object itself is not changed.
			Vector<WayPointView> rout = currentRoute.getPointViews(getContext());
			for (int i = 0; i < rout.size(); i++)
				removeView(rout.elementAt(i));
			// waypoints stays null until setActiveRoute loads the views of the next route.
			waypoints = null;

			currentRoute = null;

			canvasView.invalidate();
		}
	}

	/** Sets the ski route to draw; null hides the route pins and balloons. */
	public void setActiveSkiRoute(final Vector<Vector<NavGeoPoint>> r) {

		// A null ski route hides the route balloon, both route pins and their balloons.
		if (r == null) {
			if (baloonRoute != null)
				baloonRoute.setVisibility(View.GONE);
		}

		routePoints = r;

		if (r == null) {
			route1.getBaloon().setVisibility(View.GONE);
			route2.getBaloon().setVisibility(View.GONE);
			route1.setVisibility(View.GONE);
			route2.setVisibility(View.GONE);
		}

		invalidate();

		removeLiftsBaloon();

	}

	public void setActiveRoute(Route r) {

		// The previous route's views are removed before the new route's views are taken, so views
		// from two routes are never mixed.
		removeActiveRoute();
		currentRoute = r;
		waypoints = r.getPointViews(getContext());

	}

}
