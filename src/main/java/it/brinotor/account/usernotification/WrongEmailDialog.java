/*
 * Shows the message asking for a correct mail address in the shared dialog layout once
 * constructed; the override only delegates.
 */
package it.brinotor.account.usernotification;

import android.content.Context;

import it.brinotor.resources.R;

public class WrongEmailDialog extends MainDialog {
	
	public WrongEmailDialog(Context context) {
		super(context);
		setMessageTextView(context.getString(R.string.insert_correct_mail));
		super.show();
	}
	
	@Override
	protected void setMessageTextView(String message) {
		super.setMessageTextView(message);
	}
}
