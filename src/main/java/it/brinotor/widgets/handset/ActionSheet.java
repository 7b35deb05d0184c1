/*
 * Builds a dialog that shows one button per action, stacked in a LinearLayout from the given
 * content layout, plus an optional bold cancel button set apart by a top margin. Each action picks
 * its own button layout. Each button's tag holds its action, so the shared click listener can
 * dismiss the dialog and pass that action to the registered OnActionClickListener. Rounded corner
 * shapes come from a per-position radius table built before any button is created. Both
 * setBottomMargin methods do nothing here and are overridden by subclasses.
 */
package it.brinotor.widgets.handset;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import it.brinotor.resources.R;

import java.util.EnumMap;

public class ActionSheet extends Dialog {
	/**
	 * Gap placed above a single action button and above the cancel button; at a density of 2.0 it
	 * becomes 20 px.
	 */
	private static final int SEPARATE_BUTTON_MARGIN_DP = 10;

	public static enum ActionSheetButtonType {
		UPPER, MIDDLE, BOTTOM, SEPARATE
	}

	public static enum ActionSheetAlign {
		LEFT, CENTER, RIGHT
	}

	public static abstract class BaseAction {
		private int mId;
		private String mName;

		public BaseAction(int id, String name) {
			mId = id;
			mName = name;
		}

		public int getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}

