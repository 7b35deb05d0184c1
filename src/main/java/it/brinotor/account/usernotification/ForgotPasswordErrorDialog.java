/*
 * Shows the forgot-password error reply in the shared dialog layout as soon as it is constructed;
 * the override adds no behaviour.
 */
package it.brinotor.account.usernotification;

import android.content.Context;

import it.brinotor.resources.R;

public class ForgotPasswordErrorDialog extends MainDialog {
	
	public ForgotPasswordErrorDialog(Context context) {
		super(context);
		setMessageTextView(context.getString(R.string.forgot_password_error_reply));
		super.show();
	}
	@Override
	protected void setMessageTextView(String message) {
		super.setMessageTextView(message);
	}
}
