/*
 * A dialog that shows one button per Action, each inflated from the layout that Action returns,
 * inside the LinearLayout with id actions. Every button shares one click listener. It reads the
 * Action back from the button's tag, passes it to the optional OnActionClickListener and then
 * dismisses the dialog. RedAction differs from Action only in the button layout it returns.
 */
package com.talbenor.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

public class ActionSheet extends Dialog {

	public interface OnActionClickListener {
		void onClick(Action action);
	}

	private OnActionClickListener mListener;

	/**
	 * The constructor tags every button with its Action, so the cast holds for those buttons;
	 * dismiss runs whether or not a listener is set.
	 */
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View viewWeClick) {
			if (mListener != null) {
				Action action = (Action) viewWeClick.getTag();
				mListener.onClick(action);
			}
			dismiss();
		}
	};

	public ActionSheet(Context context, Action[] actions) {
		this(context, actions, R.style.ActionSheet, R.layout.actionsheet, false);
	}

	public ActionSheet(Context context, Action[] actions, boolean fullScreen) {
		this(context, actions, R.style.ActionSheet, R.layout.actionsheet, fullScreen);
	}

	/**
	 * requestWindowFeature must precede setContentView, so the full-screen branch runs before the
	 * content is set.
	 */
	protected ActionSheet(Context context, Action[] actions, int theme, int layout,
			boolean fullScreen) {
		super(context, theme);
		if (fullScreen) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		mListener = null;
		setContentView(layout);
		LinearLayout actionsArea = (LinearLayout) findViewById(R.id.actions);
		LayoutInflater inflater = LayoutInflater.from(context);
		for (Action action : actions) {
			// Inflating against actionsArea with attachToRoot false gives the button LinearLayout
			// params, which addView then applies.
			Button button = (Button) inflater.inflate(action.getLayout(), actionsArea, false);
			button.setOnClickListener(buttonClickListener);
			button.setText(action.getName());
			button.setTag(action);
			actionsArea.addView(button, button.getLayoutParams());
		}
	}

	public void setActionListener(OnActionClickListener listener) {
		mListener = listener;
	}

	/**
	 * Same as show(); the full-screen window flags come only from the constructor.
	 */
	public void showFullScreen() {
		super.show();
	}

	/**
	 * The sheet never reads the id itself; listeners get it through getId on the clicked Action.
	 */
	public static class Action {
		private int mId;
		private String mName;

		public Action(int id, String name) {
			mId = id;
			mName = name;
		}

		public int getId() {
			return mId;
		}
		public String getName() {
			return mName;
		}
		protected int getLayout() {
			return R.layout.actionsheet_gray_button;
		}
	}

	public static class RedAction extends Action {
		public RedAction(int id, String name) {
			super(id, name);
		}
		@Override
		protected int getLayout() {
			return R.layout.actionsheet_red_button;
		}
	}
}
