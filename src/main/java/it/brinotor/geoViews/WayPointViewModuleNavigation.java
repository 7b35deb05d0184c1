/*
 * Draws a route waypoint on a map as a numbered round marker, and picks its look from shared
 * static route state. The first constructor call builds the paints, labels and touch margin, reads
 * the size dimensions and scales the marker bitmaps. Every instance shares these static fields,
 * and increaseWPSize and resetWPSize later change the sizes and rebuild the bitmaps for all
 * markers. onDraw picks the text size and geometry from the waypoint number and the lens flag. It
 * then calls helpers that draw, in order, an optional label tab, a disc or square, and the number.
 * activeLegIndex and the console flag are set from outside and read on the next draw.
 */
package it.brinotor.geoViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import it.brinotor.BrinotorApplication;
import it.brinotor.common.GeoItems;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.resources.R;

/**
 * Marker view that is always touchable and movable, drawn entirely in onDraw.
 */
public class WayPointViewModuleNavigation extends WayPointView {

    /**
     * Number of the active waypoint while a route is in the console: lower numbers draw as passed,
     * an equal number as the active square, higher numbers as pending. The default is -1.
     */
    public static int activeLegIndex = -1;
    private Context mContext;
    /**
     * Per-instance magnified state, toggled by setLens and resetLens; when true, onDraw doubles
     * the centre, the radius and the number text.
     */
    private boolean lens = false;
    /**
     * Set by init_dimensions so that only the first constructor reads dimensions and scales
     * mTextMargin; scaling it again would multiply the density in twice.
     */
    private static boolean initializated = false;
    /**
     * Marker diameter in pixels: the view's suggested minimum size and the base of every radius
     * and bitmap size.
     */
    private static float suggested_size;
    private static float unit_text_size;
    private static float tens_text_size;
    private static float hundreds_text_size;
    /**
     * Baselines are half the marker plus half the text size, less y_correction; size 40 and text
     * 16 give 20 + 8 - 2 = 26.
     */
    private static float unit_y;
    private static float tens_y;
    private static float hundreds_y;
    private static final int y_correction = 2;
    private static Bitmap selectedWp;
    private static Bitmap mFlagScaledBmp;
    private static Paint mBlackCenteredTextPaint;
    private static Paint mWhiteTextPaint;
    private static Paint mBlueDiscPaint;
    private static Paint mGrayDiscPaint;
    private static Paint mWhiteDiscPaint;
    private static Paint mBlackRingPaint;
    private static Paint mBlueRingPaint;

    /**
     * Labels read once from resources; end also serves as the key that makes
     * drawFirstOrLastWithString draw the flag.
     */
    private static String start, end;
    private float mScale;

