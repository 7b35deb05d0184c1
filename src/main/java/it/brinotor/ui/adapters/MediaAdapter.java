/*
 * Pages a product's media items in a ViewPager. A Video becomes a VideoEnabledWebView showing an
 * iframe, and a Screenshot becomes a ZoomableImageView that is filled once InAppProductsManager
 * delivers a local path for its URL. Scaling an image records sizes that setPrimaryItem then
 * applies to the pager. The activity is held weakly, and views are found in it by id. The chrome
 * client of the latest video page drives fullscreen toggling, back handling and
 * onConfigurationChanged.
 */
package it.brinotor.ui.adapters;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import it.brinotor.media.MediaItem;
import it.brinotor.media.Screenshot;
import it.brinotor.media.Video;
import it.brinotor.media.VideoEnabledWebChromeClient;
import it.brinotor.media.VideoEnabledWebView;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.NavInAppProductsResourcesRequest;
import it.brinotor.resources.R;
import it.brinotor.utils.BitmapHelper;
import it.brinotor.widgets.ZoomableImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MediaAdapter extends PagerAdapter{
	
	private static final String TAG = "MediaAdapter";
	
	/**
	 * Set on the UI thread by handleImage to the content view width and the height of the last
	 * scaled bitmap; both stay 0 until then, which keeps setPrimaryItem inactive.
	 */
	private int calculatedWidth;
	private int calculatedHeight;
	/**
	 * Product details layout size in landscape order, used on tablets to restore the window size
	 * after leaving video fullscreen.
	 */
	private int activityWidth;
	private int activityHeight;

	private ArrayList<MediaItem> mediaItems=null;
	/**
	 * The activity is held weakly; the asynchronous resource callback and handleImage check for a
	 * cleared reference and stop.
	 */
	private WeakReference<Activity> contextActivity=null;
	private InAppBillingProduct currentProduct=null;
	
	/**
	 * Replaced by each video page that loadMedia sets up, so these refer to the most recent one;
	 * both are null until a video page is created.
	 */
	private VideoEnabledWebView currentWebView;
	private VideoEnabledWebChromeClient webChromeClient;
	private boolean mCoverage;

	/**
	 * setUp runs here, so the activity must already contain a laid-out productDetailsLayout, or
	 * its size reads as zero.
	 */
	public MediaAdapter(ArrayList<MediaItem> items, Activity currentActivity, InAppBillingProduct product, boolean coverage){
		currentProduct=product;
		contextActivity=new WeakReference<Activity>(currentActivity);
		mediaItems=items;
		mCoverage=coverage;
		setUp();
	}
	
	private void setUp() {
		
		RelativeLayout productDetailsActivity = (RelativeLayout)contextActivity.get().findViewById(R.id.productDetailsLayout);
		// Width and height are swapped when the screen is not in landscape, so activityWidth
		// always holds the landscape width.
		if(contextActivity.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			activityWidth=productDetailsActivity.getWidth();
			activityHeight=productDetailsActivity.getHeight();
		}else{
			activityHeight=productDetailsActivity.getWidth();
			activityWidth=productDetailsActivity.getHeight();
		}
		
	}

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void loadMedia(MediaItem item, Object object){
		
		// Runs only for a Video shown in a VideoEnabledWebView; instantiateItem creates exactly
		// that view for every Video, so screenshot pages fall through untouched.
		if(item instanceof Video
			&&object instanceof VideoEnabledWebView){
			
			currentWebView=(VideoEnabledWebView) object;
			
			View smallWebViewScreenLayout = contextActivity.get().findViewById(R.id.productScreenshotViewPager);
			ViewGroup fullWebViewScreenLayout = (ViewGroup) contextActivity.get().findViewById(R.id.videoLayout);
			
			// The client is given the pager, videoLayout, null and this web view; its progress
			// callback is overridden to do nothing.
			webChromeClient = new VideoEnabledWebChromeClient(smallWebViewScreenLayout, fullWebViewScreenLayout, null, currentWebView) {
				public void onProgressChanged(WebView view, int progress) {
				}
			};
			
			webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
				@Override
				public void toggledFullscreen(boolean fullscreen) {
					Activity mActivity =  contextActivity.get();
					LinearLayout titleBar = (LinearLayout) mActivity.findViewById(R.id.inflited_titlebar);
					if (fullscreen) {
						// Leave landscape and hide the actionbar
						mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);						
						// Entering fullscreen hides the title bar and scroll container; on tablets
						// the window is also stretched to match its parent with the decor padding
						// removed.
						if (mActivity.getResources().getBoolean(R.bool.isTablet))
							setActivityFullScreen();
						titleBar.setVisibility(View.GONE);
						mActivity.findViewById(R.id.scrollContainer).setVisibility(View.GONE);
					} else {
						titleBar.setVisibility(View.VISIBLE);
						// On leaving fullscreen, tablets resize the window from activityWidth and
						// activityHeight, passing them swapped in portrait because setUp stored
						// them in landscape order; phones are locked back to portrait.
						if (mActivity.getResources().getBoolean(R.bool.isTablet)){
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
							
							// The orientation was just set to unspecified above, so this test
							// reads the current screen orientation instead.
							if(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
								mActivity.getWindow().setLayout(activityWidth, activityHeight);
							else
								mActivity.getWindow().setLayout(activityHeight, activityWidth);
						}else
							mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						mActivity.findViewById(R.id.scrollContainer).setVisibility(View.VISIBLE);
					}
				}
			});
			
			currentWebView.setWebChromeClient(webChromeClient);
			currentWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
			currentWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			currentWebView.setVerticalScrollBarEnabled(false);
			currentWebView.setHorizontalScrollBarEnabled(false);
			
			String videoURL = item.showURL();
			// Nothing is loaded when the item has no URL; otherwise the URL goes into an iframe
			// sized to 100% of the view and is loaded as inline HTML.
			if(videoURL !=null){
				//TODO Build the appropriate URL string with the correct height and width. Is it possible to read them before?
				String URL="<iframe src="+videoURL+" width=100% height=100% allowfullscreen </iframe>";
				currentWebView.loadDataWithBaseURL("", URL, "text/html", "UTF-8", "");
				Log.i(TAG, "I have started loading the video with URL: "+videoURL+"And URL: "+URL);
				}
			}
	}
	
	/**
	 * Gives the chrome client the first chance to consume back, then the web history; false means
	 * the caller handles it. Both fields are dereferenced, so a video page must have been created
	 * before this is called.
	 */
	public boolean onBackPressed() {
		if(webChromeClient.onBackPressed())
			return true;
		if(currentWebView.canGoBack()){
			currentWebView.goBack();
			return true;
		}
		return false;
	}
	
	/**
	 * Does nothing when the path, view or activity is missing. The work is posted to the UI thread
	 * because it reads view widths and sets the bitmap.
	 */
	private void handleImage( final String newPath, final ZoomableImageView blockImageView){
		if(newPath!=null){
			if(blockImageView!=null){
				final Activity activity = contextActivity.get();
				if(activity==null)
					return;
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						int width=activity.findViewById(android.R.id.content).getWidth();
						calculatedWidth=width;
						
						// Non-chart products scale to 70% of the content width, so 1080 px becomes
						// 756 px, while calculatedWidth keeps the full 1080.
						if(!currentProduct.isChart())
							width=(int) (width * 0.7);
						
						Bitmap scaledBitmap = BitmapHelper.scaleBitmap(newPath, width);
						if(scaledBitmap !=null){
							calculatedHeight=scaledBitmap.getHeight();
							blockImageView.setImageBitmap(scaledBitmap);
							Log.i(TAG, "I have added and image with URL: "+newPath);
						}
					}
				});
			}
		}
	}
	
    /**
     * Sends a local "hande_media" broadcast through the application context each time a screenshot
     * resource path arrives.
     */
    private void notifyOnSucess() {
       
	   LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(contextActivity.get().getApplicationContext());
	   
	   if (localBroadcastManager !=null)
		{
			Intent mediaIntent = new Intent("hande_media");
			localBroadcastManager.sendBroadcast(mediaIntent);
		}

	}
    
	/***************************************************************************************************************************/
	/***************************************************************************************************************************/
	//******************************************************** PUBLIC ***********************************************************/
	/***************************************************************************************************************************/
	/***************************************************************************************************************************/
	
	@Override
	public int getCount() {
		return mediaItems.size();
	}

	/**
	 * Video items get a web view. Screenshots get an image view that zooms between 1x and 5x, with
	 * zoom turned off for non-chart products, and their image is requested by store ID and URL so
	 * it arrives asynchronously.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		View newView=null;
		
		MediaItem currentItem = mediaItems.get(position);
		
		if(currentItem instanceof Video)
			newView=new VideoEnabledWebView(contextActivity.get());
		else if(currentItem instanceof Screenshot){
			newView=new ZoomableImageView(contextActivity.get());
			((ZoomableImageView)newView).setMaxZoom(5.0f);
			((ZoomableImageView)newView).setMinZoom(1.0f);	
			if(!currentProduct.isChart()){
				((ZoomableImageView)newView).setZoomable(false);			}
			
			String screenshotURL=currentItem.showURL();
			if(screenshotURL !=null){
				
				final ZoomableImageView blockImageView = (ZoomableImageView) newView;

 				InAppProductsManager.getInstance().GetProductResource(currentProduct.getmStore_ID(), screenshotURL, new NavInAppProductsResourcesRequest() {

 					@Override
 					public void onProductResourcesAvailable(String storeID, InAppBillingProduct product, String path) {
 						// The page can outlive its activity, so the callback drops the result once
 						// the activity is gone.
 						if(contextActivity.get()==null)
 							return;
 						handleImage(path, blockImageView);
 						notifyOnSucess();
 					}
 				});
			}
		}
	  
		((ViewPager)container).addView(newView, ((ViewPager)container).getChildCount() <= position ? ((ViewPager)container).getChildCount() : position);

		// The view has just been added at its position, clamped to the child count (3 children and
		// position 5 give index 3); loadMedia then configures it only if it is a video page.
		loadMedia(currentItem, newView);
        
		return newView;
	}

	/**
	 * Applies the sizes handleImage recorded once both are non-zero: the pager is resized to them
	 * and, for NavPlus products, pushed down by the height of innerCoverageLayout; other products
	 * get no top margin.
	 */
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		
		if(calculatedHeight!=0&&calculatedWidth!=0){
			//INNER LAYOUT
			ViewPager pager=(ViewPager)container;
			LayoutParams currentParameters=(LayoutParams) pager.getLayoutParams();
			if(currentParameters != null){
					currentParameters.width =   calculatedWidth;
					currentParameters.height =  calculatedHeight;
					if(currentProduct.isNavPlus()){
						if(contextActivity.get()!=null)
							currentParameters.topMargin = contextActivity.get().findViewById(R.id.innerCoverageLayout).getHeight();
					}else{
						currentParameters.topMargin = 0;
					}
			}
			pager.setLayoutParams(currentParameters);
			
			// Runs on every primary-item change, so the indicator's visibility follows mCoverage
			// each time.
			if(mCoverage)
				contextActivity.get().findViewById(R.id.pageIndicatorLayout).setVisibility(View.GONE);
			else
				contextActivity.get().findViewById(R.id.pageIndicatorLayout).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Web views stop loading and switch to about:blank before being detached, so a removed video
	 * page no longer shows its content.
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {
		if(object instanceof WebView){
			WebView currentWebView=(WebView) object;
			currentWebView.stopLoading();
			currentWebView.loadUrl("about:blank");
		}
		else if(object instanceof ZoomableImageView){
		}
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public boolean isVideoFullScreen() {
		return webChromeClient != null && webChromeClient.isVideoFullscreen();
	}

	/**
	 * On tablets, re-applies the full-window size while a video is fullscreen; phones are left as
	 * they are.
	 */
	public void onConfigurationChanged() {
	
		if(contextActivity.get().getResources().getBoolean(R.bool.isTablet))
		{
			if(isVideoFullScreen())
			{ 
				setActivityFullScreen();
			}
		}
	}
	
	
	private void setActivityFullScreen() 
	{
		contextActivity.get().getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		contextActivity.get().getWindow().getDecorView().setPadding(0, 0, 0, 0);
	}
}
