/*
 * Stand-in for the kankan "android-wheel" widget library (kankan.wheel.widget.WheelView), which is
 * not on Maven Central; written from this app's callers. A vertical picker wheel: the items of its
 * adapter are stacked, the current item rests in the middle band, a drag or fling turns the wheel
 * (round and round when cyclic) and it always comes to rest on a whole item. Changing listeners hear
 * every change of the current item, scrolling listeners the start and the rest of every movement.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

public class WheelView extends View {

	/**
	 * Fixed in this stub; the library's setVisibleItems changes how many items the height is
	 * measured for, with five as its default.
	 */
	private static final int VISIBLE_ITEMS = 5;
	private static final int SCROLL_DURATION = 400;
	private static final int FRAME_DELAY = 16;
	private static final int DEFAULT_ITEM_HEIGHT_DP = 36;
	private static final int BACKGROUND_COLOR = 0xFFF2F2F2;
	private static final int BAND_COLOR = 0x3380A0C0;
	private static final int BAND_LINE_COLOR = 0xFF6080A0;

	private AbstractWheelTextAdapter viewAdapter;
	private int currentItem = 0;
	private boolean isCyclic = false;
	// How far, in pixels, the items are moved up from resting on currentItem.
	private int scrollingOffset = 0;
	private boolean isScrollingPerformed = false;
	private boolean isJustifying = false;
	private int itemHeight = 0;
	private int lastScrollY;

	private final List<OnWheelChangedListener> changingListeners = new LinkedList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new LinkedList<OnWheelScrollListener>();
	private SparseArray<View> itemViews = new SparseArray<View>();
	private final Scroller scroller;
	private final GestureDetector gestureDetector;
	private final Handler animationHandler = new Handler(Looper.getMainLooper());
	private final Paint bandPaint = new Paint();
	private final Paint linePaint = new Paint();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
		bandPaint.setColor(BAND_COLOR);
		linePaint.setColor(BAND_LINE_COLOR);
		linePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
		setBackgroundColor(BACKGROUND_COLOR);
	}

	public void setViewAdapter(AbstractWheelTextAdapter viewAdapter) {
		stopScrolling();
		this.viewAdapter = viewAdapter;
		itemViews = new SparseArray<View>();
		itemHeight = 0;
		scrollingOffset = 0;
		int count = getItemsCount();
		if (currentItem >= count)
			currentItem = Math.max(0, count - 1);
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		setCurrentItem(index, false);
	}

	/**
	 * Out-of-range indexes wrap round on a cyclic wheel and are ignored otherwise. Animated, the wheel
	 * turns the shortest way to the item.
	 */
	public void setCurrentItem(int index, boolean animated) {
		int count = getItemsCount();
		if (count == 0)
			return;
		if (index < 0 || index >= count) {
			if (!isCyclic)
				return;
			index = wrap(index, count);
		}
		if (animated && itemHeight > 0) {
			int itemsToScroll = index - currentItem;
			if (isCyclic && Math.abs(itemsToScroll) > count / 2)
				itemsToScroll += (itemsToScroll > 0) ? -count : count;
			int distance = itemsToScroll * itemHeight - scrollingOffset;
			if (distance == 0)
				return;
			startScrolling();
			isJustifying = false;
			lastScrollY = 0;
			scroller.forceFinished(true);
			scroller.startScroll(0, 0, 0, distance, SCROLL_DURATION);
			scheduleAnimationStep();
		} else {
			stopScrolling();
			scrollingOffset = 0;
			changeCurrentItem(index);
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		changingListeners.remove(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemsCount() {
		return (viewAdapter != null) ? viewAdapter.getItemsCount() : 0;
	}

	private static int wrap(int index, int count) {
		index %= count;
		return (index < 0) ? index + count : index;
	}

	private void changeCurrentItem(int index) {
		if (index == currentItem)
			return;
		int old = currentItem;
		currentItem = index;
		for (OnWheelChangedListener listener : new LinkedList<OnWheelChangedListener>(changingListeners))
			listener.onChanged(this, old, index);
	}

	/*==========================================================================*/
	/* Scrolling */
	/*==========================================================================*/

	private void startScrolling() {
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : new LinkedList<OnWheelScrollListener>(scrollingListeners))
				listener.onScrollingStarted(this);
		}
	}

	private void finishScrolling() {
		isJustifying = false;
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			for (OnWheelScrollListener listener : new LinkedList<OnWheelScrollListener>(scrollingListeners))
				listener.onScrollingFinished(this);
		}
		invalidate();
	}

	/** Stops any movement at once, resting on the current item. */
	private void stopScrolling() {
		animationHandler.removeCallbacks(animationStep);
		scroller.forceFinished(true);
		if (scrollingOffset != 0) {
			scrollingOffset = 0;
			invalidate();
		}
		finishScrolling();
	}

	/**
	 * Moves the items up by delta pixels (down when negative). The current item becomes the one
	 * nearest the middle; a wheel that is not cyclic stops at its first and last items.
	 */
	private void doScroll(int delta) {
		int count = getItemsCount();
		if (count == 0 || itemHeight <= 0)
			return;
		int offset = scrollingOffset + delta;
		int half = itemHeight / 2;
		int steps = (offset >= 0) ? (offset + half) / itemHeight : (offset - half) / itemHeight;
		int position = currentItem + steps;
		int remainder = offset - steps * itemHeight;
		if (isCyclic) {
			position = wrap(position, count);
		} else {
			if (position <= 0 && (position < 0 || remainder < 0)) {
				position = 0;
				remainder = 0;
				scroller.forceFinished(true);
			} else if (position >= count - 1 && (position > count - 1 || remainder > 0)) {
				position = count - 1;
				remainder = 0;
				scroller.forceFinished(true);
			}
		}
		scrollingOffset = remainder;
		changeCurrentItem(position);
		invalidate();
	}

	private void justify() {
		if (scrollingOffset != 0) {
			isJustifying = true;
			lastScrollY = 0;
			scroller.startScroll(0, 0, 0, -scrollingOffset, SCROLL_DURATION / 2);
			scheduleAnimationStep();
		} else {
			finishScrolling();
		}
	}

	private void scheduleAnimationStep() {
		animationHandler.removeCallbacks(animationStep);
		animationHandler.postDelayed(animationStep, FRAME_DELAY);
	}

	private final Runnable animationStep = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int y = scroller.getCurrY();
			int delta = y - lastScrollY;
			lastScrollY = y;
			if (delta != 0)
				doScroll(delta);
			if (more && !scroller.isFinished()) {
				scheduleAnimationStep();
			} else if (scrollingOffset != 0 && !isJustifying) {
				justify();
			} else {
				scrollingOffset = 0;
				finishScrolling();
			}
		}
	};

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			animationHandler.removeCallbacks(animationStep);
			scroller.forceFinished(true);
			isJustifying = false;
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			startScrolling();
			doScroll((int) distanceY);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			startScrolling();
			lastScrollY = 0;
			scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
			scheduleAnimationStep();
			return true;
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0)
			return super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN && getParent() != null)
			getParent().requestDisallowInterceptTouchEvent(true);
		boolean handled = gestureDetector.onTouchEvent(event);
		int action = event.getAction();
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished())
			justify();
		return handled || super.onTouchEvent(event);
	}

	/*==========================================================================*/
	/* Layout and drawing */
	/*==========================================================================*/

	private View getItemView(int index, int width) {
		// The adapter is asked with no convert view and no parent, unlike the library, which
		// recycles item views and places them in its own layout.
		View view = itemViews.get(index);
		if (view == null) {
			view = viewAdapter.getItem(index, null, null);
			itemViews.put(index, view);
		}
		if (view.getWidth() != width || view.getHeight() != itemHeight) {
			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
			view.layout(0, 0, width, itemHeight);
		}
		return view;
	}

	private void measureItemHeight() {
		if (itemHeight > 0)
			return;
		if (getItemsCount() > 0) {
			View view = viewAdapter.getItem(0, null, null);
			view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			itemHeight = view.getMeasuredHeight();
		}
		if (itemHeight <= 0)
			itemHeight = (int) (DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureItemHeight();
		int maxWidth = 0;
		int count = Math.min(getItemsCount(), 20);
		for (int i = 0; i < count; i++) {
			View view = viewAdapter.getItem(i, null, null);
			view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
			maxWidth = Math.max(maxWidth, view.getMeasuredWidth());
		}
		int width = resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		itemViews = new SparseArray<View>();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getItemsCount();
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		if (count == 0 || width <= 0)
			return;
		measureItemHeight();
		int center = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
		int range = getHeight() / (2 * itemHeight) + 2;
		SparseArray<View> drawn = new SparseArray<View>();
		canvas.save();
		canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
		for (int i = -range; i <= range; i++) {
			int index = currentItem + i;
			if (isCyclic)
				index = wrap(index, count);
			else if (index < 0 || index >= count)
				continue;
			// A cyclic wheel with few items shows the same item view more than once.
			View view = drawn.get(index);
			if (view == null) {
				view = getItemView(index, width);
				drawn.put(index, view);
			}
			int top = center - itemHeight / 2 + i * itemHeight - scrollingOffset;
			canvas.save();
			canvas.translate(getPaddingLeft(), top);
			view.draw(canvas);
			canvas.restore();
		}
		canvas.restore();
		itemViews = drawn;

		// A plain tinted band with two lines marks the current item here; the library draws a
		// centre drawable and fading shadows at top and bottom.
		int bandTop = center - itemHeight / 2;
		int bandBottom = bandTop + itemHeight;
		canvas.drawRect(0, bandTop, getWidth(), bandBottom, bandPaint);
		canvas.drawLine(0, bandTop, getWidth(), bandTop, linePaint);
		canvas.drawLine(0, bandBottom, getWidth(), bandBottom, linePaint);
	}

	@Override
	protected void onDetachedFromWindow() {
		animationHandler.removeCallbacks(animationStep);
		super.onDetachedFromWindow();
	}
}
