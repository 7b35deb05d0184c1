/*
 * Shows a URL in a dialog with no title whose whole content is a WebView; loading starts as soon
 * as the dialog is constructed.
 */
package it.brinotor.localbanner;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

public class LocalBannerDialog extends Dialog {
	private WebView mWebView;

	public LocalBannerDialog(Context context, String url){
		super(context);
		mWebView = new WebView(context);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(mWebView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mWebView.loadUrl(url);
	}
	
	/**
	 * Back stops any page still loading, then passes the key on to the default dialog handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			mWebView.stopLoading();
		}
		return super.onKeyDown(keyCode, event);
	}
}
