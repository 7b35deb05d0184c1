/*
 * Builds one product-list row in code, with no layout file: a header of a stretching title and a
 * right-aligned link, above a horizontally scrolling strip of ProductView children. The owner
 * fills it through setTitleTextView, setType, setLine and addSubView, and empties the strip with
 * removeAllProductView before refilling it. Type and line are only stored here and are handed back
 * unchanged to the HandleSeeAll callback when the link is tapped. The handler is fixed at
 * construction, so a cell made without one can never show its link.
 */
package it.brinotor.navinapp;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.resources.R;

/**
 * One row of the product list: a title, a "see all" link and the product views of one list type
 * side by side in a horizontal scroll. The link reports the row's type and line to HandleSeeAll;
 * a cell without a handler shows no link.
 */
public class ProductCellView extends LinearLayout implements View.OnClickListener {

	/**
	 * Receives the type and line last set on the cell, or null and -1 if the owner never set them.
	 */
	public interface HandleSeeAll {
		public void onSeeAllClicked(String type, int line);
	}

	private HandleSeeAll mHandleSeeAll = null;
	private TextView mTitleTextView = null;
	private TextView mSeeAllTextView = null;
	private LinearLayout mProductsLinearLayout = null;
	private String mType = null;
	private int mLine = -1;

	public ProductCellView(Context context) {
		this(context, null);
	}

	public ProductCellView(Context context, HandleSeeAll handleSeeAll) {
		super(context);
		mHandleSeeAll = handleSeeAll;
		initUIComponents();
	}

	private void initUIComponents() {
		// 8 dp in pixels; at density 2.0 this gives 16 px of padding on each side.
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		setPadding(padding, padding, padding, padding);

		LinearLayout header = new LinearLayout(getContext());
		header.setOrientation(HORIZONTAL);
		mTitleTextView = new TextView(getContext());
		mTitleTextView.setTextColor(Color.BLACK);
		mTitleTextView.setTextSize(20.0F);
		// Zero width with weight 1 lets the title take all the width the link does not need, which
		// pushes the link to the right edge.
		header.addView(mTitleTextView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0F));
		mSeeAllTextView = new TextView(getContext());
		mSeeAllTextView.setText(R.string.see_all);
		mSeeAllTextView.setTextColor(Color.BLUE);
		mSeeAllTextView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		mSeeAllTextView.setOnClickListener(this);
		// GONE rather than INVISIBLE, so a cell without a handler gives the title the whole header
		// width.
		mSeeAllTextView.setVisibility(mHandleSeeAll != null ? View.VISIBLE : View.GONE);
		header.addView(mSeeAllTextView, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		HorizontalScrollView scrollView = new HorizontalScrollView(getContext());
		mProductsLinearLayout = new LinearLayout(getContext());
		mProductsLinearLayout.setOrientation(HORIZONTAL);
		// The strip wraps its content, so it can grow wider than the screen and be scrolled.
		scrollView.addView(mProductsLinearLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public HandleSeeAll getmHandleSeeAll() {
		return mHandleSeeAll;
	}

	public void addSubView(ProductView productView) {
		mProductsLinearLayout.addView(productView);
	}

	public void removeAllProductView() {
		mProductsLinearLayout.removeAllViews();
	}

	public void setSeeAllVisibility(int visibility) {
		// Ignored when there is no handler, so the link of such a cell stays GONE whatever the
		// owner asks.
		if (mHandleSeeAll != null)
			mSeeAllTextView.setVisibility(visibility);
	}

	public void setTitleTextView(String title) {
		mTitleTextView.setText(title);
	}

	public void setLine(int line) {
		mLine = line;
	}

	public void setType(String type) {
		mType = type;
	}

	@Override
	public void onClick(View v) {
		// The link is the only view given this listener, so every click here is a see-all tap.
		if (mHandleSeeAll != null)
			mHandleSeeAll.onSeeAllClicked(mType, mLine);
	}
}
