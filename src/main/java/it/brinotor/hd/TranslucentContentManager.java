/*
 * Sizes and styles the window of a translucent activity or dialog, and closes it when the user
 * taps outside it. Width and height come from the display metrics minus padding, capped by
 * resource dimensions, and are stored in static fields shared by every instance and by the static
 * helpers. Activity managers add a weak reference to a static FIFO queue on construction and
 * remove it in destroy. The queue size decides whether a window gets the first-window animation
 * and shadowed background, and finishTranslucentActivities drains the queue.
 */
package it.brinotor.hd;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import it.brinotor.resources.R;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class TranslucentContentManager 
{
	/**
	 * Backgrounds chosen in applyTranslucentWindowStyle: SHADOWED for the bottom translucent
	 * window, EMPTY for any window stacked above it.
	 */
	static final int WINDOW_BG_EMPTY = R.drawable.panel_background_empty_black;
	static final int WINDOW_BG_SHADOWED = R.drawable.panel_background_black;
	static final int WINDOW_BG_TRANSP = R.drawable.panel_background_transparent;
	private Window mWindow;
	private Activity mActivity;
	private Dialog mDialog;
	/**
	 * Selects whether resources and the window manager come from mDialog or from mActivity.
	 */
	private boolean mIsDialog;
	/**
	 * Kept so destroy can remove the exact object that was queued: WeakReference does not override
	 * equals, so Queue.remove matches by identity.
	 */
	private WeakReference<Activity> mReference;

	/**
	 * Last computed panel size, shared by all instances and overwritten by each
	 * calculateTranslucentWindowSize call; 0 until the first one runs.
	 */
	private static int layoutWidth = 0;
	private static int layoutHeight = 0;
	/**
	 * Extra margin around the window that still counts as inside it; read from resources once the
	 * value is nonzero.
	 */
	private static int touchPadding = 0;
	/**
	 * Weak references to translucent activities that currently have a manager, oldest at the head;
	 * accessed through the class-locked synchronized helpers.
	 */
	private static Queue<WeakReference<Activity>> translucentActivityStack = new LinkedList<WeakReference<Activity>>();
	/**
	 * Set by an ACTION_DOWN outside the window and consumed by the next ACTION_UP.
	 */
	private AtomicBoolean mIsTouchingOutside;

	/**
	 * Computes the shared size only when asked; it neither registers an activity nor styles a
	 * window.
	 */
	public TranslucentContentManager(Activity activity, boolean doesWindowSizeRequired)
	{
		mActivity = activity;
		mIsDialog = false;
		if (doesWindowSizeRequired)
			calculateTranslucentWindowSize();
	}

	public TranslucentContentManager(Activity activity)
	{
		mActivity = activity;
		mWindow = activity.getWindow();
		mReference = new WeakReference<Activity>(activity);
		mIsTouchingOutside = new AtomicBoolean(false);

		// Register this activity on the translucentActivityStack before styling its window.
		addTranslucentActivity(mReference);
		// Registration must come first because the styling reads the queue size: a size of 1 means
		// this activity is the only translucent one.
		applyTranslucentWindowStyle(true);
	}

	// Used by the TranslucentDialog
	public TranslucentContentManager(Dialog dialog, boolean shouldSetDefaultBackgroundDrawable)
	{
		mIsDialog = true;
		mDialog = dialog;
		mActivity = dialog.getOwnerActivity();

		mWindow = dialog.getWindow();
		// A dialog with no owner activity falls back to its context; if that is not an Activity
		// the cast fails, the exception is ignored and mActivity stays null.
		if (mActivity == null)
		{
			try
			{
				mActivity = (Activity)dialog.getContext();
			}
			catch (Exception e)
			{
			}
		}
		
		dialog.getContext();
		
		mReference = new WeakReference<Activity>(mActivity);
		mIsTouchingOutside = new AtomicBoolean(false);

		// Dialogs are not added to the queue, so their styling counts only the activities below
		// them.
		applyTranslucentWindowStyle(shouldSetDefaultBackgroundDrawable);
	}

	/**
	 * Recomputes the shared size and applies it to this window, then picks the animation and, when
	 * updateBackgroundDrawable is true, the background by stack position: the bottom window gets
	 * the first-window animation and the shadow, others the stacked animation and the empty
	 * background.
	 */
	public void applyTranslucentWindowStyle(boolean updateBackgroundDrawable)
	{
		calculateTranslucentWindowSize();

		Resources resources;
		if (mIsDialog)
		{
			resources = mDialog.getContext().getResources();
		}
		else
		{
			resources = mActivity.getResources();
		}

		// Cached after the first nonzero read; a zero resource value is read again on each call.
		if (touchPadding == 0)
		{
			touchPadding = resources.getDimensionPixelSize(R.dimen.translucent_window_outside_padding);
		}

		mWindow.setLayout(layoutWidth, layoutHeight);
		int size = translucentActivityStack.size();
		// && binds tighter than ||, so this means an activity alone on the queue (size 1) or a
		// dialog over an empty queue (size 0).
		if (size == 1 && ! mIsDialog || size == 0 && mIsDialog)
		{
			mWindow.setWindowAnimations(R.style.Animations_FirstTranslucentWindow);
			if (updateBackgroundDrawable)
				mWindow.setBackgroundDrawableResource(WINDOW_BG_SHADOWED);
		}
		else 
		{
			mWindow.setWindowAnimations(R.style.Animations_TranslucentWindow);
			if (updateBackgroundDrawable)
				mWindow.setBackgroundDrawableResource(WINDOW_BG_EMPTY);
		}
	}

	/**
	 * Returns true only for the ACTION_UP that closed something; every other event, including
	 * moves and cancels, returns false.
	 */
	public boolean closeOnTapOutside(MotionEvent event, boolean closeAll) 
	{
		if (mWindow == null)
		{
			throw new IllegalStateException("destroy() already called on manager");
		}

		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)
		{
			final Rect frame = new Rect();
			mWindow.getDecorView().getHitRect(frame);
			// A negative inset enlarges the rect: a frame of 0,0,800,600 with 20 px padding
			// becomes -20,-20,820,620, so a tap at x 810 still counts as inside.
			frame.inset(-touchPadding, -touchPadding);
			int x = (int) event.getX();
			int y = (int) event.getY();

			// A tap outside the window frame (enlarged by touchPadding) closes it:
			// ACTION_DOWN outside the frame marks the touch as outside,
			// a following ACTION_UP still outside the frame performs the close.
			// closeAll == true: finish all translucent activities on the translucentActivityStack
			// closeAll == false: finish only this activity (a dialog is dismissed in both cases)
			if (action == MotionEvent.ACTION_DOWN)
			{
				if (!frame.contains(x, y))
				{
					mIsTouchingOutside.set(true);
				}
			}
			else if (action == MotionEvent.ACTION_UP)
			{
				// getAndSet clears the flag on every ACTION_UP, so a press that began inside never
				// closes the window, even if it is released outside.
				if (mIsTouchingOutside.getAndSet(false) && !frame.contains(x, y))
				{
					if (mIsDialog)
					{
						mDialog.dismiss();
					}
					// With closeAll true, a dialog is dismissed and the queued activities are
					// finished as well.
					if (closeAll)
					{
						finishTranslucentActivities();
					}
					else
					{
						if (!mIsDialog)
						{
							mActivity.finish();
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Package-private shorthand that always asks to close all queued activities.
	 */
	boolean closeOnTapOutside(MotionEvent event)
	{
		return closeOnTapOutside(event, true);
	}


	// Removes mReference from the translucentActivityStack and clears
	// the references held by this manager
	void destroy() 
	{
		removeTranslucentActivity(mReference);
		mReference.clear();
		// From here on closeOnTapOutside throws, because it checks for a null window.
		mWindow = null;
		mDialog = null;
		mActivity = null;
	}

	private void calculateTranslucentWindowSize() 
	{
		DisplayMetrics metrics = new DisplayMetrics();
		Resources resources;
		WindowManager windowManager;

		if (mIsDialog)
		{
			resources = mDialog.getContext().getResources();
			windowManager = mDialog.getWindow().getWindowManager();
		}
		else
		{
			resources = mActivity.getResources();
			windowManager = mActivity.getWindowManager();
		}

		Display display = windowManager.getDefaultDisplay(); 
		display.getMetrics(metrics);

		int displayWidth    = metrics.widthPixels;
		int displayHeight   = metrics.heightPixels;

		int paddingWidth    = resources.getDimensionPixelSize(R.dimen.translucent_activity_padding_width);
		int paddingHeight   = resources.getDimensionPixelSize(R.dimen.translucent_activity_padding_height);

		// Display minus padding on both sides, capped by the dimensions below; for example a
		// 1280 px width with 100 px padding gives 1080, and a max width of 800 makes it 800.
		layoutWidth 		= displayWidth  - 2 * paddingWidth;
		layoutHeight 		= displayHeight - 2 * paddingHeight;

		// The min_width and min_height dimensions act as upper bounds on the panel size here.
		int maxWidth   		= resources.getDimensionPixelSize(R.dimen.translucent_activity_min_width);
		int maxHeight  		= resources.getDimensionPixelSize(R.dimen.translucent_activity_min_height);

		if (layoutWidth > maxWidth)
			layoutWidth = maxWidth;
		if (layoutHeight > maxHeight)
			layoutHeight = maxHeight;
	}


	// =========================================================================================================================
	// PUBLIC STATIC METHODS
	// =========================================================================================================================

	public static boolean setTranslucentWindowSize(Window w)
	{
		// Returns false and leaves the window untouched until some manager has computed a nonzero
		// width and height.
		if (layoutWidth != 0 && layoutHeight != 0)
		{
			w.setLayout(layoutWidth, layoutHeight);
			return true;
		}
		return false;
	}

	public static void disableAnimations(Window w)
	{
		WindowManager.LayoutParams params = w.getAttributes();
		// Replaces the window's animations with the platform's default Animation style.
		params.windowAnimations = android.R.style.Animation;
		w.setAttributes(params);
	}

	public static synchronized void finishTranslucentActivities()
	{
		// Drains the queue from oldest to newest; entries whose activity was collected or is
		// already finishing are dropped without a call.
		while (!translucentActivityStack.isEmpty())
		{
			WeakReference<Activity> activityReference = translucentActivityStack.remove();
			Activity activity = activityReference.get();
			// Finish the activity only if it is still alive and not already finishing.
			if (activity != null && !activity.isFinishing())
			{
				activity.finish();
			}
		}
	}

	public static synchronized boolean hasMapBelow()
	{
		// True when exactly one translucent activity is registered; dialogs are never counted.
		return translucentActivityStack.size() == 1;
	}



	// =========================================================================================================================
	// PRIVATE STATIC UTILITY METHODS (USED FOR TRANSLUCENT ACTIVITIES REGISTRATION)
	// =========================================================================================================================

	private static synchronized void addTranslucentActivity(WeakReference<Activity> activityReference)
	{
		translucentActivityStack.add(activityReference);
	}

	private static synchronized boolean removeTranslucentActivity(WeakReference<Activity> activityReference)
	{
		return translucentActivityStack.remove(activityReference);
	}

	/**
	 * Last computed width, or 0 before any manager has computed a size.
	 */
	public static int getTranslucentWidth()
	{
		return layoutWidth;
	}

	public static int getTranslucentHeight()
	{
		return layoutHeight;
	}
	
	/**
	 * Implemented by the translucent activity and dialog types so they share the title and
	 * close-on-outside-touch setters.
	 */
	interface TranslucentActionsHandler
	{
		public void setNoTitleFeature();
		public void setCloseAllOnTouchOutside(boolean isClosingActivities);
		boolean onTouchEvent(MotionEvent event);
	}
}
