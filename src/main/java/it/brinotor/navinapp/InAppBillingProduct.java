/*
 * Plain data holder: the native engine writes its fields by name and the products manager adds the
 * Java-side state, so the field names must match what the engine fills. Every check is derived
 * from those fields: the kind from the store ID ending or the product id, the region by exact
 * match, and the shown purchase state from the bought, expired and trial flags.
 */
package it.brinotor.navinapp;

import android.content.Context;
import android.text.format.DateFormat;

import it.brinotor.backup.BackedupCounter;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.resources.R;

import java.util.Calendar;
import java.util.Vector;

/**
 * One shop product. The native products engine creates it with the no-argument constructor and
 * fills the m* fields from Store_ID to Transaction_ID by name (getProducts, getProductDetails,
 * handleProductsList); InAppProductsManager adds the Google Play state, the internal list type,
 * the showable flag, the old bundle flag and the position in its list.
 * The kind of product is read from the store ID suffix (".chart", "npl", "enm", "mo"), an app
 * from its Brinotor product id 6.
 */
public class InAppBillingProduct {

	private static final int APP_PRODUCT_ID = 6;

	// Filled by the native engine
	private String mStore_ID = "";
	private String mProduct_Name = "";
	/**
	 * Empty by default, so isForRegion matches only an empty region code until the engine fills
	 * it.
	 */
	private String mRegion_Code = "";
	/**
	 * Bought as far as the native engine knows; mGooglePlayBought keeps the store's view
	 * separately, and isSatisfyingPrerequisite and isBoughtFlagShowable read only this flag.
	 */
	private boolean mBought;
	private boolean mExpired;
	private boolean mFake;
	private boolean mLocked;
	private boolean mIs_Purchasable;
	private String mIcon_Local_Path;
	private String mIcon_Url;
	private String mPrice = "";
	private String mDescription;
	private String mVideo_Url;
	/**
	 * Both vectors start empty rather than null.
	 */
	private Vector<String> mScreenshot_Urls_Vector = new Vector<String>();
	private int mInApp_Product_Type;
	private int mPriority;
	private int mBrinotor_Product_Id;
	private Vector<String> mNeeds_Product_Vector = new Vector<String>();
	/**
	 * Days left, added to today by provideFormattedExpiredDate.
	 */
	private int mRemaining_Duration;
	private String mTransaction_ID = "";

	// Set on the Java side
	private boolean mGooglePlayBought;
	private boolean mShowableFlag;
	private String mProductInternalType = "";
	private boolean mIsAnOldBundle;
	private int mPosition;

	public InAppBillingProduct() {
	}

	public String getmStore_ID() {
		return mStore_ID;
	}

	public String getmProduct_Name() {
		return mProduct_Name;
	}

	public String getmRegion_Code() {
		return mRegion_Code;
	}

	public boolean ismBought() {
		return mBought;
	}

	public void setmBought(boolean bought) {
		mBought = bought;
	}

	public boolean isGooglePlayBought() {
		return mGooglePlayBought;
	}

	public void setGooglePlayBought(boolean googlePlayBought) {
		mGooglePlayBought = googlePlayBought;
	}

	public boolean ismExpired() {
		return mExpired;
	}

	public boolean ismFake() {
		return mFake;
	}

	public boolean ismLocked() {
		return mLocked;
	}

	public boolean ismIs_Purchasable() {
		return mIs_Purchasable;
	}

	public boolean ismShowableFlag() {
		return mShowableFlag;
	}

	public void setmShowableFlag(boolean showableFlag) {
		mShowableFlag = showableFlag;
	}

	public String getmIcon_Local_Path() {
		return mIcon_Local_Path;
	}

	public void setmIcon_Local_Path(String iconLocalPath) {
		mIcon_Local_Path = iconLocalPath;
	}

	public String getmIcon_Url() {
		return mIcon_Url;
	}

	public String getmPrice() {
		return mPrice;
	}

