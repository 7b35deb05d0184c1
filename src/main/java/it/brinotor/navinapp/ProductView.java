/*
 * Builds one store cell for an in-app product. The constructor that takes a product inflates the
 * cell layout and casts the hosting context to the click interface. It then calls
 * initUIComponents, which picks the icon and its size by product kind and hands off to the badge,
 * status and label helpers. Those helpers read shared state from the product manager and the trial
 * counter singleton to choose the status icon, the price text and any remaining trial days. Each
 * resize helper turns a dp constant times a factor into pixels using the screen density. Taps on
 * the product image go to the host with a type string chosen by product id.
 */
package it.brinotor.navinapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.resources.R;

import java.util.Vector;

public class ProductView extends LinearLayout implements View.OnClickListener{

	private ImageView mProductImage = null;
	private ImageView mStatusImage = null;
	private ImageView mNavplusStatusImage = null;
	private TextView mProductNameTextView = null;
	private TextView mProductPriceTextView = null;
	private ImageView mGrayMask = null;
	
	// measurements in dp of icon images
	private final int PRODUCT_IMAGE_SIZE_X = 110;
	private final int PRODUCT_IMAGE_SIZE_Y = 110;
	private final int STATUS_IMAGE_SIZE_X = 50;
	private final int STATUS_IMAGE_SIZE_Y = 50;
	private final int STATUS_NAVPLUS_SIZE_X = 58;
	private final int STATUS_NAVPLUS_SIZE_Y = 18;
	private final double mScaleFactor = 0.6;
	
	/**
	 * The hosting context must implement this, because the product constructor casts the context
	 * to it; a host that does not implement it throws ClassCastException at construction.
	 */
	public interface HandleProductClicked{
		public void onProductClicked(String productType,InAppBillingProduct navProduct);
	}
	
	private HandleProductClicked mHandleProductClicked=null;
	private InAppBillingProduct mNavProduct = null;
	private Context mContext = null;
	
	public ProductView(Context context) {
		super(context);
		mContext=context;
		inflate(mContext,R.layout.navproductviewlayout,this);
		if(mNavProduct != null)
			initUIComponents();
	}
	/**
	 * The order matters. mNavProduct is set first because every helper reads it, and the layout is
	 * inflated before initUIComponents looks up its child views.
	 */
	public ProductView(Context context,InAppBillingProduct navProduct) {
		super(context);
		mContext=context;
		this.mNavProduct = navProduct;
		inflate(mContext,R.layout.navproductviewlayout,this);
		mHandleProductClicked=(HandleProductClicked)mContext;//the hosting context receives the product clicks
		initUIComponents();
	}

