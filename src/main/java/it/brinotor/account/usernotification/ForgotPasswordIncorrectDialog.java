/*
 * Shows the negative forgot-password reply at construction and, when the close button is pressed,
 * closes itself and then notifies the supplied listener.
 */
package it.brinotor.account.usernotification;

import android.content.Context;
import android.view.View;

import it.brinotor.resources.R;

public class ForgotPasswordIncorrectDialog extends MainDialog {
	
	DismissDialog callbackListener =  null;

	public interface DismissDialog{
		public void dismiss();
	}
	
	public ForgotPasswordIncorrectDialog(Context context, DismissDialog adialog) {
		super(context);
		this.callbackListener = adialog;
		setMessageTextView(context.getString(R.string.forgot_password_negative_reply));
		super.show();
	}
	
	@Override
	protected void setMessageTextView(String message) {
		super.setMessageTextView(message);
	}
	
	/**
	 * Parent dismissal runs first; the listener given to the constructor must be non-null here.
	 */
	public void onClick(View v) {
		super.onClick(v);
		callbackListener.dismiss();
	}
}
