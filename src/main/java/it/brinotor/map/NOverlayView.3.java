package it.brinotor.map;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.SpannableStringBuilder;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.talbenor.widget.Baloon;
import com.talbenor.widget.BaloonBase;
import com.talbenor.widget.LateralBaloon;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.Utils;
import it.brinotor.geoViews.GeoItemView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.LiftPinView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.TrackPinView;
import it.brinotor.geoViews.UgcSight;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.map.singleapp.SingleAppMainView;
import it.brinotor.newsstand.store.NearbyArticlesMapActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.weather.WindViewController;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navtrack.Point3D;

public class NOverlayView extends ViewGroup implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, NavGpsListener {

    private boolean inSightEnabled;
    private Baloon baloon;
    private UgcSight viewFinder;
    private UgcSight stillViewFinder;
    private LateralBaloon baloonRoute;
    public PinView pin1 = null;
    public PinView pin2 = null;
    private PinView baloonPin;

    public LiftPinView liftPinStart;
    public LiftPinView liftPinEnd;

    private LiftPinView route1 = null;
    private LiftPinView route2 = null;
    private boolean isArticleShown = false;
    private boolean skiIsShowing = false;

    private Vector<OnChangedTargetWPListener> mTargetWPListenerVector;

    private GpsIconView gps;
    private GeoIcon gpsd;
    private float mScale;
    private boolean invalidated;
    Point baloonWayPointPosition;
    private BaloonBase baloonWayPoint;
    private BaloonBase baloonDistance;
    public float angle = 0f;
    Point pinPoint;
    private boolean mAddedNewWPFlag;

    private LiftAnimator liftAnimator;
    private Vector <Vector<Point3D>> liftPoints;

    private MapInfos mExtents;
    private double scaleFactor;
    private Point tmpPoint = new Point();
    private Point destPoint = new Point();

    private final OnClickListener wayPointDeleteClickListener;
    private final OnClickListener mPinClickListener;

    private WindViewController winds;

    SingleAppMainView mSingleAppMainView;
    private TrackPinView trackPinView;

    public static boolean editingRoute = false;

    GeoItemView movingView;

    public interface OnChangedTargetWPListener {

        public void onChangedTargetWP(int WPNumber);
    }
    
    /**
     * Returns 1 only when the balloon belongs to pin1. Every other case, including no balloon,
     * gives 2.
     */
    public int getPinIndexHavingBalloon(){
    	
    	int ret = 2;
    	if(baloonPin != null){
    		if(baloonPin.equals(pin1)){
    			ret = 1;
    		}else if(baloonPin.equals(pin2)){
    			ret = 2;
    		}
    	}
    	return ret;
    }
    
    public boolean isInUgcChartEditMode(){
    	return (viewFinder.getVisibility() == VISIBLE);
    }

    public TrackPinView getTrackPinView() {
        return trackPinView;
    }

    public void addChangeWPListener(OnChangedTargetWPListener h) {
        mTargetWPListenerVector.add(h);
    }

    private void setupGpsIcon() {
        try {
            if (gps == null) {
                //Add the gps icon to the view
                gpsd = new GeoIcon(NLocationManager.getInstance().getLastGpsPoint().x, NLocationManager.getInstance().getLastGpsPoint().y, -1, R.drawable.gps, "", "");
                gps = new GpsIconView(getContext(), gpsd);
                // The intrinsic height is passed as the right edge and the width as the bottom
                // edge. The icon is laid out at the origin and positioned later.
                gps.layout(0, 0, getContext().getResources().getDrawable(R.drawable.gps).getIntrinsicHeight(), getContext().getResources().getDrawable(R.drawable.gps).getIntrinsicWidth());
            }
        } catch (Exception E) {
            E.printStackTrace();
        }
    }