    public WayPointViewModuleNavigation( Context context, GeoItems item ) {
        super( context, item );
        mContext = context;
        mScale = mContext.getResources().getDisplayMetrics().density;

        // Paints are static, so only the first instance builds them; a null mWhiteDiscPaint means
        // they do not exist yet.
        if (mWhiteDiscPaint == null ) {
            start = context.getString(R.string.routestart);
            end = context.getString(R.string.routeend);
            // Touch margin of 15 dp; density 2 gives 30 pixels on each side.
            TOUCH_THRESHOLD = (int) ( 15 * context.getResources().getDisplayMetrics().density );

            mBlackCenteredTextPaint = new Paint();
            mWhiteTextPaint = new Paint();
            mBlueDiscPaint = new Paint();
            mWhiteDiscPaint = new Paint();
            mBlackRingPaint = new Paint();
            mGrayDiscPaint = new Paint();
            mBlueRingPaint = new Paint();


            mBlackCenteredTextPaint.setStyle( Paint.Style.FILL_AND_STROKE );
            mBlackCenteredTextPaint.setARGB( 255, 0, 0, 0 );
            mBlackCenteredTextPaint.setTextAlign( Paint.Align.CENTER );
            mBlackCenteredTextPaint.setTypeface( Typeface.DEFAULT_BOLD );
            // The size set here is replaced on every onDraw, which sets it from the digit count or
            // the lens before anything is measured.
            mBlackCenteredTextPaint.setTextSize( unit_text_size );
            mBlackCenteredTextPaint.setAntiAlias( true );
            mWhiteTextPaint.setStyle( Paint.Style.FILL_AND_STROKE );
            mWhiteTextPaint.setARGB( 255, 255, 255, 255 );
            mWhiteTextPaint.setTypeface( Typeface.DEFAULT_BOLD );
            mWhiteTextPaint.setTextSize( unit_text_size );
            mWhiteTextPaint.setAntiAlias( true );
            mBlueDiscPaint.setAntiAlias( true );
            mBlueDiscPaint.setARGB( 255, 0, 0, 200 );
            mBlueDiscPaint.setStyle( Paint.Style.FILL );

            mWhiteDiscPaint.setAntiAlias( true );
            mWhiteDiscPaint.setColor( Color.WHITE );
            mWhiteDiscPaint.setStyle( Paint.Style.FILL );

            mGrayDiscPaint.setAntiAlias( true );
            mGrayDiscPaint.setARGB( 255, 167, 180, 202 );
            mGrayDiscPaint.setStyle( Paint.Style.FILL );

            mBlackRingPaint.setAntiAlias( true );
            mBlackRingPaint.setColor( Color.BLACK );
            mBlackRingPaint.setStyle( Paint.Style.STROKE );
            mBlackRingPaint.setStrokeWidth( 2 * mScale );

            mBlueRingPaint.setAntiAlias( true );
            mBlueRingPaint.setARGB( 255, 0, 0, 200 );
            mBlueRingPaint.setStyle( Paint.Style.STROKE );
            mBlueRingPaint.setStrokeWidth( 2 * mScale );

            tmpRect = new Rect();
        }
        if ( !initializated ) {
            init_dimensions( context );
            // mTextMargin starts at 5 and becomes pixels once, e.g. 10 at density 2.
            mTextMargin *= mScale;

            Bitmap tmpSquareBmp = BitmapFactory.decodeResource( getResources(), R.drawable.square_wp );
            // Side is ((int)(size / 2) - 1) * 2, the diameter onDraw uses: size 40 gives (20 - 1)
            // * 2 = 38.
            selectedWp = Bitmap.createScaledBitmap( tmpSquareBmp, ( ( (int) ( suggested_size / 2 ) ) - 1 ) * 2, ( ( (int) ( suggested_size / 2 ) ) - 1 ) * 2, true );
            Bitmap tmpFlag = BitmapFactory.decodeResource( getResources(), R.drawable.route_flag_black_border );
            // The flag is that square less the margin so it fits inside the end tab with space
            // around it, e.g. 38 - 10 = 28.
            mFlagScaledBmp = Bitmap.createScaledBitmap( tmpFlag, ( ( (int) ( suggested_size / 2 ) ) - 1 ) * 2 - (int) mTextMargin, ( ( (int) ( suggested_size / 2 ) ) - 1 ) * 2 - (int) mTextMargin, true );

        }
    }

    private static boolean routeInConsole = false;
    private static boolean editingRoute = false;

    /**
     * Switches every marker between console styling (passed, active, pending) and plain
     * first/last/selected styling; each marker changes on its next onDraw.
     */
    public static void setRouteInConsole( boolean in ) {
        routeInConsole = in;
    }

    /**
     * Only on an HD tablet: doubles the diameter, raises the text sizes by half and rebuilds the
     * bitmaps; unit_y, tens_y and hundreds_y keep their values from init_dimensions.
     */
    public static void increaseWPSize() {
        if ( Utils.isHDonTablet( BrinotorApplication.getAppContext() ) ) {
            Resources resources = BrinotorApplication.getAppContext().getResources();
            suggested_size = 2 * resources.getDimension( R.dimen.waypoint_size );
            unit_text_size     = 1.5f * resources.getDimension( R.dimen.waypoint_unit_textsize );
            tens_text_size     = 1.5f * resources.getDimension( R.dimen.waypoint_tens_textsize );
            hundreds_text_size = 1.5f * resources.getDimension( R.dimen.waypoint_hundreds_textsize );
            setBmpSize();
        }
    }

    /**
     * Restores the resource sizes on any device and rebuilds the bitmaps; it reads the application
     * context, so no view is needed.
     */
    public static void resetWPSize() {
        Resources resources = BrinotorApplication.getAppContext().getResources();
        suggested_size     = resources.getDimension( R.dimen.waypoint_size );
        unit_text_size     = resources.getDimension( R.dimen.waypoint_unit_textsize );
        tens_text_size     = resources.getDimension( R.dimen.waypoint_tens_textsize );
        hundreds_text_size = resources.getDimension( R.dimen.waypoint_hundreds_textsize );
        setBmpSize();
    }

