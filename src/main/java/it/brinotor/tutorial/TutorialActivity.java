/*
 * Shows a tutorial overlay as a rounded white panel centred on the screen, closing it when the
 * user taps outside the panel or presses a close button. Each resume measures the display, derives
 * the panel's size and margins, draws the background bitmap and builds a fresh TutorialPage with
 * those values, in that order, since each step reads fields the previous one set. The get-charts
 * button refreshes a token with this activity as the listener; onGetTokenSucceed then configures
 * the in-app products manager and opens the chart list, whose result is passed back to this
 * activity's caller.
 */
package it.brinotor.tutorial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.account.AccountConstants;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.NavInAppProductsListRequest;
import it.brinotor.navinapp.SeeAllListActivity;
import it.brinotor.resources.R;
import it.brinotor.target.TargetCostants;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Vector;

public class TutorialActivity extends Activity implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener,GetTokenInterface,NavInAppProductsListRequest {

	private static String TAG = TutorialActivity.class.getSimpleName();
	/**
	 * Fraction of the screen width the panel takes; set per orientation by setProportion and read
	 * by findSizesForInternalView.
	 */
	private double mXSizeProportionalValue = 0;
	private double mYSizeProportionalValue = 0;
	// Main Layout of page
	private RelativeLayout mTutorialMainRelativeLayout = null;
	private LinearLayout mInternalToHorizontalLinearLayout = null;
	/**
	 * Stays 0 when the device has an on-screen system bar, so every height below is reduced only
	 * by a real status bar.
	 */
	private int mStatusBarHeight = 0;
	// Inflate this view in mainTutorialRelativeLayout.
	private TutorialPage page = null;

	private Bitmap mBackGroundBitmap = null;
	private GestureDetector mGestureDetector = null;

	/**
	 * Gap on each side between the screen edge and the panel, used both to place the panel and to
	 * hit-test taps against it.
	 */
	private int mXMargin = 0;
	private int mYMargin = 0;

	// Screen Width and Height
	private int mWidth = 0;
	private int mHeight = 0;
	// Width and Height for inside view
	private int mWidthForInternalView = 0;
	private int mHeightForInternalView = 0;
	
