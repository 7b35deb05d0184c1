/*
 * Shows an error title and the data alert message as soon as it is constructed; setting the title
 * also switches its view to visible.
 */
package it.brinotor.account.usernotification;

import android.content.Context;

import it.brinotor.resources.R;

public class LoginErrorDialog extends MainDialog {

	public LoginErrorDialog(Context context) {
		super(context);
		setTitleTextView(context.getString(R.string.error));
		setMessageTextView(context.getString(R.string.error_data_alert));
		super.show();
	}
	
	@Override
	protected void setTitleTextView(String title) {
		super.setTitleTextView(title);
	}
	
	@Override
	protected void setMessageTextView(String message) {
		super.setMessageTextView(message);
	}
}