    /**
     * Decodes both drawables again and rescales them with the constructor's formula, using
     * mTextMargin already in pixels.
     */
    private static void setBmpSize() {
        Bitmap tmpSquareBmp = BitmapFactory.decodeResource( BrinotorApplication.getAppContext().getResources(), R.drawable.square_wp );
        selectedWp = Bitmap.createScaledBitmap( tmpSquareBmp, ( ( (int) ( suggested_size / 2 ) ) - 1 ) * 2, ( ( (int) ( suggested_size / 2 ) ) - 1 ) * 2, true );
        Bitmap tmpFlag = BitmapFactory.decodeResource( BrinotorApplication.getAppContext().getResources(), R.drawable.route_flag_black_border );
        mFlagScaledBmp = Bitmap.createScaledBitmap( tmpFlag, ( ( (int) ( suggested_size / 2 ) ) - 1 ) * 2 - (int) mTextMargin, ( ( (int) ( suggested_size / 2 ) ) - 1 ) * 2 - (int) mTextMargin, true );
    }

    public static void setRouteInEditing( boolean in ) {
        editingRoute = in;
    }

    private void init_dimensions( Context context ) {
        Resources resources = context.getResources();
        suggested_size = resources.getDimension( R.dimen.waypoint_size );
        unit_text_size = resources.getDimension( R.dimen.waypoint_unit_textsize );
        tens_text_size = resources.getDimension( R.dimen.waypoint_tens_textsize );
        hundreds_text_size = resources.getDimension( R.dimen.waypoint_hundreds_textsize );

        unit_y = ( suggested_size / 2 + unit_text_size / 2 - y_correction );
        tens_y = ( suggested_size / 2 + tens_text_size / 2 - y_correction );
        hundreds_y = ( suggested_size / 2 + hundreds_text_size / 2 - y_correction );
        initializated = true;
    }

    /**
     * Width and height return the same diameter, so the view is square; the drawing code relies on
     * this by passing x as both circle coordinates.
     */
    @Override
    public int getSuggestedMinimumWidth() {
        return (int)suggested_size;
    }

    @Override
    public int getSuggestedMinimumHeight() {
        return (int)suggested_size;
    }

    /**
     * Static form of the same diameter, readable without an instance.
     */
    public static int getMinimumHeightHCS() { return (int)suggested_size; }

    /**
     * Gap between the disc and the tab text or flag, and the amount the flag is shrunk; it holds
     * pixels once the first constructor has run.
     */
    private static float mTextMargin = 5;

    @Override
    public void onDraw( Canvas canvas ) {
        int no = ((WayPoint)item).getNo();
        int x = (int)( suggested_size / 2 );
        int y;
        // Radius is one pixel less than half the diameter: size 40 gives centre 20 and radius 19.
        int radius = (int) ( suggested_size / 2 ) - 1;

        // Lens draws at twice the scale: centre at the full size, radius size - 1, and the unit
        // text doubled whatever the digit count.
        if ( lens ) {
            x = (int) suggested_size;
            y = (int) ( 2 * unit_y );
            radius = (int) suggested_size - 1;
            mBlackCenteredTextPaint.setTextSize( 2 * unit_text_size );
            mWhiteTextPaint.setTextSize( 2 * unit_text_size );
        } else {
            // Longer numbers get smaller text so that up to three digits fit in the same disc.
            if ( no < 10 ) {
                // 1 digit
                mBlackCenteredTextPaint.setTextSize( unit_text_size );
                mWhiteTextPaint.setTextSize( unit_text_size );
                y = (int) unit_y;
            } else if ( no < 100 ) {
                // 2 digits
                mBlackCenteredTextPaint.setTextSize( tens_text_size );
                mWhiteTextPaint.setTextSize( tens_text_size );
                y = (int) tens_y;
            } else {
                // 3 digits
                mBlackCenteredTextPaint.setTextSize( hundreds_text_size );
                mWhiteTextPaint.setTextSize( hundreds_text_size );
                y = (int) hundreds_y;
            }
        }

        boolean isSelect = ((WayPoint)item).isSelect();
        boolean isFirst = ((WayPoint)item).isFirst();
        boolean isLast = ((WayPoint)item).isLast();

        // Console styling by progress: passed waypoints get a black ring (the first keeps its
        // start tab), the active one gets the square, and pending ones get a blue ring (the last
        // keeps its end tab).
        if ( routeInConsole ) {
            if ( no < activeLegIndex ) {
                if ( isFirst ) {
                    drawFirst2( canvas, no, x, radius, y );
                } else {
                    // An activeLegIndex of -1 means no leg is set, so the pending blue ring is
                    // used instead of the black one.
                    if ( activeLegIndex == -1 )
                        drawWPWithPaintColor( canvas, no, x, radius, y, mBlueRingPaint );
                    else
                        drawWPWithPaintColor( canvas, no, x, radius, y, mBlackRingPaint );
                }
            } else if ( no == activeLegIndex ) {
                if ( activeLegIndex == -1 )
                    drawWPWithPaintColor( canvas, no, x, radius, y, mBlueRingPaint );
                else
                    drawWPSquared( canvas, no, y, x, radius, isLast ); // if active WP is the last, also draw the end marker
            } else {
                if ( isLast ) {
                    drawLast2( canvas, no, y, x, radius );
                } else {
                    drawWPWithPaintColor( canvas, no, x, radius, y, mBlueRingPaint );
                }
            }
        } else {
            // Checks run in this order, so first wins over last, and a selected first or last
            // keeps its tab under a filled disc.
            if ( isFirst && isSelect ) {
                drawSelectedWithString( canvas, no, x, radius, y, start );
            } else if ( isFirst ) {
                drawFirst2( canvas, no, x, radius, y );
            } else if ( isLast && isSelect ) {
                drawSelectedWithString( canvas, no, x, radius, y, end );
            } else if ( isLast ) {
                drawLast2( canvas, no, y, x, radius );
            } else if ( isSelect ) {
                drawWPSelected( canvas, no, x, radius, y );
            } else {
                drawWPWithPaintColor( canvas, no, x, radius, y, mBlueRingPaint );
            }
        }
    }

