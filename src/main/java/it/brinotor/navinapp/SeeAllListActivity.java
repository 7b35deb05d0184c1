/*
 * Shows a list of products of one type. onCreate reads the LINE, TYPE, UPPER_BUTTON and title
 * extras and configures the title bar. When LINE is at least 0 and TYPE is not "NULL", it takes
 * that type's products from the shared products map, filters them and binds an adapter. If the
 * type's source list is empty, it shows a white wait overlay and asks InAppProductsManager to
 * fetch products with this activity as the callback; onProductsListReady then removes the overlay
 * and rebinds the list on the UI thread. Taps open a product-details screen, or are delegated for
 * app products, and results from details are passed back to this activity's caller.
 */
package it.brinotor.navinapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.brinotor.flurry.FlurryService;
import it.brinotor.hd.TranslucentListActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.util.HashMap;
import java.util.Vector;

public class SeeAllListActivity extends TranslucentListActivity implements NavInAppProductsListRequest
{
	private Context mContext = null;
	private SeeAllListAdapter mSeeAllListAdapter = null;
	private Vector<InAppBillingProduct> mProductList = null;
	/**
	 * Starts at -1, and only values of 0 or more enable loading the list; mType's "NULL" default
	 * likewise blocks loading.
	 */
	private int mLine = -1;
	private int mUpperLeftButtonType = 0;
	private String mType = "NULL";
	
	public static final String KEY_SEE_ALL_LIST_TITLE = "KEY_SEE_ALL_LIST_TITLE";
	
