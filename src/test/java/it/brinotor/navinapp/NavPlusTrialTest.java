/*
 * Starts a chart's trial from its page in the shop and checks that three pieces of state agree:
 * the trial counter, the region filter and the product list. The app must be started and the shop
 * opened through ShopSteps before the product can be tapped. The trial counter and the region
 * filter change at once, but the purchased state comes back from another thread and is polled with
 * until. A trial check run 25 hours on must undo all three.
 */
package it.brinotor.navinapp;

import static it.brinotor.navinapp.ShopSteps.later;
import static it.brinotor.navinapp.ShopSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

import galberio.navnetwork.NavRegionsFilter;
import galberio.navnetwork.NavRegionsFilter.RegionFilterSet;
import it.brinotor.AppHost;
import it.brinotor.BrinotorApplication;
import it.brinotor.backup.BackedupCounter;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.resources.R;

/**
 * Shop trials: the Nav+ trial started from a chart's page in the shop opens that chart's region
 * while it runs; a day later the app's trial check ends it and the region closes again.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class NavPlusTrialTest {

	/**
	 * Counter type whose trial state is read through BackedupCountersManager for this feature.
	 */
	private static final int NAV_PLUS = BackedupCounter.BACKUP_COUNTER_TYPE.BRINOTOR_PLUS;
	private static final String MED_CHART = "it.brinotor.singleappeuhd.med.chart";
	private static final String MED_REGION = "EUMED_001";

	@Test
	public void trialOpensTheChartForADayOnly() throws Exception {
		ProductListActivity shop = ShopSteps.openShop(ShopSteps.startMap());
		InAppProductsManager products = InAppProductsManager.getInstance();
		NavRegionsFilter regions = BrinotorApplication.getNavRegionsFilter();
		BackedupCountersManager counters = BackedupCountersManager.getInstance();
		// Preconditions. If the chart were already owned or its region already set, the later
		// assertions would prove nothing about the trial.
		assertFalse(products.isProductPurchased(MED_CHART));
		assertFalse(regions.isSet(RegionFilterSet.kRegionBasic, MED_REGION));

		ShopSteps.tapProduct(shop.getListView(), "Mediterranean Sea");
		ProductDetailsActivity details = AppHost.follow(ProductDetailsActivity.class);
		// The details screen drops taps that come within a second of the previous one, so the
		// clock is moved on before Try.
		later();
		details.findViewById(R.id.tryProductButton).performClick();
		// Runs pending main-looper work so the confirmation dialog exists before getLatestDialog
		// reads it.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(details.isFinishing());
		assertEquals(11010, shadowOf(details).getResultCode());
		assertEquals(MED_REGION, shadowOf(details).getResultIntent().getStringExtra("PRODUCT_STORE_ID"));
		// The counter is set when the dialog is confirmed, while the purchased state is updated
		// later on another thread.
		assertTrue(counters.isTrialActiveForFeature(NAV_PLUS));
		until(() -> products.isProductPurchased(MED_CHART));
		assertTrue(products.isProductPurchased(MED_CHART));
		assertTrue(regions.isSet(RegionFilterSet.kRegionBasic, MED_REGION));
		assertTrue(regions.isSet(RegionFilterSet.kRegionPremium, MED_REGION));

		// the app's trial check, a day later
		counters.checkTrialRemainingDays(System.currentTimeMillis() + 25 * 3600 * 1000L);
		// The check above is given now plus 25 × 3600 × 1000 ms (90,000,000 ms, one hour past a
		// day). The trial then still counts as started but is no longer active.
		assertTrue(counters.isTrialStartedForFeature(NAV_PLUS));
		assertFalse(counters.isTrialActiveForFeature(NAV_PLUS));
		// Both region sets are cleared during the check itself, while the product list only
		// catches up later, hence the until below.
		assertFalse(regions.isSet(RegionFilterSet.kRegionBasic, MED_REGION));
		assertFalse(regions.isSet(RegionFilterSet.kRegionPremium, MED_REGION));
		until(() -> !products.isProductPurchased(MED_CHART));
		assertFalse(products.isProductPurchased(MED_CHART));
	}
}