    private void drawWPWithPaintColor( Canvas canvas, int no, int x, int radius, int y, Paint color ){
        Rect mRectText = new Rect();
        mBlackCenteredTextPaint.getTextBounds( Integer.toString( no ), 0, Integer.toString( no ).length(), mRectText );

        float pixelTextHeight = mRectText.height();
        float totalRectHeight = radius * 2;
        // A full gray disc, then a white disc shifted up-left by 1.5 dp and shrunk by 1.5 dp,
        // leaves a gray crescent on the lower right as a shadow; the ring is drawn on top.
        canvas.drawCircle( x, x, radius, mGrayDiscPaint );
        canvas.drawCircle( x - ( 1.5f * mScale ), x - ( 1.5f * mScale ), radius - ( 1.5f * mScale ), mWhiteDiscPaint );
        canvas.drawCircle( x, x, radius, color );
        // Baseline 2r - (2r - h) / 2 = r + h / 2 centres the glyphs vertically: r 19 and h 12 give
        // 25.
        canvas.drawText( "" + no, x, (totalRectHeight - ((totalRectHeight - pixelTextHeight) / 2)), mBlackCenteredTextPaint );
    }

    /**
     * Draws only the tab; callers draw the disc afterwards so it hides the tab's rounded left end,
     * which starts at the centre x = radius.
     */
    private void drawFirstOrLastWithString( Canvas canvas, int no, int x, int radius, int y, String s ){
        Rect mRectText = new Rect();
        mWhiteTextPaint.getTextBounds( s, 0, s.length(), mRectText );

        float pixelTextWidth = mWhiteTextPaint.measureText( s );
        float pixelTextHeight = mRectText.height();
        // Tab spans the disc, the text and a margin on each side: r 19, text 40, margin 10 give 38
        // + 40 + 20 = 98.
        float totalRectWidth = radius * 2 + pixelTextWidth + ( 2 * mTextMargin );
        float totalRectHeight = radius * 2;

        // Compared by content with end, so the end label draws the flag bitmap instead of its
        // text.
        if ( s.compareTo( end ) == 0 ) {
            RectF r = new RectF((float) radius, 0, radius * 2 + mFlagScaledBmp.getWidth() + mTextMargin, totalRectHeight);
            canvas.drawRoundRect(r, radius / 4f, radius / 4f, mBlueDiscPaint);
            // Flag sits one margin right of the disc and is centred vertically in the tab.
            canvas.drawBitmap( mFlagScaledBmp, radius * 2 + mTextMargin, (totalRectHeight - mFlagScaledBmp.getHeight()) / 2f, mBlueDiscPaint);
        } else {
            RectF r = new RectF((float) radius, 0, totalRectWidth, totalRectHeight);
            canvas.drawRoundRect(r, radius / 4f, radius / 4f, mBlueDiscPaint);
            // Text starts at totalRectWidth - margin - width = 2r + margin, which needs left
            // alignment; drawWPSelected and drawWPSquared restore LEFT after centring for this
            // reason.
            canvas.drawText(s, totalRectWidth - mTextMargin - pixelTextWidth, (totalRectHeight - ((totalRectHeight - pixelTextHeight) / 2)), mWhiteTextPaint);
        }
    }

