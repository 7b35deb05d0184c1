/*
 * Shows the in-app store as a list of category rows (charts, upgrades, apps) plus a
 * restore-purchases row, with a white spinner overlay covering the list until the product map
 * arrives. onCreate checks connectivity and asks InAppProductsManager for products, passing this
 * activity as listener. onProductsListReady stores the map, posts adapter installation and overlay
 * removal to the UI thread, then requests each product's icon; each onProductResourcesAvailable
 * callback redraws the list. Row and see-all taps share one debounce timestamp and open detail,
 * see-all, browser or app screens. Results from those screens are passed back to this activity's
 * caller, and some of them close it.
 */
package it.brinotor.navinapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import it.brinotor.BrinotorApplication;
import it.brinotor.flurry.FlurryService;
import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.util.HashMap;
import java.util.Vector;

/**
 * Both manager callbacks are synchronized on the activity, so an icon callback cannot interleave
 * with the list callback that stores mAllProductsMap.
 */
public class ProductListActivity extends TranslucentListActivity implements NavInAppProductsListRequest, NavInAppProductsResourcesRequest, ProductCellView.HandleSeeAll, ProductView.HandleProductClicked{

	public static final String KEY_UPPER_BUTTON = "UPPER_BUTTON";
	
	/**
	 * Extra holding the String array of non nav-plus upgrade store IDs passed to
	 * SeeAllListActivity.
	 */
	public static final String KEY_PRODUCTS_STORE_ID = "KEY_PRODUCTS_STORE_ID";
	public static final String KEY_STORE_ID = "STORE_ID";
	public static final String KEY_TYPE = "TYPE";
	public static final String KEY_LINE = "LINE";
	public static final String KEY_PRODUCT_TYPE = "PRODUCT_TYPE";
	
	/**
	 * Row indexes of the adapter: getView and getItem use the same numbering, and the restore row
	 * sits at index 3.
	 */
	public static final int CHART_LINE = 0;
	public static final int UPGRADE_LINE = 1;
	public static final int APPS_LINE = 2;
	private static String TAG = ProductListActivity.class.getSimpleName();
	
	/**
	 * Extra row after the category rows that getCount adds for the restore-purchase cell; with
	 * three categories the count is 4.
	 */
	private final int RESTORE_PURCHASE_BUTTON_CELL_COUNTER = 1;
	
	/**
	 * Applied to upgrades (after leaving out nav-plus ones) and to apps; the charts row uses a
	 * fixed limit of 3 instead.
	 */
	private final int ICON_LIMIT_NUMBER_TO_SHOW_SEE_ALL_LINK = 4; // if more than this amount show see all link
	
