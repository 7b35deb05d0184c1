/*
 * Implemented by whatever waits on a native purchase registration: one method per outcome, each
 * given the store ID.
 */
package it.brinotor.navinapp;

/**
 * Answers of the native purchase registration: the store ID registered (null on failure) or
 * deleted.
 */
public interface NavInAppProductPurchased {
	public void onNPurchase(String productStoreId);

	public void onNPurchaseDeleted(String productStoreId);
}
