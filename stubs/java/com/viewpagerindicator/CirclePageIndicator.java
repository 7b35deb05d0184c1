/*
 * Stand-in for CirclePageIndicator of the ViewPagerIndicator library (com.viewpagerindicator),
 * which is not on Maven Central; written from this app's caller. A row of small circles under a
 * ViewPager, one per page of its adapter, the current page's circle filled; it follows the pager's
 * scrolling.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	/**
	 * Colours and radius are fixed here, and attrs only reach View; the library's indicator reads
	 * them from XML attributes and its style.
	 */
	private static final int FILL_COLOR = 0xFFFFFFFF;
	private static final int STROKE_COLOR = 0xFF808080;
	private static final float RADIUS_DP = 4f;

	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private ViewPager viewPager;
	private int currentPage;
	private float pageOffset;

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		radius = RADIUS_DP * density;
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(density);
		strokePaint.setColor(STROKE_COLOR);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(FILL_COLOR);
	}

	public void setViewPager(ViewPager view) {
		// No adapter check here: a pager without an adapter shows no circles, where the library's
		// setViewPager throws IllegalStateException.
		viewPager = view;
		viewPager.setOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		pageOffset = 0;
		requestLayout();
		invalidate();
	}

	private int getPageCount() {
		if (viewPager == null)
			return 0;
		PagerAdapter adapter = viewPager.getAdapter();
		return (adapter != null) ? adapter.getCount() : 0;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPage = position;
		pageOffset = positionOffset;
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		pageOffset = 0;
		invalidate();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getPageCount();
		int wanted = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + (count - 1) * radius + 1);
		int width = resolveSize(Math.max(wanted, 0), widthMeasureSpec);
		int height = resolveSize((int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	/** X of the centre of the circle of page i, the row being centred in the view. */
	private float circleX(int i, int count) {
		float step = 3 * radius;
		float rowWidth = count * 2 * radius + (count - 1) * radius;
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2;
		return left + radius + i * step;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getPageCount();
		if (count == 0)
			return;
		if (currentPage >= count)
			currentPage = count - 1;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++)
			canvas.drawCircle(circleX(i, count), cy, radius, strokePaint);
		float cx = circleX(currentPage, count) + pageOffset * 3 * radius;
		canvas.drawCircle(cx, cy, radius, fillPaint);
	}
}
