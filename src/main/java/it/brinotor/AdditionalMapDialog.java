package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import it.brinotor.resources.R;

/**
 * This class provide a method to show an alert dialog with a positive button and a negative one
 *
 */
public class AdditionalMapDialog {

	/**
	 * This method provide the show of the alert dialog
	 * 
	 * @param context		to find resources 
	 * @param dlog			the interface to react to the click on one of the buttons
	 */
	public static void showAdditionalMapDialog(Activity context, DialogInterface.OnClickListener dlog) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
		String yes = context.getString(R.string.yes);
		String no = context.getString(R.string.no);
		
		// Not cancelable, so the dialog can only be closed by one of the two buttons; both share
		// the same listener, told apart by the button id.
		alertbox.setCancelable(false)
			.setTitle(R.string.additional_maps)
			.setMessage(R.string.want_to_download_more_detailed_maps)
			.setPositiveButton(yes, dlog)
			.setNegativeButton(no, dlog)
			.show();
	}
	
}
