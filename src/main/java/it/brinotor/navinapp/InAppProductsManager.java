/*
 * Keeps the app's catalogue of in-app products by merging two sources into shared
 * InAppBillingProduct objects: a native layer supplies product lists, resources and purchase
 * registrations, and Google Play billing supplies prices and purchases. Product lists arrive in
 * handleProductsList and are sorted into chart, app and upgrade vectors by organizeProducts. The
 * first list triggers ConfigureGooglePlay, which sets the SKUs on the main thread and asks Play
 * for billing data. onSetupComplete then copies prices and purchase flags in, registers Play
 * purchases the native side lacks, and unlocks regions. Native requests return an integer id, and
 * the listener stored under that id is notified once by the matching handle method or by
 * errorUpdate, then dropped.
 */
package it.brinotor.navinapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Patterns;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.product.predicate.ProductIsActive;
import it.brinotor.product.predicate.ProductIsActiveAndNotExpiringWithinDayLimit;
import it.brinotor.product.predicate.ProductsForGivenRegions;
import it.brinotor.target.TargetCostants;
import it.brinotor.utils.MD5;
import it.brinotor.v3inappbilling.BillingManager;
import it.brinotor.v3inappbilling.Purchase;
import it.brinotor.v3inappbilling.SkuDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import galberio.NativeObject;

/**
 * Implements OnSetupComplete so that ConfigureGooglePlay can pass itself to
 * requestBillingInformationFromPlay and be called back in onSetupComplete once Play billing is
 * ready.
 */
public class InAppProductsManager extends NativeObject implements GooglePlayProductsManager.OnSetupComplete {

	private static String TAG = InAppProductsManager.class.getSimpleName();

	/**
	 * Values of TargetCostants.initialMapName that initStoreIdPrefix and isMyOldBundle compare
	 * against. Each region comes in a plain and an HD variant.
	 */
	public static final String MARINE_USA = "it.brinotor.singleAppUsa";
	public static final String MARINE_USA_CANADA = "it.brinotor.singleAppUsaCanada";
	public static final String MARINE_EUROPE = "it.brinotor.singleAppEurope";
	public static final String MARINE_CARIB_S_AMERICA = "it.brinotor.singleAppCaribSAmerica";
	public static final String MARINE_AUSTRALASIA_AFRICA = "it.brinotor.singleAppAustralasiaAfrica";
	public static final String MARINE_OCEANIA = "it.brinotor.singleAppOceania";
	public static final String MARINE_DENMARK_GREENLAND = "it.brinotor.singleAppDenamarkGreenland";
	public static final String MARINE_UK_HOLLAND = "it.brinotor.singleAppUKHolland";
	public static final String MARINE_AND_LAKES = "it.brinotor.singleAppMarineLakes";

	public static final String MARINE_USA_HD = "it.brinotor.singleAppUsaHD";
	public static final String MARINE_USA_CANADA_HD = "it.brinotor.singleAppUsaCanadaHD";
	public static final String MARINE_EUROPE_HD = "it.brinotor.singleAppEuropeHD";
	public static final String MARINE_CARIB_S_AMERICA_HD = "it.brinotor.singleAppCaribSAmericaHD";
	public static final String MARINE_AUSTRALASIA_AFRICA_HD = "it.brinotor.singleAppAustralasiaAfricaHD";
	public static final String MARINE_OCEANIA_HD = "it.brinotor.singleAppOceaniaHD";
	public static final String MARINE_DENMARK_GREENLAND_HD = "it.brinotor.singleAppDenamarkGreenlandHD";
	public static final String MARINE_UK_HOLLAND_HD = "it.brinotor.singleAppUKHollandHD";
	public static final String MARINE_AND_LAKES_HD = "it.brinotor.singleAppMarineLakesHD";
	/**
	 * Needs an instance to have been constructed first, because the constructor sets
	 * storeIdPrefixHD. For the Europe map the result is "it.brinotor.singleappeu.enm".
	 */
	public static String getNavModuleStoreID() {
		return storeIdPrefixHD + NAV_MODULE;
	}

	/**
	 * Built the same way as getNavModuleStoreID; for the Europe map it gives
	 * "it.brinotor.singleappeu.mo".
	 */
	public static String getMapOptionStoreID() {
		return storeIdPrefixHD + MAP_OPTION;
	}
	/**
	 * Store ID of the old bundle chart that belongs to the current initial map, set by
	 * initStoreIdPrefix. It stays empty for maps without one.
	 */
	private String mOldBundleChart = "";
	
	/**
	 * Old bundle chart store IDs. isMyOldBundle pairs each one with a single MARINE_ map name.
	 */
	public static final String OLD_USA_CHART = "it.brinotor.oldsingleappus.chart";
	public static final String OLD_USA_CANADA_CHART = "it.brinotor.oldsingleappusc.chart";	
	public static final String OLD_EUROPE_CHART = "it.brinotor.oldsingleappeu.chart";
	public static final String OLD_CARIB_S_AMERICA_CHART = "it.brinotor.oldsingleappcsa.chart";
	public static final String OLD_AUSTRALASIA_AFRICA_CHART = "it.brinotor.oldsingleappaa.chart";
	public static final String OLD_OCEANIA_CHART = "it.brinotor.oldsingleappanz.chart";
	public static final String OLD_DENMARK_GREENLAND_CHART = "it.brinotor.oldsingleappdg.chart";
	public static final String OLD_UK_HOLLAND_CHART = "it.brinotor.oldsingleappukh.chart";
	
	public static final String OLD_USA_HD_CHART = "it.brinotor.oldsingleappushd.chart";
	public static final String OLD_USA_CANADA_HD_CHART = "it.brinotor.oldsingleappuschd.chart";	
	public static final String OLD_EUROPE_HD_CHART = "it.brinotor.oldsingleappeuhd.chart";
	public static final String OLD_CARIB_S_AMERICA_HD_CHART = "it.brinotor.oldsingleappcsahd.chart";
	public static final String OLD_AUSTRALASIA_AFRICA_HD_CHART = "it.brinotor.oldsingleappaahd.chart";
	public static final String OLD_OCEANIA_HD_CHART = "it.brinotor.oldsingleappanzhd.chart";
	public static final String OLD_DENMARK_GREENLAND_HD_CHART = "it.brinotor.oldsingleappdghd.chart";
	public static final String OLD_UK_HOLLAND_HD_CHART = "it.brinotor.oldsingleappukhhd.chart";
	
	/**
	 * Static, yet assigned by initStoreIdPrefix during construction, so it holds the prefix of the
	 * most recently constructed instance.
	 */
	public static String storeIdPrefix;
	public static String storeIdPrefixHD;
	
	/**
	 * Region suffixes placed after BRINOTOR_SINGLEAPP to form the store ID prefix; the USA suffix
	 * also drives the redirect checks in populateVectors.
	 */
	public static final String USA_SUFFIX = "us";
	public static final String USA_HD_SUFFIX = "ushd";
	public static final String USA_CANADA_SUFFIX = "usc";
	public static final String USA_CANADA_HD_SUFFIX = "uschd";
	public static final String EU_SUFFIX = "eu";
	public static final String EU_HD_SUFFIX = "euhd";
	public static final String CARIB_S_AMERICA_SUFFIX = "csa";
	public static final String CARIB_S_AMERICA_HD_SUFFIX = "csahd";
	public static final String AUSTRALASIA_AFRICA_SUFFIX = "aa";
	public static final String AUSTRALASIA_AFRICA_HD_SUFFIX = "aahd";
	public static final String OCEANIA_SUFFIX = "anz";
	public static final String OCEANIA_HD_SUFFIX = "anzhd";
	public static final String DENMARK_GREENLAND_SUFFIX = "dg";
	public static final String DENMARK_GREENLAND_HD_SUFFIX = "dghd";
	public static final String UK_HOLLAND_SUFFIX = "ukh";
	public static final String UK_HOLLAND_HD_SUFFIX = "ukhhd";
	
	public static final String BRINOTOR_SINGLEAPP = "it.brinotor.singleapp";
	public static final String OLD_BRINOTOR_SINGLEAPP = "it.brinotor.oldsingleapp";
	
	/**
	 * CHART_TYPE, UPGRADE_TYPE and APP_TYPE double as the internal type set by populateVectors and
	 * as the keys of mAllProductsMap.
	 */
	public static final String PURCHASED_TYPE = "PURCHASED";
	public static final String WEB_TYPE = "WEB";
	public static final String UPGRADE_TYPE = "UPGRADE";
	public static final String CHART_TYPE = "CHART";
	public static final String APP_TYPE = "APP";
	
	/**
	 * Store IDs are matched by their ending, so CHART takes part in suffix tests such as
	 * "ushmp.chart".
	 */
	public static final String CHART = ".chart";
	public static final String CHART_EXTENSION = "chart";
	
	/**
	 * Product codes that end a store ID. Methods taking a productType or productExtension compare
	 * it with endsWith against these.
	 */
	public static final String MAP_OPTION = "mo";
	public static final String NAV_MODULE = "enm";
	public static final String AUTO_ROUTING = "ar";
	public static final String BRINOTOR_PLUS = "Brinotor+";
    public static final String NAV_PLUS = "npl";

    public final static int NAV_PLUS_DAYS_EXPIRATION_LIMIT_TO_SHOW_INVITATION = 30;

    /**
     * Resolves to "it.brinotor.singleapp.npl", the ID that initializeFakeStoreID gives for
     * NAV_PLUS.
     */
    public static final String FAKE_NAV_PLUS_STORE_ID = "it.brinotor.singleapp." + NAV_PLUS;

	/**
	 * Seconds that ConfigureGooglePlay waits for the main thread to set the SKUs.
	 */
	private final static long LOCK_TIMEOUT = 4;
	