	public void setmPrice(String price) {
		mPrice = price;
	}

	public String getmDescription() {
		return mDescription;
	}

	public String getmVideo_Url() {
		return mVideo_Url;
	}

	/**
	 * Returns the live Vector, so a caller's changes alter this product.
	 */
	public Vector<String> getmScreenshot_Urls_Vector() {
		return mScreenshot_Urls_Vector;
	}

	public int getmInApp_Product_Type() {
		return mInApp_Product_Type;
	}

	public int getmPriority() {
		return mPriority;
	}

	public int getmBrinotor_Product_Id() {
		return mBrinotor_Product_Id;
	}

	public String getmProductInternalType() {
		return mProductInternalType;
	}

	public void setmProductInternalType(String productInternalType) {
		mProductInternalType = productInternalType;
	}

	public Vector<String> getmNeeds_Product_Vector() {
		return mNeeds_Product_Vector;
	}

	public int getmRemaining_Duration() {
		return mRemaining_Duration;
	}

	public String getmTransaction_ID() {
		return mTransaction_ID;
	}

	public boolean isAnOldBundle() {
		return mIsAnOldBundle;
	}

	public void setIsAnOldBundle(boolean isAnOldBundle) {
		mIsAnOldBundle = isAnOldBundle;
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	/**
	 * mStore_ID starts empty, so on an unfilled product this and the three checks below return
	 * false rather than throwing.
	 */
	public boolean isChart() {
		return mStore_ID.endsWith(InAppProductsManager.CHART);
	}

	public boolean isNavPlus() {
		return mStore_ID.endsWith(InAppProductsManager.NAV_PLUS);
	}

	public boolean isENM() {
		return mStore_ID.endsWith(InAppProductsManager.NAV_MODULE);
	}

	public boolean isMapOptions() {
		return mStore_ID.endsWith(InAppProductsManager.MAP_OPTION);
	}

	public boolean isApp() {
		return mBrinotor_Product_Id == APP_PRODUCT_ID;
	}

	/**
	 * Exact, case-sensitive match; a null argument gives false.
	 */
	public boolean isForRegion(String regionCode) {
		return mRegion_Code.equals(regionCode);
	}

	/**
	 * Brinotor+ is the product bought again to renew it, which the store allows only once the
	 * earlier purchase has been consumed.
	 */
	public boolean isConsumable() {
		return isNavPlus();
	}

	/**
	 * A bought product that has expired no longer counts.
	 */
	public boolean isSatisfyingPrerequisite() {
		return mBought && !mExpired;
	}

	/**
	 * A product marked bought only by a running Brinotor+ trial (the Brinotor+ itself or the chart
	 * it needs) keeps its price showing, so that the trial can be turned into a purchase.
	 */
	public boolean isBoughtFlagShowable() {
		// For anything but the Nav Plus product itself, this asks the manager singleton for the
		// Nav Plus product tied to this one; when there is none, no trial applies.
		InAppBillingProduct navPlus = isNavPlus() ? this : InAppProductsManager.getInstance().getNavPlusForChart(this);
		// With a trial active the result is false even when mBought is true; with no trial it
		// equals mBought.
		boolean onTrial = navPlus != null && BackedupCountersManager.getInstance().isTrialActiveForProduct(navPlus, BackedupCounter.BACKUP_COUNTER_TYPE.BRINOTOR_PLUS);
		return mBought && !onTrial;
	}

	/**
	 * The same text for every product.
	 */
	public int provideBoughtText() {
		return R.string.purchased;
	}

	/**
	 * The day the product expires, Remaining_Duration days from today, in the device's date format.
	 */
	public String provideFormattedExpiredDate(Context context) {
		// Counted from the moment of the call; adding to DAY_OF_YEAR rolls over into the next year
		// when needed, 0 gives today and a negative count gives a past day.
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.DAY_OF_YEAR, mRemaining_Duration);
		return DateFormat.getDateFormat(context).format(expiry.getTime());
	}
}