	/**
	 * The filtered rows that onCreate hands to the adapter, while mProductList keeps the
	 * unfiltered map entry for the type.
	 */
	private Vector<InAppBillingProduct> tmpProductList = new Vector<InAppBillingProduct>();
	private RelativeLayout mSeeAllListLayout;
	private RelativeLayout mTmpRelativeLayout = null;
	private float mTitleTextSize = 20;
	/**
	 * Time of the last accepted tap, used to debounce list clicks.
	 */
	private long mLastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.seealllistlayout);
        mContext = this;
        mProductList = new Vector<InAppBillingProduct>();
        mLine = getIntent().getExtras().getInt("LINE");
        mType = getIntent().getExtras().getString("TYPE");
        mUpperLeftButtonType = getIntent().getExtras().getInt("UPPER_BUTTON");
        
        TitleBarHandler handler = TitleBarHandler.createHandler(this);
		if (handler!=null){
			String titleFromCaller = getIntent().getExtras().getString(KEY_SEE_ALL_LIST_TITLE);
			// Any title passed by the caller selects the upgrades title, whatever TYPE is; the
			// extra's own text is not displayed.
			if (mType.compareTo("UPGRADE")==0 || titleFromCaller != null)
				handler.setTitle(getResources().getString(R.string.product_list_upgrades));
			else if (mType.compareTo("CHART")==0)
				handler.setTitle(getResources().getString(R.string.product_list_charts));
			else if (mType.compareTo("APP")==0)
				handler.setTitle(getResources().getString(R.string.product_list_apps));
			
			// 0 gives a back button and 1 gives a map button, and both close this screen; any
			// other value adds no left button.
			if ( mUpperLeftButtonType == 0)
	            handler.setBackButton(R.string.back, new View.OnClickListener() { @Override
	              public void onClick(View v) {
	                  SeeAllListActivity.this.finish();
	              }
	            });
			else if (mUpperLeftButtonType == 1)
				handler.setLeftButton(R.string.map, new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                	SeeAllListActivity.this.finish();
	                }
	              });   
			
			handler.closeHandler();
		}
		
        mSeeAllListLayout = (RelativeLayout)findViewById(R.id.seeAllListLayout);
        
		if (mLine >= 0 && mType.compareTo("NULL") != 0)
		{
			HashMap<String, Vector<InAppBillingProduct>> tmpHashMap = InAppProductsManager.getProductsMap();
			if (tmpHashMap != null)
				mProductList = tmpHashMap.get(mType);
			else
				mProductList = new Vector<InAppBillingProduct>();
			
			String productTypeStoreId = getIntent().getExtras().getString("PRODUCT_TYPE");
			String[] productsStoreId = getIntent().getExtras().getStringArray("KEY_PRODUCTS_STORE_ID");
			
			// Three filters, tried in order: store ids ending with the PRODUCT_TYPE suffix, then
			// an explicit list of store ids, then every showable product. The first two also drop
			// fake products.
			if(productTypeStoreId != null)
			{
				for (int i=0; i<mProductList.size(); i++)
				{
					InAppBillingProduct tmpProduct = mProductList.get(i);
					if (tmpProduct.ismFake() == false && tmpProduct.getmStore_ID().endsWith(productTypeStoreId) 
							&& tmpProduct.ismShowableFlag())
						tmpProductList.add(mProductList.get(i));
				}
			}
			else if (productsStoreId != null)
			{
				for (int i=0; i<productsStoreId.length; i++)
				{
					// Ids that are unknown, fake or not showable are skipped, and rows follow the
					// order of the array.
					InAppBillingProduct tmpProduct = InAppProductsManager.getInstance().getProductByStoreID(productsStoreId[i]);
					if (tmpProduct != null && tmpProduct.ismFake() == false && tmpProduct.ismShowableFlag())
						tmpProductList.add(tmpProduct);
				}
			}
			else
			{
				for (InAppBillingProduct product : mProductList) {
					if(product.ismShowableFlag())
						tmpProductList.add(product);
				}
			}

			mSeeAllListAdapter = new SeeAllListAdapter(tmpProductList);
	        setListAdapter(mSeeAllListAdapter);
	        
		}
		// The wait overlay and fetch depend on the unfiltered source list. If filtering removes
		// every row from a non-empty source, the list is simply empty and no overlay appears.
		if( mProductList.isEmpty() )
		{
			createWaitViewWhileRetrievingData();
			if(InAppProductsManager.getInstance() != null)
				InAppProductsManager.getInstance().GetProducts(null, true, this);
		}
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Makes the adapter redraw on return so that each visible row is rebuilt through getView
    	// with the current product state.
    	mSeeAllListAdapter.notifyDataSetChanged();
    }
    
    /**
     * The overlay is kept in mTmpRelativeLayout so onProductsListReady can remove it. The message
     * view starts GONE, so only the spinner is visible.
     */
    private void createWaitViewWhileRetrievingData() 
	{
		
		mTmpRelativeLayout = new RelativeLayout(mContext);
		mTmpRelativeLayout.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		mTmpRelativeLayout.setLayoutParams(layoutParams);
		
		LinearLayout tmpVerticalLinearLayout = new LinearLayout(mContext);
		tmpVerticalLinearLayout.setBackgroundColor(Color.WHITE);
		tmpVerticalLinearLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams layoutParamsLinearlayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParamsLinearlayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParamsLinearlayout.addRule(RelativeLayout.CENTER_VERTICAL);
		tmpVerticalLinearLayout.setLayoutParams(layoutParamsLinearlayout);
		
		TextView tmpUserWaitingMessageTextView = new TextView(mContext);
		tmpUserWaitingMessageTextView.setText(R.string.product_list_wait_text);
		tmpUserWaitingMessageTextView.setBackgroundColor(Color.WHITE);
		tmpUserWaitingMessageTextView.setTextColor(Color.BLACK);
		tmpUserWaitingMessageTextView.setTextSize(mTitleTextSize);
		tmpUserWaitingMessageTextView.setGravity(Gravity.CENTER);
		tmpUserWaitingMessageTextView.setVisibility(View.GONE);
		LinearLayout.LayoutParams layoutParamsTextView = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tmpUserWaitingMessageTextView.setLayoutParams(layoutParamsTextView);

		ProgressBar mStartChallengeProgressBar = new ProgressBar(this, null);
		mStartChallengeProgressBar.setBackgroundColor(Color.WHITE);
		LinearLayout.LayoutParams layoutParamsProgressBar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParamsProgressBar.gravity = Gravity.CENTER;
		mStartChallengeProgressBar.setLayoutParams(layoutParamsProgressBar);

		tmpVerticalLinearLayout.addView(tmpUserWaitingMessageTextView);
		tmpVerticalLinearLayout.addView(mStartChallengeProgressBar);
		
		mTmpRelativeLayout.addView(tmpVerticalLinearLayout);

		mSeeAllListLayout.addView(mTmpRelativeLayout);
		
	}
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Taps within 1000 ms of the last accepted tap are ignored. For example, taps at 5000 ms
		// and 5600 ms open only one screen.
		if((SystemClock.elapsedRealtime() - mLastClickTime) < 1000)  
            return;  
        mLastClickTime = SystemClock.elapsedRealtime();  
		super.onListItemClick(l, v, position, id);

		FlurryService.logProductEvent(FlurryService.ProductListType.VERTICAL,mType,position);

		// Non-app types open the details screen with the tapped row's store id; app products are
		// handed to NavInAppUtility instead.
		if (mType.equals("APP") == false){
	        Intent productDetailIntent = new Intent(this,ProductDetailsActivity.class); 
			productDetailIntent.putExtra("TYPE", mType);
			InAppBillingProduct billingProduct = (InAppBillingProduct)mSeeAllListAdapter.getItem(position);
			productDetailIntent.putExtra("STORE_ID",billingProduct.getmStore_ID());
			startActivityForResult(productDetailIntent, 1020);
		}
		else{

			InAppBillingProduct tmpProduct = (InAppBillingProduct)mSeeAllListAdapter.getItem(position);
			//App products are handled by NavInAppUtility
			NavInAppUtility.onAppProductClicked(this, tmpProduct);
		}
	}
	
	@Override    
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{  
		super.onActivityResult(requestCode, resultCode, data); 
		// Passes the details screen's result code and data on to this activity's caller. Codes
		// 11010 and 11020 also close this list, so the caller receives them directly.
		setResult(resultCode,data);
		if(resultCode == 11010 || resultCode == 11020)
		   finish();    
	}


	@Override
	public void onProductsListReady(HashMap<String, Vector<InAppBillingProduct>> productsMap) {
		// Removing the overlay and swapping the adapter change views, so both are posted to the UI
		// thread with runOnUiThread.
		if (mSeeAllListLayout != null && mTmpRelativeLayout != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mSeeAllListLayout.removeView(mTmpRelativeLayout);
				}
			});
		}
		
		if (mLine >= 0 && mType.compareTo("NULL") != 0) {

			HashMap<String, Vector<InAppBillingProduct>> tmpHashMap = InAppProductsManager.getProductsMap();
			if (tmpHashMap != null)
				mProductList = tmpHashMap.get(mType);
			else
				mProductList = new Vector<InAppBillingProduct>();

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The new adapter is built from the whole map entry for the type, not from the
					// filtered tmpProductList.
					mSeeAllListAdapter = new SeeAllListAdapter(mProductList);
					setListAdapter(mSeeAllListAdapter);
				}
			});

		}

	}
	
    private class SeeAllListAdapter extends BaseAdapter{
    	
    	/**
    	 * Holds the vector passed in, so the adapter's rows are the caller's list itself.
    	 */
    	Vector<InAppBillingProduct> mProducts;
    	
    	public SeeAllListAdapter(Vector<InAppBillingProduct> productList){
    		
    		mProducts = productList; 
    		
    	}
    	
		@Override
		public int getCount() {
			return mProducts.size();
		}

		@Override
		public Object getItem(int position) {
			return mProducts.get(position);
		}

		@Override
		public long getItemId(int id) {
			// The item id is the row position itself.
			return id;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View oldView, ViewGroup parent) {
			
			SeeAllCellView cellSeeAllView;
			
			// A recycled row is rebound with setProduct and rebuilt with setUI. It keeps the
			// context it was constructed with, which is this activity.
			if (oldView == null)
				cellSeeAllView = new SeeAllCellView(mContext,mProducts.get(position));
			else{
				cellSeeAllView = (SeeAllCellView)oldView;
				
				cellSeeAllView.setProduct(mProducts.get(position));
				
				cellSeeAllView.setUI();
			}
			
			// Alternates colours by position: position 3 is gray and position 4 is white.
			if (position%2 != 0)
				cellSeeAllView.setBackgroundColor(false);
			else
				cellSeeAllView.setBackgroundColor(true);

			return cellSeeAllView;
		}
    	
    }
	
}
