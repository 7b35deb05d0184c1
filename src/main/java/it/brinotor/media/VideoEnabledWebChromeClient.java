/*
 * Switches the activity between its normal content and a full-screen video layout in answer to the
 * web engine's custom-view calls. onShowCustomView keeps the view and its callback, hides the
 * normal content and adds the view to the video layout. onHideCustomView undoes each step, tells
 * the engine the view is gone and drops both references. isVideoFullscreen guards both so each
 * runs once per video, and the optional ToggledFullscreenCallback is called after each switch.
 */
package it.brinotor.media;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Lets the video of a VideoEnabledWebView go full screen: when the page shows its custom (video)
 * view, the activity's normal content is hidden and the video view is put into the given video
 * layout; leaving full screen, or Back, puts everything back.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

	/**
	 * Called after the views have been swapped: true on entering full screen, false on leaving it.
	 */
	public interface ToggledFullscreenCallback {
		void toggledFullscreen(boolean fullscreen);
	}

	private final View activityNonVideoView;
	private final ViewGroup activityVideoView;
	private final View loadingView;

	/**
	 * True from an accepted onShowCustomView until the matching hide.
	 */
	private boolean isVideoFullscreen = false;
	/**
	 * The view added to the layout, kept so the same view can be removed later.
	 */
	private View videoView;
	private CustomViewCallback videoViewCallback;
	private ToggledFullscreenCallback toggledFullscreenCallback;

	/**
	 * @param activityNonVideoView the view hidden while the video is full screen
	 * @param activityVideoView the layout the video is shown in while full screen
	 * @param loadingView shown while a video loads; may be null
	 * @param webView the web view playing the video; it plays in place until then
	 */
	public VideoEnabledWebChromeClient(View activityNonVideoView, ViewGroup activityVideoView,
			View loadingView, VideoEnabledWebView webView) {
		this.activityNonVideoView = activityNonVideoView;
		this.activityVideoView = activityVideoView;
		this.loadingView = loadingView;
	}

	public boolean isVideoFullscreen() {
		return isVideoFullscreen;
	}

	public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
		this.toggledFullscreenCallback = callback;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		// A second video while one is full screen is refused, as the platform expects.
		if (isVideoFullscreen) {
			callback.onCustomViewHidden();
			return;
		}
		videoView = view;
		// Kept to tell the engine the view is hidden, whether the engine or Back ends full screen.
		videoViewCallback = callback;
		isVideoFullscreen = true;
		if (activityNonVideoView != null)
			activityNonVideoView.setVisibility(View.INVISIBLE);
		if (activityVideoView != null) {
			activityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			activityVideoView.setVisibility(View.VISIBLE);
		}
		if (toggledFullscreenCallback != null)
			toggledFullscreenCallback.toggledFullscreen(true);
	}

	@Override
	public void onHideCustomView() {
		// A hide with no video in full screen does nothing, so a hide after Back has already left
		// full screen changes nothing twice.
		if (!isVideoFullscreen)
			return;
		isVideoFullscreen = false;
		if (activityVideoView != null) {
			activityVideoView.setVisibility(View.INVISIBLE);
			activityVideoView.removeView(videoView);
		}
		if (activityNonVideoView != null)
			activityNonVideoView.setVisibility(View.VISIBLE);
		// The engine is told only after the views are back; clearing the references afterwards
		// leaves nothing for a later hide to act on.
		if (videoViewCallback != null)
			videoViewCallback.onCustomViewHidden();
		videoView = null;
		videoViewCallback = null;
		if (toggledFullscreenCallback != null)
			toggledFullscreenCallback.toggledFullscreen(false);
	}

	@Override
	public View getVideoLoadingProgressView() {
		// The loading view is made visible each time it is handed out; without one the platform's
		// default is used.
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
			return loadingView;
		}
		return super.getVideoLoadingProgressView();
	}

	/**
	 * Back leaves full screen if a video is full screen.
	 *
	 * @return true if Back was used for that
	 */
	public boolean onBackPressed() {
		if (isVideoFullscreen) {
			// Goes through the engine's own hide path, so the engine is also told the view is
			// hidden.
			onHideCustomView();
			return true;
		}
		return false;
	}
}
