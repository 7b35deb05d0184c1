package it.brinotor.widgets.hd;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import it.brinotor.CommonBase;
import it.brinotor.common.Utils;
import it.brinotor.resources.R;

/**
 * A sidebar on the left side of the screen that can be controlled to appear and disappear from the parent activity of this class.
 * Monitors the open animation's position so it can keep the map control's positions properly aligned with the edge of the map.
 */
public class MapSidebar {

	public static final String STATE_OPENED = "stateSidebarOpened";
	public static final String STATE_LAST_OFFSET = "stateSidebarLastOffset";

	private Activity mContext;
	private CommonBase mBase;

	private SlidingLayer sidebar;
	private boolean mOpened = false;
	private int mLastOffset = 0;

	// Used to override the map left offset temporarily with a known offset
	// rather than the actual location of the SlidingLayer
	private int mOffsetOverride = -1;
	/**
	 * While this is positive, each onChange counts it down and the override is cleared when it
	 * reaches zero. At 0 the override lasts until something else resets it.
	 */
	private int mOffsetOverrideCyclesLeft = 0;

	private Runnable finishRunnable = new Runnable() {
		public void run() {
			if (!mContext.isFinishing()) {
				mContext.finish();
			}
			mOpened = false;
			mLastOffset = 0;
		}
	};

	private Handler handler = new Handler();

	public MapSidebar(Activity cx, CommonBase base, ViewGroup parent, View content, Bundle state) {
		mContext = cx;
		mBase = base;

		mOpened = state == null ? false : state.getBoolean(STATE_OPENED);
		mLastOffset = state == null ? 0 : state.getInt(STATE_LAST_OFFSET);

		sidebar = new SlidingLayer(mContext);
		sidebar.setOffsetWidth(Utils.inPX(cx, 29));
		sidebar.setOpenOnTapEnabled(false);
		sidebar.setCloseOnTapEnabled(false);

		View contentHolder = LayoutInflater.from(cx)
				.inflate(R.layout.map_slideout_panel, null);

		sidebar.addView(contentHolder, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		((ViewGroup) contentHolder.findViewById(R.id.slider_content)).addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		parent.addView(sidebar, new ViewGroup.LayoutParams(Utils.inPX(cx, 350), ViewGroup.LayoutParams.FILL_PARENT));

		final FrameLayout bg = (FrameLayout) sidebar.findViewById(R.id.mapoptions_slider_bg);

		final FrameLayout handle = (FrameLayout) sidebar.findViewById(R.id.mapoptions_slider_handle);
		final ImageView handleIcon = (ImageView) sidebar.findViewById(R.id.mapoptions_slider_handle_icon);

		handle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (sidebar.isOpened()) {
					sidebar.closeLayer(true);
					handleIcon.setImageResource(R.drawable.sidebar_expand_icon);
				} else {
					sidebar.openLayer(true);
					handleIcon.setImageResource(R.drawable.sidebar_collapse_icon);
				}
			}
		});

		sidebar.setOnInteractListener(new SlidingLayer.OnInteractListener() {
			public void onOpen() {
			}

			public void onClose() {
			}

			public void onChange() {
				if (mOffsetOverride >= 0) {
					mBase.setLeftOffset(mOffsetOverride);
					if (mOffsetOverrideCyclesLeft > 0) {
						mOffsetOverrideCyclesLeft--;
						if (mOffsetOverrideCyclesLeft == 0) {
							mOffsetOverride = -1;
						}
					}
				} else {
					// Visible width of the layer minus the background frame, never negative. For
					// example, width 350 + left 0 - scrollX 100 - bg 30 gives 220.
					mLastOffset = Math.max(0, sidebar.getWidth() + sidebar.getLeft() - sidebar.getScrollX() - bg.getWidth());
					mBase.setLeftOffset(mLastOffset);
				}
			}

			public void onOpened() {
				mOpened = true;
				handleIcon.setImageResource(R.drawable.sidebar_collapse_icon);
				mOffsetOverride = -1;
			}

			public void onClosed() {
				mOpened = false;
				handleIcon.setImageResource(R.drawable.sidebar_expand_icon);
			}
		});

		if (mOpened) {
			// The sidebar was open in the saved state, so re-open it.

			mOffsetOverride = mLastOffset;

			sidebar.post(new Runnable() {
				public void run() {

					if (!sidebar.isOpened()) {
						sidebar.openLayer(false);
					}

					handleIcon.setImageResource(R.drawable.sidebar_collapse_icon);
					sidebar.post(new Runnable() {
						public void run() {
							mOffsetOverride = -1;
						}
					});
				}
			});
		} else if (state == null) {
			// No saved state: fresh start, open the sidebar with an animation.

			mOffsetOverride = 0;
			// On a fresh start the offset stays at 0 for two animation steps, so the map does not
			// jump before the layer actually moves.
			mOffsetOverrideCyclesLeft = 2;

			sidebar.postDelayed(new Runnable() {
				public void run() {
					if (!sidebar.isOpened()) {
						sidebar.openLayer(true);
					}
				}
			}, 50);
		}
	}

	/**
	 * Save the settings for this activity to the given bundle
	 */
	public void saveInstanceState(Bundle state) {
		state.putBoolean(STATE_OPENED, mOpened);
		state.putInt(STATE_LAST_OFFSET, mLastOffset);
	}

	public void setVisible(boolean visible) {
		sidebar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Close the sidebar and the containing activity
	 * 
	 * @param animate
	 *            Animate the close of the sidebar
	 */
	public void close(boolean animate) {
		if (animate && sidebar.isOpened()) {
			sidebar.closeLayer(true);
			// The activity finishes after 240 ms, so the close animation can play first.
			handler.postDelayed(finishRunnable, 240L);
		} else {
			mContext.finish();
			mOpened = false;
			mLastOffset = 0;
		}
	}

	public void onDestroy() {
		// Stops a pending finish from running after the activity has already been destroyed.
		handler.removeCallbacks(finishRunnable);
	}

	private static final float FINISH_ANIM_PERCENT = 0.4f;

	private static final long OPEN_DELAY = 50;
}
