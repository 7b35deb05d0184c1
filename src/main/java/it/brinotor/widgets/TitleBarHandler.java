package it.brinotor.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import it.brinotor.resources.R;

/**
 *
 * This class handles a {@link ViewGroup} to be used as a titleBar in
 * applications. The TitleBarHandler should be created using one of the
 * static {@code createHandler()} methods, but this requires the
 * {@link Activity#requestWindowFeature(int) requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)}
 * to be set or an {@link IllegalStateException}
 * will be thrown.
 *
 * Views can be set to the titleBar using the
 * {@link #setTitle(View) setTitle(View)} or to the left or right position
 * of the titleBar using {@link #setBackButton(CharSequence,
 * android.view.View.OnClickListener) setBackButton(text, OnClickListener)} and
 * {@link #setRightButton(CharSequence, android.view.View.OnClickListener)
 * setRightButton(text, OnClickListener)}. If the titleBar is being shared, it is
 * possible for more views to be set to the titleBar so it is helpful to call
 * {@link #hideBackButton()} {@link #hideTitleBar()}, etc. before setting positioned views to the
 * titleBar. If a positioned view is hidden, then all its padding is removed leaving only the
 * {@link #setTitle(View) title view}. If no {@link #setTitle(View) title view} has been set, then the titleBar
 * will only consist of the positioned views.
 */
public class TitleBarHandler
{
	/**
	 * Log tag for the warnings written when a window lacks the custom title feature.
	 */
	private static final String TAG = "TranslucentListActivity";
	/**
	 * Becomes null after closeHandler(); most public methods then do nothing or return null.
	 */
	private ViewGroup mTitleBar;

	/**
	 * Convenience method, tries to create a TitleBarHandler using an Activity
	 *
	 * @param activity
	 *            The Activity used to create the handler
	 * @return A TitleBarHandler for the given Activity or null if the activity
	 *         does not have the required feature
	 */
	public static TitleBarHandler createHandler(Activity activity)
	{
		// Turns a missing FEATURE_CUSTOM_TITLE into a logged warning and a null return.
		try
		{
			return new TitleBarHandler(activity);
		} catch (IllegalStateException e)
		{
			Log.w(TAG, e.getMessage());
			return null;
		}
	}

	/**
	 * Convenience method, tries to create a TitleBarHandler using a Dialog
	 *
	 * @param dialog
	 *            The Dialog used to create the handler
	 * @return A TitleBarHandler for the given Dialog or null if the dialog does
	 *         not have the required feature
	 */
	public static TitleBarHandler createHandler(Dialog dialog)
	{
		try
		{
			return new TitleBarHandler(dialog);
		} catch (IllegalStateException e)
		{
			Log.w(TAG, e.getMessage());
			return null;
		}
	}

	/**
	 * Creates a TitleBarHandler by inflating a new titleBar ViewGroup.
	 *
	 * @param context
	 *            The context
	 * @return A TitleBarHandler with a ViewGroup set to it
	 */
	public static TitleBarHandler createViewGroupHandler(Context context)
	{
		return new TitleBarHandler(context);
	}

	/**
	 * Creates a TitleBarHandler using a Viewroup, this is useful when the
	 * ViewGroup is found in some Windows that are not Dialog or activities.
	 *
	 * @param vg
	 *            The ViewGroup to be set as the the titleBar
	 * @return A TitleBarHandler with a ViewGroup set to it
	 */
	public static TitleBarHandler setViewGroupHandler(ViewGroup vg)
	{
		return new TitleBarHandler(vg);
	}

	/**
	 * Create a TitleBarHandler using an activity, the Activity must have the
	 * {@code requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)}
	 *
	 * @param activity
	 *            The activity used to create the handler
	 * @throws IllegalStateException
	 *             If the activity does not have the
	 *             {@code requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)}
	 */
	public TitleBarHandler(Activity activity) throws IllegalStateException
	{
		// Installs the blue title layout into the window's custom title slot; titleBar is found
		// only if the feature was requested.
		activity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.default_blue_titlebar);
		mTitleBar = (ViewGroup) activity.findViewById(R.id.titleBar);

