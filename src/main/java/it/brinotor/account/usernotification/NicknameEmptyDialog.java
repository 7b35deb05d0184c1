/*
 * Shows the empty-nickname message in the shared dialog layout as soon as it is constructed; the
 * override only delegates.
 */
package it.brinotor.account.usernotification;

import android.content.Context;

import it.brinotor.resources.R;

public class NicknameEmptyDialog extends MainDialog {
	
	public NicknameEmptyDialog(Context context) {
		super(context);
		setMessageTextView(context.getString(R.string.nickname_empty));
		super.show();
	}
	
	@Override
	protected void setMessageTextView(String message) {
		super.setMessageTextView(message);
	}
}
