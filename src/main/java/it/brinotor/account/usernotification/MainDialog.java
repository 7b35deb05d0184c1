/*
 * Base for the notification dialogs: the constructor drops the window title, inflates the shared
 * confirm layout and routes the close button's clicks here. Subclasses fill the title or message
 * views, then call show; a click dismisses the dialog and clears the cached view references.
 */
package it.brinotor.account.usernotification;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import it.brinotor.resources.R;

public class MainDialog extends Dialog implements View.OnClickListener {

	private Button closeButton;
	private TextView titleTextView;
	private TextView messageTextView;
	
	public MainDialog(Context context) {
		super(context);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.confirm_dialogs);
		closeButton = (Button) findViewById(R.id.ConfirmCloseButton);
		closeButton.setOnClickListener(this);
	}
	
	protected void setTitleTextView(String title) {
		titleTextView = (TextView) findViewById(R.id.ConfirmTitleTextView);
		titleTextView.setVisibility(View.VISIBLE);
		titleTextView.setText(title);
	}
	
	protected void setMessageTextView(String message) {
		messageTextView = (TextView) findViewById(R.id.ConfirmMessageTextView);
		messageTextView.setText(message);
	}

	@Override
	public void onClick(View v) {
		dismiss();
		titleTextView = null;
		messageTextView = null;
		closeButton = null;
	}
}