    /**
     * The start tab goes under a ring that is black in the console and blue elsewhere.
     */
    private void drawFirst2( Canvas canvas, int no, int x, int radius, int y ) {
        drawFirstOrLastWithString( canvas, no, x, radius, y, start );
        if ( routeInConsole )
            drawWPWithPaintColor( canvas, no, x, radius, y, mBlackRingPaint );
        else
            drawWPWithPaintColor( canvas, no, x, radius, y, mBlueRingPaint );
    }

    /**
     * The end tab always gets a blue ring, in console mode too.
     */
    private void drawLast2( Canvas canvas, int no, int y, int x, int radius ) {
        drawFirstOrLastWithString( canvas, no, x, radius, y, end );
        drawWPWithPaintColor( canvas, no, x, radius, y, mBlueRingPaint );
    }

    /**
     * Tab first, then the filled disc over its left end.
     */
    private void drawSelectedWithString( Canvas canvas, int no, int x, int radius, int y, String s ){
        drawFirstOrLastWithString( canvas, no, x, radius, y, s );
        drawWPSelected( canvas, no, x, radius, y );
    }

    /**
     * Filled blue disc centred at (radius, radius), with a white number.
     */
    private void drawWPSelected( Canvas canvas, int no, int x, int radius, int y ){
        Rect mRectText = new Rect();
        mWhiteTextPaint.getTextBounds( Integer.toString( no ), 0, Integer.toString( no ).length(), mRectText );

        float pixelTextHeight = mRectText.height();
        float totalRectHeight = radius * 2;
        canvas.drawCircle( radius, radius, radius, mBlueDiscPaint );
        // Centred only for this number; LEFT is set back because drawFirstOrLastWithString
        // positions its text assuming left alignment.
        mWhiteTextPaint.setTextAlign( Paint.Align.CENTER );
        canvas.drawText( "" + no, x, totalRectHeight - ( ( totalRectHeight - pixelTextHeight ) / 2 ), mWhiteTextPaint );
        mWhiteTextPaint.setTextAlign( Paint.Align.LEFT );
    }

    /**
     * Marks the active waypoint with the square bitmap at the origin; if it is also the last, the
     * end tab is drawn first so that it sits under the square.
     */
    private void drawWPSquared( Canvas canvas, int no, int y, int x, int radius, boolean isLast ) {
        Rect mRectText = new Rect();
        mWhiteTextPaint.getTextBounds( Integer.toString( no ), 0, Integer.toString( no ).length(), mRectText );
        float pixelTextHeight = mRectText.height();
        float totalRectHeight = radius * 2;

        if ( isLast ) {
            drawFirstOrLastWithString( canvas, no, x, radius, y, end );
        }

        canvas.drawBitmap( selectedWp, 0, 0, mBlueDiscPaint );
        mWhiteTextPaint.setTextAlign( Paint.Align.CENTER );
        // Number is centred on the bitmap's half width and uses the same vertical centring as the
        // discs.
        canvas.drawText( "" + no, selectedWp.getWidth() / 2, totalRectHeight - ((totalRectHeight - pixelTextHeight) / 2), mWhiteTextPaint);
        mWhiteTextPaint.setTextAlign( Paint.Align.LEFT );
    }

    private static int TOUCH_THRESHOLD;
    /**
     * One rect shared by all instances; isTouchedByPoint overwrites it on each call, so it carries
     * nothing between calls.
     */
    private static Rect tmpRect;

    @Override
	public boolean isItemTouchable(){
		return true;
	}

    @Override
    public boolean isTouchedByPoint(Point point) {
        // getHitRect gives bounds in the parent's coordinates, so the point must use them too;
        // each side grows by TOUCH_THRESHOLD, so a 40-pixel view with a 30-pixel margin becomes
        // 100 wide.
        getHitRect(tmpRect);
        tmpRect.set(tmpRect.left - TOUCH_THRESHOLD,
                tmpRect.top - TOUCH_THRESHOLD,
                tmpRect.right + TOUCH_THRESHOLD,
                tmpRect.bottom + TOUCH_THRESHOLD);

        return tmpRect.contains(point.x, point.y);
    }

    @Override
    public boolean getLens() {
        return lens;
    }

    /**
     * invalidate makes the next onDraw use the doubled geometry.
     */
    @Override
    public void setLens() {
        lens = true;
        invalidate();
    }

    @Override
    public void moveTo(Point point) {
        super.moveTo(point);
    }

    /**
     * invalidate makes the next onDraw return to normal size.
     */
    @Override
    public void resetLens () {
        lens = false;
        invalidate();
    }

    @Override
    public boolean isItemMovable(){
        return true;
    }


}
