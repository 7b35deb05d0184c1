/*
 * Shows a registration-completed title and a message about replying to the mail at construction;
 * both overrides only delegate, and setting the title makes its view visible.
 */
package it.brinotor.account.usernotification;

import android.content.Context;

import it.brinotor.resources.R;

public class RegisterConfirmationDialog extends MainDialog {

	public RegisterConfirmationDialog(Context context) {
		super(context);
		setTitleTextView(context.getString(R.string.register_completed));
		setMessageTextView(context.getString(R.string.complete_registration_reply_to_mail));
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