	/**
	 * init component inside widget
	 */
	private void initUIComponents(){
		mProductImage = (ImageView)findViewById(R.id.productImage);
		
		mGrayMask = (ImageView)findViewById(R.id.grayMask);
		setProportionalImageSizeForGrayMask(0.6);

		mProductImage.setOnClickListener(this);

		Bitmap tmpBitmap = null;
		// tmpBitmap stays null both for a null path and for a file BitmapFactory cannot decode, so
		// the branches below fall back to the default drawable where they have one.
		String iconPath = mNavProduct.getmIcon_Local_Path();
		if(iconPath != null)
			tmpBitmap = BitmapFactory.decodeFile(mNavProduct.getmIcon_Local_Path());//try get bitmap image from local path
		
		// Charts get the full 110 dp square and every other kind gets 0.6 of it, 66 dp. App
		// products and product id 2 keep the layout's own image when no bitmap was decoded, while
		// the other kinds use the gray mask drawable. The checks run in order, so a product
		// matching several kinds takes the first branch.
		if(mNavProduct.isChart()){
			if(tmpBitmap != null)
				mProductImage.setImageBitmap(tmpBitmap);
			else
				mProductImage.setImageResource(R.drawable.rounded_gray_mask);//default icon
			setProportionalImageSizeForProductImage(1.0);
				
		}else if(mNavProduct.isApp()){
			if(tmpBitmap != null)
				mProductImage.setImageBitmap(tmpBitmap);
			setProportionalImageSizeForProductImage(0.6);
		}
		else if(mNavProduct.isMapOptions()){
			if(tmpBitmap != null)
				mProductImage.setImageBitmap(tmpBitmap);
			else
				mProductImage.setImageResource(R.drawable.rounded_gray_mask);//default icon
			setProportionalImageSizeForProductImage(0.6);
		}else if(mNavProduct.isENM()){
			if(tmpBitmap != null)
				mProductImage.setImageBitmap(tmpBitmap);
			else
				mProductImage.setImageResource(R.drawable.rounded_gray_mask);//default icon
			setProportionalImageSizeForProductImage(0.6);
		}else if(mNavProduct.getmBrinotor_Product_Id() == 2){
			if(tmpBitmap != null)
				mProductImage.setImageBitmap(tmpBitmap);
			setProportionalImageSizeForProductImage(0.6);
		}
		
		// The status helper may make the gray mask visible, so it must run after mGrayMask was
		// looked up above; the label helper runs last and fills both text views.
		handleNavplusStatusImage();
		handleStatusImage();
		handleTextLabelLenghtAndLinesNumber();
	}
	
	/**
	 * handle the number of lines ( 2 || 1) 
	 * base on the real lenght of the text compered with view image size
	 */
	private void handleTextLabelLenghtAndLinesNumber(){
		mProductNameTextView = (TextView)findViewById(R.id.productNameTextView);
		mProductNameTextView.setText(mNavProduct.getmProduct_Name());
		
	    final float scale = this.getContext().getResources().getDisplayMetrics().density;
		int realTextLenghtInPixel = (int)mProductNameTextView.getPaint().measureText(mNavProduct.getmProduct_Name());
		// For charts the limit is the 110 dp image width. Because the float density is cast to int
		// before multiplying, a density of 1.5 gives 1 * 110 = 110 px. Every other kind gets a
		// limit of 0, so any name wider than zero pixels takes two lines.
		int imageSize = 0;
		if(mNavProduct.isChart())
			imageSize = (int) scale * PRODUCT_IMAGE_SIZE_X;
		else
			imageSize = (int) scale * PRODUCT_IMAGE_SIZE_X * 0;
		
		if(realTextLenghtInPixel > imageSize)
			mProductNameTextView.setLines(2);
		else
			mProductNameTextView.setLines(1);
		
		InAppProductsManager instance = InAppProductsManager.getInstance();
		mProductPriceTextView = (TextView)findViewById(R.id.productPriceTextView);
		
		// This is null when the manager finds no companion product for this one; a bought product
		// then shows its own bought text instead of the days-left label.
		InAppBillingProduct tmpNavPlus = instance.getNavPlusForChart(mNavProduct);
		StringBuffer priceText = new StringBuffer();
		
		if(mNavProduct.ismBought()){
			if(tmpNavPlus != null){
				priceText.append(getNavPlusTextForPriceLabel(tmpNavPlus));
			}
			else{
				priceText.append(mContext.getString(mNavProduct.provideBoughtText()));
			}
		}else{
			// Unbought products show the store price string unchanged.
			priceText.append(mNavProduct.getmPrice());
		}
		mProductPriceTextView.setText(priceText.toString());
		
		// An active trial on the companion product replaces the text set above with the remaining
		// units. For example, a MAX_TRIAL_UNITS of 7 with a counter of 3 shows 4. Counter index 1
		// matches the index used for the trial check.
		if(tmpNavPlus != null && BackedupCountersManager.getInstance().isTrialActiveForProduct(tmpNavPlus, 1)){
			String message = mContext.getString(R.string.trial_days_remaining, BackedupCountersManager.MAX_TRIAL_UNITS - BackedupCountersManager.getInstance().getBackedupTrialCounter(1).getmCounter());
			mProductPriceTextView.setText(message);
		}
		
		// App products hide the price label entirely, after all the text work above has run.
		if(mNavProduct.isApp())
			mProductPriceTextView.setVisibility(View.GONE);
	}
	
