/*
 * Drives in-app billing through InAppBillingService calls. startSetup must succeed before
 * inventory queries and consumption, or they fail with IABHELPER_BAD_RESPONSE. Inventory queries
 * run on a new thread and post their result to the main thread, while purchases go out through an
 * activity and come back via handleActivityResult, matched by request code. mAsyncInProgress and
 * mAsyncOperation record the operation in flight for isRefreshingInventory and
 * isLaunchingPurchaseFlow, and dispose stops pending callbacks from reaching listeners.
 */
package it.brinotor.v3inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API 3, item type "inapp"): checks support, queries
 * the inventory off the main thread, starts a purchase flow and consumes purchases. Listeners are
 * called on the main thread.
 */
public class IabHelper {
	private static final String TAG = IabHelper.class.getSimpleName();

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String OPERATION_REFRESH_INVENTORY = "refresh inventory";
	private static final String OPERATION_LAUNCH_PURCHASE_FLOW = "launchPurchaseFlow";

	/**
	 * Negative codes mark failures the helper finds itself; the service's own codes are passed
	 * through unchanged, with 0 as success.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private Context mContext;
	/**
	 * Main-thread handler through which every listener call from a posted or background task is
	 * made.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private boolean mSetupDone = false;
	/**
	 * Set by dispose; posted setup and inventory callbacks check it and return without calling
	 * their listener.
	 */
	private boolean mDisposed = false;
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";

	// The purchase flow waiting for its activity result
	private int mRequestCode;
	/**
	 * Non-null only between a launched purchase flow and its handled result; handleActivityResult
	 * ignores results while it is null.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx) {
		// The application context is kept, so the helper doesn't hold on to the activity that
		// created it.
		mContext = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Connects to the billing service and checks that it supports in-app items; the listener is
	 * called once the service has answered.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The support check runs in a posted task, so the listener is never called from within
		// startSetup itself; a nonzero response leaves mSetupDone false.
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mDisposed)
					return;
				int response = InAppBillingService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				if (response != 0) {
					listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
					return;
				}
				logDebug("In-app billing version 3 supported for " + mContext.getPackageName());
				mSetupDone = true;
				listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
			}
		});
	}

	public void dispose() {
		logDebug("Disposing.");
		// After dispose, setup counts as not done and pending purchase results are no longer
		// claimed by handleActivityResult.
		mSetupDone = false;
		mDisposed = true;
		mPurchaseListener = null;
	}

	public boolean isRefreshingInventory() {
		return mAsyncInProgress && OPERATION_REFRESH_INVENTORY.equals(mAsyncOperation);
	}

	public boolean isLaunchingPurchaseFlow() {
		return mAsyncInProgress && OPERATION_LAUNCH_PURCHASE_FLOW.equals(mAsyncOperation);
	}

	/**
	 * Public because queryInventoryAsync leaves its flag set; the caller has to end it.
	 */
	public void flagEndAsync() {
		logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncOperation = "";
		mAsyncInProgress = false;
	}

	private void flagStartAsync(String operation) {
		mAsyncOperation = operation;
		mAsyncInProgress = true;
		logDebug("Starting async operation: " + operation);
	}

