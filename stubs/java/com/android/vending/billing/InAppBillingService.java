/*
 * Stand-in for the Google Play Store's in-app billing service (the IInAppBillingService of billing
 * API 3), which this machine does not have. It answers in-process and UNPAID: it lists no product,
 * gives no purchase flow (no BUY_INTENT) and holds no purchase. Only a test may list a product or
 * record a purchase, with its own calls to listProductForTest and recordPurchaseForTest.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static methods stand in for the bound service's remote calls, which can throw RemoteException.
 */
public final class InAppBillingService {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
	public static final String DETAILS_LIST = "DETAILS_LIST";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	private static final String ITEM_TYPE_INAPP = "inapp";

	// sku -> details json of the products a test listed
	private static final Map<String, String> sListedProducts = new LinkedHashMap<String, String>();
	// purchase token -> purchase json of the purchases a test recorded
	private static final Map<String, String> sPurchases = new LinkedHashMap<String, String>();

	private InAppBillingService() {
	}

	public static int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" at API 3 is supported, where the Play service also answers "subs" on
		// devices that support subscriptions.
		return apiVersion == 3 && ITEM_TYPE_INAPP.equals(type) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
	}

	public static synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		ArrayList<String> skus = skusBundle.getStringArrayList(ITEM_ID_LIST);
		if (skus != null) {
			for (String sku : skus) {
				// Listed skus are returned for any app and any type, where the Play service gives
				// only the calling app's products.
				if (sListedProducts.containsKey(sku))
					details.add(sListedProducts.get(sku));
			}
		}
		Bundle result = response(BILLING_RESPONSE_RESULT_OK);
		result.putStringArrayList(DETAILS_LIST, details);
		return result;
	}

	/**
	 * No purchase flow exists here, so no BUY_INTENT is ever given: an owned sku is answered
	 * ITEM_ALREADY_OWNED, any other ITEM_UNAVAILABLE.
	 */
	public static synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		return response(findPurchaseToken(packageName, sku) != null ? BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED : BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
	}

	public static synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String json : sPurchases.values()) {
			if (packageName.equals(field(json, "packageName"))) {
				data.add(json);
				// Every signature is empty, while the Play service signs each purchase data string
				// with the app's key.
				signatures.add("");
			}
		}
		// No INAPP_PURCHASE_ITEM_LIST or continuation token is returned, unlike the Play service;
		// type and continuationToken are ignored.
		Bundle result = response(BILLING_RESPONSE_RESULT_OK);
		result.putStringArrayList(INAPP_PURCHASE_DATA_LIST, data);
		result.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
		return result;
	}

	public static synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		String json = sPurchases.get(purchaseToken);
		if (json == null || !packageName.equals(field(json, "packageName")))
			return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
		sPurchases.remove(purchaseToken);
		return BILLING_RESPONSE_RESULT_OK;
	}

	/** Test only: lists a product in the store, with its price text. */
	public static synchronized void listProductForTest(String sku, String price) {
		try {
			sListedProducts.put(sku, new JSONObject().put("productId", sku).put("type", ITEM_TYPE_INAPP).put("price", price).toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Test only: records that the app packageName owns sku; returns the purchase token. */
	public static synchronized String recordPurchaseForTest(String packageName, String sku) {
		String token = packageName + "." + sku + "." + sPurchases.size();
		try {
			sPurchases.put(token, new JSONObject().put("orderId", "test." + token).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", "").put("purchaseToken", token).toString());
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return token;
	}

	/** Test only: forgets every listing and purchase. */
	public static synchronized void resetForTest() {
		sListedProducts.clear();
		sPurchases.clear();
	}

	private static String findPurchaseToken(String packageName, String sku) {
		for (Map.Entry<String, String> purchase : sPurchases.entrySet()) {
			if (packageName.equals(field(purchase.getValue(), "packageName")) && sku.equals(field(purchase.getValue(), "productId")))
				return purchase.getKey();
		}
		return null;
	}

	private static String field(String json, String name) {
		try {
			return new JSONObject(json).optString(name);
		} catch (JSONException e) {
			return null;
		}
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt(RESPONSE_CODE, code);
		return bundle;
	}
}