	/**
	 * Becomes true only after onSetupComplete sees a loaded inventory. Until then, every product
	 * list handled calls ConfigureGooglePlay again.
	 */
	private static boolean GooglePlayInfoUpdated = false;

	public static boolean isGooglePlayInfoUpdated() {
		return GooglePlayInfoUpdated;
	}

	public static void setGooglePlayInfoUpdated(boolean gpiu) {
		GooglePlayInfoUpdated = gpiu;
	}

	/**
	 * Singleton slot. Both initialize and the constructor write it.
	 */
	private static InAppProductsManager mInstance = null;
	private static boolean configured = false;
	private int mLanguage;
	private boolean mProductsListAvailable = false;
	/**
	 * Static while the full product vector is per instance. organizeProducts rebuilds it and
	 * setProductPurchaseStatus keeps it in step with purchase flags.
	 */
	private static Vector<InAppBillingProduct> mAllNavProductsPurchasedVector = null;
	private Vector<InAppBillingProduct> mAllNavProductsVector = null;
	private Vector<InAppBillingProduct> mAllNavProductsPurchasableVector = null;
	private Vector<InAppBillingProduct> mProductsChartsVector = null;
	private Vector<InAppBillingProduct> mProductsAppsVector = null;
	private Vector<InAppBillingProduct> mProductsUpgradesVector = null;
	private Vector<InAppBillingProduct> mProductsAllUpgradesVector = null;
	private static HashMap<String, Vector<InAppBillingProduct>> mAllProductsMap = null;
	/**
	 * Filled by populateVectors and never cleared, so entries from earlier lists remain unless a
	 * later list has the same store ID.
	 */
	private static HashMap<String, InAppBillingProduct> mProductsByStoreID = new HashMap<String, InAppBillingProduct>();
	/**
	 * Play purchases keyed by SKU. Entries are added or overwritten, never removed.
	 */
	private HashMap<String, Purchase> mPurchases = new HashMap<String, Purchase>();
	/**
	 * Play SKU details keyed by SKU. updateProducts reads it to copy prices, so details survive a
	 * reorganized product list.
	 */
	private static HashMap<String, SkuDetails> mSkuDetailsByStoreID = new HashMap<String, SkuDetails>();
	private static boolean mSetupComplete = false;
	/**
	 * Listener maps keyed by the request id of the native call. A listener is removed after its
	 * first notification.
	 */
	private HashMap<Integer, NavInAppProductsListRequest> mProductsListInterfaceListeners = new HashMap<Integer, NavInAppProductsListRequest>();
	private HashMap<Integer, NavInAppProductsResourcesRequest> mProductsResourcesInterfaceListeners = new HashMap<Integer, NavInAppProductsResourcesRequest>();
	private HashMap<Integer, NavInAppProductPurchased> mProductPurchasedInterfaceListeners = new HashMap<Integer, NavInAppProductPurchased>();
	/**
	 * Play purchases to consume once the native purchase with that request id completes.
	 * errorUpdate drops the entry on failure.
	 */
	private HashMap<Integer, Purchase> mProductsToConsume = new HashMap<Integer, Purchase>();
	GooglePlayProductsManager.OnSetupComplete onSetupCompleteListener = null;
	private Application mApplication = null;
	private Activity mActivity = null;
	private GooglePlayProductsManager gpProductsManager = null;

	public static boolean isConfigured() {
		return configured;
	}

	public static boolean isSetupComplete() {
		return mSetupComplete;
	}


	/**
	 * Picks the old bundle chart and the store ID suffix from TargetCostants.initialMapName; the
	 * first matching branch wins.
	 */
	private void initStoreIdPrefix() {

		String storeIdSuffix = "";

	    	if (MARINE_EUROPE_HD.equals(TargetCostants.initialMapName)) {
				mOldBundleChart = OLD_EUROPE_HD_CHART;
				storeIdSuffix = EU_HD_SUFFIX;
			} else if (MARINE_EUROPE.equals(TargetCostants.initialMapName)) {
				mOldBundleChart = OLD_EUROPE_CHART;
				storeIdSuffix = EU_SUFFIX;
			} else if (MARINE_USA_HD.equals(TargetCostants.initialMapName)) {
				mOldBundleChart = OLD_USA_HD_CHART;
				storeIdSuffix = USA_HD_SUFFIX;
			} else if (MARINE_USA.equals(TargetCostants.initialMapName)) {
				mOldBundleChart = OLD_USA_CHART;
				storeIdSuffix = USA_SUFFIX;
			} else if (MARINE_USA_CANADA_HD.equals(TargetCostants.initialMapName)) {
				mOldBundleChart = OLD_USA_CANADA_HD_CHART;
				storeIdSuffix = USA_CANADA_HD_SUFFIX;
			} else if (MARINE_USA_CANADA.equals(TargetCostants.initialMapName)) {
				mOldBundleChart = OLD_USA_CANADA_CHART;
				storeIdSuffix = USA_CANADA_SUFFIX;
			} else if (MARINE_CARIB_S_AMERICA_HD.equals(TargetCostants.initialMapName)) {
				mOldBundleChart = OLD_CARIB_S_AMERICA_HD_CHART;
				storeIdSuffix = CARIB_S_AMERICA_HD_SUFFIX;
			} else if (MARINE_CARIB_S_AMERICA.equals(TargetCostants.initialMapName)) {
				mOldBundleChart = OLD_CARIB_S_AMERICA_CHART;
				storeIdSuffix = CARIB_S_AMERICA_SUFFIX;
			} else if (MARINE_OCEANIA_HD.equals(TargetCostants.initialMapName)) {
				mOldBundleChart = OLD_OCEANIA_HD_CHART;
				storeIdSuffix = OCEANIA_HD_SUFFIX;
			} else if (MARINE_OCEANIA.equals(TargetCostants.initialMapName)) {
				mOldBundleChart = OLD_OCEANIA_CHART;
				storeIdSuffix = OCEANIA_SUFFIX;
			} else if (MARINE_DENMARK_GREENLAND_HD.equals(TargetCostants.initialMapName)) {
				mOldBundleChart = OLD_DENMARK_GREENLAND_HD_CHART;
				storeIdSuffix = DENMARK_GREENLAND_HD_SUFFIX;
			} else if (MARINE_DENMARK_GREENLAND.equals(TargetCostants.initialMapName)) {
				mOldBundleChart = OLD_DENMARK_GREENLAND_CHART;
				storeIdSuffix = DENMARK_GREENLAND_SUFFIX;
			} else if (MARINE_AUSTRALASIA_AFRICA_HD.equals(TargetCostants.initialMapName)) {
				mOldBundleChart = OLD_AUSTRALASIA_AFRICA_HD_CHART;
				storeIdSuffix = AUSTRALASIA_AFRICA_HD_SUFFIX;
			} else if (MARINE_AUSTRALASIA_AFRICA.equals(TargetCostants.initialMapName)) {
				mOldBundleChart = OLD_AUSTRALASIA_AFRICA_CHART;
				storeIdSuffix = AUSTRALASIA_AFRICA_SUFFIX;
			} else if (MARINE_UK_HOLLAND_HD.equals(TargetCostants.initialMapName)) {
				mOldBundleChart = OLD_UK_HOLLAND_HD_CHART;
				storeIdSuffix = UK_HOLLAND_HD_SUFFIX;
			} else if (MARINE_UK_HOLLAND.equals(TargetCostants.initialMapName)) {
				mOldBundleChart = OLD_UK_HOLLAND_CHART;
				storeIdSuffix = UK_HOLLAND_SUFFIX;
			} else if (MARINE_AND_LAKES_HD.equals(TargetCostants.initialMapName)) {
				// The HD marine-and-lakes map has no old bundle chart, so mOldBundleChart stays
				// empty while the prefix becomes "it.brinotor.singleapphd.".
				storeIdSuffix = "hd";
			}

			// Both prefixes are always the same: "it.brinotor.singleapp" followed by the suffix
			// and a dot, for example "it.brinotor.singleappeu." for Europe. An unmatched map
			// gives "it.brinotor.singleapp.", and mOldBundleChart stays empty.
			storeIdPrefix = BRINOTOR_SINGLEAPP + storeIdSuffix + ".";
			storeIdPrefixHD = BRINOTOR_SINGLEAPP + storeIdSuffix + ".";
	}

	/**
	 * Creates the instance only on the first call; later calls ignore the application and return
	 * the same object.
	 */
	public static InAppProductsManager initialize(Application application) {
		if (mInstance == null) {
			mInstance = new InAppProductsManager(application);
		}

		return mInstance;
	}

	/**
	 * Logs an error and returns null until initialize or the constructor has run, so callers must
	 * handle null.
	 */
	public static InAppProductsManager getInstance() {
		if (mInstance == null) {
			Log.e(TAG, "Call initialize before");
			return null;
		}

		return mInstance;
	}

	/**
	 * init(this) hands this object to the native layer first. initStoreIdPrefix must run before
	 * anything builds store IDs from the static prefixes.
	 */
	public InAppProductsManager(Application application) {
		super();
		init(this);
		mApplication = application;

		initStoreIdPrefix();
		gpProductsManager = new GooglePlayProductsManager(mApplication);

		// Direct construction also replaces the singleton, so the last constructed instance is the
		// one getInstance returns.
		mInstance = this;
	}

	/**
	 * Organizes whatever the native call leaves in the vector right after it returns, then unlocks
	 * regions for bought products. It runs before Play data is available.
	 */
	private void initializeWithCachedProducts() {
		Vector<InAppBillingProduct> cachedProducts = new Vector<>();
		GetCachedProducts(cachedProducts);
		organizeProducts(cachedProducts);
		enablePurchasedProducts(cachedProducts);
	}

	/**
	 * Evaluated as !isEmptySingleApp() || (product vector non-null && purchased vector non-empty),
	 * because && binds tighter than ||.
	 */
	public boolean hasPurchasedProduct() {
		return !ApplicationCommonCostants.isEmptySingleApp() ||
				mAllNavProductsVector != null && !mAllNavProductsPurchasedVector.isEmpty();
    }

