/*
 * Thin wrapper over the application's BillingManager. setProductsSKUs passes the store IDs,
 * requestBillingInformationFromPlay starts the billing setup and reports the support status and
 * whether the inventory loaded, purchase starts a buy flow for one sku, and consumePurchase
 * releases a bought item. Both results carry the caller's request id back unchanged, so answers
 * can be matched to requests.
 */
package it.brinotor.navinapp;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import it.brinotor.v3inappbilling.BillingManager;
import it.brinotor.v3inappbilling.Purchase;

import java.util.List;

/**
 * The products' side of Google Play billing: hands the store IDs to BillingManager, reports when
 * its setup and inventory are done, buys one sku and consumes purchases.
 */
public class GooglePlayProductsManager {

	private static String TAG = GooglePlayProductsManager.class.getSimpleName();

	public interface OnSetupComplete {
		public void onSetupComplete(int req_id, BillingManager mBilling, BillingManager.IAPSupportStatus supported, boolean inventoryLoaded);
	}

	public interface OnPurchase {
		public void onGPurchase(int reqID, String sku, boolean success, String purchaseReceipt, Purchase purchase);
	}

	private Application mApplication;
	private BillingManager mBilling;
	/**
	 * Read when a purchase answer arrives, not when the purchase starts, so whichever listener is
	 * set at that moment gets it; with none set, the answer is only logged.
	 */
	private OnPurchase mOnPurchaseListener = null;

	public GooglePlayProductsManager(Application application) {
		mApplication = application;
		mBilling = BillingManager.get(application);
	}

	public void setOnPurchaseListener(OnPurchase listener) {
		mOnPurchaseListener = listener;
	}

	public void setProductsSKUs(List<String> SKUs) {
		mBilling.setProductSkus(mApplication, SKUs);
	}

	public void requestBillingInformationFromPlay(final int req_id, final OnSetupComplete listener) {
		mBilling.onCreate(new BillingManager.IabManagerCallback(mApplication) {
			@Override
			protected void onSetupComplete(BillingManager.IAPSupportStatus iapSupportStatus, boolean retrievedInventory) {
				// A null listener is allowed; the setup then runs and its result is dropped.
				if (listener != null)
					listener.onSetupComplete(req_id, mBilling, iapSupportStatus, retrievedInventory);
			}
		});
	}

	public void purchase(Activity activity, final int reqID, final String sku) {
		mBilling.purchaseItem(activity, sku, sku, new BillingManager.IabPurchaseCallback() {
			@Override
			public void onIabPurchase(boolean approved, String receipt, Purchase purchase) {
				Log.i(TAG, "Purchase of " + sku + " approved: " + approved);
				if (mOnPurchaseListener != null)
					mOnPurchaseListener.onGPurchase(reqID, sku, approved, receipt, purchase);
			}
		});
	}

	public void consumePurchase(Purchase p) {
		mBilling.consumePurchase(p);
	}
}
