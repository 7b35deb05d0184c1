/*
 * Shows the invalid-nickname message in the shared dialog layout as soon as it is constructed; the
 * override only delegates to the parent.
 */
package it.brinotor.account.usernotification;

import android.content.Context;

import it.brinotor.resources.R;

public class NicknameNotValidDialog extends MainDialog {
	
	public NicknameNotValidDialog(Context context) {
		super(context);
		setMessageTextView(context.getString(R.string.nickname_not_valid));
		super.show();
	}
	
	@Override
	protected void setMessageTextView(String message) {
		super.setMessageTextView(message);
	}
}