	/**
	 * Category key to products; null until onProductsListReady runs, and while null getCount
	 * reports zero rows.
	 */
	private HashMap<String, Vector<InAppBillingProduct>> mAllProductsMap = null;
	private Context mContext = null;
	private ProductsListAdapter mAdapter = null;
	private RelativeLayout mTmpRelativeLayout = null; //Temp view shown while receiving list
	private RelativeLayout mMainProductListRelativeLayout = null; // Main product list relative layout
	private float mTitleTextSize = 20.0F; // Text size of the wait message
	/**
	 * Shared by onSeeAllClicked and onProductClicked, so a tap on either is ignored within one
	 * second of the last accepted tap on any of them.
	 */
	private long mLastClickTime = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.productlistmainlayout);
		
		// When no handler is returned, the screen gets no title and no map button.
		TitleBarHandler lHandler = TitleBarHandler.createHandler(this);
		if(lHandler!= null){
			lHandler.setTitle(R.string.shopmenu);
			lHandler.setLeftButton(R.string.map, new View.OnClickListener() {	
				@Override
				public void onClick(View arg0) {	
					// Returns RESULT_OK to whichever activity started this one.
					ProductListActivity.this.setResult(Activity.RESULT_OK);
					ProductListActivity.this.finish();
				}
			});
			lHandler.closeHandler();
		}
	
		mContext = this;
		// The overlay is added before the request so it covers the list until removeWaitingScreen
		// takes it away.
		initUI();
		
		// Without a network the products are never requested, and the overlay stays until the
		// alert is closed.
		boolean connection = BrinotorApplication.getConnectionManager().isActiveNetworkConnected();
		if(!connection)
		{
			generalAlertConnectionFailed();
		}
		else {
			// Passing this registers the activity as the list listener, so the map comes back
			// through onProductsListReady.
			if(InAppProductsManager.getInstance() != null)
				InAppProductsManager.getInstance().GetProducts(null, true, this);
		}
	}	
	
	@Override
	protected void onDestroy() {
		// With the fields cleared, late manager callbacks find mAdapter null and skip the redraw,
		// and a posted overlay removal finds its layouts null.
		mAllProductsMap = null;
		mContext = null;
		mAdapter = null;
		mTmpRelativeLayout = null;
		mMainProductListRelativeLayout = null;
		super.onDestroy();
	}
	
	/**
	* Initialize the UI
	*/
	private void initUI()
	{
		mMainProductListRelativeLayout = (RelativeLayout) findViewById(R.id.mainProductListRelativeLayout);
		createWaitViewWhileRetrievingData();
	}

	
	/**
	 * General alert when the network is not reachable
	 */
	private void generalAlertConnectionFailed()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.snowreportsnetworkerrormessage))
		.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener()
		{
                public void onClick(DialogInterface dialog, int id)
                {
					if(mTmpRelativeLayout != null && mMainProductListRelativeLayout != null)
						mMainProductListRelativeLayout.removeView(mTmpRelativeLayout);
					
					dialog.dismiss();
					finish();
                }
        });
		AlertDialog alert = builder.create();
        // The dialog is only shown while the activity is not finishing, because a dialog needs the
        // activity's window to still be alive.
        if(!ProductListActivity.this.isFinishing())
        	alert.show();
	}
	
	
	/**
	 * Create the Relative layout containing the child linear layout
	 */
	private void createWaitViewWhileRetrievingData()
	{
		//Outer most layout
		mTmpRelativeLayout = new RelativeLayout(mContext);
		mTmpRelativeLayout.setBackgroundColor(Color.WHITE);
		
		// FILL_PARENT on both axes lets the white overlay hide the whole list area beneath it.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		mTmpRelativeLayout.setLayoutParams(layoutParams); //causes layout update
		
		LinearLayout tmpVerticalLinearLayout = new LinearLayout(mContext);
		tmpVerticalLinearLayout.setBackgroundColor(Color.WHITE);
		tmpVerticalLinearLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams layoutParamsLinearlayout = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParamsLinearlayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParamsLinearlayout.addRule(RelativeLayout.CENTER_VERTICAL);
		tmpVerticalLinearLayout.setLayoutParams(layoutParamsLinearlayout);
		
		TextView tmpUserWaitingMessageTextView = new TextView(mContext);
		tmpUserWaitingMessageTextView.setText(R.string.product_list_wait_text);
		tmpUserWaitingMessageTextView.setBackgroundColor(Color.WHITE);
		tmpUserWaitingMessageTextView.setTextColor(Color.BLACK);
		tmpUserWaitingMessageTextView.setTextSize(mTitleTextSize);
		tmpUserWaitingMessageTextView.setGravity(Gravity.CENTER);
		// The wait message is hidden, so only the spinner shows; mTitleTextSize matters only if
		// the text is made visible.
		tmpUserWaitingMessageTextView.setVisibility(View.GONE);
		LinearLayout.LayoutParams layoutParamsTextView = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tmpUserWaitingMessageTextView.setLayoutParams(layoutParamsTextView);//causes layout update
		
		ProgressBar mStartChallengeProgressBar = new ProgressBar(this, null);
		mStartChallengeProgressBar.setBackgroundColor(Color.WHITE);
		LinearLayout.LayoutParams layoutParamsProgressBar = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParamsProgressBar.gravity = Gravity.CENTER;
		mStartChallengeProgressBar.setLayoutParams(layoutParamsProgressBar);
		
		
		tmpVerticalLinearLayout.addView(tmpUserWaitingMessageTextView);
		tmpVerticalLinearLayout.addView(mStartChallengeProgressBar);
		
		mTmpRelativeLayout.addView(tmpVerticalLinearLayout);
		// Added last to the main layout, so it is drawn above the list already in it.
		mMainProductListRelativeLayout.addView(mTmpRelativeLayout);
	}
	
	
	@Override
	public synchronized void onProductsListReady(HashMap<String, Vector<InAppBillingProduct>> productsMap) {
		Log.i(TAG, "Products list received");
		mAllProductsMap = productsMap;
		removeWaitingScreen();

		if(productsMap == null)
			return;
		
		// Icons are requested for the manager's full nav product vector rather than per map entry;
		// each answer comes back through onProductResourcesAvailable.
		Vector<InAppBillingProduct> allProducts = InAppProductsManager.getInstance().getAllNavProductsVector();
		for(InAppBillingProduct product : allProducts)
		{
			Log.d(TAG, product.getmProduct_Name());
			InAppProductsManager.getInstance().GetProductResource(product.getmStore_ID(), product.getmIcon_Url(), this);
		}	
		
	}

	@Override
	public synchronized void onProductResourcesAvailable(final String storeID, InAppBillingProduct product, final String path) {
		Log.d(TAG, "Received resource " + path);
		
		if(product == null)
		{
			Log.e(TAG, "onProductResourcesAvailable - Received invalid product");
			return;
		}
		
		// We assign to icon local path only the first one received
		if(product.getmIcon_Local_Path() == null)
			product.setmIcon_Local_Path(path);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// mAdapter is null before the list arrives or after onDestroy, and the redraw is
				// skipped then.
				if(mAdapter != null)
					mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Builds one ProductCellView row per category and recreates its product subviews on each
	 * getView call.
	 */
	private class ProductsListAdapter extends BaseAdapter
	{
						
		public ProductsListAdapter()
		{
		}
		
		@Override
		public int getCount() {
			// Zero while the map is absent; otherwise one row per map key plus the restore row.
			int count = 0;
			// Charts + Upgrades + Apps + RestorePurchaseButton
			if(mAllProductsMap != null)
				count = mAllProductsMap.size() + RESTORE_PURCHASE_BUTTON_CELL_COUNTER;
			return count;
		}

		@Override
		public Object getItem(int position) {
			Vector<InAppBillingProduct> products = null;
			
			// Returns the category vector for rows 0 to 2, and null for the restore row or any
			// other position.
			switch(position)
			{
				case 0:
					products = mAllProductsMap.get("CHART");
				break;
				
				case 1:
					products = mAllProductsMap.get("UPGRADE");
				break;
				
				case 2:
					products = mAllProductsMap.get("APP");
				break;
			}
			return products;
		}
		
		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			
			LinearLayout myView = null;
			
			// A recycled restore cell cannot serve as a category row. A cell whose see-all handler
			// is null, such as the blank placeholders returned below, is rebuilt so every row gets
			// the activity as its handler.
			if(view instanceof RestorePurchaseCellView) {
				view = null;
			}
			if(view instanceof ProductCellView  && ((ProductCellView)view).getmHandleSeeAll() == null) {
				view = null;
			}
			ProductCellView aView = null;
				
			if(view == null) {	
							
				aView = new ProductCellView(mContext, (ProductListActivity)mContext);
				
			}
			else {
				aView = (ProductCellView)view;	
				// Recycled rows still hold their previous product views, so those are cleared
				// before the row is refilled.
				aView.removeAllProductView();
			}
											    
			if(mAllProductsMap != null)
			{				
				if(position == 0)
				{
					// first is charts
					for(int i = 0; i < mAllProductsMap.get("CHART").size(); i++)
					{
						InAppBillingProduct product = mAllProductsMap.get("CHART").get(i);
					
						// The charts row skips products whose showable flag is off, while the
						// see-all check below still counts all charts.
						if(product.ismShowableFlag())
						{	
							ProductView aProductView = new ProductView(mContext, product);
							aView.addSubView(aProductView);
						}		
					}	
					
					// Example: 3 charts hide the see-all link; 4 charts show it.
					if(mAllProductsMap.get("CHART").size() <= 3)
					{
						aView.setSeeAllVisibility(View.INVISIBLE);
					}
					
					aView.setTitleTextView(ProductListActivity.this.getResources().getString(R.string.product_list_charts));
					aView.setLine(position);
					aView.setType("CHART");
				}
				else if(position == 1)
				{
					// second is upgrades
					for(int i = 0; i < mAllProductsMap.get("UPGRADE").size(); i++)
					{
						InAppBillingProduct product = mAllProductsMap.get("UPGRADE").get(i);
						
						// Nav-plus products are left out of the upgrades row.
						if(!product.isNavPlus()) {
							ProductView aProductView = new ProductView(mContext, product);
							aView.addSubView(aProductView);	
						}
					}
					
					// Example: 7 upgrades with 2 purchasable nav-plus gives 5, above the limit of
					// 4, so see-all stays visible; 6 upgrades would give 4 and hide it.
					int navPlusProductsCount = InAppProductsManager.getInstance().getPurchasableProductsCountForType("npl");
					if((mAllProductsMap.get("UPGRADE").size() - navPlusProductsCount) <= 
						(ICON_LIMIT_NUMBER_TO_SHOW_SEE_ALL_LINK)) 						
					{
						aView.setSeeAllVisibility(View.INVISIBLE);
					}
					aView.setTitleTextView(ProductListActivity.this.getResources().getString(R.string.product_list_upgrades));
					aView.setLine(position);
					aView.setType("UPGRADE");
					
					// An empty category returns a fresh blank cell, built without the activity as
					// handler, in place of the titled one.
					if(mAllProductsMap.get("UPGRADE").size() <= 0)
					{
						aView.setVisibility(View.GONE);
						return (new ProductCellView(mContext));
					}
				}
				else if(position == 2)
				{					
					// third is apps
					for(int i = 0; i < mAllProductsMap.get("APP").size(); i++)
					{
						InAppBillingProduct product = mAllProductsMap.get("APP").get(i);
						ProductView aProductView = new ProductView(mContext, product);
						aView.addSubView(aProductView);						
					}
					
					// Apps show every product; example: 5 apps exceed the limit of 4 and keep the
					// see-all link.
					if(mAllProductsMap.get("APP").size() <= ICON_LIMIT_NUMBER_TO_SHOW_SEE_ALL_LINK)
					{
						aView.setSeeAllVisibility(View.INVISIBLE);
					}
					aView.setTitleTextView(ProductListActivity.this.getResources().getString(R.string.product_list_apps));
					aView.setLine(position);
					aView.setType("APP");
					
					if(mAllProductsMap.get("APP").size() <= 0)
					{
						aView.setVisibility(View.GONE);
						return (new ProductCellView(mContext));
					}
				}
				else if(position == 3)
				{
					// Built fresh on every call and never recycled, because of the check at the
					// top.
					RestorePurchaseCellView restorePurchaseCellView = new RestorePurchaseCellView(mContext, ProductListActivity.this);
					return (restorePurchaseCellView);
				}
				
				myView = aView;
			}
						
			// Null only when the map is absent, and getCount reports zero rows in that case.
			return myView;
		}
	}
	
	@Override
	public void onSeeAllClicked(String iType, int iLine) { 
		// Taps within 1000 ms of the last accepted tap on any row or link are dropped.
		if(SystemClock.elapsedRealtime() - mLastClickTime < 1000L){
	        return;
	    }
		mLastClickTime = SystemClock.elapsedRealtime();
		if(iType.compareTo("CHART") == 0)
		{
			FlurryAgent.logEvent("SA productlist seeallcharts");
		}
		else if(iType.compareTo("UPGRADE") == 0)
		{
			FlurryAgent.logEvent("SA productlist seeallupgrades");
		}
		Intent intent = new Intent(this, SeeAllListActivity.class);
		intent.putExtra(KEY_TYPE, iType);
		// Compared by reference with ==, unlike the compareTo checks above.
		if(iType == "UPGRADE") {
			InAppProductsManager iapManager = InAppProductsManager.getInstance();
			Vector<InAppBillingProduct> upgradeProducts = mAllProductsMap.get("UPGRADE");
			// The array length assumes the manager's purchasable nav-plus count equals the number
			// of upgrades whose isNavPlus is true. Example: 6 upgrades with 1 nav-plus gives 5
			// slots, filled in list order.
			int upgradeProductsNotNavPlusCount = upgradeProducts.size() - iapManager.getPurchasableProductsCountForType("npl");
			// The array is sized for non Nav Plus products and filled in their order.
			String[] productsStoreID = new String[upgradeProductsNotNavPlusCount];
			InAppBillingProduct product;
			int slot = 0;
			for(int i = 0; i < upgradeProducts.size(); i++)
			{
				product = upgradeProducts.get(i);
				if(!product.isNavPlus()) {
					productsStoreID[slot++] = product.getmStore_ID();
				}
			}
			intent.putExtra(KEY_PRODUCTS_STORE_ID, productsStoreID);
		}  	
		intent.putExtra(KEY_LINE, iLine);
		// Request code 1000; the result is handled in onActivityResult like every other child
		// result.
		startActivityForResult(intent, 1000);
	}

	@Override
	public void onProductClicked(String iType, InAppBillingProduct iProduct) {
		if(SystemClock.elapsedRealtime() - mLastClickTime < 1000L){
	        return;
	    }
		mLastClickTime = SystemClock.elapsedRealtime();
		if(iProduct != null)
		{
			// Charts and upgrades open ProductDetailsActivity by store ID, WEB treats the store ID
			// as a URL, and any other type goes to NavInAppUtility.
			if(iType.compareTo("CHART") == 0 ||
				iType.compareTo("UPGRADE") == 0)
			{	
				FlurryService.logProductEvent(FlurryService.ProductListType.HORIZONTAL, iType, 0);
				if(iProduct.getmProduct_Name().equals("npl")) {
					//flurry log action
					FlurryAgent.logEvent("Upgrades And Apps Brinotor Plus");
				}
	    	    Intent intent = new Intent(this, ProductDetailsActivity.class);
	    	    intent.putExtra(KEY_TYPE, iType);
	    	    intent.putExtra(KEY_STORE_ID, iProduct.getmStore_ID());
	    	    startActivityForResult(intent, 1020);  
			}
			else if(iType.compareTo("WEB") == 0)
			{    					                	            		            	    
		    	String url = iProduct.getmStore_ID();
		    	Intent i = new Intent(Intent.ACTION_VIEW);
		    	i.setData(Uri.parse(url));
		    	startActivity(i);		                	            			                	            	
			}
			else
			{
				NavInAppUtility.onAppProductClicked(this, iProduct);
			}
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each child result is forwarded to this activity's caller, so the caller sees the same
        // code and data whether or not this screen closes.
        this.setResult(resultCode, data);
        // RESULT_OK and the codes 11000, 11010, 11020 and 11040 close this screen; any other code
        // leaves it open.
        switch(resultCode){
	    	case Activity.RESULT_OK:
	    		finish(); 
	    		break;
	    	case 11000:
	    		finish();
	    		break;
	    	case 11010:
	    		 finish();
	    		break;
	    	case 11020:
	    		 finish();
		    	 break;
	    	case 11040:
	    		 finish();
	    		 break;
	    	default:
	    		break;
    	}
    }
	
	private void removeWaitingScreen()
	{
		// Both runnables are posted in order on the UI thread, so the adapter is installed before
		// the overlay is removed.
		runOnUiThread(new Runnable() {							
			@Override
			public void run() {
				mAdapter = new ProductsListAdapter();
				if(mAdapter!=null) {
					ProductListActivity.this.setListAdapter(mAdapter);
				}		
			}
		});
		
		// Checked again inside the runnable, because onDestroy may clear the fields before the
		// runnable runs.
		if(mTmpRelativeLayout != null && mMainProductListRelativeLayout != null)
		{	
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(mTmpRelativeLayout != null && mMainProductListRelativeLayout != null)
						mMainProductListRelativeLayout.removeView(mTmpRelativeLayout);
				}
			});		
		}
	}
	
}