		/**
		 * Layout resource inflated for this action's button; its root must be a Button, since the
		 * constructor casts the inflated view.
		 */
		protected abstract int getLayout();
	}

	public static class Action extends BaseAction {
		public Action(int id, String name) {
			super(id, name);
		}

		protected int getLayout() {
			return R.layout.actionsheet_gray_button;
		}
	}

	public static class RedAction extends BaseAction {
		public RedAction(int id, String name) {
			super(id, name);
		}

		protected int getLayout() {
			return R.layout.actionsheet_red_button;
		}
	}

	public interface OnActionClickListener {
		public void onClick(BaseAction action);
	}

	/**
	 * Corner radii per button position, in the eight-value form GradientDrawable.setCornerRadii
	 * takes: an x and y pair for top-left, top-right, bottom-right and bottom-left.
	 */
	private EnumMap<ActionSheetButtonType, float[]> radiusMap = new EnumMap<ActionSheetButtonType, float[]>(ActionSheetButtonType.class);

	private void initButtonRadiusMap(Context context) {
		float btn_corner_radius_dp = context.getResources().getDimension(R.dimen.action_sheet_button_corner_radius);
		// The resource dimension is passed through a dip conversion with the current display
		// metrics before it is used as the radius in pixels.
		float radiusPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, btn_corner_radius_dp, context.getResources().getDisplayMetrics());
		// UPPER rounds only the two top corners, BOTTOM only the two bottom ones, MIDDLE none, and
		// SEPARATE all four.
		radiusMap.put(ActionSheetButtonType.UPPER, new float[] { radiusPx, radiusPx, radiusPx, radiusPx, 0, 0, 0, 0 });
		radiusMap.put(ActionSheetButtonType.BOTTOM, new float[] { 0, 0, 0, 0, radiusPx, radiusPx, radiusPx, radiusPx });
		radiusMap.put(ActionSheetButtonType.MIDDLE, new float[] { 0, 0, 0, 0, 0, 0, 0, 0 });
		radiusMap.put(ActionSheetButtonType.SEPARATE, new float[] { radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx, radiusPx });
	}


	public ActionSheet(Context context, BaseAction[] actions) {
		this(context, actions, R.style.ActionSheet, R.layout.actionsheet, false, true);
	}

	public ActionSheet(Context context, BaseAction[] actions, boolean showFullScreen) {
		this(context, actions, R.style.ActionSheet, R.layout.actionsheet, showFullScreen, true);
	}

	/**
	 * Shared constructor: styleId themes the dialog, layoutId must contain a LinearLayout with id
	 * actions, and the order of the actions array is the top-to-bottom order of the buttons.
	 */
	protected ActionSheet(Context context, BaseAction[] actions, int styleId, int layoutId, boolean showFullScreen, boolean addCancelButton) {
		super(context, styleId);
		initButtonRadiusMap(context);
		// Window features must be requested before setContentView, so this block has to stay ahead
		// of it.
		if (showFullScreen) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		mListener = null;
		setContentView(layoutId);
		LinearLayout actionsArea = (LinearLayout) findViewById(R.id.actions);
		LayoutInflater inflater = LayoutInflater.from(context);
		// With several actions the first gets top-rounded corners and the last bottom-rounded
		// ones, while those in between keep the background from their own layout. A single action
		// is drawn fully rounded and pushed down by the separate-button margin.
		for (int i = 0; i < actions.length; i++) {
			BaseAction action = actions[i];
			// Inflating against actionsArea without attaching gives the button
			// LinearLayout.LayoutParams, which setTopMargin relies on when it casts them.
			Button button = (Button) inflater.inflate(action.getLayout(), actionsArea, false);
			if (actions.length > 1) {
				if (i == 0) {
					setButtonBackground(button, ActionSheetButtonType.UPPER, context);
				} else if (i == actions.length - 1) {
					setButtonBackground(button, ActionSheetButtonType.BOTTOM, context);
				}
			} else {
				setButtonBackground(button, ActionSheetButtonType.SEPARATE, context);
				setTopMargin(button, context);
			}
			button.setOnClickListener(buttonClickListener);
			button.setText(action.getName());
			button.setTag(action);
			actionsArea.addView(button, button.getLayoutParams());
		}
		// The cancel button is appended last, below all action buttons.
		if (addCancelButton)
			addCancelButton(inflater, actionsArea, context);
	}

	private void addCancelButton(LayoutInflater inflater, LinearLayout actionsArea, Context context) {
		Button button = (Button) inflater.inflate(R.layout.actionsheet_gray_button, actionsArea, false);
		setButtonBackground(button, ActionSheetButtonType.SEPARATE, context);
		setTopMargin(button, context);
		button.setTypeface(null, Typeface.BOLD);
		// Cancel only dismisses the dialog; it never reaches the OnActionClickListener.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		button.setText(context.getResources().getString(R.string.cancel));
		actionsArea.addView(button, button.getLayoutParams());
	}

	private void setTopMargin(Button button, Context context) {
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SEPARATE_BUTTON_MARGIN_DP, context.getResources().getDisplayMetrics());
		layoutParams.setMargins(0, px, 0, 0);
		button.setLayoutParams(layoutParams);
	}

	@SuppressWarnings("deprecation")
	private void setButtonBackground(Button button, ActionSheetButtonType buttonType, Context context) {
		StateListDrawable background = new StateListDrawable();
		// Both resources are cast to GradientDrawable, and mutate keeps the corner change from
		// spreading to other drawables loaded from the same resource.
		Drawable drawable = context.getResources().getDrawable(com.talbenor.widget.R.drawable.btn_transparent);
		Drawable drawablePressed = context.getResources().getDrawable(com.talbenor.widget.R.drawable.btn_transparent_pressed);
		((GradientDrawable) drawable.mutate()).setCornerRadii(radiusMap.get(buttonType));
		((GradientDrawable) drawablePressed.mutate()).setCornerRadii(radiusMap.get(buttonType));
		// The pressed state is added first because a StateListDrawable uses the first matching
		// entry; the negated state covers every non-pressed case.
		background.addState(new int[] { android.R.attr.state_pressed }, drawablePressed);
		background.addState(new int[] { -android.R.attr.state_pressed }, drawable);

		button.setBackgroundDrawable(background);

	}

	public void setActionListener(OnActionClickListener listener) {
		mListener = listener;
	}

	/**
	 * Only shows the dialog; the full-screen flags are applied in the constructor when
	 * showFullScreen is true.
	 */
	public void showFullScreen() {
		super.show();
	}

	/**
	 * Dismisses before notifying, so the listener runs with the sheet already closing; with no
	 * listener set, a tap just closes the sheet.
	 */
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			dismiss();

			if (mListener != null) {
				BaseAction action = (BaseAction) v.getTag();
				mListener.onClick(action);
			}
		}
	};

	public void setBottomMargin(View parent, View bottomAnchor) {

	}

	public void setBottomMargin(View parent, View bottomAnchor, int paddingL, int paddingT) {

	}

	private OnActionClickListener mListener;

	/**
	 * Dialog routes here the touches that no view in the window consumed, so any such touch closes
	 * the sheet; returning true marks the event as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		dismiss();

		return true;

	}

}
