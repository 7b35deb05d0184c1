package it.brinotor.v3inappbilling;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {

	public  static final String[] PRODUCT_SKUS = {
	};
	
	private static final String		TAG = "IAP Manager";
	private static final boolean	DEBUG = true;
	
	public static final int REQUEST_CODE_IAP = 268083200;
	
	private IabManagerCallback primaryActiveCallback = null;
	
	
	/** Singleton instance */
	private static BillingManager sInstance;
	
	/*
	 * In most cases, the helper object is instantiated in onStart and destroyed in onStop.
	 * However, different blocks of code may need to access the BillingHelper by going through
	 * many different events, some of which deliberately don’t pause the activity so in order to 
	 * deal with this we allow BillingHelper to be instantiated by any activity and only disposed 
	 * when the last one which created it destroys it.
	 */
	private static final long DELAY_DISPOSE = 2000;
	private static Handler sHandler = new Handler();
	
	private IabHelper mHelper;
	
	private List<String> productsToLoad;
	
	// The Auto Dispose context for multi-activity support.  If this is set, then the BillingHelper
	// will be disposed of as soon as a callback returns or the original context that created the
	// helper passes to onDestroy().
	private Context autoDisposeContext = null;
	
	// The "status" of the current feature set that blocks / allows us from performing IAP activities
	private IAPSupportStatus iapSupportStatus = IAPSupportStatus.UNKNOWN;
			
	// List of tasks to run when billing setup is complete, such as billing items when billing setup completes.
	private List<IabManagerCallback> activeCallbacks = new ArrayList<IabManagerCallback>();
	// Info about currently loaded products from Google Play
	private Map<String,SkuDetails> productsLoaded = new HashMap<String,SkuDetails>();
	
	// Info about any purchases already made by this user
	private Map<String,Purchase> purchases = new HashMap<String,Purchase>();
	
	private Inventory inventory = null;
	
	// Keep track of the number of activities using the helper.  Last one to come in is the last one to dispose.
	private int activityCount = 0;	
	
	// Did the initial retrieve IAP info fail and did we already retry once?
	private boolean retryAttempted = false;

	// Did we successfully retrieve inventory yet
	private volatile boolean retrievedInventory = false;

	
	private BillingManager(Application cx) {
		if (!iapPermissionGranted(cx)) {
			Log.e(TAG, "Unable to set up in app purchases.  Either you have not included the 'com.android.vending.BILLING' permission to your Android manifest, or there is no Google Play account set up and/or recent version of the Google Play Store available.");

			iapSupportStatus = IAPSupportStatus.UNSUPPORTED;
		}
		else {
			List<String> productSkus = new ArrayList<String>();
			productSkus.addAll(Arrays.asList(PRODUCT_SKUS));
			
			setProductSkus(cx, productSkus);
		}
	}

	public static BillingManager get() {
	    return sInstance;
	}
	
	public static BillingManager get(Application appContext) {
		if (sInstance == null)
			sInstance = new BillingManager(appContext);
		
	    return sInstance;
	}

	public static void init(Context cx) {
		if (sInstance == null)
			sInstance = new BillingManager((Application) cx.getApplicationContext());
		
		sInstance.autoDisposeContext = cx.getApplicationContext();
		sInstance.onCreate(cx.getApplicationContext(), null);
	}

	private static boolean iapPermissionGranted (Context cx) {
		int res = cx.checkCallingOrSelfPermission ("com.android.vending.BILLING");
		return (res == PackageManager.PERMISSION_GRANTED);				
	}
	
	public void onCreate(IabManagerCallback callback) {
		onCreate(callback.getContext(), callback);
	}
	
	private void onCreate(final Context cx, final IabManagerCallback callback) {
		if (callback != null)
			activeCallbacks.add(callback);

		// Reset the activity count if the mHelper has been destroyed.
		if (mHelper == null)
			activityCount = 0;
		
		if (activityCount == 0) {
			this.primaryActiveCallback = callback;
			
			// Note: Create with application context so no leaks
			mHelper = new IabHelper(cx.getApplicationContext()); 
			mHelper.enableDebugLogging(DEBUG);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				
				@Override
				public void onIabSetupFinished(IabResult iabResult) {
					// Skip if onDestroy has already disposed the helper.
					if (mHelper != null) {
						if (!iabResult.isSuccess()) {
							Log.w(TAG, "Problem setting up In-app Billing: " + iabResult);
							
							iapSupportStatus = IAPSupportStatus.UNSUPPORTED;
							
							if (callback != null)
								callback.callSetupComplete(BillingManager.this);
							checkAutoDispose(cx);
							primaryActiveCallback = null;
						} else {
							iapSupportStatus = IAPSupportStatus.SUPPORTED;
							
							// We have SKUs to retrieve data for?
							if (getProductSkus() != null)
								retrieveIAPInfo((Application) cx.getApplicationContext(), callback);
							else if (callback != null) {
								if (primaryActiveCallback == callback)
									primaryActiveCallback = null;
								
								callback.callSetupComplete(BillingManager.this);
							}
						}
					}
				}
			});
		}
		else if (callback != null) {
			if (primaryActiveCallback != null)
				primaryActiveCallback.addAuxilliaryCallback(callback);
			else
				callback.callSetupComplete(this);
		}
		
		activityCount++;
	}

	private void checkAutoDispose(Context cx) {
		if (autoDisposeContext != null && autoDisposeContext == cx)
			onDestroy(this.autoDisposeContext);
		autoDisposeContext = null;
	}
	
	private void checkAutoDispose() {
		if (autoDisposeContext != null)
			onDestroy(this.autoDisposeContext);
		autoDisposeContext = null;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return (mHelper == null ? false : mHelper.handleActivityResult(requestCode, resultCode, data));
	}
	
	public void onDestroy(final Context cx) {
		IabManagerCallback callbackToRemove = null;
		for (IabManagerCallback callback : activeCallbacks) {
			if (callback.getContext() == cx) {
				callbackToRemove = callback;
				callback.clearContext();
				break;
			}
		}
		if (callbackToRemove != null)
			activeCallbacks.remove(callbackToRemove);
		
		// Delay this so that we don't have to worry about getting the feature set multiple times for apps with multiple activities
		sHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (activityCount > 0) {
					activityCount--;
					
					if (activityCount == 0) {
						if (mHelper != null)
							mHelper.dispose();
						
						mHelper = null;
					}
				}
			}
		}, DELAY_DISPOSE);
	}
	
	
	private void retrieveIAPInfo(final Application cx, final IabManagerCallback callback) {
		// Make sure we're supposed to notify on IAP; otherwise, just return
		if (getIapSupportStatus() != IAPSupportStatus.SUPPORTED) {
			checkAutoDispose(cx);
			
			if (primaryActiveCallback == callback)
				primaryActiveCallback = null;
		}
		else {
			List<String> skus = getProductSkus();
			
			List<String> skuList = new ArrayList<String>(skus.size());
			for (int i=0; i<skus.size(); i++) {
				String sku = skus.get(i);
				
				if (!productsLoaded.containsKey(sku))
					skuList.add(sku);
			}
			
			synchronized(mHelper) {
				// Make sure there isn't a refresh already in progress?  And make sure we aren't in the middle of starting a purchase flow
				if (!mHelper.isRefreshingInventory() && !mHelper.isLaunchingPurchaseFlow()) {
					mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
							if (mHelper != null) {	
							synchronized(mHelper) {
								mHelper.flagEndAsync();
							}
								
							if (result.isFailure()) {
								onRequestFailed(cx, result.getMessage(), callback);
							} else {
								onReceivedInventory(inventory, callback);
							}
							}
						}
					});
				}
				else {
					Log.w(TAG, "Refresh inventory request aborted due to one already in progress.");
					checkAutoDispose(cx);
				}
				
			}
		}
		
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
	
	private void onReceivedInventory(Inventory inventory, IabManagerCallback callback) {
		
		// Store list of loaded products and creates initial purchase dictionary
		for (SkuDetails sku : inventory.getAllSkus())
			productsLoaded.put(sku.getSku(), sku);
		
		this.inventory = inventory;
		
		for (Purchase purchase : inventory.getAllPurchases())
			purchases.put(purchase.mSku, purchase);
		
		// If we were told to auto dispose, we have now instantiated the helper and we can dispose.
		checkAutoDispose();
		
		retrievedInventory = true;
		
		if (callback != null) {
			if (primaryActiveCallback == callback)
				primaryActiveCallback = null;
			callback.callSetupComplete(BillingManager.this);
		}
	}
	
	private void onRequestFailed(final Application cx, String message, IabManagerCallback callback) {
		Log.w(TAG, "Failed to load list of products from Google -- error: "  + message);
		
		// Retry once.
		if (getProductSkus() != null && !retryAttempted) {
			retrieveIAPInfo(cx, callback);
			retryAttempted = true;
		}
		else  {
			if (callback != null) {
				if (primaryActiveCallback == callback)
					primaryActiveCallback = null;
				
				callback.callSetupComplete(BillingManager.this);
			}
			checkAutoDispose(cx);
		}
	}

	// Launch the UI flow for purchasing a product.
	public void purchaseItem (final Activity cx, String sku, String skuName, IabPurchaseCallback callback) {
		if (getIapSupportStatus() != IAPSupportStatus.SUPPORTED) {
			Log.w(TAG, "Unable to setup in-app billing. Purchase attempt aborted.");
			
			callback.onIabPurchase(false, null, null);
		} else {
			if (mHelper != null)
				mHelper.flagEndAsync();
			
			String nonce = generateNonce();
			
			JSONObject developerPayload = new JSONObject();
			try {
				developerPayload.put("nonce", nonce);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Use a nonce to confirm that Google's server is not returning a spoofed response
			mHelper.launchPurchaseFlow(cx, sku, REQUEST_CODE_IAP, 
					new IabPurchaseFinishedListener(nonce, callback), developerPayload.toString());
		}	
	}
	
	// Create a nonce (number to be used once) to prevent request spoofing.
	private static String generateNonce() {
		//random Nonce
		byte[] nonce = new byte[48];
		Random rand;
		try {
			rand = SecureRandom.getInstance("SHA1PRNG");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return "";
		}
		rand.nextBytes(nonce);
		
		return Base64.encodeWebSafe(nonce, true);
	}
	
	private class IabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
		private String nonce;
		private IabPurchaseCallback receiptCallback;
		
		protected IabPurchaseFinishedListener(String nonce, IabPurchaseCallback receiptCallback) {
			this.nonce = nonce;
			this.receiptCallback = receiptCallback;
		}
		
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Only care about purchases if we're still running and have a valid helper
			if (mHelper != null) { 
				if (result.isFailure()) {
					onTransactionFailed(result, receiptCallback);
				}  else {
					// A nonce was generated in the purchase process, and it's 
					// encapsulated in the developer payload (a String)
					
					// Extract the nonce from the payload and verify that it 
					// matches the one we sent.
					
					String purchasedItemNonce = null;
					try {
						purchasedItemNonce = new JSONObject(purchase.getDeveloperPayload()).optString("nonce");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				
					if (!nonce.equals(purchasedItemNonce)) {
						onTransactionFailed(new IabResult(-1003, null), receiptCallback);
					} else {
						onTransactionComplete(purchase, receiptCallback);
					}
				}
			}	
		}
	}
	
	private void onTransactionComplete(Purchase purchase, IabPurchaseCallback receiptCallback) {
		JSONObject purchaseReceipt = generatePurchaseReceipt(purchase);	

		if (receiptCallback == null && purchaseReceipt != null) {
			Log.i(TAG, "Google approved IAP for " + purchase.mSku + " with receipt.");
		}
		else if (purchaseReceipt != null) {
			receiptCallback.onIabPurchase(true, purchaseReceipt.toString(), purchase);
		} else
			receiptCallback.onIabPurchase(false, null, purchase);
		
	}

	// Build a JSON response that can eventually be passed to the server for processing.
	private JSONObject generatePurchaseReceipt(Purchase purchase) {
		JSONObject receipt = new JSONObject();
		
		// Normally this should be a server verifiable subset of the response
		try {
			receipt.put("data", purchase.getOriginalJson());
		receipt.put("orderId", purchase.getOrderId());
		receipt.put("signature", purchase.getSignature());
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

		return receipt;
	}

	
	private void onTransactionFailed(IabResult result, IabPurchaseCallback receiptCallback) {
		// If it was a user cancel (billing response 1) ignore
		if ((result.getResponse() != 1))
			Log.w(TAG, "Purchase transaction failed: " + result.getMessage());
		receiptCallback.onIabPurchase(false, null, null);
	}

	
	// Set whichever SKUs we need to retrieve information for.  A refresh of in app billing will be triggered as soon as the list of SKUs is changed.
	public void setProductSkus (Application cx, List<String> iapItems) {
		if (DEBUG) Log.d(TAG, "setProductsSKUs from thread:" + Thread.currentThread().getId());
		synchronized (this) {
			productsToLoad = iapItems;
		}
		if (DEBUG) Log.d(TAG, "done setProductsSKUs from thread:" + Thread.currentThread().getId());
		retrieveIAPInfo(cx, null);
	}
	
	
	public synchronized List<String> getProductSkus() {
		return productsToLoad;
	}
	
	public boolean hasLoadedInventory() {
		return (inventory != null);
	}
	
	// Get a particular SKU's details.  Only works if hasLoadedInventory() == true, but should work in all cases due to every SKU
	// call being batched together
	public SkuDetails getItem(String sku) {
		return (productsLoaded == null ? null : productsLoaded.get(sku));
	}
	
	public boolean isItemPurchased(String sku) {
		return inventory == null ? false : inventory.hasPurchase(sku);
	}
	
	
	public boolean isInventoryRetrieved() {
		return retrievedInventory;
	}
	
	public IAPSupportStatus getIapSupportStatus() {
		return iapSupportStatus;
	}
	
	public abstract static class IabManagerCallback {
		private Context cx;
		
		private List<IabManagerCallback> auxilliaryCallbacks;
		
		public IabManagerCallback (Context cx) {
			this.cx = cx;
			
			this.auxilliaryCallbacks = new ArrayList<IabManagerCallback>();
		}
		
		protected void callSetupComplete(BillingManager billingManager) {
			if (cx != null)
				onSetupComplete(billingManager.getIapSupportStatus(), billingManager.retrievedInventory);
			
			for (IabManagerCallback callback : auxilliaryCallbacks)
				callback.callSetupComplete(billingManager);
		}
		
		protected abstract void onSetupComplete(IAPSupportStatus iapSupportStatus, boolean retrievedInventory);
		
		public Context getContext() {
			return cx;
		}

		public void clearContext() {
			cx = null;
		}

		public void addAuxilliaryCallback(IabManagerCallback callback) {
			auxilliaryCallbacks.add(callback);
		}
	}
	
	public interface IabPurchaseCallback {
		public void onIabPurchase (boolean approved, String receipt, Purchase purchase);
	}
	
	public void consumePurchase(Purchase purchase) {
		try {
			mHelper.consume(purchase);
		} catch (IabException e) {
			e.printStackTrace();
		}
	}
	
	
	public enum IAPSupportStatus {
		UNKNOWN,
		SUPPORTED,
		UNSUPPORTED
	};
}
