/*
 * Matches products with one id that are bought, unexpired and have strictly more remaining
 * duration than the limit.
 */
package it.brinotor.product.predicate;

import com.google.common.base.Predicate;

import it.brinotor.navinapp.InAppBillingProduct;

/**
 * A bought, unexpired product with the given Brinotor product id that has more than dayLimit days
 * left.
 */
public class ProductIsActiveAndNotExpiringWithinDayLimit implements Predicate<InAppBillingProduct> {
	private final int mProductId;
	private final int mDayLimit;

	public ProductIsActiveAndNotExpiringWithinDayLimit(int productId, int dayLimit) {
		mProductId = productId;
		mDayLimit = dayLimit;
	}

	@Override
	public boolean apply(InAppBillingProduct product) {
		// The comparison is strict: with dayLimit 7, a product with 7 remaining fails and one with
		// 8 passes. The id test comes first, so other products stop there.
		return product.getmBrinotor_Product_Id() == mProductId && product.ismBought() && !product.ismExpired()
				&& product.getmRemaining_Duration() > mDayLimit;
	}
}
