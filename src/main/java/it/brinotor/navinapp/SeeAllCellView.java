/*
 * Builds one row of a product list by inflating a cell layout and filling its icon, name, price
 * button, status badge and detail text from an InAppBillingProduct and the chart add-on product
 * that InAppProductsManager pairs with it. The two-argument constructor fills the row at once. The
 * one-argument constructor only inflates, so a caller must call setProduct and then setUI before
 * using the row. mContext is assigned only by the two-argument constructor, and the click listener
 * needs it to be a FragmentActivity. setBackgroundColor, decreaseImageSize, setNameText and
 * setPriceText touch views that initUIComponents looks up, so they need it to have run first.
 */
package it.brinotor.navinapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.resources.R;

public class SeeAllCellView extends LinearLayout {
	
	private InAppBillingProduct mNavProduct = null;
	private LinearLayout mSeeAllMainLinearLayout = null;
	private ImageView mProductImageSeeAllImageView = null;
	private ImageView mProductImageGrayMask;
	private ImageView mProductStatusImage;
    private ImageView mNavPlusFlag;
	private Button mProductPriceSeeAllButton;
	private Button mProductTrySeeAllButton;
	private LinearLayout mSeeAllTextLinearLayout = null;
	private TextView mProductNameSeeAllTextView = null;
	private TextView mProductDetailSeeAllTextView = null;
	
	/**
	 * Base icon size in density-independent units, converted to pixels and scaled in
	 * decreaseImageSize.
	 */
	private final int IMAGE_SIZE_X = 110;
	private final int IMAGE_SIZE_Y = 110;
	
	private Context mContext;
	
	/**
	 * This constructor leaves the product null, so the UI is built later through setProduct and setUI.
	 */
	public SeeAllCellView(Context context) {
	    super(context);
	    mNavProduct = null;
	    
	    View.inflate(getContext(), R.layout.cellseealllayout, this);
	    
	    if(mNavProduct != null)
	    	initUIComponents();
	}
	
	public SeeAllCellView(Context context, InAppBillingProduct navProduct) {
	    super(context);
	    mNavProduct = navProduct;
	    
	    // Inflation must happen before initUIComponents, because its findViewById calls search the
	    // inflated children.
	    View.inflate(getContext(), R.layout.cellseealllayout, this); 
	    
	    mContext = context;
	    
		initUIComponents();
	}
	
