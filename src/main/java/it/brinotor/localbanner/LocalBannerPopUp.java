/*
 * A dialog with no title whose content is inflated from the localbannerdialog layout resource; it
 * adds no behaviour of its own.
 */
package it.brinotor.localbanner;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import it.brinotor.resources.R;

public class LocalBannerPopUp extends Dialog {

	public LocalBannerPopUp(Context context) {
		super(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.requestWindowFeature(-1);
		this.requestWindowFeature(-2);
		this.setContentView(R.layout.localbannerdialog);
	}
}
