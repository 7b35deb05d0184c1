/*
 * Single-method callback; a receiver has to check the path and the other arguments for null before
 * using them.
 */
package it.brinotor.navinapp;

/**
 * Answer to InAppProductsManager.GetProductResource(s): the local path of a downloaded product
 * resource, or all null when the request failed.
 */
public interface NavInAppProductsResourcesRequest {
	public void onProductResourcesAvailable(String storeID, InAppBillingProduct product, String path);
}