	/**
	 * Requires mNavProduct to be non-null, since it is dereferenced without a check. Later steps
	 * override earlier ones: price-button visibility is first set by lock and bought state, then
	 * forced hidden for apps; the detail text is chosen by a chain and then replaced when a trial
	 * is active.
	 */
	private void initUIComponents(){
		
		mSeeAllMainLinearLayout = (LinearLayout)findViewById(R.id.seeAllMainLinearLayout);
		mProductImageSeeAllImageView = (ImageView)findViewById(R.id.productImageSeeAllImageView);
		mProductImageGrayMask = (ImageView)findViewById(R.id.productImageGrayMask);
		mProductStatusImage = (ImageView)findViewById(R.id.productStatusImage);
		mProductPriceSeeAllButton = (Button)findViewById(R.id.productPriceSeeAllButton);
		mProductTrySeeAllButton = (Button)findViewById(R.id.productTrySeeAllButton);

        mNavPlusFlag = (ImageView)this.findViewById(R.id.navplusStatusImage);
        // The plus flag is made visible only for chart products.
        if (mNavProduct.isChart()) mNavPlusFlag.setVisibility(VISIBLE);

		mProductPriceSeeAllButton.setOnClickListener(new SeeAllOnClickListener());
		
		Bitmap productImage = null;
		
		// The icon is decoded only from a non-null local path. BitmapFactory.decodeFile returns
		// null when decoding fails, and in that case, or when the product id is 0, the image view
		// keeps its current content.
		String productImagePAth = mNavProduct.getmIcon_Local_Path();
		if (productImagePAth != null)
			productImage = BitmapFactory.decodeFile(mNavProduct.getmIcon_Local_Path());
		
		if (mNavProduct.getmBrinotor_Product_Id() != 0 && productImage != null)
			mProductImageSeeAllImageView.setImageBitmap(productImage);
		
		// This may be null when the product has no paired add-on, so every later use of it checks
		// for null first.
		InAppBillingProduct mNavPlusProduct = InAppProductsManager.getInstance().getNavPlusForChart(mNavProduct);
		boolean isBoughtFlag = mNavProduct.isBoughtFlagShowable();
		
		// A locked state takes precedence and shows a gray mask plus a lock badge. A bought
		// product hides its price and shows a bought badge; otherwise the badge is hidden and the
		// price is shown.
		if (mNavProduct.ismLocked()){
			mProductImageGrayMask.setVisibility(ImageView.VISIBLE);
			mProductStatusImage.setVisibility(ImageView.VISIBLE);
			mProductStatusImage.setImageResource(R.drawable.locked);

		}
		else{
			if (isBoughtFlag){
				mProductPriceSeeAllButton.setVisibility(View.INVISIBLE);
				mProductStatusImage.setImageResource(R.drawable.bought);
				mProductStatusImage.setVisibility(ImageView.VISIBLE);
			}
			else{
				mProductStatusImage.setVisibility(ImageView.INVISIBLE);
				mProductPriceSeeAllButton.setVisibility(View.VISIBLE);
				mProductPriceSeeAllButton.setText(mNavProduct.getmPrice());
			}
		}

		// App rows never show the price button, whatever the lock or bought state.
		if(mNavProduct.isApp())
			mProductPriceSeeAllButton.setVisibility(View.INVISIBLE);
		
		mSeeAllTextLinearLayout = (LinearLayout)findViewById(R.id.seeAllTextLinearLayout);
		mProductNameSeeAllTextView = (TextView)findViewById(R.id.productNameSeeAllTextView);
		mProductNameSeeAllTextView.setText(mNavProduct.getmProduct_Name());
		
		mProductDetailSeeAllTextView = (TextView)findViewById(R.id.productDetailSeeAllTextView);
		// Falls back to the add-on's price when this product's own price is empty and the add-on
		// has expired.
		if (mNavPlusProduct != null && mNavPlusProduct.ismExpired() && mNavProduct.getmPrice().length() == 0)
			mProductPriceSeeAllButton.setText(mNavPlusProduct.getmPrice());

		// The first matching case wins. An active add-on on a bought product shows days left; an
		// expired add-on on an unbought product shows the expired text; then charts show the
		// yearly subscription text; then a bought product shows its own bought text resource;
		// otherwise the detail view is hidden.
		if (mNavPlusProduct != null && mNavProduct.ismBought() && mNavPlusProduct.ismExpired() == false)
		{
			mProductDetailSeeAllTextView.setVisibility(View.VISIBLE);
			int remainingDuration = mNavPlusProduct.getmRemaining_Duration();
			mProductDetailSeeAllTextView.setText(getContext().getString(R.string.nav_plus_days_left, remainingDuration));
		}
		else if (mNavPlusProduct != null && !mNavProduct.ismBought() && mNavPlusProduct.ismExpired())
		{
			mProductDetailSeeAllTextView.setVisibility(VISIBLE);
			String expiredText = getContext().getString(R.string.expired_text);
			mProductDetailSeeAllTextView.setText(expiredText);
		}
		else if (mNavProduct.isChart()){
			mProductDetailSeeAllTextView.setText(getContext().getString(R.string.year_subscription_nav_plus));
		}
		else if (mNavProduct.ismBought()){
			mProductDetailSeeAllTextView.setText(getContext().getString(mNavProduct.provideBoughtText()));
		}
		else{
			mProductDetailSeeAllTextView.setVisibility(View.GONE);
		}


		// Replaces any detail text while the trial for feature 1 is active. The days shown are
		// MAX_TRIAL_UNITS minus the counter, so a maximum of 7 and a counter of 2 would show 5.
		if (mNavPlusProduct != null && BackedupCountersManager.getInstance().isTrialActiveForProduct(mNavPlusProduct,1)){
			mProductDetailSeeAllTextView.setText(getContext().getString(R.string.trial_days_remaining,
                BackedupCountersManager.MAX_TRIAL_UNITS-BackedupCountersManager.getInstance().getBackedupTrialCounter(1).getmCounter()));

        }

		if(mNavPlusProduct != null)
		{
            boolean isNavPlusTrialStarted = BackedupCountersManager.getInstance()
                    .isTrialStartedForFeature(1);
            // The try button is offered only when no "chart" product has been purchased and the
            // feature 1 trial was never started. It opens the same details screen as the price
            // button.
            if( InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("chart") == false
	        && isNavPlusTrialStarted == false)
            {
                mProductTrySeeAllButton.setVisibility(View.VISIBLE);
                mProductTrySeeAllButton.setOnClickListener(new SeeAllOnClickListener());
            }
		}
		
	}
	
