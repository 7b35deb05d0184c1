/*
 * Shows the help page in a full-screen WebView below a title bar whose left button closes the
 * activity. The HTML asset is picked by comparing a constant app identifier, and its current value
 * selects the last branch.
 */
package it.brinotor.settings;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

public class HelpActivity extends TranslucentActivity{

	private final String mBoatingApp = "Marine_EuropeHD";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		WebView webView= new WebView(this);
		setContentView(webView);
	    TitleBarHandler handler = TitleBarHandler.createHandler(this);
	    if(handler!=null){
	    	handler.setTitle(R.string.help);
	    	handler.setLeftButton(R.string.map,new View.OnClickListener() {
				@Override
				public void onClick(View v) { finish();	}
			});
	    	handler.closeHandler();
	    }
	    String fileToLoad;
		// compareTo returning 0 means an exact, case-sensitive match.
		if(mBoatingApp.compareTo("Boating")==0) {
			fileToLoad = "file:///android_asset/bosahelp.html";	
		} else if(mBoatingApp.compareTo("BoatingHD")==0) {
			fileToLoad = "file:///android_asset/bohdhelp.html";	
		} else {
			fileToLoad = "file:///android_asset/hdhelp.html";
		}
		
		webView.loadUrl(fileToLoad);
	}
}
