/*
 * Shows the top-contributors web page in a title-less dialog that fills the screen, passing the
 * app token in the query when one is valid.
 */
package it.brinotor.quickInfo.ugc;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;

import it.brinotor.applicationtoken.GetToken;
import it.brinotor.target.TargetCostants;

public class RankingWebView extends Dialog {
	private WebView mWebView;
	
	public RankingWebView(Context ctx) {
		super(ctx);
		String token = "";
		// Without a valid token the query still carries the token parameter, just with an empty
		// value.
		if (GetToken.GETTOKENINSTANCE.isValid())
			token = GetToken.GETTOKENINSTANCE.getToken();
		String url = String.format("%s/ugc/top_contributors?token=%s", TargetCostants.BASE_URL, token);
		
		
		mWebView = new WebView(ctx);
		// Android requires the no-title feature to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(mWebView, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT));
		mWebView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stops any page still loading, then the default dialog handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mWebView.stopLoading();
		}
		return super.onKeyDown(keyCode, event);
	}

}
