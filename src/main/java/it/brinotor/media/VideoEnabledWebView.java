/*
 * Creates a WebView with JavaScript switched on at construction, so any page it loads can run
 * scripts from the start.
 */
package it.brinotor.media;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that plays a product's video. Its VideoEnabledWebChromeClient moves the video to a
 * full-screen layout when the page asks for it.
 */
public class VideoEnabledWebView extends WebView {

	public VideoEnabledWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
	}
}