	public static HashMap<String, Vector<InAppBillingProduct>> getProductsMap() {
		return mAllProductsMap;
	}

	/**
	 * Returns null before populateVectors has run or for an unknown store ID.
	 */
	public InAppBillingProduct getProductByStoreID(String storeID) {
		return mProductsByStoreID.get(storeID);
	}

	/**
	 * Stored details take effect on the next updateProducts call, which copies the price into the
	 * product.
	 */
	public void setProductSkuDetails(String storeID, SkuDetails skuDetails) {
		mSkuDetailsByStoreID.put(storeID, skuDetails);
	}

	/**
	 * Like the SKU details, the purchase is only applied to products by a later updateProducts
	 * call.
	 */
	public void setProductPurchase(String storeID, Purchase purchase) {
		mPurchases.put(storeID, purchase);
    }

    public Purchase getProductPurchase(String storeID) {
        return mPurchases.get(storeID);
    }

    /**
     * Sets both the native and the Play bought flags. Keeps the purchased vector free of
     * duplicates, and skips the vector while organizeProducts has not yet created it.
     */
    public synchronized void setProductPurchaseStatus(InAppBillingProduct productToUpdate, boolean isPurchased) {
		productToUpdate.setmBought(isPurchased);
		productToUpdate.setGooglePlayBought(isPurchased);

		if (mAllNavProductsPurchasedVector != null) {
			if (isPurchased) {
				if (!mAllNavProductsPurchasedVector.contains(productToUpdate)) {
					mAllNavProductsPurchasedVector.add(productToUpdate);
				}
			} else {
				if (mAllNavProductsPurchasedVector.contains(productToUpdate)) {
					mAllNavProductsPurchasedVector.remove(productToUpdate);
				}
			}
		}
	}

	public void giftProducts() {
	}

