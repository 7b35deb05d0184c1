/*
 * Contract through which activities expose their CommonBase, main view class, layout id and
 * default key handling.
 */
package it.brinotor;

import android.view.KeyEvent;
import android.view.View;

public interface MainActivityInterface {
	public boolean superOnKeyDown(int keyCode, KeyEvent event);
	public CommonBase getBase();
	public Class<? extends View> getMainViewCls();
	public int getLayoutID();
}