	/**
	 * Guards against repeated get-charts taps while a token request is in flight; cleared on
	 * resume and when no network is found.
	 */
	private boolean mIsGetChartsClicked = false;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_activity);

	}

	protected void onResume() {
		super.onResume();
		setProportion();
		findSizesForInternalView();
		createTutorialBackground();
		mIsGetChartsClicked = false;
		// Each resume replaces the previous TutorialPage in the linear layout with a new one.
		initUI();
		
	}

	/**
	 * Set Proportion Value scrolling views.
	 */
	private void setProportion() {
		// get X and y values.
		Display display = getWindowManager().getDefaultDisplay();
		// These values come before the intent extras: findSizesForInternalView reads the extras
		// only if both are still 0 or less.
		mWidth = display.getWidth();
		mHeight = display.getHeight();

		// Get Orientation Value
		int orientation = getResources().getConfiguration().orientation;
		// in landscape we need to have 0.5 in x and 0.8 in y
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape gives a narrow, tall panel and portrait a wide, short one; any other
			// orientation keeps the values from the previous call.
			mXSizeProportionalValue = 0.5;
			mYSizeProportionalValue = 0.8;

		} else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			mXSizeProportionalValue = 0.8;
			mYSizeProportionalValue = 0.5;
		}
	}

	private boolean hasOnScreenSystemBar() {
		Display display = getWindowManager().getDefaultDisplay();
		int rawDisplayHeight = 0;
		try {

			// Called through reflection, and if the lookup or call throws, rawDisplayHeight stays
			// 0 and the method answers false.
			Method mGetRawH = Display.class.getMethod("getRawHeight");
			rawDisplayHeight = (Integer) mGetRawH.invoke(display);
		} catch (Exception e){
		}

		int UIRequestedHeight = display.getHeight();

		// A raw height above the usable height means some rows are taken by a bar drawn on screen,
		// e.g. raw 1920 against usable 1794.
		return rawDisplayHeight - UIRequestedHeight>0;
	}

	private int getStatusBarHeight() {
		int result = 0;
		if (!hasOnScreenSystemBar()) {
			// The status bar height is read from the platform's own dimension resource; an id of 0
			// means it was not found and the result stays 0.
			int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				result = getResources().getDimensionPixelSize(resourceId);
			}
		}
		return result;
	}

	// This method use "proportionalValue" and get the sizes and margins for
	// internal view.
	private void findSizesForInternalView() {

		// Arrange height if we have statusbar
		mStatusBarHeight = getStatusBarHeight();
		// get Intent and values from it.
		Intent intent = getIntent();

		// get Width and height that sent by intent.
		if (mWidth <= 0 && mHeight <= 0) {
			mWidth = intent.getIntExtra("WIDTH", 0);
			mHeight = intent.getIntExtra("HEIGHT", 0);
		}

		// find the width and Height for internal view.

		mWidthForInternalView = (int) (mWidth * mXSizeProportionalValue);
		// Worked example in portrait, 1080x1920 with a 75 px status bar: width 1080*0.8 = 864,
		// height (1920-75)*0.5 = 922.
		mHeightForInternalView = (int) ((mHeight - mStatusBarHeight) * mYSizeProportionalValue);

		// Set sizes for XMargin and YMargin
		mXMargin = (mWidth - mWidthForInternalView) / 2;
		// Continuing the example: x margin (1080-864)/2 = 108, y margin (1920-922-75)/2 = 461,
		// integer division dropping the half pixel.
		mYMargin = (mHeight - mHeightForInternalView - mStatusBarHeight) / 2;

	}

	private void initUI() {

		// Create GestureDetector.
		mGestureDetector = new GestureDetector(this, this);

		// initialize mTutorialMainRelativeLayout
		mTutorialMainRelativeLayout = (RelativeLayout) findViewById(R.id.tutorial_main_relativelayout);
		// Set width and Height to mTutorialMainRelativeLayout
		FrameLayout.LayoutParams relativeLayoutParams = (FrameLayout.LayoutParams) mTutorialMainRelativeLayout.getLayoutParams();

		// Set width and height to maintutorialRelativeLayout
		// depends on all screen.
		relativeLayoutParams.width = mWidth;
		relativeLayoutParams.height = mHeight;
		relativeLayoutParams.setMargins(0, 0, 0, 0);
		mTutorialMainRelativeLayout.setLayoutParams(relativeLayoutParams);
		// Touches on the whole-screen layout go to the gesture detector, which is how taps outside
		// the panel are caught.
		mTutorialMainRelativeLayout.setOnTouchListener(this);

		// mInternalToHorizontalLinearLayout; mTutorialMainRelativeLayout is
		// parent
		mInternalToHorizontalLinearLayout = (LinearLayout) findViewById(R.id.internalToHorizontalLinearLayout);
		RelativeLayout.LayoutParams linearLayouParams = (RelativeLayout.LayoutParams) mInternalToHorizontalLinearLayout.getLayoutParams();
		// modify linear layout
		// use whole Width
		linearLayouParams.width = mWidth;
		linearLayouParams.height = mHeight;
		linearLayouParams.setMargins(0, 0, 0, 0);
		mInternalToHorizontalLinearLayout.setLayoutParams(linearLayouParams);
		// Removing the old page first keeps one page in the layout, since initUI runs on every
		// resume.
		if (page != null) {
			mInternalToHorizontalLinearLayout.removeView(page);
		}
		
		// The page gets the height without the status bar, matching the background bitmap so the
		// panel lines up with the hit-test margins.
		page = new TutorialPage(this, mBackGroundBitmap, mWidth, mHeight - mStatusBarHeight, mXMargin, mYMargin);
		
		// add onclick listener to buttons
		page.setOnclickListenerForButtons(this);

		mInternalToHorizontalLinearLayout.addView(page);

	}

	private void createTutorialBackground() {

		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		// Create a space
		mBackGroundBitmap = Bitmap.createBitmap(mWidth, mHeight - mStatusBarHeight, config);

		// Create Canvas
		Canvas canvas = new Canvas(mBackGroundBitmap);
		// Create Paint
		Paint paint = new Paint();
		// Set Color
		paint.setColor(Color.argb(255, 255, 255, 255));
		// Set stroke with
		paint.setStrokeWidth(1);
		// Draw Transparent color
		canvas.drawColor(Color.TRANSPARENT);
		// Create Background
		canvas.drawRoundRect(new RectF(0, 0, mWidth, mHeight - mStatusBarHeight), 20, 20, paint);

	}

	/*
	 * ***************************************************************************
	 * TUTORIAL BUTTONS COMMANDS
	 */
	@Override
	public void onClick(View v) {
		// get view id
		int viewId = v.getId();

		// check id
		switch (viewId) {
		case R.id.btnTutorialClose:
			// log Flurry
			FlurryAgent.logEvent("SA tutorial closefirstpage"); 

			// button's Code
			closeTutorialButtonAction();
			break;
		case R.id.btnTutorialGetCharts:
			
			// Only the first tap starts the token request; later taps are ignored until the flag
			// is cleared.
			if( mIsGetChartsClicked == false ){
				mIsGetChartsClicked = true;
				// log Flurry
				FlurryAgent.logEvent("SA tutorial getchart"); 
				
				// button's Code
				getChartsTutorialAction();
			}
			break;
		case R.id.btnTutorialGetChartsLater:
			// log Flurry
			FlurryAgent.logEvent("SA tutorial getchartlater"); 
			
			// button's Code
			closeTutorialButtonAction();
			break;

		default:
			break;
		}

	}

	private void closeTutorialButtonAction() {
		finish();
	}
	private void generalAlertConnectionFailed(){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(TutorialActivity.this);
        builder.setMessage(this.getString(R.string.snowreportsnetworkerrormessage));
        
        builder.setNegativeButton(this.getString(R.string.close), null);
        AlertDialog dialog = builder.create();
        // Showing a dialog on an activity that is finishing is skipped to avoid a window error.
        if(!isFinishing()){
            dialog.show();
        }
	}

	private void getChartsTutorialAction() {

		boolean isConnect = BrinotorApplication.getConnectionManager().isActiveNetworkConnected();

		if (!isConnect) {
			generalAlertConnectionFailed();
			// Clearing the flag lets the user retry once the network returns.
			mIsGetChartsClicked = false;
		}

		else {
			GetToken t = GetToken.GETTOKENINSTANCE;
			// The activity is handed over as the token listener, so a successful refresh comes
			// back through onGetTokenSucceed.
			t.refreshToken(this);
		}

	}

	/*
	 * ***************************************************************************
	 * TOUCH EVENTS METHODS
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Whatever the detector returns for the down event decides whether the rest of the gesture
		// reaches this listener.
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the down event; without it the detector would never see the up
		// event and onSingleTapUp would not fire.
		return true;

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Point touchedPoint = new Point((int) e.getX(), (int) e.getY());
		// check if touched point is out
		// get boolean value.
		boolean isTouchOut = checkIfTouchIsOut(touchedPoint);
		// if tutorial needs to be closed finish activity
		if (isTouchOut) {
			finish();
		}

		return false;
	}

	// This method determines if the point is outside inside view.
	private boolean checkIfTouchIsOut(Point touchedPoint) {
		boolean isOut = false;

		// Points exactly on the panel edge count as outside: with margin 108 and width 864, x =
		// 108 and x = 972 both close the tutorial.
		if (touchedPoint.x <= mXMargin || touchedPoint.x >= (mWidthForInternalView + mXMargin)) {
			isOut = true;
		} else if (touchedPoint.y <= mYMargin || touchedPoint.y >= (mHeightForInternalView + mYMargin)) {
			isOut = true;
		}
		return isOut;
	}



	
	/**
	 * Called when products list are already downloaded
	 * 
	 * @param productsMap = HashMap<String,Vector<InAppBillingProduct>> containing the products
	 * 
	 */
	@Override
	public void onProductsListReady(HashMap<String, Vector<InAppBillingProduct>> productsMap) {
		Intent intent = new Intent(BrinotorApplication.getAppContext(),SeeAllListActivity.class);
		intent.putExtra("TYPE", "CHART");
		intent.putExtra("LINE", 0);
		// Matches the intent built in onGetTokenSucceed except that the upper button flag is 1
		// instead of 0.
		intent.putExtra("UPPER_BUTTON", 1);
		startActivityForResult(intent, 1000);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The child's result code and data are passed on to whoever started the tutorial, whatever
		// the code is.
		setResult(resultCode, data);
		// Only this result code also closes the tutorial; any other code leaves it open.
		if(resultCode==11010){
			finish();
		}
	}
	@Override
	public void onGetTokenSucceed() {
		NavManager.Config config = BrinotorApplication.getAppConfig();
		String inAppAppCode = config.getToken();
		String appVersion = config.getApplicationVersion();
		// Configuration happens at most once per process state; later successes skip straight to
		// opening the list.
		if(!InAppProductsManager.isConfigured()) {
			File cacheFolder = new File(ApplicationCommonPaths.appPath + "/products_cache/");
			cacheFolder.mkdir();
			String accountToken = AccountConstants.getUserToken();
			// A missing user token is sent as an empty string.
			if(accountToken == null) accountToken = "";
			int retCode = InAppProductsManager.getInstance().Configure(config.getApplicationName(), appVersion, "EN", inAppAppCode, accountToken,
					ApplicationCommonPaths.appPath + "/products_dwl/", cacheFolder.getAbsolutePath(), TargetCostants.BASE_URL,
					1, BrinotorApplication.getNavRegionsFilter().getRegionCodesForOldBundle() );
			// A failed configuration is only logged; the chart list is still opened below.
			if(retCode != 0) {
				Log.e(TAG,"Error configuring InAppProductManager");
			}
		}
		Intent intent = new Intent(BrinotorApplication.getAppContext(),SeeAllListActivity.class);
		intent.putExtra("TYPE", "CHART");
		intent.putExtra("LINE", 0);
		intent.putExtra("UPPER_BUTTON", 0);
		startActivityForResult(intent, 1000);
		
	}

	@Override
	public void onGetTokenError() {
		
	}
}