		if (mTitleBar == null)
		{
			throw new IllegalStateException("Window.FEATURE_CUSTOM_TITLE not set");
		}
		// Posted so the centring runs after layout, when the child widths are known.
		mTitleBar.post(new OnPostRunnable(mTitleBar));
	}

	/**
	 * Create a TitleBarHandler using a Dialog, the Dialog must have the
	 * {@code requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)}
	 *
	 * @param dialog
	 *            The dialog used to create the handler
	 * @throws IllegalStateException
	 *             If the dialog does not have the
	 *             {@code requestWindowFeature(Window.FEATURE_CUSTOM_TITLE)}
	 */
	public TitleBarHandler(Dialog dialog) throws IllegalStateException
	{
		dialog.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.default_blue_titlebar);
		mTitleBar = (ViewGroup) dialog.findViewById(R.id.titleBar);

		if (mTitleBar == null)
		{
			throw new IllegalStateException("Window.FEATURE_CUSTOM_TITLE not set");
		}
		mTitleBar.post(new OnPostRunnable(mTitleBar));
	}
	
	private TitleBarHandler(Context context)
	{
		// Inflated with no parent, so it has no LayoutParams yet; setUpTitleBarView supplies them.
		mTitleBar = (ViewGroup) ((LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.default_blue_titlebar,
				null);
		setUpTitleBarView();
		mTitleBar.post(new OnPostRunnable(mTitleBar));
	}

	private TitleBarHandler(ViewGroup vg)
	{
		mTitleBar = vg;
		setUpTitleBarView();
		mTitleBar.post(new OnPostRunnable(mTitleBar));
	}

	private void setUpTitleBarView()
	{
		/* Set the titleBar LayoutParams, if they are not already there. */
		ViewGroup.LayoutParams params = mTitleBar.getLayoutParams();
		// Keeps any existing params but always forces the height to the titlebar dimension.
		if (params == null)
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.height = mTitleBar.getContext().getResources().getDimensionPixelSize(R.dimen.titlebar_height);
		mTitleBar.setLayoutParams(params);
		mTitleBar.setBackgroundResource(com.talbenor.widget.R.drawable.title_blue_bar);
	}

	/**
	 * Set the titleBar's text to the string resource with id stringID
	 *
	 * @param stringId
	 *            The id of the string to be set to the titleBar
	 * @return The TextView if it exists null otherwise
	 */
	public TextView setTitle(final int stringId)
	{
		if (mTitleBar == null)
			return null;
		// Assumes the layout contains titleText; if it does not, the next line throws.
		TextView title = (TextView) mTitleBar.findViewById(R.id.titleText);
		title.setVisibility(View.VISIBLE);
		title.setText(stringId);

		return title;
	}

	/**
	 * Set the titleBar's text to the text parameter
	 *
	 * @param text
	 *            The text that will be set to the titleBar
	 * @return the TextView if it exists null otherwise
	 */
	public TextView setTitle(final CharSequence text)
	{
		if (mTitleBar == null)
			return null;

		TextView title = (TextView) mTitleBar.findViewById(R.id.titleText);
		title.setVisibility(View.VISIBLE);
		title.setText(text);
		return title;
	}

	/**
	 * Set the given view to the central part of the titleBar, replacing the
	 * actual title text.
	 *
	 * @param v
	 *            The View that will be placed at the titleBar
	 */
	public void setTitle(final View v)
	{
		if (mTitleBar != null)
		{
			ViewGroup vg = (ViewGroup) mTitleBar.findViewById(R.id.titleCentralView);
			// Adds rather than replaces, so repeated calls stack several views in the central
			// container.
			vg.addView(v);
			vg.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set the left button as a "Back button" and assigns it an text indicated
	 * by the stringId parameter and a given OnclickListener
	 *
	 * @param stringId
	 *            The id of the string that will be set on the "Back button"
	 * @param listener
	 *            Listener to handle the click event on the back button
	 * @return The back button if it exists, null otherwise
	 */
	public Button setBackButton(final int stringId, final View.OnClickListener listener)
	{
		if (mTitleBar == null)
			return null;
		return setButton(R.id.titleBackButton, stringId, listener);
	}

	/**
	 * Set the left button as a "Back button" and assigns it an text indicated
	 * by the string parameter and a given listener
	 *
	 * @param string
	 *            The text that will be set on the "Back button"
	 * @param listener
	 *            Listener to handle the click event on the back button
	 * @return The back button if it exists, null otherwise
	 */
	public Button setBackButton(final CharSequence string, final View.OnClickListener listener)
	{
		if (mTitleBar == null)
			return null;
		return setButton(R.id.titleBackButton, string, listener);
	}

	/**
	 * Shows the back button
	 */
	public void showBackButton()
	{
		if (mTitleBar != null)
		{
			toggleButton(R.id.titleBackButton, true);
		}
	}

	/**
	 * Hides the back button button
	 */
	public void hideBackButton()
	{
		if (mTitleBar != null)
		{
			toggleButton(R.id.titleBackButton, false);
		}
	}

	/**
	 * Set the left button on the title bar. Assigns it an text indicated by the
	 * stringId parameter and a click listener
	 * 
	 * @param stringId
	 *            The id of the string that will be set on the left button
	 * @param listener
	 *            Listener to handle the click event on the left button
	 * @return The left button if it exists, null otherwise
	 */
	public Button setLeftButton(final int stringId, final View.OnClickListener listener)
	{
		if (mTitleBar == null)
			return null;
		return setButton(R.id.titleLeftButton, stringId, listener);
	}

	/**
	 * Set the left button on the title bar. Assigns it text indicated by the
	 * string parameter and a click listener
	 * 
	 * @param string
	 *            The text that will be set on the left button
	 * @param listener
	 *            Listener to handle the click event on the left button
	 * @return The left button if it exists, null otherwise
	 */
	public Button setLeftButton(final CharSequence string, final View.OnClickListener listener)
	{
		if (mTitleBar == null)
			return null;
		return setButton(R.id.titleLeftButton, string, listener);
	}

	/**
	 * Shows the left button
	 */
	public void showLeftButton()
	{
		if (mTitleBar != null)
		{
			toggleButton(R.id.titleLeftButton, true);
		}
	}

	/**
	 * Hides the left button
	 */
	public void hideLeftButton()
	{
		if (mTitleBar != null)
		{
			toggleButton(R.id.titleLeftButton, false);
		}
	}

	/**
	 * Set the given view to the right part of the titleBar, replacing the
	 * actual right button.
	 *
	 * @param v
	 *            The View that will be placed at the right side of the
	 *            titleBar
	 * @return The ViewGroup that holds the view if the titleBar is not null,
	 *         null otherwise
	 */
	public ViewGroup setRightView(final View v)
	{
		if (mTitleBar == null)
			return null;

		ViewGroup vg = (ViewGroup) mTitleBar.findViewById(R.id.titleRightView);
		// Also adds rather than replaces; earlier views stay in the container.
		vg.addView(v);
		vg.setVisibility(View.VISIBLE);
		return vg;
	}

	/**
	 * Set the right button as a "Right button" and assigns it a text indicated
	 * by the stringId parameter and a given OnclickListener
	 *
	 * @param stringId
	 *            The id of the string that will be set on the "Right button"
	 * @param listener
	 *            Listener to handle the click event on the right button
	 * @return The right button if it exists, null otherwise
	 */
	public Button setRightButton(final int stringId, final View.OnClickListener listener)
	{
		if (mTitleBar == null)
			return null;
		return setButton(R.id.titleRightButton, stringId, listener);
	}

	/**
	 * Set the right button as a "Right button" and assigns it a text indicated
	 * by the given string and a given OnclickListener
	 *
	 * @param string
	 *            The text that will be set on the "Right button"
	 * @param listener
	 *            Listener to handle the click event on the right button
	 * @return The right button if it exists, null otherwise
	 */
	public Button setRightButton(final CharSequence string, final View.OnClickListener listener)
	{
		if (mTitleBar == null)
			return null;
		return setButton(R.id.titleRightButton, string, listener);
	}

	/**
	 * Shows the right button
	 */
	public void showRightButton()
	{
		if (mTitleBar != null)
			toggleButton(R.id.titleRightButton, true);
	}

	/**
	 * Hides the right button
	 */
	public void hideRightButton()
	{
		if (mTitleBar != null)
			toggleButton(R.id.titleRightButton, false);
	}

	/**
	 * Returns the titleBar ViewGroup that this TitleBarHandler controls
	 *
	 * @return the titleBar
	 */
	public ViewGroup getTitleBar()
	{
		return mTitleBar;
	}

	/**
	 * Hides the titleBar from view
	 */
	public void hideTitleBar()
	{
		// Unlike the other methods, this one does not check for null and throws after
		// closeHandler().
		mTitleBar.setVisibility(View.GONE);
	}

	/**
	 * Makes the titleBar visible if it was hidden, it has no effect if it is
	 * already visible
	 */
	public void showTitleBar()
	{
		mTitleBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Drops the reference; later calls to hideTitleBar or showTitleBar will throw.
	 */
	public void closeHandler()
	{
		mTitleBar = null;
	}

	private Button setButton(int resource, int stringId, View.OnClickListener listener)
	{
		// A missing button id is tolerated and returns null.
		Button button = (Button) mTitleBar.findViewById(resource);

		if (button != null)
		{
			button.setOnClickListener(listener);
			button.setText(stringId);
			button.setVisibility(View.VISIBLE);
		}
		return button;
	}

	private Button setButton(int resource, CharSequence string, View.OnClickListener listener)
	{
		Button button = (Button) mTitleBar.findViewById(resource);

		if (button != null)
		{
			button.setOnClickListener(listener);
			button.setText(string);
			button.setVisibility(View.VISIBLE);
		}
		return button;
	}

	private void toggleButton(int resource, boolean visible)
	{
		Button button = (Button) mTitleBar.findViewById(resource);

		if (button != null)
		{
			if (visible)
				button.setVisibility(View.VISIBLE);
			else
				button.setVisibility(View.GONE);
		}
	}

	/** Tries to centrate the title horizontally, adding padding if necessary */
	public static class OnPostRunnable implements Runnable
	{
		private final ViewGroup titleBarHandler;

		public OnPostRunnable(ViewGroup titleBar)
		{
			titleBarHandler = titleBar;
		}

		@Override
		public void run()
		{
			final int leftLocation, rightLocation;
			View v;

			int vW = 0;
			v = titleBarHandler.findViewById(R.id.titleLeftButton);
			// Assumes all four side views exist in the layout; a missing one throws here.
			if (v.getVisibility() == View.VISIBLE)
				vW = Math.max(vW, v.getWidth());
			v = titleBarHandler.findViewById(R.id.titleBackButton);
			if (v.getVisibility() == View.VISIBLE)
				vW = Math.max(vW, v.getWidth());
			leftLocation = vW;

			vW = 0;
			v = titleBarHandler.findViewById(R.id.titleRightButton);
			if (v.getVisibility() == View.VISIBLE)
				vW = Math.max(vW, v.getWidth());
			v = titleBarHandler.findViewById(R.id.titleRightView);
			if (v.getVisibility() == View.VISIBLE)
				vW = Math.max(vW, v.getWidth());
			rightLocation = vW;

			final TextView title = (TextView) titleBarHandler.findViewById(R.id.titleText);

			final String titleString = title.getText().toString();
			final int titleContainerWidth, titleTextWidth;
			titleContainerWidth = title.getWidth();
			titleTextWidth = (int) title.getPaint().measureText(titleString);

			int padl = 0, padt = 0, padr = 0, padb = 0;
			// Free space on each side of centred text, e.g. container 300, text 100 gives 100; a
			// left button 120 wide then gets padding 120 on the left.
			final int roomMargin = (titleContainerWidth - titleTextWidth) / 2;
			if (roomMargin < leftLocation)
				padl = leftLocation;
			if (roomMargin < rightLocation)
				padr = rightLocation;
			// Top and bottom padding are always reset to 0.
			title.setPadding(padl, padt, padr, padb);
		}
	}
}
