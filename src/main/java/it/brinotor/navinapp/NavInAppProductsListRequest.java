/*
 * Single-method callback, usable as an anonymous class; the map is keyed by list type strings.
 */
package it.brinotor.navinapp;

import java.util.HashMap;
import java.util.Vector;

/**
 * Answer to InAppProductsManager.GetProducts: the products by list type ("CHART", "UPGRADE",
 * "APP"), or null when the request failed.
 */
public interface NavInAppProductsListRequest {
	public void onProductsListReady(HashMap<String, Vector<InAppBillingProduct>> productsMap);
}