	/**
	 * Queries the owned purchases and, if asked, the details of moreSkus and of every owned sku.
	 * The operation stays flagged in progress until the caller calls flagEndAsync.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		// The flag is set on the caller's thread before the worker starts, so
		// isRefreshingInventory is true at once.
		flagStartAsync(OPERATION_REFRESH_INVENTORY);
		new Thread(new Runnable() {
			@Override
			public void run() {
				IabResult result = new IabResult(0, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					// An IabException, including the not-set-up case, becomes the result with a
					// null inventory; other exceptions aren't caught here.
					inv = queryInventory(querySkuDetails, moreSkus);
				} catch (IabException ex) {
					result = ex.getResult();
				}
				final IabResult resultToSend = result;
				final Inventory invToSend = inv;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// Dropped after dispose, so no listener runs for a discarded helper.
						if (!mDisposed)
							listener.onQueryInventoryFinished(resultToSend, invToSend);
					}
				});
			}
		}).start();
	}

	private Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		checkSetupDone("queryInventory");
		Inventory inv = new Inventory();
		String packageName = mContext.getPackageName();

		// Purchases and signatures come back as two lists matched by index.
		Bundle ownedItems = InAppBillingService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
		int response = ownedItems.getInt(InAppBillingService.RESPONSE_CODE);
		if (response != 0)
			throw new IabException(response, "Error refreshing inventory (querying owned items).");
		ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST);
		ArrayList<String> signatureList = ownedItems.getStringArrayList(InAppBillingService.INAPP_DATA_SIGNATURE_LIST);
		for (int i = 0; i < purchaseDataList.size(); i++) {
			String purchaseData = purchaseDataList.get(i);
			String signature = signatureList.get(i);
			// A purchase whose signature check fails is logged and left out, while a JSON error in
			// a verified purchase aborts the whole query.
			if (!Security.verifyPurchase(purchaseData, signature)) {
				Log.w(TAG, "Purchase signature verification FAILED, not adding item: " + purchaseData);
				continue;
			}
			try {
				inv.addPurchase(new Purchase(purchaseData, signature));
			} catch (JSONException e) {
				throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing purchase data: " + purchaseData);
			}
		}

		if (querySkuDetails) {
			ArrayList<String> skuList = new ArrayList<String>();
			// Owned skus come first, then each extra sku not yet listed: owned [a] with moreSkus
			// [a, b] queries [a, b].
			for (Purchase p : inv.getAllPurchases())
				skuList.add(p.mSku);
			if (moreSkus != null) {
				for (String sku : moreSkus) {
					if (!skuList.contains(sku))
						skuList.add(sku);
				}
			}
			Bundle querySkus = new Bundle();
			querySkus.putStringArrayList(InAppBillingService.ITEM_ID_LIST, skuList);
			Bundle skuDetails = InAppBillingService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, querySkus);
			response = skuDetails.getInt(InAppBillingService.RESPONSE_CODE);
			if (response != 0)
				throw new IabException(response, "Error refreshing inventory (querying prices of items).");
			// Any details entry that fails to parse aborts the query with IABHELPER_BAD_RESPONSE.
			for (String json : skuDetails.getStringArrayList(InAppBillingService.DETAILS_LIST)) {
				try {
					inv.addSkuDetails(new SkuDetails(json));
				} catch (JSONException e) {
					throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing sku details: " + json);
				}
			}
		}
		return inv;
	}

	/**
	 * Asks the billing service for the purchase flow of sku and starts it; its outcome comes back
	 * through handleActivityResult with requestCode. A refusal is reported to the listener at once.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Unlike the inventory query, this flag is ended by the helper itself: on a refusal, on a
		// send failure or in handleActivityResult.
		flagStartAsync(OPERATION_LAUNCH_PURCHASE_FLOW);
		logDebug("Constructing buy intent for " + sku);
		Bundle buyIntentBundle = InAppBillingService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
		int response = buyIntentBundle.getInt(InAppBillingService.RESPONSE_CODE);
		if (response != 0) {
			Log.w(TAG, "Unable to buy item, Error response: " + response);
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
			return;
		}
		PendingIntent pendingIntent = buyIntentBundle.getParcelable(InAppBillingService.BUY_INTENT);
		// The request code and listener are stored before the purchase screen starts, so a result
		// that arrives later can be matched.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		try {
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "SendIntentException while launching purchase flow for sku " + sku, e);
			flagEndAsync();
			// Cleared so that a later result with the same request code isn't claimed.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/**
	 * Takes the result of a pending purchase flow started with requestCode; any other result is
	 * left to the caller (false).
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Both must match: a result for another request code, or one arriving after dispose or
		// after a result already handled, is left to the caller.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener and the flag are cleared before any callback, so the listener can start a
		// new purchase flow.
		mPurchaseListener = null;
		flagEndAsync();

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		Object code = data.getExtras() == null ? null : data.getExtras().get(InAppBillingService.RESPONSE_CODE);
		// The response code can arrive as any Number type; a missing one counts as 0.
		int responseCode = code instanceof Number ? ((Number) code).intValue() : 0;
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// Outcomes: OK with code 0 parses and verifies the purchase; OK with another code passes
		// that code on; cancel gives IABHELPER_USER_CANCELLED; any other result code gives
		// IABHELPER_UNKNOWN_PURCHASE_RESPONSE.
		if (resultCode == Activity.RESULT_OK && responseCode == 0) {
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			Purchase purchase;
			try {
				purchase = new Purchase(purchaseData, dataSignature);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			if (!Security.verifyPurchase(purchaseData, dataSignature)) {
				// When verification fails, the parsed purchase is still passed along with the
				// failure result.
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Signature verification failed for sku " + purchase.mSku), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * Runs synchronously on the caller's thread. It throws IabException when setup isn't done,
	 * when the token is null or empty (IABHELPER_MISSING_TOKEN), or when the service answers
	 * nonzero.
	 */
	public void consume(Purchase itemInfo) throws IabException {
		checkSetupDone("consume");
		String token = itemInfo.mToken;
		if (token == null || token.equals(""))
			throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + itemInfo.mSku);
		logDebug("Consuming sku: " + itemInfo.mSku + ", token: " + token);
		int response = InAppBillingService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
		if (response != 0)
			throw new IabException(response, "Error consuming sku " + itemInfo.mSku);
		logDebug("Successfully consumed sku: " + itemInfo.mSku);
	}

	/**
	 * Reports missing setup with IABHELPER_BAD_RESPONSE, so queryInventoryAsync delivers it as an
	 * ordinary failed result.
	 */
	private void checkSetupDone(String operation) throws IabException {
		if (!mSetupDone)
			throw new IabException(IABHELPER_BAD_RESPONSE, "IAB helper is not set up. Can't perform operation: " + operation);
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