	/**
	 * Even rows are white and odd rows are light gray. The colour is set on four nested views so
	 * that none of them shows a different background.
	 */
	public void setBackgroundColor(boolean isEvenRow){
		
		if (isEvenRow){
			mSeeAllMainLinearLayout.setBackgroundColor(Color.WHITE);
			mProductImageSeeAllImageView.setBackgroundColor(Color.WHITE);
			mSeeAllTextLinearLayout.setBackgroundColor(Color.WHITE);
			mProductNameSeeAllTextView.setBackgroundColor(Color.WHITE);
		}
		else{
			mSeeAllMainLinearLayout.setBackgroundColor(Color.parseColor("#EBEBEB"));
			mProductImageSeeAllImageView.setBackgroundColor(Color.parseColor("#EBEBEB"));
			mSeeAllTextLinearLayout.setBackgroundColor(Color.parseColor("#EBEBEB"));
			mProductNameSeeAllTextView.setBackgroundColor(Color.parseColor("#EBEBEB"));
			
		}
			
	}
	
	/**
	 * Only stores the product; nothing on screen changes until setUI runs.
	 */
	public void setProduct(InAppBillingProduct product){
		mNavProduct = product;
	}
	
	public void setUI(){
		initUIComponents();
	}
	
	/**
	 * Opens ProductDetailsActivity with the product's TYPE and STORE_ID, using request code 1020.
	 * It reads mNavProduct at click time, so a rebound row opens its current product.
	 */
	private class SeeAllOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent productDetailIntent = new Intent(mContext,ProductDetailsActivity.class); 
			productDetailIntent.putExtra("TYPE", mNavProduct.getmInApp_Product_Type());
			productDetailIntent.putExtra("STORE_ID",mNavProduct.getmStore_ID());
			((FragmentActivity)mContext).startActivityForResult(productDetailIntent, 1020);
		}
	}
	
	
	
	/**
	 * Converts the base size from dp to pixels and scales it. For example, coefficient 0.5 at
	 * density 2.0 gives 110 × 0.5 × 2 = 110 px per side.
	 */
	@SuppressWarnings("deprecation")
	public void decreaseImageSize(double coefficient)
	{
		float screenDensity = this.getContext().getResources().getDisplayMetrics().density;

		int desiredWidth =(int) (IMAGE_SIZE_X*coefficient*screenDensity);
		int desiredHeight =(int)(IMAGE_SIZE_Y*coefficient*screenDensity);
		
		ViewGroup.LayoutParams layoutParams = mProductImageSeeAllImageView.getLayoutParams();
		layoutParams.width = desiredWidth;
		layoutParams.height = desiredHeight;
		
		// set the scale type of the ImageView 
		mProductImageSeeAllImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Setting the params back is what makes the view apply the new width and height.
		mProductImageSeeAllImageView.setLayoutParams(layoutParams);
	}
	
	public void setNameText(String text)
	{
		mProductNameSeeAllTextView.setText(text);
	}
	
	/**
	 * Double.toString formats the value, so 2.5 shows "2.5" and 3 shows "3.0".
	 */
	public void setPriceText(double priceDouble)
	{
		mProductPriceSeeAllButton.setText(Double.toString(priceDouble));
	}
	
}
