/*
 * Reads a product listing from JSON once, at construction; the getters return the stored product
 * id and price text.
 */
package it.brinotor.v3inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the billing service lists it, read from the service's JSON.
 */
public class SkuDetails {
	private String mSku;
	private String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		// A missing key gives an empty string rather than an exception.
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
