/*
 * Shows the application update dialog. The positive button sends a local "show_products"
 * broadcast, and every button, close and negative included, then dismisses the dialog.
 */
package it.brinotor.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import it.brinotor.hd.TranslucentDialog;
import it.brinotor.resources.R;

public class ApplicationUpdateDialog extends TranslucentDialog {
	
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.positive_button:{
				broadcastResult();
				break;}
			default:
				break;
			}
			dismiss();
		}
	};
	
	/**
	 * The layout must contain update_close_button, positive_button and negative_button, since
	 * setUpListeners attaches to all three.
	 */
	public ApplicationUpdateDialog(Context context) {
		super(context,R.style.MultiDialog, false);
		setNoTitleFeature();
		
		setContentView(R.layout.applicationupdatedialog);
		
		setUpListeners();

	}
	
	private void setUpListeners() {
		findViewById(R.id.update_close_button).setOnClickListener(buttonClickListener);
		findViewById(R.id.positive_button).setOnClickListener(buttonClickListener);
		findViewById(R.id.negative_button).setOnClickListener(buttonClickListener);
	}
	
	private void broadcastResult() {

		// The broadcast manager is obtained from the owner activity rather than from the dialog's
		// own context.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getOwnerActivity());
		
		if (localBroadcastManager !=null)
		{
			Intent show = new Intent("show_products");
			localBroadcastManager.sendBroadcast(show);
		}
	}
}
