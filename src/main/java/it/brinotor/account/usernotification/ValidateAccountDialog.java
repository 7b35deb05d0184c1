/*
 * Shows the account-validation message in the shared dialog layout as soon as it is constructed;
 * the override only delegates.
 */
package it.brinotor.account.usernotification;

import android.content.Context;

import it.brinotor.resources.R;

public class ValidateAccountDialog extends MainDialog {
	
	public ValidateAccountDialog(Context context) {
		super(context);
		setMessageTextView(context.getString(R.string.validate_your_account));
		super.show();
	}
	
	@Override
	protected void setMessageTextView(String message) {
		super.setMessageTextView(message);
	}
}