    public void setRoutePin1(NavGeoPoint point) {
        // Forces getBoundsForView to recompute the pin's target, then restores the previous flag
        // so this call leaves no lasting change to the cached state.
        boolean oldInv = invalidated;
        // A hidden pin is first placed just above the top edge, centered horizontally, so the drop
        // animation starts off-screen.
        if(route1.getVisibility() == View.GONE){
        	route1.layout(getWidth() / 2 - route1.getWidth() / 2, -route1.getHeight(), getWidth() / 2 + route1.getWidth() / 2, 0);
        }
        int left = route1.getLeft();
        int top = route1.getTop();
        route1.item.setXY((int) point.getX(), (int) point.getY());
        route1.setVisibility(View.VISIBLE);
        invalidated = true;
        Rect animationRect = new Rect();
        getBoundsForView(route1, animationRect);
        invalidated = oldInv;
        // The animation goes from the current layout position to the computed bounds. setFillAfter
        // keeps the end frame until onAnimationEnd clears it and triggers a zero-scroll,
        // unit-scale relayout.
        TranslateAnimation ta = new TranslateAnimation(0, animationRect.left - left, 0, animationRect.top - top);
        ta.setDuration(200);
        ta.setFillAfter(true);
        ta.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                route1.clearAnimation();
                // A zero scroll with an identity scale of 1 lays the pins out again at their real
                // positions once the animation has been cleared.
                multiTouchEvent(0, 0, 1, 0, 0, new Matrix());
            }
        });
        route1.startAnimation(ta);
    }

    public void setRoutePin2(NavGeoPoint point) {
        boolean oldInv = invalidated;
        if(route2.getVisibility() == View.GONE){
        	route2.layout(getWidth() / 2 - route2.getWidth() / 2, -route2.getHeight(), getWidth() / 2 + route2.getWidth() / 2, 0);
        }
        int left = route2.getLeft();
        int top = route2.getTop();
        route2.item.setXY((int) point.getX(), (int) point.getY());
        route2.setVisibility(View.VISIBLE);
        invalidated = true;
        Rect animationRect = new Rect();
        getBoundsForView(route2, animationRect);
        invalidated = oldInv;
        TranslateAnimation ta = new TranslateAnimation(0, animationRect.left - left, 0, animationRect.top - top);
        ta.setDuration(200);
        ta.setFillAfter(true);
        ta.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                route2.clearAnimation();
                multiTouchEvent(0, 0, 1, 0, 0, new Matrix());
            }
        });
        route2.startAnimation(ta);
    }
    
    public boolean isMainScreen(){
    	// This is the main screen only when no winds overlay and no special mode is active.
    	return (winds == null && !isMyInfoSightEnabled() && !isDisplayingTideAndCurrentPins() 
    			&& !isDisplayingArticlesPin() && !isSingleAppEnabled() && !isEditingRoute() && !isMovingUGCObjects());
    }

    public void toggleBaloonInit(boolean tidesAndCurrents) {
        if(tidesAndCurrents){
        	if (pin1.getVisibility() == View.VISIBLE) {
        		togglePins();
        	}
        	
        	hideBaloon();
        }
   }

    public void enableMyInfoSight() {
        inSightEnabled = true;
        hideBaloon();
    }

    public void disableMyInfoSight() {
        inSightEnabled = false;
    }
    
    public boolean isMyInfoSightEnabled() {
        return inSightEnabled;
    }

    public void enableSingleAppView() {
        bringChildToFront(mSingleAppMainView);
        mSingleAppMainView.initialize();
        mSingleAppMainView.setVisibility(View.VISIBLE);
        hideBaloon();
        
        // Pins shown when single-app mode is entered are hidden while keeping their positions.
        // Their state is remembered so disableSingleAppView can toggle them back.
        mSingleAppMainView.pinsEnabled = pinsEnabled();
        if (mSingleAppMainView.pinsEnabled)
            togglePinsKeepingPosition();
    }

    public void disableSingleAppView() {
        if (isSingleAppEnabled()) {
            mSingleAppMainView.resetCanvas();
            mSingleAppMainView.setVisibility(View.GONE);
            
            if (mSingleAppMainView.pinsEnabled)
                togglePinsKeepingPosition();
            mSingleAppMainView.pinsEnabled = pinsEnabled();
        }
    }
    
    public void removeLiftsBaloon (){
    	liftPinStart.setVisibility(View.GONE);
        liftPinEnd.setVisibility(View.GONE);
        removeView(liftPinStart);
        removeView(liftPinEnd);
        BaloonBase startBaloon = liftPinStart.getBaloon();
        BaloonBase endBaloon = liftPinEnd.getBaloon();
        removeView(startBaloon);
        removeView(endBaloon);
        startBaloon.setVisibility(View.GONE);
        endBaloon.setVisibility(View.GONE);
    }

    public void showLiftsBaloon(final int firstX, final int firstY, final int secondX, final int secondY) {
        final Point startPoint = new Point(firstX, firstY);
        final Point endPoint = new Point(secondX, secondY);

        liftPinStart.setPoint(startPoint);
        liftPinEnd.setPoint(endPoint);
        final BaloonBase startBaloon = liftPinStart.getBaloon();
        final BaloonBase endBaloon = liftPinEnd.getBaloon();
        //Se ho già aggiunto le view le tolgo e rimetto per renderle visibili
        try {
            addView(liftPinStart);
            addView(liftPinEnd);
            addView(startBaloon);
            addView(endBaloon);
        } catch (Exception e) {
            removeLiftsBaloon();
            addView(liftPinStart);
            addView(liftPinEnd);
            addView(startBaloon);
            addView(endBaloon);
        }
        liftPinStart.setVisibility(View.VISIBLE);
        liftPinEnd.setVisibility(View.VISIBLE);
        startBaloon.findViewById(R.id.baloon_button).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                removeLiftsBaloon();
                
                // Each balloon sends its own lift endpoint to the route as the next point, and it
                // removes both balloons first.
                RouteManager.getInstance().setNextPoint(new NavGeoPoint(firstX, firstY), NOverlayView.this);

                FlurryAgent.endTimedEvent("Route Search - Lift select balloon pressed");
            }
        });
        endBaloon.findViewById(R.id.baloon_button).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                removeLiftsBaloon();

                RouteManager.getInstance().setNextPoint(new NavGeoPoint(secondX, secondY), NOverlayView.this);
                FlurryAgent.endTimedEvent("Route Search - Lift select balloon pressed");
            }
        });
        startBaloon.setVisibility(View.VISIBLE);
        endBaloon.setVisibility(View.VISIBLE);

        setViewsInPosition();

    }

    public void setBaloon(int x, int y, int iconId, String address, String locStr, int type, String url, Vector<Vector<Point3D>> json) {
        Bitmap bitmap = null;
        if (iconId > 0) {
            bitmap = BitmapFactory.decodeResource(this.getResources(), iconId);
        }
        setBaloon(x, y, bitmap, address, locStr, type, url, json);
    }

    public void setBaloon(int x, int y, Bitmap bitmap, String address, String locStr, int type, String url, Vector<Vector<Point3D>> json) {
        liftPoints = json;
        if (json != null) {
            liftAnimator.start();
        } else {
            liftAnimator.cancel();
        }
        // liftPoints and the animator are updated before this early return, so the lift animation
        // still follows json even when no balloon is shown. No balloon is shown while the info
        // sight is on or while a viewfinder is being dragged.
        if (inSightEnabled || 
        		(movingView != null && 
        				(movingView.equals(viewFinder) || movingView.equals(stillViewFinder)))) {
            return;
        }
        View v = null;
        // An unknown type gives no view, and the method leaves without touching invalidated.
        v = setBaloonType(type);
        if (v == null) {
            return;
        }
        boolean inv = invalidated;
        invalidated = true;
        switch (type) {
            case 0:
            case 1:
                // Balloons of type 0 and 1 that carry lift data keep their button, but it is
                // hidden and disabled.
                if (json == null) {
                    v.findViewById(R.id.baloon_button).setOnClickListener(this);
                } else {
                    v.findViewById(R.id.baloon_button).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.baloon_button).setEnabled(false);
                }
                break;
            case 2:
            case 7:
                v.findViewById(R.id.baloon_button).setVisibility(View.INVISIBLE);
                v.findViewById(R.id.baloon_button).setEnabled(false);
                break;
            case 4:
                v.findViewById(R.id.baloon_button).setOnClickListener(mPinClickListener);
                break;
            case 5:
                v.findViewById(R.id.delete_waypoint).setOnClickListener(wayPointDeleteClickListener);
                break;
            case 6:
                Button b = (Button) v.findViewById(R.id.baloon_button);
                if (b != null) {
                    b.setOnClickListener(mPinClickListener);
                    // For type 6, the tag on baloon must be article metadata. More than one
                    // article shows a list label instead of a view label.
                    NearbyArticlesMapActivity.MetaInfoForArticle metaInfoForArticle = (NearbyArticlesMapActivity.MetaInfoForArticle) baloon.getTag();
                    if (metaInfoForArticle.obj.size() > 1) {
                        b.setText(getContext().getString(R.string.list));
                    } else {
                        b.setText(getContext().getString(R.string.view));
                    }
                }
                break;
            case 8:
                TextView dv = (TextView)v.findViewById(R.id.distanceValue);

                // For type 8, address holds the distance as a number string. A string that does
                // not parse throws NumberFormatException.
                float distance = Float.valueOf(address);
                SettingsData s = SettingsData.getInstance(null);
                SpannableStringBuilder b1 = Utils.getSpannableDistanceText(distance, s, getResources().getDisplayMetrics().density);
                dv.setText(b1);
                break;
            case 10:
                ImageView photoView = (ImageView) v.findViewById(R.id.baloon_img);
                Bitmap mbitmap;
                Bitmap bm = BitmapFactory.decodeFile(url);
                int h = (int) (bm.getHeight() * mScale);
                int w = (int) (bm.getWidth() * mScale);
                // Scales the photo so that its longer side becomes 200·mScale. For a 400×300 image
                // with mScale 1, the ratio is 0.5, which gives 200×150.
                int i = h > w ? h : w;
                float ratio = ((100f * 2) * mScale) / i;
                if (ratio <= 0) {
                    ratio = 1;
                }
                w = (int) (w * ratio);
                h = (int) (h * ratio);

                mbitmap = Bitmap.createScaledBitmap(bm, w, h, true);
                // createScaledBitmap may return the same bitmap, so the source is recycled only
                // when a new one was made.
                if (mbitmap != bm) {
                    bm.recycle();
                }

                photoView.setOnClickListener(this);
                photoView.setImageBitmap(mbitmap);
                break;
            default:
                break;
        }
        ImageView im = (ImageView) v.findViewById(R.id.baloon_image);
        if (im != null) {
            if (bitmap != null) {
                im.setImageBitmap(bitmap);
            } else {
                im.setImageResource(R.drawable.nil_icon);
            }
        }

        TextView tv = (TextView) v.findViewById(R.id.baloon_title);
        if (tv != null) {
            tv.setText(address);
        }
        tv = (TextView) v.findViewById(R.id.baloon_subtitle);
        if (tv != null) {
            tv.setText(locStr);
        }
        if (type == 8){
        	Point np = new Point(x, y);
        	baloonRoute.setTag(np);
        	baloonRoute.setVisibility(VISIBLE);
        	setPinInPosition(baloonRoute, np, 0);
        }
        else if(type == 0 || type == 1 || type == 2 || type == 7 || type == 10) {
            baloon.setAnchorPoint(x, y);

            showBaloon();
            setBaloonInPosition();
        }else if(type == 3 || type == 4 || type == 6){
        	pinPoint.x = x;
            pinPoint.y = y;
            Point np = new Point(x, y);
            showBaloonDistance();
            // Raises the balloon by half a pin height so it sits over the pin's head.
            int h1 = pin1.getHeight()/2;
            setPinInPosition(baloonDistance, np, h1);
        } else if (type == 5) {
            if (Utils.isNavigationModuleAvailable(getContext())) {
                baloonWayPointPosition.x = x;
                baloonWayPointPosition.y = y;
                showBaloonWaypoint();
                setPinInPosition(baloonWayPoint, baloonWayPointPosition, WayPointView.getMinimumHeightHCS() / 2);
            } else {
                hideBaloonWaypoint();
            }
        }

        invalidated = inv;
    }

    public void showBaloonDistance() {
        baloonDistance.setVisibility(View.VISIBLE);
        this.baloonDistance.bringToFront();
    }

    public void showBaloonWaypoint() {
        // The flag that marks a new waypoint suppresses exactly one show request and is then
        // cleared.
        if (this.baloonWayPoint != null && !this.mAddedNewWPFlag) {
            this.baloonWayPoint.setVisibility(View.VISIBLE);
            this.baloonWayPoint.bringToFront();
        } else {
            this.mAddedNewWPFlag = false;
        }
    }

    public void hideBaloonWaypoint() {
        if (this.baloonWayPoint != null) {
            this.baloonWayPoint.setVisibility(View.GONE);
        }
    }

    private void setBaloonInPosition() {
        setBaloonInPosition(0, 0, 1, getWidth() / 2, getHeight() / 2, getWidth() / 2, getHeight() / 2);
    }

    private void setBaloonInPosition(float scrollX, float scrollY, float Mscale, float centerTX, float centerTY, float cX, float cY) {
        boolean inv = invalidated;
        invalidated = true;
        Point p = getBaloonScreenCoords(baloon.getAnchorPoint(), scrollX, scrollY, Mscale, centerTX, centerTY);
        invalidated = inv;
        // Rotates the screen point around (cX, cY) by angle degrees, so the balloon follows a
        // rotated map.
        if (angle != 0) {
            float angle2 = (float) Math.toRadians(angle);
            float anglecenterX = p.x;
            float anglecenterY = p.y;
            p.x = (int) (FloatMath.cos(angle2) * (anglecenterX - cX) - FloatMath.sin(angle2) * (anglecenterY - cY) + cX);
            p.y = (int) (FloatMath.sin(angle2) * (anglecenterX - cX) + FloatMath.cos(angle2) * (anglecenterY - cY) + cY);
        }
        baloon.setBaloonInPosition(p.x, p.y);
    }

    private void setPinInPosition(float scrollX, float scrollY, float Mscale, float centerTX, float centerTY, float cX, float cY) {
    	setPinInPosition(baloonDistance, pinPoint, scrollX, scrollY, Mscale, centerTX, centerTY, cX, cY);
    }

    public Point nearestPointOnLine(NavGeoPoint first, NavGeoPoint last, Point toProject, boolean clamp) {
    	
    	Point dest = new Point();
    	
    	Point startPoint = new Point((int)first.getX(), (int)first.getY());
    	Point endPoint   = new Point((int)last.getX(), (int)last.getY());
    	
    	Point startScreenDst = new Point();
    	Point endScreenDst = new Point();
    	
    	// Both ends are converted to screen coordinates first, so the projection is done in pixels
    	// rather than map units.
    	mExtents.MMToXy(startPoint, startScreenDst);
    	mExtents.MMToXy(endPoint, endScreenDst);

        double apx = toProject.x - startScreenDst.x;
        double apy = toProject.y - startScreenDst.y;
        double abx = endScreenDst.x - startScreenDst.x;
        double aby = endScreenDst.y - startScreenDst.y;
        double ab2 = abx * abx + aby * aby;

        // A zero-length segment projects onto its start point
        double t = ab2 == 0 ? 0 : (apx * abx + apy * aby) / ab2;
        // Without clamping, the result can lie on the line beyond either endpoint.
        if (clamp) {
            if (t < 0) {
                t = 0;
            } else if (t > 1) {
                t = 1;
            }
        }
        dest.set((int) (startScreenDst.x + abx * t), (int) (startScreenDst.y + aby * t));
        return dest;
    }

    private void setPinInPosition(BaloonBase baloonDistance, Point pinPoint, float scrollX, float scrollY, float Mscale, float centerTX, float centerTY, float cX, float cY) {
        boolean inv = invalidated;
        invalidated = true;
        Point p = getBaloonScreenCoords(pinPoint, scrollX, scrollY, Mscale, centerTX, centerTY);
        invalidated = inv;
        // The default offset is half a pin height. While a route is being edited outside the pin
        // modes, half the waypoint height is used instead. Type 8 route balloons get no offset.
        int h = pin1.getHeight()/2;
        if (pinsEnabled() || isDisplayingTideAndCurrentPins() || isArticleShown || skiIsShowing){
        	h = pin1.getHeight()/2;
        }
        else if (editingRoute) {
        	h =  WayPointView.getMinimumHeightHCS()/2;
        }
        
        if(baloonDistance.baloonType == 8){
        	h = 0;
        }
        
        if (angle != 0) {
            float angle2 = (float) Math.toRadians(angle);
            float anglecenterX = p.x;
            float anglecenterY = p.y;
            p.x = (int) (FloatMath.cos(angle2) * (anglecenterX - cX) - FloatMath.sin(angle2) * (anglecenterY - cY) + cX);
            p.y = (int) (FloatMath.sin(angle2) * (anglecenterX - cX) + FloatMath.cos(angle2) * (anglecenterY - cY) + cY);
        }
        if (baloonDistance != null) {
            baloonDistance.setBaloonInPosition(p.x, p.y - h);
        }
    }

    /**
     * This overload places the balloon for an unscrolled view at scale 1, rotating it around the
     * view center.
     */
    private void setPinInPosition(BaloonBase baloonDistance, Point pinPoint, int pinHeigth) {
        Point p = getBaloonScreenCoords(pinPoint, 0, 0, 1, getWidth() / 2, getHeight() / 2);
        if (angle != 0) {
            float angle2 = (float) Math.toRadians(angle);
            float anglecenterX = p.x;
            float anglecenterY = p.y;
            float cX, cY;
            cX = getWidth() / 2;
            cY = getHeight() / 2;
            p.x = (int) (FloatMath.cos(angle2) * (anglecenterX - cX) - FloatMath.sin(angle2) * (anglecenterY - cY) + cX);
            p.y = (int) (FloatMath.sin(angle2) * (anglecenterX - cX) + FloatMath.cos(angle2) * (anglecenterY - cY) + cY);
        }
        if (baloonDistance != null) {
            baloonDistance.setBaloonInPosition(p.x, p.y - pinHeigth);
        }
    }

    private Point getBaloonScreenCoords(Point baloonPoint, float scrollX, float scrollY, float Mscale, float centerTX, float centerTY) {
        if (invalidated || scrollX != 0 || scrollY != 0 || Mscale != 1) {
            double scaleFactorP = ((double) mExtents.mapSize / mExtents.maxSide);
            // A pinch scale above 1 shrinks meters per pixel; with 20 m/px and Mscale 2, each
            // pixel covers 10 m.
            double mpp = mExtents.metersPerPixel / Mscale;
            mExtents.fxyToMM(centerTX, centerTY, tmpPoint);
            int traCX = tmpPoint.x;
            int traCY = tmpPoint.y;
            int centerX = mExtents.getWest() + (int) (mExtents.metersPerPixel * (mExtents.maxSide * scaleFactorP) / 2);
            int centerY = mExtents.getNorth() - (int) (mExtents.metersPerPixel * (mExtents.maxSide * scaleFactorP) / 2);
            int inc = (int) (mExtents.mapSize * mpp / 2);
            int xs = (int) (scrollX * scaleFactorP * mpp);
            int ys = (int) (scrollY * scaleFactorP * mpp);
            // West edge of the view after the gesture. The pinch center is kept fixed while the
            // distance from the map center shrinks by Mscale, and the scroll is removed in map
            // units.
            int w = traCX - inc - xs - (int) ((traCX - centerX) / Mscale);
            int n = traCY + inc + ys - (int) ((traCY - centerY) / Mscale);
            int originXP = w + (int) ((mExtents.maxSide - getWidth()) * scaleFactor * mpp / 2);
            int originYP = n - (int) ((mExtents.maxSide - getHeight()) * scaleFactor * mpp / 2);
            Point geoPoint = baloonPoint;
            // The x offset from the western origin is divided by meters per pixel and then by the
            // map-to-view size ratio, giving a view pixel. With an mpp of 10 and a scaleFactorP of
            // 1, a point 500 units east of the origin lands at x = 50.
            destPoint.x = (int) ((geoPoint.x - originXP) / mpp / scaleFactorP);
            // Y is measured down from the northern origin, so the geo y is subtracted from the
            // origin; a larger geo y means a smaller screen y.
            destPoint.y = (int) ((originYP - geoPoint.y) / mpp / scaleFactorP);
        }
        // Returns the shared destPoint field, so every caller receives the same object and a later
        // call overwrites it. When invalidated is false and there is no scroll or scale, the math
        // is skipped and the last computed point is returned unchanged. That is why callers set
        // invalidated to true around the call.
        return destPoint;
    }
}
