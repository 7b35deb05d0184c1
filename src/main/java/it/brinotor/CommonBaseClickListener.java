/*
 * Dialog click listener that keeps a CommonBase for subclasses; its own onClick ignores every
 * click.
 */
package it.brinotor;

import android.content.DialogInterface;

//Common base click listener
class CommonBaseClickListener implements DialogInterface.OnClickListener {
	final CommonBase base;
	CommonBaseClickListener(CommonBase base) {
		this.base = base;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {}
};