	/**
	 * An expired product reads as the expired string; otherwise the remaining duration is
	 * formatted into the short days-left string, so the label never shows both.
	 */
	private String getNavPlusTextForPriceLabel(InAppBillingProduct navPlus){
		StringBuffer resultBuffer = new StringBuffer();
		if(navPlus.ismExpired()){
			resultBuffer.append(mContext.getString(R.string.expired));
		}else{
			int remainingDays = navPlus.getmRemaining_Duration();
			resultBuffer.append(mContext.getString(R.string.days_left_short,remainingDays));
		}
		return resultBuffer.toString();
	}
	
	/**
	 * set the product image measurements
	 */
	private void setProportionalImageSizeForProductImage(double d) {
	    final float scale = this.getContext().getResources().getDisplayMetrics().density;
	    // Converts dp to px. At density 2.0 and factor 0.6, 110 * 0.6 * 2.0 = 132 px per side,
	    // truncated only after the full product. FIT_XY stretches the image to that square, and
	    // setLayoutParams makes the new size take effect.
	    int pixels_width = (int) (PRODUCT_IMAGE_SIZE_X * d * scale );
	    int pixels_height = (int) (PRODUCT_IMAGE_SIZE_Y * d * scale );
	    ViewGroup.LayoutParams lm = mProductImage.getLayoutParams();
	    lm.width = pixels_width;
	    lm.height = pixels_height;
	    mProductImage.setScaleType(ImageView.ScaleType.FIT_XY);
	    mProductImage.setLayoutParams(lm);
	}
	
	/**
	 * set grey mask measurements
	 */
	private void setProportionalImageSizeForGrayMask(double d) {
	    final float scale = this.getContext().getResources().getDisplayMetrics().density;
	    int pixels_width = (int) (PRODUCT_IMAGE_SIZE_X * d * scale );
	    int pixels_height = (int) (PRODUCT_IMAGE_SIZE_Y * d * scale );
	    ViewGroup.LayoutParams lm = mProductImage.getLayoutParams();
	    lm.width = pixels_width;
	    lm.height = pixels_height;
	    mGrayMask.setScaleType(ImageView.ScaleType.FIT_XY);
	    mGrayMask.setLayoutParams(lm);
	}
	
	/**
	 * set the proper image for the common part of store icons
	 */
	private void handleStatusImage(){
		mStatusImage = (ImageView)findViewById(R.id.statusImage);
		
		/** if there is at least a useful and valid navplus product the nav product is fully working **/
		InAppProductsManager instance = InAppProductsManager.getInstance();
		Vector<InAppBillingProduct> tmpVectorNavplus = instance.getProductsNeedingAnotherOne(mNavProduct);
		// The bought icon appears when the first useful npl product among those this product
		// depends on is bought and not in an active trial, so a trial never shows the bought icon.
		InAppBillingProduct navplusValidProduct = instance.getFirstUsefulProductForType(tmpVectorNavplus, "npl", false);
		boolean trialIsActiveForProduct = false;
		if(navplusValidProduct != null){
			trialIsActiveForProduct = navplusValidProduct != null && BackedupCountersManager.getInstance().isTrialActiveForProduct(navplusValidProduct, 1);
		}
		// When the bought test fails and the product is not bought, the icon hides unless the
		// product is showable, locked and neither a chart nor an app. In that case it gets the
		// locked icon plus the gray mask. A bought product without a bought companion matches no
		// branch and keeps the layout's default image.
		if(navplusValidProduct != null && navplusValidProduct.ismBought() && !trialIsActiveForProduct){
			mStatusImage.setImageResource(R.drawable.bought);
		}
		else 
		
		if(!mNavProduct.ismBought() && !mNavProduct.ismShowableFlag()){
			mStatusImage.setVisibility(View.INVISIBLE);
		}
		else if(!mNavProduct.ismBought() && mNavProduct.ismShowableFlag()){
			if(mNavProduct.isChart() || mNavProduct.isApp()){//charts and apps do not show the locked image
				mStatusImage.setVisibility(View.INVISIBLE);
			}
			else
			if(mNavProduct.ismLocked()){
				mStatusImage.setImageResource(R.drawable.locked); // not purchassable item
				mGrayMask.setVisibility(View.VISIBLE);
			}
			else{
				mStatusImage.setVisibility(View.INVISIBLE);
			}
		}
		
		// Resizing runs on every path, even when the icon was hidden: at 0.6 the 50 dp icon
		// becomes 30 dp.
		setProportionalImageSizeForStatusImage(0.6);
	}
	
