/*
 * Draws an arrow image that bobs up and down at the right edge of this view group, level with the
 * top of a chosen view inside a list. The arrow's single ImageView child is created and animated
 * once, in init, and the group starts invisible. The caller supplies the target with setView and
 * the list with setListView, then makes the group visible. From then on, each list scroll and each
 * layout change with new bounds moves the arrow back in line with the target's current top.
 */
package it.brinotor.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import it.brinotor.resources.R;

public class AnimationLayerView extends ViewGroup {
	
	private Bitmap bitmapArrow;
	private ListView listView;
	private View lockedView;
	private ImageView viewArrow;
	public AnimationLayerView(Context context) {
		super(context);
		init(context);
	}

	public AnimationLayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AnimationLayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {

		bitmapArrow = BitmapFactory.decodeResource(context.getResources(), R.drawable.bouncing_green_arrow);
		viewArrow = new ImageView(context);
		viewArrow.setImageBitmap(bitmapArrow);
		addView(viewArrow);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The offsets are in dp, so the motion is the same on every screen. At density 2.0, -35 dp
		// is -70 px and -10 dp is -20 px, so the arrow moves between 70 px and 20 px above its
		// laid-out position. Each direction takes 400 ms and the motion reverses forever.
		float firstValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -35, metrics);
		float secondValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, -10, metrics);
		TranslateAnimation anim = new TranslateAnimation(0, 0, firstValue, secondValue);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setDuration(400);
		viewArrow.startAnimation(anim);
		// The arrow is already animating but stays hidden until the caller changes the visibility.
		setVisibility(INVISIBLE);
	}
	
	private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (lockedView != null) {
				// getTop is in the coordinates of the target's parent, and it is used directly as
				// a coordinate inside this group.
				int top = lockedView.getTop();
				int width = getWidth();
				// This right-aligns the arrow at its natural bitmap size. For example, with a
				// width of 480 and a 60 px bitmap, the arrow spans x 420 to 480.
				viewArrow.layout(width - bitmapArrow.getWidth(), top, width, top + bitmapArrow.getHeight());
			}
			
		}
	};
	
	public void setListView(ListView list) {
		// Removes the listener from the previous list so that list's scrolling no longer moves the
		// arrow. Passing null clears whatever listener that list had.
		if (listView != null) {
			listView.setOnScrollListener(null);
		}
		listView = list;
		if (listView != null) {
			listView.setOnScrollListener(scrollListener);
		}
	}
	
	public void setView(View view) {
		lockedView = view;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only the arrow is laid out here, and only when the bounds changed. Otherwise it keeps
		// the position set by the last scroll.
		if (changed && lockedView != null) {
			int top = lockedView.getTop();
			int width = getWidth();
			viewArrow.layout(width - bitmapArrow.getWidth(), top, width, top + bitmapArrow.getHeight());
		}
	}
}
