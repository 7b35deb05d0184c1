/*
 * A styled dialog with a title, a message and two buttons, set up through chained setters that
 * each return the dialog. Both buttons share one click listener. It reports accept or later to the
 * optional OnClickListener by view id, then dismisses the dialog.
 */
package com.talbenor.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class InvitationDialog extends Dialog {

	public interface OnClickListener {
		void onAcceptClick();
		void onLaterClick();
	}

	private OnClickListener mListener = null;

	/**
	 * The dialog is dismissed even when no listener is set.
	 */
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View viewWeClick) {
			if (mListener != null) {
				if (viewWeClick.getId() == R.id.acceptButton) {
					mListener.onAcceptClick();
				} else if (viewWeClick.getId() == R.id.laterButton) {
					mListener.onLaterClick();
				}
			}
			dismiss();
		}
	};

	public InvitationDialog(Context context) {
		super(context,  R.style.InvitationDialog);
		// setContentView must run before the findViewById calls below, or those lookups find no
		// button views.
		setContentView(R.layout.invitationdialog);
		
		findViewById(R.id.laterButton).setOnClickListener(buttonClickListener);
		findViewById(R.id.acceptButton).setOnClickListener(buttonClickListener);
	}

	/**
	 * An overload taking String that writes to the layout's own title view, not the window title
	 * that Dialog.setTitle(CharSequence) sets.
	 */
	public InvitationDialog setTitle(String title) {
		TextView titleView = (TextView) findViewById(R.id.invitationTitle);
		titleView.setText(title);
		return this;
	}

	public InvitationDialog setMessage(String msg) {
		TextView msgView = (TextView) findViewById(R.id.invitationText);
		msgView.setText(msg);
		return this;
	}
	
	/**
	 * Changes only the label; a click still reports onAcceptClick, since the listener matches on
	 * view id.
	 */
	public InvitationDialog setPositiveButtonText(String text) {
		Button positiveButton = (Button) findViewById(R.id.acceptButton);
		positiveButton.setText(text);
		return this;
	}

	public InvitationDialog setNegativeButtonText(String text) {
		Button negativeButton = (Button) findViewById(R.id.laterButton);
		negativeButton.setText(text);
		return this;
	}

	public InvitationDialog setListener(OnClickListener listener) {
		mListener = listener;
		return this;
	}
}
