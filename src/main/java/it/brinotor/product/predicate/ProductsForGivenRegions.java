/*
 * Matches a product that is for at least one of the region codes in the vector given at
 * construction, which is kept by reference.
 */
package it.brinotor.product.predicate;

import com.google.common.base.Predicate;

import it.brinotor.navinapp.InAppBillingProduct;

import java.util.Vector;

/**
 * A product for one of the given region codes.
 */
public class ProductsForGivenRegions implements Predicate<InAppBillingProduct> {
	private final Vector<String> mRegionCodes;

	public ProductsForGivenRegions(Vector<String> regionCodes) {
		mRegionCodes = regionCodes;
	}

	@Override
	public boolean apply(InAppBillingProduct product) {
		// Stops at the first matching code, so an empty vector matches no product.
		for (String regionCode : mRegionCodes) {
			if (product.isForRegion(regionCode))
				return true;
		}
		return false;
	}
}
