package com.evvetro.core.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evvetro.core.internal.CoreActivity;
import com.evvetro.core.internal.CoreDialog;
import com.evvetro.core.utilities.InjectionUtils;

/**
 * Fields marked InjectState carry the dialog's contents, so they can be restored when the fragment
 * is recreated.
 */
public class AlertDialog extends CoreDialog {
	/**
	 * Result passed to the callback when the dialog is dismissed without a button. It must not
	 * clash with DialogInterface button codes.
	 */
	public static final int CANCELED = -1000;
	@InjectionUtils.InjectState
	int id;
	@InjectionUtils.InjectState
	String title;
	@InjectionUtils.InjectState
	String message;
	@InjectionUtils.InjectState
	String no;
	@InjectionUtils.InjectState
	String yes;

	@Override
	protected int getLayoutID() {
		// Zero means no custom layout; the content comes from onCreateDialog.
		return 0;
	}

	/**
	 * Show an alert dialog
	 * 
	 * @param act
	 *            CoreActivity that implements the OnAlertDialogFinished callback
	 * @param ID
	 *            ID used to differentiate multiple dialogs in a single context
	 * @param title
	 *            The title text
	 * @param message
	 *            The message text
	 */
	public static void showAlertDialog(CoreActivity act, int ID,
			String title, String message) {
		AlertDialog dlg = new AlertDialog();
		dlg.title = title;
		dlg.message = message;
		dlg.id = ID;
		dlg.show(act);
	}

	/**
	 * Show an alert dialog
	 * 
	 * @param act
	 *            CoreActivity that implements the OnAlertDialogFinished callback
	 * @param ID
	 *            ID used to differentiate multiple dialogs in a single context
	 * @param title
	 *            The title resource
	 * @param message
	 *            The message resource
	 */
	public static void showAlertDialog(CoreActivity act, int ID,
			int title, int message) {
		AlertDialog dlg = new AlertDialog();
		// Resource IDs are resolved right away, so the saved state holds text rather than IDs.
		dlg.title = act.getString(title);
		dlg.message = act.getString(message);
		dlg.id = ID;
		dlg.show(act);
	}

	/**
	 * Show an alert dialog
	 * 
	 * @param act
	 *            CoreActivity that implements the OnAlertDialogFinished callback
	 * @param ID
	 *            ID used to differentiate multiple dialogs in a single context
	 * @param title
	 *            The title text
	 * @param message
	 *            The message text
	 * @param yes
	 *            The text for the yes button
	 * @param no
	 *            The text for the no button
	 */
	public static void showAlertDialogYesNo(CoreActivity act, int ID,
			String title, String message, String yes, String no) {
		AlertDialog dlg = new AlertDialog();
		dlg.title = title;
		dlg.message = message;
		dlg.yes = yes;
		dlg.no = no;
		dlg.id = ID;
		dlg.show(act);
	}

	/**
	 * Show an alert dialog
	 * 
	 * @param act
	 *            CoreActivity that implements the OnAlertDialogFinished callback
	 * @param ID
	 *            ID used to differentiate multiple dialogs in a single context
	 * @param title
	 *            The title resource
	 * @param message
	 *            The message resource
	 * @param yes
	 *            The text for the yes button resource
	 * @param no
	 *            The text for the no button resource
	 */
	public static void showAlertDialogYesNo(CoreActivity act, int ID,
			int title, int message, int yes, int no) {
		AlertDialog dlg = new AlertDialog();
		dlg.title = act.getString(title);
		dlg.message = act.getString(message);
		dlg.yes = act.getString(yes);
		dlg.no = act.getString(no);
		dlg.id = ID;
		dlg.show(act);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		CoreActivity act = (CoreActivity) getActivity();
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(act);
		builder.setTitle(title);
		builder.setMessage(message);
		// The callback is found by casting the host activity, so an activity that doesn't
		// implement the interface gets no result, and the buttons only close the dialog.
		final OnAlertDialogFinished finished = (act instanceof OnAlertDialogFinished) ? (OnAlertDialogFinished) act
				: null;
		// With no yes text the positive button reads "OK". Every dialog has one.
		String yt = (yes == null) ? "OK" : yes;
		builder.setPositiveButton(yt,
				finished == null ? null : new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the DialogInterface button constant, so the caller can tell yes
						// from no using the same id.
						finished.onAlertDialogClosed(id, which);
					}
				});
		// The negative button only appears in the yes/no variants, because they are the only ones
		// that set no.
		if (no != null) {
			builder.setNegativeButton(no,
					finished == null ? null : new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finished.onAlertDialogClosed(id, which);
						}
					});
		}
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		CoreActivity act = (CoreActivity) getActivity();
		// Cancel goes through the same callback as the buttons, with CANCELED as the result.
		if (act instanceof OnAlertDialogFinished) {
			((OnAlertDialogFinished) act).onAlertDialogClosed(id, CANCELED);
		}
	}

	/**
	 * The interface for the callback
	 * 
	 */
	public interface OnAlertDialogFinished {
		public void onAlertDialogClosed(int id, int res);
	}
}