	/**
	 * resize the inner cell icons elements
	 */
	private void setProportionalImageSizeForStatusImage(double d) {
	    final float scale = this.getContext().getResources().getDisplayMetrics().density;
	    int pixels_width = (int) (STATUS_IMAGE_SIZE_X * d * scale );
	    int pixels_height = (int) (STATUS_IMAGE_SIZE_Y * d * scale );
	    ViewGroup.LayoutParams lm = mStatusImage.getLayoutParams();
	    lm.width = pixels_width;
	    lm.height = pixels_height;
	    mStatusImage.setScaleType(ImageView.ScaleType.FIT_XY);
	    mStatusImage.setLayoutParams(lm);
	}
	
	/**
	 * handle the visibility of the navplus logo
	 */
	private void handleNavplusStatusImage(){
		mNavplusStatusImage = (ImageView)findViewById(R.id.navplusStatusImage);
		// Only charts show the badge, at its full 58 x 18 dp. Other kinds use GONE so the badge
		// takes no layout space.
		if(mNavProduct.isChart()){
			setProportionalImageSizeForNavplusStatusImage(1.0);
		}else{
			mNavplusStatusImage.setVisibility(View.GONE);
		}
	}
	
	/**
	 * resize the inner cell icons elements
	 */
	private void setProportionalImageSizeForNavplusStatusImage(double d) {
	    final float scale = this.getContext().getResources().getDisplayMetrics().density;
	    // At density 3.0 and factor 1.0 this gives 174 by 54 px.
	    int pixels_width = (int) (STATUS_NAVPLUS_SIZE_X * d * scale );
	    int pixels_height = (int) (STATUS_NAVPLUS_SIZE_Y * d * scale );
	    ViewGroup.LayoutParams lm = mNavplusStatusImage.getLayoutParams();
	    lm.width = pixels_width;
	    lm.height = pixels_height;
	    mNavplusStatusImage.setScaleType(ImageView.ScaleType.FIT_XY);
	    mNavplusStatusImage.setLayoutParams(lm);
	}
	
	@Override
	public void onClick(View view) {
		// Nothing happens without a listener, which is the case for the one-argument constructor.
		// Otherwise the product id picks the type string: 4 is CHART, 6 is APP, 8 is WEB, and any
		// other id, including 2 above, is UPGRADE.
		if(mHandleProductClicked != null){
			//trigger a clicked request in parent
			switch (mNavProduct.getmBrinotor_Product_Id()) {
			case 4:
				mHandleProductClicked.onProductClicked("CHART", mNavProduct);
				break;
			case 6:
				mHandleProductClicked.onProductClicked("APP", mNavProduct);
				break;
			case 8:
				mHandleProductClicked.onProductClicked("WEB", mNavProduct);
				break;
			default:
				mHandleProductClicked.onProductClicked("UPGRADE", mNavProduct);
				break;
			}
		}
	}
}
