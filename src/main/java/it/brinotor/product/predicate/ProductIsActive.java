/*
 * Matches a product that is bought, not expired and whose chart flag equals the one given at
 * construction, so passing false selects the active products that are not charts.
 */
package it.brinotor.product.predicate;

import com.google.common.base.Predicate;

import it.brinotor.navinapp.InAppBillingProduct;

/**
 * A bought product that has not expired, and is a chart or not as asked.
 */
public class ProductIsActive implements Predicate<InAppBillingProduct> {
	private final boolean mIsChart;

	public ProductIsActive(boolean isChart) {
		mIsChart = isChart;
	}

	@Override
	public boolean apply(InAppBillingProduct product) {
		return product.ismBought() && !product.ismExpired() && product.isChart() == mIsChart;
	}
}
