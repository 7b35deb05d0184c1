/*
 * Shows the positive forgot-password reply in the shared dialog layout as soon as it is
 * constructed; the override only delegates to the parent.
 */
package it.brinotor.account.usernotification;

import android.content.Context;

import it.brinotor.resources.R;

public class ForgotPasswordCorrectDialog extends MainDialog {
	
	public ForgotPasswordCorrectDialog(Context context) {
		
		super(context);
		setMessageTextView(context.getString(R.string.forgot_password_positive_reply));
		super.show();
	}
	@Override
	protected void setMessageTextView(String message) {
		super.setMessageTextView(message);
	}
}
