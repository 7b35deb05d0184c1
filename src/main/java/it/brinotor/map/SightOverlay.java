/*
 * Draws a four-arm crosshair at its own centre and moves itself by translation, not by layout, so
 * the map can shift it under a finger and put it back without a relayout. onTouch sets the
 * translation that brings the view's centre onto the touch point and switches off its own
 * clickability. reset clears the translation and makes it clickable again only if a click listener
 * is attached. The Info button passes its click on to the overlay's performClick, so both kinds of
 * click reach the same listener.
 */
package it.brinotor.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import it.brinotor.resources.R;

/**
 * The sight (crosshair) of the main map, R.id.sightOverlay, holding the quick info views
 * (R.id.quickInfoCenter, quickInfoCoordinates, quickInfoButton). It stands in the middle of the
 * map (SIGHT_ON_CENTER) until NMainView hands it a single-finger touch: the sight then follows
 * the finger and stays where the finger left it (SIGHT_ON_FINGER), until reset() brings it back
 * to the middle. A click on it, or on its Info button, asks the quick info of the point it marks;
 * while it follows the finger only the button takes touches, its middle leaves them to the map.
 */
public class SightOverlay extends FrameLayout {

	public enum SightMode {
		SIGHT_ON_CENTER,
		SIGHT_ON_FINGER
	}

	/**
	 * Length of the crosshair arms, in dip, and the gap they leave around the middle.
	 */
	private static final float ARM_DIP = 24;
	private static final float GAP_DIP = 6;

	/**
	 * Only onTouch and reset change the mode.
	 */
	private SightMode mSightMode = SightMode.SIGHT_ON_CENTER;
	private final Paint mPaint;
	/**
	 * Arm length and gap in pixels, from dip times the screen density at construction.
	 */
	private final float mArm;
	private final float mGap;

	public SightOverlay(Context context) {
		this(context, null);
	}

	public SightOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A FrameLayout does not draw itself unless asked to.
		setWillNotDraw(false);
		// E.g. on a density of 2 the arms are 48 px long with a 12 px gap and a 4 px stroke.
		float density = context.getResources().getDisplayMetrics().density;
		mArm = ARM_DIP * density;
		mGap = GAP_DIP * density;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setARGB(255, 181, 29, 28);
		mPaint.setStrokeWidth(2 * density);
	}

	public SightMode getSightMode() {
		return mSightMode;
	}

	/**
	 * Brings the sight back to the middle of the map.
	 */
	public void reset() {
		mSightMode = SightMode.SIGHT_ON_CENTER;
		// A sight with no click listener stays non-clickable, so its taps reach the map.
		setClickable(hasOnClickListeners());
		setTranslationX(0);
		setTranslationY(0);
	}

	/**
	 * A touch of the map, in the coordinates of the map view, which fills the sight's parent:
	 * the middle of the sight is moved under the finger.
	 */
	public void onTouch(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			mSightMode = SightMode.SIGHT_ON_FINGER;
			// While it follows the finger it is not clickable, so touches on its middle pass
			// through to the map.
			setClickable(false);
			// The translation is measured from the laid-out position: e.g. a sight 100 px wide
			// laid out at left 200 has its centre at 250, so a touch at x 310 gives translationX
			// 60.
			setTranslationX(event.getX() - (getLeft() + getWidth() / 2f));
			setTranslationY(event.getY() - (getTop() + getHeight() / 2f));
			break;
		// Up, cancel and other actions leave the translation as it is, which is how the sight
		// stays where the finger left it.
		default:
			break;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The button is looked up here because the children exist only once inflation ends;
		// performClick runs the overlay's own click listener.
		findViewById(R.id.quickInfoButton).setOnClickListener(v -> performClick());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// Each arm begins mGap from the centre and ends mGap + mArm from it: e.g. cx 50, gap 6 and
		// arm 24 give a left arm from x 20 to x 44, leaving the centre point clear.
		canvas.drawLine(cx - mGap - mArm, cy, cx - mGap, cy, mPaint);
		canvas.drawLine(cx + mGap, cy, cx + mGap + mArm, cy, mPaint);
		canvas.drawLine(cx, cy - mGap - mArm, cx, cy - mGap, mPaint);
		canvas.drawLine(cx, cy + mGap, cx, cy + mGap + mArm, mPaint);
	}
}
