/*
 * Shows one of two trial notices as HTML in a WebView and sends a local broadcast when the
 * positive button is pressed. After construction, updateConfiguration reads the
 * TrialNotificationType from the TRIAL_NOTIFICATION_TYPE extra and stores it in mNotificationType.
 * It then loads the matching text and button label. broadcastResult later reads that same field,
 * and both buttons dismiss the dialog.
 */
package it.brinotor.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import it.brinotor.hd.TranslucentDialog;
import it.brinotor.resources.R;

public class TrialNotificationDialog extends TranslucentDialog {

	/**
	 * Set only by updateConfiguration and read by broadcastResult.
	 */
	private TrialNotificationType mNotificationType;

	public static final String NAV_PLUS_TRIAL_END_SHOWN = "NAV_PLUS_TRIAL_END_SHOWN";
	
	public static final String TRIAL_NOTIFICATION_TYPE = "TRIAL_NOTIFICATION_TYPE";
	public enum TrialNotificationType{
		NAV_PLUS_START, 
		NAV_PLUS_END
	}
	
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.positive_button)
				broadcastResult();
			
			dismiss();
		}
		
	};
	
	
	public TrialNotificationDialog(Context context) {
		super(context, R.style.MultiDialog, false);
		this.setNoTitleFeature();
		this.setContentView(R.layout.trial_confirm_layout);
		setUpListeners();
	}
	
	public void updateConfiguration(Intent resultIntent){
		Button positiveButton = (Button)this.findViewById(R.id.positive_button);
		WebView confirmText = (WebView)this.findViewById(R.id.trial_confirm_text); 
		
		Bundle extras = resultIntent.getExtras();
		mNotificationType = (TrialNotificationType)extras.get(TRIAL_NOTIFICATION_TYPE);
		switch (mNotificationType) {
		case NAV_PLUS_START:
			// The string resource is rendered as HTML through loadData with a UTF-8 HTML MIME
			// type.
			confirmText.loadData(getContext().getString(R.string.trial_confirm), "text/html; charset=UTF-8", null);
			positiveButton.setText(getContext().getString(R.string.routestart));
			break;
		case NAV_PLUS_END:
			confirmText.loadData(getContext().getString(R.string.trial_end), "text/html; charset=UTF-8", null);
			positiveButton.setText(getContext().getString(R.string.next));
			break;
		default:
			break;
		}
	}
	
	
	private void setUpListeners(){
		this.findViewById(R.id.positive_button).setOnClickListener(buttonClickListener);
		this.findViewById(R.id.negative_button).setOnClickListener(buttonClickListener);
	}

	/**
	 * NAV_PLUS_START sends navplus_trial_notification and NAV_PLUS_END sends show_products.
	 * Neither broadcast carries extras.
	 */
	private void broadcastResult(){
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.getOwnerActivity());
		if(localBroadcastManager!=null){
			Intent show = null;

			switch (mNotificationType) {
			case NAV_PLUS_START:
				show = new Intent("navplus_trial_notification");
				break;
			case NAV_PLUS_END:
				show = new Intent("show_products");
				break;
			default:
				break;
			}					
			// show stays null for any other type, so nothing is sent.
			if(show!=null)
				localBroadcastManager.sendBroadcast(show);
		}
	}
}
