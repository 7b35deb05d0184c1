/*
 * Inflates the invitation border layout once at construction and returns it from getView; the
 * inflated layout is not added as a child of this view.
 */
package it.brinotor.invitation;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import it.brinotor.resources.R;

public class BorderView extends LinearLayout {

	private LinearLayout mBorderLayout=null;

	public BorderView(Context context) {
		super(context);

		mBorderLayout = (LinearLayout) View.inflate(context, R.layout.invitation_border, null);

	}

	public LinearLayout getView() {

		return mBorderLayout;
	}

}