    /**
     * Hashes the name of the last account whose name matches the email pattern. When no account
     * matches, it hashes an empty string. handleProductsList uses the hash as the transaction ID
     * for old bundle fake purchases.
     */
    private String getPrimaryAccountHash() {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(BrinotorApplication.getAppContext()).getAccounts();
        String inProducts_BundleTransactionID = "";
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                inProducts_BundleTransactionID = account.name;
            }
        }
        String accountHash = MD5.getHash(inProducts_BundleTransactionID);
        return accountHash;
    }

	/**
	 * Needs the four category vectors freshly created by productsOrganizationListCreation. It
	 * appends to them and sets each product's internal type and showable flag.
	 */
	private synchronized void populateVectors() {
		boolean redirect = false;
		InAppBillingProduct redirectUschmpProduct = null;
		InAppBillingProduct redirectUshmpProduct = null;
		InAppBillingProduct tmpProduct;

		for (Iterator iterator = mAllNavProductsVector.iterator(); iterator.hasNext(); ) {

			tmpProduct = (InAppBillingProduct) iterator.next();

			// Registers every product, whatever its category, so lookups by store ID also find
			// apps, upgrades and hidden charts.
			mProductsByStoreID.put(tmpProduct.getmStore_ID(), tmpProduct);

			// Charts are always added to the chart vector, showable or not, while apps and
			// upgrades are listed only when purchasable.
			if (tmpProduct.isChart()) {
				tmpProduct.setmProductInternalType(CHART_TYPE);
				// old bundles are showable too
				if (tmpProduct.ismIs_Purchasable() || tmpProduct.isAnOldBundle()) {
					tmpProduct.setmShowableFlag(true);
				}
				mProductsChartsVector.add(tmpProduct);
			} else  if (tmpProduct.isApp()) {
				tmpProduct.setmProductInternalType(APP_TYPE);
				if (tmpProduct.ismIs_Purchasable()) {
					tmpProduct.setmShowableFlag(true);
					mProductsAppsVector.add(tmpProduct);
				}
			} else {
				tmpProduct.setmProductInternalType(UPGRADE_TYPE);
				if (tmpProduct.ismIs_Purchasable()) {
					tmpProduct.setmShowableFlag(true);
					mProductsUpgradesVector.add(tmpProduct);
				}

				// Collects every upgrade, purchasable or not, for getAllUpgradeProducts; this
				// vector is not sorted.
				mProductsAllUpgradesVector.add(tmpProduct);
			}

            // The USA redirect rules apply only when the initial map is neither USA nor USA HD. If
            // any ...uschmp chart is bought, the last ...ushmp chart and the last ...ushmp
            // Brinotor+ product seen are hidden and marked bought after the loop.
            if (!MARINE_USA.equals(TargetCostants.initialMapName) && !MARINE_USA_HD.equals(TargetCostants.initialMapName)) {
                // With USA_SUFFIX "us" and CHART ".chart" these endings are "uschmp.chart" and
                // "uschmphd.chart"; the flag is only raised if that chart is already bought during
                // this pass.
                if ((tmpProduct.getmStore_ID().endsWith(USA_SUFFIX + "chmp" + CHART) ||
                        tmpProduct.getmStore_ID().endsWith(USA_SUFFIX + "chmp" + "hd" + CHART)) && tmpProduct.ismBought())
                    redirect = true;

                // These endings are "ushmp.chart" and "ushmphd.chart"; a later match replaces an
                // earlier one.
                if (tmpProduct.getmStore_ID().endsWith(USA_SUFFIX + "hmp" + CHART) ||
                        tmpProduct.getmStore_ID().endsWith(USA_SUFFIX + "hmp" + "hd" + CHART))
                    redirectUshmpProduct = tmpProduct;

                // This matches the ...ushmp Brinotor+ product and assigns it to
                // redirectUschmpProduct. The variable names do not match the suffixes they hold.
                if (tmpProduct.getmStore_ID().endsWith(USA_SUFFIX + "hmp" + "." + NAV_PLUS) || tmpProduct.getmStore_ID().endsWith(USA_SUFFIX + "hmp" + "hd" + "." + NAV_PLUS))
                    redirectUschmpProduct = tmpProduct;

            }
		}

		// Applied after the loop, so the hiding works whatever order the bought chart and the
		// redirected products come in.
		if (redirect) {
			if (redirectUshmpProduct !=null) {
				redirectUshmpProduct.setmShowableFlag(false);
				redirectUshmpProduct.setmBought(true);
			}
			if (redirectUschmpProduct !=null) {
				redirectUschmpProduct.setmShowableFlag(false);
				redirectUschmpProduct.setmBought(true);
            }
		}
	}


	/**
	 * For each SKU known to the billing manager, stores the details and any purchase. Purchases
	 * are only looked up for SKUs with details. updateProducts then applies them to the current
	 * product vector, so organizeProducts must have run first.
	 */
	synchronized void addGooglePlayProductsInfo(BillingManager billing) {
		Log.i(TAG, "addGooglePlayProductsInfo (tid): " + Thread.currentThread().getId());

		List<String> skus = billing.getProductSkus();
		Log.i(TAG, "addGooglePlayProductsInfo getProductSkus completed (tid): " + Thread.currentThread().getId());

		SkuDetails skuDetails;
		for (String sku : skus) {
			skuDetails = billing.getItem(sku);

			if (skuDetails != null) {
				Log.i(TAG, "GP found product "+sku);

				mSkuDetailsByStoreID.put(sku, skuDetails);

				Purchase purchase = billing.getPurchase(sku);
				if (purchase!=null) {
					Log.i(TAG, "GP found purchase for product "+sku);
					mPurchases.put(sku, purchase);
				}
			}

		}

		// Applies the merged Play data to the product objects straight away.
		updateProducts();
	}

	/**
	 * Copies the Play price into every product with SKU details, and sets the Play bought flag for
	 * purchases in state 0. The flag is only ever set here, never cleared.
	 */
	private synchronized void updateProducts() {
		InAppBillingProduct product;
		for (Iterator iterator = mAllNavProductsVector.iterator(); iterator.hasNext(); ) {

			product = (InAppBillingProduct) iterator.next();

			SkuDetails skuDetails = mSkuDetailsByStoreID.get(product.getmStore_ID());

			if (skuDetails!=null) {
				product.setmPrice(skuDetails.getPrice());

				Purchase purchase = mPurchases.get(product.getmStore_ID());

				if (purchase!=null) {
					if (purchase.getPurchaseState() == 0)
						product.setGooglePlayBought(true);
				}
			}
		}
	}



	/**
	 * Joins the first two digit runs with a dot, for example "4,99" gives "4.99". A price with
	 * fewer than two digit runs throws IndexOutOfBoundsException.
	 */
	private String getParsedPriceFromGoogleReturnedOne(String price)
	{
		ArrayList<String> numbers = new ArrayList<String>();
		String regex = "\\d+";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(price);
		while(matcher.find()){
			numbers.add(matcher.group());
		}
		return numbers.get(0)+"."+numbers.get(1);
	}

	/**
	 * Stores each product's index in the given vector as its position, for example the third chart
	 * after sorting gets 2.
	 */
	private synchronized void setProductsPositionRelativeToSpecificVector( Vector<InAppBillingProduct> specificVectorProducts) {

		if (specificVectorProducts.size() > 0) {
			for(int m=0; m < specificVectorProducts.size() ; m++)
				specificVectorProducts.get(m).setPosition(m);
		}
	}

	/**
	 * Rebuilds the category vectors and mAllProductsMap from the full vector. An empty or null
	 * vector leaves the previous vectors and map as they were.
	 */
	private synchronized void productsOrganizationListCreation() {
		if (mAllNavProductsVector!=null && mAllNavProductsVector.size() > 0 ) {
			mProductsChartsVector = new Vector<>();
			mProductsAppsVector = new Vector<>();
			mProductsUpgradesVector = new Vector<>();
		    mProductsAllUpgradesVector = new Vector<>();
			mAllProductsMap = new HashMap<>();

			populateVectors();

			// Orders by product type ascending, then priority descending, then name ascending. For
			// example, type 1 comes before type 2, and within one type priority 5 comes before
			// priority 3.
			final Comparator<InAppBillingProduct> billingProductComparator = new Comparator<InAppBillingProduct>() {
				@Override
				public int compare(InAppBillingProduct a, InAppBillingProduct b) {
					if (a.getmInApp_Product_Type() > b.getmInApp_Product_Type()) {
						return 1;
					} else if (a.getmInApp_Product_Type() < b.getmInApp_Product_Type()) {
						return -1;
					} else {
						if(a.getmPriority() < b.getmPriority()) {
							return 1;
						} else if(a.getmPriority() > b.getmPriority()) {
							return -1;
						} else {
							return a.getmProduct_Name().compareTo(b.getmProduct_Name());
						}
					}
				}
			};

			// Collections.sort is stable, and products that compare equal keep their
			// populateVectors order.
			Collections.sort(mProductsChartsVector, billingProductComparator);
			Collections.sort(mProductsAppsVector, billingProductComparator);
			Collections.sort(mProductsUpgradesVector, billingProductComparator);

			// Positions are assigned after sorting, so they match display order within each
			// category.
			setProductsPositionRelativeToSpecificVector( mProductsChartsVector);
			setProductsPositionRelativeToSpecificVector( mProductsUpgradesVector);
			setProductsPositionRelativeToSpecificVector( mProductsAppsVector);

			// The map holds the same vector objects, so later changes to them show through it.
			mAllProductsMap.put(CHART_TYPE, mProductsChartsVector);
			mAllProductsMap.put(UPGRADE_TYPE, mProductsUpgradesVector);
			mAllProductsMap.put(APP_TYPE, mProductsAppsVector);

		}
	}

	/**
	 * Appends to the purchased vector, which organizeProducts has just reset. Products marked
	 * bought later by the USA redirect in populateVectors are not included by this scan.
	 */
	private synchronized void findNavProductPurchased() {
		if (mAllNavProductsVector!=null) {
			for(int m=0; m < mAllNavProductsVector.size() ; m++) {
				if ( mAllNavProductsVector.get(m).ismBought()) {
					mAllNavProductsPurchasedVector.add(mAllNavProductsVector.get(m));
				}
			}
		}
	}

	/**
	 * A product counts as purchasable here only while it is also not bought.
	 */
	private synchronized void findNavProductPurchasable() {
		if (mAllNavProductsVector!=null) {
			for(int m=0; m < mAllNavProductsVector.size() ; m++) {
				if ( mAllNavProductsVector.get(m).ismIs_Purchasable() && !mAllNavProductsVector.get(m).ismBought()) {
					mAllNavProductsPurchasableVector.add(mAllNavProductsVector.get(m));
				}
			}
		}
	}


	// -----------------------------------------------------------------------------------
	// Public Methods
	// -----------------------------------------------------------------------------------
	public int Configure(String app_name, String app_version,
			String app_language, String app_token, String user_token,
			String download_path, String cache_path, String server_address,
			int app_platform, Vector<String> unmanagedRegions) {
		// Maps the language code to the integer passed to getProducts; any code not listed gives
		// 1.
		if (app_language.equals("IT")) mLanguage = 2;
		else if (app_language.equals("FR")) mLanguage = 3;
		else if (app_language.equals("ES")) mLanguage = 7;
		else if (app_language.equals("DE")) mLanguage = 4;
		else mLanguage = 1;

		// Only a return code of 0 marks the manager configured, which GetProducts,
		// RegisterProductPurchase, FakePurchaseProduct and DeleteProductPurchase require.
		int retCode = configure(app_name, app_version, app_language, app_token,
				    user_token, download_path, cache_path, server_address,
                    app_platform, unmanagedRegions);

		if (retCode == 0){
			configured = true;
		}

        // Runs even when native configuration failed, so the cached catalogue is organized either
        // way.
        initializeWithCachedProducts();

		return retCode;
	}

	/**
	 * Returns -1 and stores no listener when not configured. The output vector is not used.
	 */
	public int GetProducts(Vector<InAppBillingProduct> outCachedCompleteProducts, boolean forceRefresh, NavInAppProductsListRequest listener) {
		int id = -1;

		if (configured) {
	        // Passes null for the output vector, so results for this id come through
	        // handleProductsList, which notifies the listener stored below.
	        id = getProducts(null, mLanguage, forceRefresh);
			Log.i(TAG, "Requesting products with id " + id);

            synchronized (mProductsListInterfaceListeners) {
                if (listener!=null) mProductsListInterfaceListeners.put(id, listener);
            }
		}

		return id;
	}

	/**
	 * Asks the native layer with forceRefresh false and hands it the caller's vector to fill.
	 */
	public synchronized int GetCachedProducts(Vector<InAppBillingProduct> outCachedCompleteProducts) {
		int id = getProducts(outCachedCompleteProducts, mLanguage, false);

       	return id;
	}

	public void SetUserToken(String userToken) {
		setUserToken(userToken);
	}

	/**
	 * Reads only the native bought flag; false for unknown store IDs.
	 */
	public boolean isProductPurchased(String storeID) {
		boolean ret = false;

        InAppBillingProduct product = mProductsByStoreID.get(storeID);

        if (product!=null)
        	ret = product.ismBought();

		return ret;
	}

	/**
	 * Returns -1 without a request when resourceURL is null. Otherwise it wraps the single URL in
	 * a vector and stores the listener under the request id for handleProductResource.
	 */
	public synchronized int GetProductResource(String inProduct_StoreID, String resourceURL, NavInAppProductsResourcesRequest listener) {
		int id = -1;
		if(resourceURL != null) {
			Vector<String> resourcesPartialUrl = new Vector<String>();
			resourcesPartialUrl.add(resourceURL);
			id = getProductResources(inProduct_StoreID, resourcesPartialUrl);
			if (listener!=null) mProductsResourcesInterfaceListeners.put(id, listener);
		}
		return id;
	}

	/**
	 * Same as GetProductResource for several URLs, with no null check on the vector.
	 */
	public synchronized int GetProductResources(String inProduct_StoreID, Vector<String> inResourcesPartialURL, NavInAppProductsResourcesRequest listener) {
		int id = getProductResources(inProduct_StoreID, inResourcesPartialURL);

		if (listener!=null) mProductsResourcesInterfaceListeners.put(id, listener);

		return id;
	}

	/**
	 * Always returns 0. Setting the listener replaces any earlier one, so only the most recent
	 * purchase flow gets the callback.
	 */
	public int GPurchaseProduct(Activity act, String storeID, GooglePlayProductsManager.OnPurchase listener) {
		Log.i(TAG, "GP Real purchasing " + storeID);

		gpProductsManager.setOnPurchaseListener(listener);

		gpProductsManager.purchase(act, 0, storeID);

		return 0;
	}


	/**
	 * Registers a purchase with the native layer. When googlePlayDoubleCheck is set and a Play
	 * purchase is given, the Play purchase is consumed after the native side confirms.
	 */
	public int NPurchaseProduct(String inProduct_StoreID, String inReceipt, NavInAppProductPurchased listener, Purchase purchase, boolean googlePlayDoubleCheck, String inProducts_TransactionID) {
		Log.i(TAG, "NV Real purchasing " + inProduct_StoreID + " with receipt " + inReceipt);

		int reqId = RegisterProductPurchase(
				inProduct_StoreID,
				inReceipt,
				listener,
				inProducts_TransactionID
		);

		// Keyed by the native request id so that handleProductPurchased can find the purchase, and
		// errorUpdate can drop it.
		if (purchase != null && googlePlayDoubleCheck) {
			Log.i(TAG, "Product to be consumed due to fake purchase" + inProduct_StoreID);
			mProductsToConsume.put(reqId, purchase);
		}

		return reqId;
	}

	/**
	 * Returns -1 without a request when not configured; the listener is stored under the returned
	 * id.
	 */
	public int RegisterProductPurchase(String inProduct_StoreID, String inReceipt, NavInAppProductPurchased listener, String linkedTransactionId) {
		int retCode = -1;
		if (configured) {
			retCode = purchaseProduct(inProduct_StoreID, inReceipt, linkedTransactionId);
			if (listener!=null) mProductPurchasedInterfaceListeners.put(retCode, listener);
		}

		return retCode;
	}

	/**
	 * Runs the consumption on a new thread for each call, so the caller does not block on it.
	 */
	public void consumePurchaseAsync(final Purchase p) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				consumePurchase(p);
			}
		});

		thread.start();
	}

	/**
	 * Records a purchase on the native side without a receipt, using the given transaction ID.
	 * handleProductsList uses it for old bundle charts.
	 */
	public int FakePurchaseProduct(String inProduct_StoreID, NavInAppProductPurchased listener, String inProducts_TransactionID) {
		int retCode = -1;
		if (configured) {
			retCode = fakePurchaseProduct(inProduct_StoreID, inProducts_TransactionID);
			if (listener != null) mProductPurchasedInterfaceListeners.put(retCode, listener);
		}

		return retCode;
	}

	/**
	 * The listener, if any, is notified by handleProductPurchaseDeleted or by errorUpdate.
	 */
	public int DeleteProductPurchase(String inProduct_StoreID, NavInAppProductPurchased listener) {
		int retCode = -1;
		if (configured) {
			retCode = deleteProductPurchase(inProduct_StoreID);
			if (listener != null) mProductPurchasedInterfaceListeners.put(retCode, listener);
		}

		return retCode;
	}

	public void setProductsSKUs(List<String> SKUs) {
		gpProductsManager.setProductsSKUs(SKUs);
	}



	/**
	 * The listener is stored and also passed on; ConfigureGooglePlay passes this object, so setup
	 * completion arrives in onSetupComplete.
	 */
	public void requestBillingInformationFromPlay(int req_id, GooglePlayProductsManager.OnSetupComplete l) {
		onSetupCompleteListener = l;

		gpProductsManager.requestBillingInformationFromPlay(req_id, l);
	}

	public void consumePurchase(Purchase p) {
		gpProductsManager.consumePurchase(p);
	}

	/**
	 * Only when licensing is disabled: consumes each product's Play purchase and deletes the
	 * native record for every product, bought or not.
	 */
	private synchronized void deleteAllPurchases() {
        if(!TargetCostants.LICENSING_ENABLED) {
            Vector<InAppBillingProduct> myProducts = getAllNavProductsVector();
            for (InAppBillingProduct product : myProducts) {
                Purchase p = mPurchases.get(product.getmStore_ID());

                if (p != null) {
                    Log.i(TAG, "*** Deleting purchase on GP for " + product.getmStore_ID());

                    consumePurchaseAsync(p);
                }

                DeleteProductPurchase(product.getmStore_ID(), null);
            }
        }
	}

	/**
	 * Registers with the native side each product that Play reports bought but the native side
	 * does not. Consumable products that are already native-bought and hold a Play purchase in
	 * state 0 are consumed at startup.
	 */
	public synchronized void restorePurchases() {

		Vector<InAppBillingProduct> myProducts = getAllNavProductsVector();
		for (InAppBillingProduct product : myProducts) {
			// Passed to NPurchaseProduct as googlePlayDoubleCheck, so only consumable products are
			// queued for consumption.
			boolean shouldBeConsumed = product.isConsumable();

			// Receipt stays empty when no Play purchase object is stored for the product.
			if (!product.ismBought() && product.isGooglePlayBought()) {
				String receipt = "";

				Purchase p = mPurchases.get(product.getmStore_ID());
				if (p != null) {
					// Escapes the Play JSON so that it can sit inside a JSON string. For {"k":"v"}
					// the data becomes {\"k\":\"v\"}. An already escaped \" first becomes \\" and
					// then \\\", which parses back to \" when the outer object is read.
					String data = p.getOriginalJson().replace("\"", "\\\"").replace("\\\\\"", "\\\\\\\"");
					String signature = p.getSignature();

					receipt = "{\"data\":\"" + data + "\"," +
							"\"signature\":\"" + signature +
							"\"}";
				}


				Log.i(TAG, "Restoring purchase for product " + product.getmStore_ID());

				// No purchase object is passed, so nothing is queued for consumption even when
				// shouldBeConsumed is true.
				NPurchaseProduct(product.getmStore_ID(), receipt, null, null, shouldBeConsumed, "");
				// Marked bought locally right away, before the native request completes.
				setProductPurchaseStatus(product, true);

			} else {
				// Consumes again at startup any consumable that is already native-bought or not
				// Play-bought, as long as a purchase in state 0 is stored.
				if (shouldBeConsumed) {
					Purchase p = mPurchases.get(product.getmStore_ID());

					if (p != null && p.getPurchaseState() == 0) {
						Log.i(TAG, "Consuming " + product.getmStore_ID() + " at startup");
						consumePurchaseAsync(p);
					}
				}
			}
		}

	}

	/**
	 * True only for the old bundle ID that pairs with the current initial map, the same pairs
	 * initStoreIdPrefix uses. The marine-and-lakes maps never match.
	 */
	public boolean isMyOldBundle(String product_StoreID) {
	    return
				(product_StoreID.equals(OLD_EUROPE_HD_CHART) && MARINE_EUROPE_HD.equals(TargetCostants.initialMapName)) ||
	            (product_StoreID.equals(OLD_EUROPE_CHART) && MARINE_EUROPE.equals(TargetCostants.initialMapName)) ||
	            (product_StoreID.equals(OLD_USA_HD_CHART) && MARINE_USA_HD.equals(TargetCostants.initialMapName)) ||
			    (product_StoreID.equals(OLD_USA_CHART) && MARINE_USA.equals(TargetCostants.initialMapName)) ||
			    (product_StoreID.equals(OLD_USA_CANADA_HD_CHART) && MARINE_USA_CANADA_HD.equals(TargetCostants.initialMapName)) ||
                (product_StoreID.equals(OLD_USA_CANADA_CHART) && MARINE_USA_CANADA.equals(TargetCostants.initialMapName)) ||
                (product_StoreID.equals(OLD_CARIB_S_AMERICA_HD_CHART) && MARINE_CARIB_S_AMERICA_HD.equals(TargetCostants.initialMapName)) ||
	            (product_StoreID.equals(OLD_CARIB_S_AMERICA_CHART) && MARINE_CARIB_S_AMERICA.equals(TargetCostants.initialMapName)) ||
	            (product_StoreID.equals(OLD_OCEANIA_HD_CHART) && MARINE_OCEANIA_HD.equals(TargetCostants.initialMapName)) ||
	            (product_StoreID.equals(OLD_OCEANIA_CHART) && MARINE_OCEANIA.equals(TargetCostants.initialMapName)) ||
	            (product_StoreID.equals(OLD_DENMARK_GREENLAND_HD_CHART) && MARINE_DENMARK_GREENLAND_HD.equals(TargetCostants.initialMapName)) ||
	            (product_StoreID.equals(OLD_DENMARK_GREENLAND_CHART) && MARINE_DENMARK_GREENLAND.equals(TargetCostants.initialMapName)) ||
	            (product_StoreID.equals(OLD_AUSTRALASIA_AFRICA_HD_CHART) && MARINE_AUSTRALASIA_AFRICA_HD.equals(TargetCostants.initialMapName)) ||
	            (product_StoreID.equals(OLD_AUSTRALASIA_AFRICA_CHART) && MARINE_AUSTRALASIA_AFRICA.equals(TargetCostants.initialMapName)) ||
	            (product_StoreID.equals(OLD_UK_HOLLAND_HD_CHART) && MARINE_UK_HOLLAND_HD.equals(TargetCostants.initialMapName)) ||
	            (product_StoreID.equals(OLD_UK_HOLLAND_CHART) && MARINE_UK_HOLLAND.equals(TargetCostants.initialMapName))
	            ;
	}

	/**
	 * Handles a native product list. It first requests missing icons and fake-purchases an
	 * unregistered own old bundle, then organizes the list and applies active NAV_PLUS trials. It
	 * then either configures Play or unlocks regions, and finally notifies the listener for reqID.
	 */
	synchronized void handleProductsList(int reqID, boolean inIsModified, Vector<InAppBillingProduct> products) {
			
		Log.d(TAG, "handleProductsList: Number of products  " + products.size());

		//Product fetching
		for (InAppBillingProduct product : products) {
			String storeID = product.getmStore_ID();
			Log.d(TAG, "Store id: " + storeID);

			// Fake products get no icon request; real ones are requested without a listener, and
			// handleProductResource stores the icon path.
			if(product.getmIcon_Local_Path() == null) {
				 if (!product.ismFake()) {
				     GetProductResource(storeID, product.getmIcon_Url(), null);
				 }
			}

			// Flags are set before organizeProducts, so populateVectors already treats the old
			// bundle as showable.
			if(isMyOldBundle(product.getmStore_ID())) {
				product.setIsAnOldBundle(true);
				// An empty transaction ID marks an old bundle not yet registered; the fake
				// purchase records it under the account hash.
				if (product.getmTransaction_ID().equals("")) {
					product.setGooglePlayBought(true);
					FakePurchaseProduct(product.getmStore_ID(), null, getPrimaryAccountHash());
				}
             }
		}

		// Trial handling follows organizing, because it looks up the needed chart in
		// mProductsByStoreID, which populateVectors fills.
		organizeProducts(products);

		for(InAppBillingProduct product : products){
			// A Brinotor+ product in an active trial is marked bought, together with the first
			// product it needs. That chart is added to the purchased list even when the lookup
			// returned null.
			if(product.isNavPlus() && BackedupCountersManager.getInstance().isTrialActiveForProduct(product, 1)){

				product.setmBought(true);

				InAppBillingProduct purchasedChart = getProductByStoreID(product.getmNeeds_Product_Vector().get(0));

				if(purchasedChart!=null)
					purchasedChart.setmBought(true);

				if(mAllNavProductsPurchasedVector!=null) {
					mAllNavProductsPurchasedVector.add(purchasedChart);
				}
			}
		}

		if (mAllNavProductsVector != null) {

			// The first list after start, or any list before Play inventory has loaded, goes to
			// Play setup. Later lists only refresh the unlocked regions.
			if (!isGooglePlayInfoUpdated()) {
				ConfigureGooglePlay(mAllProductsMap);
			} else {
				enableBoughtProducts();
			}
			// The listener is notified once and then removed from the list
			synchronized (mProductsListInterfaceListeners) {
				NavInAppProductsListRequest listener = mProductsListInterfaceListeners.get(reqID);
				if (listener!=null) {
					Log.i(TAG, "Found listener with id " + reqID);
					listener.onProductsListReady(mAllProductsMap);
					mProductsListInterfaceListeners.remove(reqID);
				} else {
					Log.i(TAG, "Not found listener with id " + reqID);
				}
			}
		} else {
			synchronized (mProductsListInterfaceListeners) {
				NavInAppProductsListRequest listener = mProductsListInterfaceListeners.get(reqID);
				if (listener!=null) {
					listener.onProductsListReady(null);
					mProductsListInterfaceListeners.remove(reqID);
				}
			}
		}

		// Runs after every list, including when no products were organized.
		BackedupCountersManager.getInstance().checkForTrialSession();
	}

	/**
	 * Returns the shared static vector itself when it exists, so callers see later changes;
	 * otherwise a new empty vector.
	 */
	public static Vector<InAppBillingProduct> getAllNavProductsPurchased() {
		if (mAllNavProductsPurchasedVector == null) return new Vector<InAppBillingProduct>();
		else return mAllNavProductsPurchasedVector;
	}

	/**
	 * Collects non-fake products whose store ID ends with upgradeCode and that are bought or,
	 * unless discardExpiredProducts is set, expired.
	 */
	private Vector<InAppBillingProduct> getAllUpgradesPurchasedAndActive(String upgradeCode, boolean discardExpiredProducts) {
		InAppBillingProduct tmpProduct;
		Vector<InAppBillingProduct> navUpgradesPurchasedVector = new Vector<InAppBillingProduct>();
		Vector<InAppBillingProduct> tmpProductVector = mAllNavProductsVector;

		if (tmpProductVector != null)
			for (Iterator iterator = tmpProductVector.iterator(); iterator.hasNext(); ) {
				tmpProduct = (InAppBillingProduct) iterator.next();
				if (tmpProduct.getmStore_ID().endsWith(upgradeCode)) {
					// Fake products are skipped whatever their flags.
					if (!tmpProduct.ismFake())
						if (tmpProduct.ismBought() || (tmpProduct.ismExpired() && !discardExpiredProducts)) {
							navUpgradesPurchasedVector.add(tmpProduct);
						}
				}
			}
		return navUpgradesPurchasedVector;
	}

	/**
	 * Counts expired products too, so a region stays available after its upgrade expires.
	 */
	public boolean isProductAvailableForRegion(String regionCode, String productExtension) {
		boolean availableProduct = false;

		InAppBillingProduct tmpProduct;
		Vector<InAppBillingProduct> navUpgradesPurchasedVector = getAllUpgradesPurchasedAndActive( productExtension, false);

		if (navUpgradesPurchasedVector != null && !navUpgradesPurchasedVector.isEmpty()) {
			for (Iterator iterator = navUpgradesPurchasedVector.iterator(); iterator.hasNext(); ) {
				tmpProduct = (InAppBillingProduct) iterator.next();

				if (tmpProduct.isForRegion(regionCode)) { //product exists for region
					availableProduct = true;
					break;
				}
			}
		}

		return availableProduct;
	}

	/**
	 * Passes true to drop expired products, so only bought products make the region count.
	 */
	public boolean isUpgradeAvailableForRegion(String regionCode, String productExtension) {
		boolean upgradeAvailable = false;

		InAppBillingProduct tmpProduct;
		Vector<InAppBillingProduct> navUpgradesPurchasedVector = getAllUpgradesPurchasedAndActive( productExtension, true);

		if (navUpgradesPurchasedVector != null && !navUpgradesPurchasedVector.isEmpty()) {
			for (Iterator iterator = navUpgradesPurchasedVector.iterator(); iterator.hasNext(); ) {
				tmpProduct = (InAppBillingProduct) iterator.next();

				if (tmpProduct.isForRegion(regionCode)) { //product exists for region and is bought
					upgradeAvailable = true;
					break;
				}
			}
		}

		return upgradeAvailable;
	}

	/**
	 * Never returns null, which lets callers iterate without a check.
	 */
	public Vector<InAppBillingProduct> getAllNavProductsVector() {
		if (mAllNavProductsVector != null)
			return mAllNavProductsVector;
		else return new Vector<InAppBillingProduct>();
	}

	/**
	 * Notifies and removes the listener for this request. It then consumes the Play purchase
	 * queued for the same id by NPurchaseProduct.
	 */
	void handleProductPurchased(int inReqID, String inProductID) {
		Log.d(TAG, "Resource:  " + inProductID);

		NavInAppProductPurchased listener = mProductPurchasedInterfaceListeners.get(inReqID);

		if (listener!=null) {
			listener.onNPurchase(inProductID);
			mProductPurchasedInterfaceListeners.remove(inReqID);
		}

		Purchase p = mProductsToConsume.get(inReqID);
		if (p != null) {
			Log.i(TAG, "Request to consume product " + inProductID);
			consumePurchaseAsync(p);
		}
	}

	/**
	 * Notifies the deletion listener once and removes it.
	 */
	void handleProductPurchaseDeleted(int inReqID, String inProductID) {
		Log.d(TAG, "Resource:  " + inProductID + " deleted");

		NavInAppProductPurchased listener = mProductPurchasedInterfaceListeners.get(inReqID);

		if (listener!=null) {
			listener.onNPurchaseDeleted(inProductID);
			mProductPurchasedInterfaceListeners.remove(inReqID);
		}
	}

	/**
	 * Stores the resource path as the product's icon only when the path contains "icon" and no
	 * icon path is set yet, so the first icon path kept wins.
	 */
	synchronized void handleProductResource(int inReqID, String storeID, int inResourceIdx, String inFullResourcePath) {
		NavInAppProductsResourcesRequest listener = mProductsResourcesInterfaceListeners.get(inReqID);

		InAppBillingProduct product = getProductByStoreID(storeID);

        if (inFullResourcePath.contains("icon") && product!=null) {
            if (product.getmIcon_Local_Path()==null)
                product.setmIcon_Local_Path(inFullResourcePath);
        }

		if (listener!=null) {
			listener.onProductResourcesAvailable(storeID, product, inFullResourcePath);
			mProductsResourcesInterfaceListeners.remove(inReqID);
		}

	}

	@Override
	protected void free() {
		// TBD release native resources
	}
	
	/**
	 * Fails the request in every listener map: list listeners get null, resource listeners get
	 * three nulls and purchase listeners get a null product ID.
	 */
	synchronized void errorUpdate(int inReqID, int inErrorCodes) {
		Log.d(TAG, "error " + inErrorCodes);

		// Drops any pending consumption so a failed native purchase never consumes its Play
		// purchase.
		mProductsToConsume.remove(inReqID);

		NavInAppProductsListRequest listener1 = mProductsListInterfaceListeners.get(inReqID);

        if (listener1!=null) {
			listener1.onProductsListReady(null);

            synchronized (mProductsListInterfaceListeners) {
               mProductsListInterfaceListeners.remove(inReqID);
            }
		}

		NavInAppProductsResourcesRequest listener2 = mProductsResourcesInterfaceListeners.get(inReqID);

        if (listener2!=null) {
				listener2.onProductResourcesAvailable(null, null, null);
			mProductsResourcesInterfaceListeners.remove(inReqID);
		}

		NavInAppProductPurchased listener3 = mProductPurchasedInterfaceListeners.get(inReqID);

        if (listener3!=null) {
            listener3.onNPurchase(null);
			mProductPurchasedInterfaceListeners.remove(inReqID);
		}

	}

	void statusUpdate(int inReqID, int inStatusCode) {

	}

	/**
	 * Sends Play the SKUs of charts and upgrades, leaving out the own old bundle and fake
	 * products, then asks for billing information. The productsMap argument is not read.
	 */
	private void ConfigureGooglePlay(HashMap<String, Vector<InAppBillingProduct>> productsMap) {
		Vector<InAppBillingProduct> allProducts = getAllNavProductsVector();
		final List<String> productsStoreIDs = new ArrayList<String>();

		for (InAppBillingProduct product : allProducts) {
			String internalType = product.getmProductInternalType();

			// Apps are never sent to Play, and neither is the old bundle of the current map, which
			// is fake-purchased instead.
			if ((internalType.equals(CHART_TYPE) || internalType.equals(UPGRADE_TYPE))
					&& !isMyOldBundle(product.getmStore_ID()) && !product.ismFake()) {
				Log.i(TAG, "GP asking for following products " + product.getmStore_ID());
				productsStoreIDs.add(product.getmStore_ID());
			}
		}

		Log.d(TAG, "setProductsSKUs from thread:" + Thread.currentThread().getId());

		// SKUs are set on the main thread; wait for it at most LOCK_TIMEOUT seconds
		final Semaphore semaphore = new Semaphore(0);
		Handler mainHandler = new Handler(Looper.getMainLooper());
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					setProductsSKUs(productsStoreIDs);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					Log.d(TAG, "Releasing semaphore:" + semaphore.toString() + " from thread:" + Thread.currentThread().getId());
					// Released in finally, so the waiting thread is freed even when
					// setProductsSKUs throws.
					semaphore.release();
				}
			}
		};
		mainHandler.post(r);

		try {
			Log.d(TAG, "Acquiring semaphore:" + semaphore.toString() + " from thread:" + Thread.currentThread().getId());
			// On timeout or interruption the billing request still goes ahead. If this runs on the
			// main thread, the posted runnable cannot run until this method returns, so the wait
			// always ends by timeout.
			if (semaphore.tryAcquire(LOCK_TIMEOUT, TimeUnit.SECONDS)) {
				Log.d(TAG, "Acquired semaphore:" + semaphore.toString() + " from thread:" + Thread.currentThread().getId());
			} else {
				Log.d(TAG, "Time out acquiring semaphore:" + semaphore.toString() + " from thread:" + Thread.currentThread().getId());
			}
		} catch (InterruptedException e) {
			Log.e(TAG, "Interrupted thread:" + Thread.currentThread().getId(), e);
		}

		// Request id 0, with this as listener, so completion comes back through onSetupComplete.
		requestBillingInformationFromPlay(0, this);
	}

	// -----------------------------------------------------------------------------------
	// Native Interface
	// -----------------------------------------------------------------------------------
	private native void init(InAppProductsManager inInAppProductsMan);

	private native int configure(String app_name, String app_version,
			String app_language, String app_token, String user_token,
			String download_path, String cache_path, String server_address,
			int app_platform, Vector<String> unmanagedRegions);

	private native int getProducts(Vector<InAppBillingProduct> outProducts, int lang, boolean inForceRefresh);

	private native boolean getProductDetails(
			String inProduct_StoreID,
			InAppBillingProduct inOutProductDetails);

	private native int getProductResources(
			String inProduct_StoreID,
			Vector<String> inResourcesPartialURL);

	private native int purchaseProduct(
			String inProduct_StoreID,
			String inReceipt,
            String inProducts_TransactionID);

	private native int fakePurchaseProduct(
			String inProduct_StoreID,
			String inProducts_TransactionID);

	private native int deleteProductPurchase(String inProduct_StoreID);

	private native boolean setUserToken(String userToken);

	/**
	 * Does nothing but log when the inventory did not load, which leaves GooglePlayInfoUpdated
	 * false.
	 */
	@Override
	public void onSetupComplete(int req_id, BillingManager mBilling, BillingManager.IAPSupportStatus supported, boolean inventoryLoaded) {
		Log.i(TAG, "Google Play onSetupComplete " + inventoryLoaded);

		if (inventoryLoaded) {
			// Enrich products info with extra information coming from Google Play's servers
			addGooglePlayProductsInfo(mBilling);

			// A file named "deleteAllPurchases" in the app path switches startup from restoring
			// purchases to deleting them all.
			File test = new File(ApplicationCommonPaths.appPath, "deleteAllPurchases");
			if (test.exists()) {
				deleteAllPurchases();
			} else {
				restorePurchases();
				enableBoughtProducts();
			}

			// Set only after a loaded inventory, so later product lists call enableBoughtProducts
			// instead of configuring Play again.
			InAppProductsManager.setGooglePlayInfoUpdated(true);
		} else {
			Log.d(TAG, "Google Play inventory not loaded");
		}
	}

    /**
     * Works on the given vector rather than the stored one, so Configure can unlock regions from
     * cached products. The first pass applies active NAV_PLUS trials so that the second pass sees
     * their bought flags.
     */
    public void enablePurchasedProducts(Vector<InAppBillingProduct> allProducts) {
        Vector<String> regionCodes = new Vector<String>();
		// Brinotor+ in trial: mark it and its chart as bought
        for (Iterator iterator = allProducts.iterator(); iterator.hasNext(); ) {
            InAppBillingProduct tmpProduct = (InAppBillingProduct) iterator.next();
			if (tmpProduct.isNavPlus() && BackedupCountersManager.getInstance().isTrialActiveForProduct(tmpProduct, 1)){
				tmpProduct.setmBought(true);
				// Expects every NAV_PLUS product to list at least one needed product; the first
				// entry is treated as its chart.
				InAppBillingProduct purchasedChart = getInstance().getProductByStoreID(tmpProduct.getmNeeds_Product_Vector().get(0));
				if(purchasedChart!=null) {
				    purchasedChart.setmBought(true);
				}
			}
		}

        // A region code is added once per bought product, so codes can repeat when several bought
        // products share a region.
        for (Iterator iterator = allProducts.iterator(); iterator.hasNext(); ) {
            InAppBillingProduct tmpProduct = (InAppBillingProduct) iterator.next();
            if (tmpProduct.ismBought() && !tmpProduct.getmRegion_Code().isEmpty()) {
                regionCodes.add(tmpProduct.getmRegion_Code());

                // A bought region always gets level 3. It also gets level 4 when a non-expired,
                // non-fake Brinotor+ product for that region is bought.
                if (!isUpgradeAvailableForRegion(tmpProduct.getmRegion_Code(), NAV_PLUS)) {
                    BrinotorApplication.getNavRegionsFilter().AddRegion(tmpProduct.getmRegion_Code(), 3);
                } else {
                    BrinotorApplication.getNavRegionsFilter().AddRegion(tmpProduct.getmRegion_Code(), 3);
                    BrinotorApplication.getNavRegionsFilter().AddRegion(tmpProduct.getmRegion_Code(), 4);
                }
            }
        }

        // When a basemap download is already running, the collected codes are dropped and nothing
        // is downloaded or refreshed.
        if (!BrinotorApplication.getNavBasemapsDownloader().isBasemapDownloadRunning()) {
            Log.i(TAG, "Enabling purchased products");
			BrinotorApplication.getNavBasemapsDownloader().DownloadBasemapsForRegions(regionCodes);
			BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
        }
    }

	/**
	 * Same region unlocking as the second pass of enablePurchasedProducts, applied to the stored
	 * product vector and without the trial pass.
	 */
	@Deprecated
	public void enableBoughtProducts() {
        Vector<InAppBillingProduct> allProducts = getAllNavProductsVector();
        Vector<String> regionCodes = new Vector<String>();

        for (Iterator iterator = allProducts.iterator(); iterator.hasNext(); ) {
            InAppBillingProduct tmpProduct = (InAppBillingProduct) iterator.next();

            if (tmpProduct.ismBought() && !tmpProduct.getmRegion_Code().isEmpty()) {
                regionCodes.add(tmpProduct.getmRegion_Code());

                if (!isUpgradeAvailableForRegion(tmpProduct.getmRegion_Code(), NAV_PLUS)) {
                    BrinotorApplication.getNavRegionsFilter().AddRegion(tmpProduct.getmRegion_Code(), 3);
                } else {
                    BrinotorApplication.getNavRegionsFilter().AddRegion(tmpProduct.getmRegion_Code(), 3);
                    BrinotorApplication.getNavRegionsFilter().AddRegion(tmpProduct.getmRegion_Code(), 4);

                }
            }
        }

        if (!BrinotorApplication.getNavBasemapsDownloader().isBasemapDownloadRunning()) {
            Log.i(TAG, "Enabling purchased products");
            BrinotorApplication.getNavBasemapsDownloader().DownloadBasemapsForRegions(regionCodes);
            BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
        }
	}


	// -----------------------------------------------------------------------------------
	// Helper Methods
	// -----------------------------------------------------------------------------------
	 public synchronized void organizeProducts(Vector<InAppBillingProduct> lInProducts) {
		 // The caller's vector becomes the stored one, not a copy. The purchased and purchasable
		 // vectors are reset before being filled. The final updateProducts reapplies Play data
		 // already fetched, so a refreshed list keeps prices and Play bought flags.
		 mAllNavProductsVector = lInProducts;
		 mAllNavProductsPurchasedVector = new Vector<InAppBillingProduct>();
		 mAllNavProductsPurchasableVector = new Vector<InAppBillingProduct>();

		 findNavProductPurchased();
		 findNavProductPurchasable();

		 if (mAllNavProductsVector != null) {
			 // Runs only for a non-null vector, and productsOrganizationListCreation further skips
			 // an empty one.
			 productsOrganizationListCreation();

			 updateProducts();
		 }
	}

	/**
	 * Counts non-fake purchasable products whose store ID ends with productType, whether bought or
	 * not.
	 */
	public int getPurchasableProductsCountForType(String productType) {

		int purchasableProductCount = 0;

		Vector<InAppBillingProduct> tmpProductVector = getAllNavProductsVector();

		if (tmpProductVector == null) return -1;

		for (Iterator iterator = tmpProductVector.iterator(); iterator.hasNext(); ) {
			InAppBillingProduct tmpProduct = (InAppBillingProduct) iterator.next();
			if (tmpProduct.getmStore_ID().endsWith(productType)) {
				if (tmpProduct.ismIs_Purchasable() && !tmpProduct.ismFake())
					purchasableProductCount++;
			}
		}

		return purchasableProductCount;
	}

	/**
	 * Returns the first product in vector order whose store ID ends with productType, and when
	 * onlyPurchasable is set it must also be purchasable; null when none does.
	 */
	public  InAppBillingProduct getFirstUsefulProductForType(Vector<InAppBillingProduct> productElems, String productType, boolean onlyPurchasable) {
		InAppBillingProduct tmpProduct;
		for (Iterator iterator = productElems.iterator(); iterator.hasNext(); ) {
			tmpProduct = (InAppBillingProduct) iterator.next();

			if ((tmpProduct.getmStore_ID().endsWith(productType) && tmpProduct.ismIs_Purchasable() && onlyPurchasable) ||
			     (tmpProduct.getmStore_ID().endsWith(productType) && !onlyPurchasable)) {
     			return tmpProduct;
			}
		}
		return null;
	}

    /**
     * Matches by store ID ending, skipping fake products; returns the first match or null.
     */
    public  InAppBillingProduct getUpgradeProductByStoreID(Vector<InAppBillingProduct> productElems, String productExtension) {
            InAppBillingProduct tmpProduct;
            for (Iterator iterator = productElems.iterator(); iterator.hasNext(); ) {
                tmpProduct = (InAppBillingProduct) iterator.next();

                if (tmpProduct.getmStore_ID().endsWith(productExtension) && !tmpProduct.ismFake()) {
                    return tmpProduct;
                }
            }
            return null;
	}

	/**
	 * Gives FAKE_NAV_PLUS_STORE_ID for NAV_PLUS and null for any other type.
	 */
	private String initializeFakeStoreID(String productType) {
		String ret = null;

        if (productType.equals(NAV_PLUS))
            ret = FAKE_NAV_PLUS_STORE_ID;

		return ret;
	}
	
	/**
	 * Gives BRINOTOR_PLUS for NAV_PLUS and null for any other type.
	 */
	private String initializeFakeProductName(String productType){
		String ret = null;

        if (productType.equals(NAV_PLUS))
            ret = BRINOTOR_PLUS;

		return ret;
	}
	
	
	private int initializeFakeNavProductType(String productType) {
		int ret = -1;

        // Only Brinotor+ has a fake type, 5. Any other type gives -1.
        if (productType.equals(NAV_PLUS))
            ret = 5;

		return ret;
	}

	/**
	 * Scans only the purchased vector, still checking the bought flag because the vector can hold
	 * products whose flag changed after it was built.
	 */
	public boolean isAtLeastOneProductPurchasedForType(String productType) {
		boolean ret = false;
		InAppBillingProduct tmpProduct;
		Vector<InAppBillingProduct> tmpProductVector = getAllNavProductsPurchased();
		
		for (Iterator iterator = tmpProductVector.iterator(); iterator.hasNext(); ) {
			tmpProduct = (InAppBillingProduct) iterator.next();
			if (tmpProduct.getmStore_ID().endsWith(productType)) {
				if (tmpProduct.ismBought()) {
					ret = true;	
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * Like isAtLeastOneProductPurchasedForType, but an expired product does not count.
	 */
	public boolean isAtLeastOneProductPurchasedAndNotExpiredForType(String productType) {
		boolean ret = false;
		InAppBillingProduct tmpProduct;
		Vector<InAppBillingProduct> tmpProductVector = getAllNavProductsPurchased();
		
		for (Iterator iterator = tmpProductVector.iterator(); iterator.hasNext(); ) {
			tmpProduct = (InAppBillingProduct) iterator.next();
			if (tmpProduct.getmStore_ID().endsWith(productType)) {
				if ((tmpProduct.ismBought()) && !tmpProduct.ismExpired()) {
					ret = true;	
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Scans every product; an expired one counts as available even when not bought.
	 */
	public boolean isAtLeastOneProductAvailableForType(String productType) {
		boolean ret = false;
		InAppBillingProduct tmpProduct;
		Vector<InAppBillingProduct> tmpProductVector = getAllNavProductsVector();
		
		for (Iterator iterator = tmpProductVector.iterator(); iterator.hasNext(); ) {
			tmpProduct = (InAppBillingProduct) iterator.next();
			if (tmpProduct.getmStore_ID().endsWith(productType)) {
				if ( (tmpProduct.ismExpired() || (tmpProduct.ismBought()))) {
					ret = true;	
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the stored product for each matching store ID, not the caller's object. Store IDs
	 * unknown to the map make the lookup null; the resulting exception is caught and logged, and
	 * the product is skipped.
	 */
	public Vector<InAppBillingProduct> getProductsNotBoughtInThisRegion(Vector<InAppBillingProduct> productElemsInCurrentRect, String productType) {
		InAppBillingProduct tmpProduct;
		InAppBillingProduct product;
		Vector<InAppBillingProduct> productsInCurrentRect= new Vector<InAppBillingProduct>();
		Vector<InAppBillingProduct> productsNotBoughtInCurrentRect = new Vector<InAppBillingProduct>();
		
		productsInCurrentRect= productElemsInCurrentRect;
		for (Iterator iterator = productsInCurrentRect.iterator(); iterator.hasNext(); ) {
			product = (InAppBillingProduct) iterator.next();
			if (product.getmStore_ID().endsWith(productType)) {
				try {
					tmpProduct = getProductByStoreID(product.getmStore_ID());
					if (!tmpProduct.ismBought()) productsNotBoughtInCurrentRect.add(tmpProduct);
				} catch (NullPointerException e) {
					Log.e("PRODUCT", product + " is missing!");
				}
			}
		}
		return productsNotBoughtInCurrentRect;
	}

	/**
	 * Returns NAV_PLUS when the argument ends with "npl", for example
	 * "it.brinotor.singleappeu.npl", and null otherwise.
	 */
	public static String getUpgradeProductExtension(String productExtension) {
		String ret = null;

        if (productExtension.endsWith(NAV_PLUS))
            ret = NAV_PLUS;

		return ret;
	}

	/**
	 * Null until a non-empty product list has been organized.
	 */
	public Vector<InAppBillingProduct> getAllUpgradeProducts() {
		return mProductsAllUpgradesVector;
	}

	/**
	 * Expands regionCode through a string-array resource of the same name. When there is no such
	 * array, getIdentifier gives 0, getStringArray throws NotFoundException, and the code alone is
	 * used.
	 */
	public Vector<InAppBillingProduct> getNavPlusByRegionCode(Context context, String regionCode) {

		int resId = context.getResources().getIdentifier(regionCode, "array", context.getPackageName());
		String[] regionCodes;

		try {
			regionCodes = context.getResources().getStringArray(resId);
		} catch (Resources.NotFoundException nfe) {
			regionCodes = new String[] {regionCode};
		}

		Vector<InAppBillingProduct> products = new Vector<InAppBillingProduct>();
		InAppBillingProduct tmpProduct;
		Vector<InAppBillingProduct> allproducts = InAppProductsManager.getInstance().getAllNavProductsVector();

		// Results follow the order of the region codes and then the product order, and a code
		// repeated in the array adds its products twice.
		for(int i=0; i<regionCodes.length; i++) {
			for (Iterator iterator = allproducts.iterator(); iterator.hasNext(); ) {
					tmpProduct = (InAppBillingProduct) iterator.next();
					String productRegionCode = tmpProduct.getmRegion_Code();

					if (productRegionCode.equals(regionCodes[i]) && tmpProduct.isNavPlus()) {
						products.add(tmpProduct);
					}
			}
		}
		return products;
	}

    /**
     * Null entries are ignored, so an empty or all-null vector gives true.
     */
    public boolean areAllSelectedProductsPurchased(Vector<InAppBillingProduct> products) {
        for (InAppBillingProduct product : products) {
            if (product != null && !product.ismBought()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passes true to ProductIsActive, so only purchased products accepted by that predicate count.
     */
    public boolean isChartPurchasedForRegions(Vector<String> regionCodes) {
        return checkForProductPurchased(regionCodes, true);
    }

    /**
     * Returns false at once when nothing is purchased. Otherwise it narrows the purchased products
     * to the given regions and tests them with ProductIsActive.
     */
    private boolean checkForProductPurchased(Vector<String> regionCodes, final boolean isChart) {
        Vector<InAppBillingProduct> purchasedProductsVector = InAppProductsManager.getAllNavProductsPurchased();
        if (purchasedProductsVector.isEmpty()) return false;
        return checkSomeProductForRegionsSatisfiesPredicate(purchasedProductsVector, regionCodes, new ProductIsActive(isChart));
    }

    /**
     * Same region narrowing as checkForProductPurchased, with a predicate built from productId and
     * the day limit.
     */
    public boolean checkForProductPurchasedNotExpiringWithinADaysLimit(Vector<String> regionCodes, final int productId, final int DAYS_FOR_EXPIRATION) {
        Vector<InAppBillingProduct> purchasedProductsVector = InAppProductsManager.getAllNavProductsPurchased();
        if (purchasedProductsVector.isEmpty()) return false;
        return checkSomeProductForRegionsSatisfiesPredicate(purchasedProductsVector, regionCodes, new ProductIsActiveAndNotExpiringWithinDayLimit(productId, DAYS_FOR_EXPIRATION));
    }

    /**
     * Iterables.filter gives a lazy view, which is copied into a list before Iterables.any stops
     * at the first product that satisfies the predicate.
     */
    private boolean checkSomeProductForRegionsSatisfiesPredicate(Vector<InAppBillingProduct> allProductsVector, Vector<String> regionCodes, Predicate<InAppBillingProduct> predicate) {
        ArrayList<InAppBillingProduct> products = Lists.newArrayList(Iterables.filter(allProductsVector, new ProductsForGivenRegions(regionCodes)));
        return Iterables.any(products, predicate);
    }

    /**
     * Counts any product for the regions, bought or not.
     */
    public boolean isMapProductsAvailableForRegion(Vector<String> regionCodes) {
        Vector<InAppBillingProduct> allProductsVector = getAllNavProductsVector();
        return Iterables.any(allProductsVector, new ProductsForGivenRegions(regionCodes));
    }

    /**
     * Reads the "RegionCodes" array of container codes; each container names another array of
     * member codes. Returns the first container that lists uType.
     */
    public String getContainerRegionCode(Context context, String uType){
		String containerCode;
		// Unlike getNavPlusByRegionCode, a missing array resource here throws NotFoundException to
		// the caller.
		int resId = context.getResources().getIdentifier("RegionCodes", "array", context.getPackageName());
    	String[] oldBundlesArray = context.getResources().getStringArray(resId);
    	for (int i = 0; i < oldBundlesArray.length; i++){
    		containerCode = oldBundlesArray[i];
    		resId = context.getResources().getIdentifier(containerCode, "array", context.getPackageName());
			String[] oldBundleRegionCode = context.getResources().getStringArray(resId);
			for (int j=0; j < oldBundleRegionCode.length; j++) {
				if (oldBundleRegionCode[j].equals(uType)) {
					return containerCode;
				}
			}
    	}
    	// uType itself is returned when no container lists it.
    	return uType;
	}

    /**
     * Region order takes priority: every product is tried for the first region before the next
     * region is considered.
     */
    public InAppBillingProduct getFirstNavPlusProductForRegions(Vector<String> regionCodes) {
        Vector<InAppBillingProduct> allProducts = getAllNavProductsVector();
        for (String region: regionCodes){
            for (InAppBillingProduct product: allProducts) {
                if (product.isForRegion(region) && product.isNavPlus()) {
                    return product;
                }
            }
        }
        return null;
    }

    /**
     * Matches by store ID against each product's needs list, so the result contains every product
     * that requires the given one.
     */
    public Vector <InAppBillingProduct> getProductsNeedingAnotherOne(InAppBillingProduct needed) {
        Vector<InAppBillingProduct> allProducts = getAllNavProductsVector();
        Vector<InAppBillingProduct> neededForProduct = new Vector<InAppBillingProduct>();

        for (InAppBillingProduct product: allProducts) {
            if (product.getmNeeds_Product_Vector().contains(needed.getmStore_ID())) {
                neededForProduct.add(product);
            }
        }
        return neededForProduct;
    }

    /**
     * Returns the first product needing the chart whose store ID ends with "npl", purchasable or
     * not, or null.
     */
    public InAppBillingProduct getNavPlusForChart(InAppBillingProduct chart) {
        Vector <InAppBillingProduct> products = getProductsNeedingAnotherOne(chart);

        return getFirstUsefulProductForType(products, NAV_PLUS, false);
    }

}
