/*
 * Shows a gift offer with caller-supplied texts. Accepting asks InAppProductsManager to gift
 * products and broadcasts "gift_ok", while closing broadcasts "gift_exit"; either way the dialog
 * is then dismissed.
 */
package it.brinotor.ui.dialogs;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.brinotor.hd.TranslucentDialog;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.resources.R;

public class GiftUpdateDialog extends TranslucentDialog {

	public static final String GIFT_SHOW_FLAG = "gift_show_flag";
	Context mContext;
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The gift request is made before the "gift_ok" broadcast, and only if the manager
			// instance exists.
			case R.id.positive_button:{
				InAppProductsManager tmpInAppProductManager=InAppProductsManager.getInstance();
				if(tmpInAppProductManager!=null)
				{
					tmpInAppProductManager.giftProducts();
				}
				sendResult("gift_ok");
				break;}
			// Only the positive and close buttons have this listener, so the default branch is the
			// close button.
			default:{
				sendResult("gift_exit");
				break;}
			}
			dismiss();
		}
	};
	
	public GiftUpdateDialog(Context context,CharSequence buttonText, CharSequence shortMessage, CharSequence message) {
		super(context,R.style.MultiDialog, false);
		mContext=context;
		setNoTitleFeature();
		
		setContentView(R.layout.giftupdatedialog);
		
		TextView tvShortMessage=(TextView) findViewById(R.id.short_message);
		tvShortMessage.setText(shortMessage);
		
		TextView tvMessage=(TextView) findViewById(R.id.message);
		tvMessage.setText(message);
		
		Button positiveButton = (Button) findViewById(R.id.positive_button);
		// buttonText must not be null; an empty text hides the positive button, leaving close as
		// the only choice.
		if(buttonText.length()==0)
			positiveButton.setVisibility(View.GONE);
		else
			positiveButton.setText(buttonText);
		
		setUpListeners();
	}
	
	private void setUpListeners() {
		findViewById(R.id.positive_button).setOnClickListener(buttonClickListener);
		findViewById(R.id.update_close_button).setOnClickListener(buttonClickListener);
	}

	
	private void sendResult(String action) {
		// Broadcasts the given action through a manager obtained from the owner activity.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getOwnerActivity());
		
		if (localBroadcastManager !=null)
		{
			Intent show = new Intent(action);
			localBroadcastManager.sendBroadcast(show);
		}
	}
}
