/*
 * Collects the purchases and product details from one inventory query, each map keyed by sku, so a
 * second entry with the same sku replaces the first.
 */
package it.brinotor.v3inappbilling;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: the listed products and the purchases owned, keyed by sku.
 */
public class Inventory {
	private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/**
	 * Package-private, so only the billing package builds and fills an inventory.
	 */
	Inventory() {
	}

	/**
	 * Returns a new list on each call, in no fixed order; changing the list doesn't change the
	 * inventory.
	 */
	public List<SkuDetails> getAllSkus() {
		return new ArrayList<SkuDetails>(mSkuMap.values());
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.mSku, p);
	}
}
