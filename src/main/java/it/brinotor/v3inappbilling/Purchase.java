/*
 * Parses one purchase report. The constructor reads the JSON text once into fields and keeps the
 * text and the signature exactly as given; the getters only return what it stored.
 */
package it.brinotor.v3inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON, read once, and the signature sent with
 * it. Purchase state 0 is purchased.
 */
public class Purchase {
	String mSku;
	String mOrderId;
	int mPurchaseState;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mOriginalJson = jsonPurchaseInfo;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// The opt readers never throw on a missing key: absent strings become empty, and an absent
		// purchaseState becomes 0, the purchased value. Only text that is not a JSON object
		// throws.
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
