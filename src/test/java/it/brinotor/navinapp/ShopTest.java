/*
 * Opens the shop from the map's menu and walks it as a user would. It checks the sections' texts,
 * then See all, a chart's details page and the layout of its buy and Try controls, a purchase that
 * is not completed, and closing pages by button and by Back. It ends by restoring purchases after
 * logging in. texts flattens visible labels in tree order for list comparisons. title reads alert
 * titles without failing while none is shown.
 */
package it.brinotor.navinapp;

import static it.brinotor.navinapp.ShopSteps.later;
import static it.brinotor.navinapp.ShopSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.brinotor.AppHost;
import it.brinotor.Steps;
import it.brinotor.resources.R;

/**
 * The shop from the map's menu, filled from the shop server's product list: charts and
 * upgrades, see all, a chart's details, buying it (the store stand-in answers unpaid) and
 * restoring purchases after logging in (nothing to restore).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class ShopTest {

	/**
	 * Same identifier that listProductForTest prices below; only this chart is given a price.
	 */
	private static final String MED_CHART = "it.brinotor.singleappeuhd.med.chart";

	@Test
	public void shopListsTheServersProductsAndNothingGetsBought() throws Exception {
		// Registered before the app starts, so the store's answer during startMap already carries
		// the price. That is why "9,99 €" follows the Mediterranean chart alone in the expected
		// texts.
		InAppBillingService.listProductForTest(MED_CHART, "9,99 €");
		Activity map = ShopSteps.startMap();
		ProductListActivity shop = ShopSteps.openShop(map);
		// Row 0 of the list is the charts section and row 1 is the upgrades section.
		ViewGroup charts = (ViewGroup) shop.getListView().getChildAt(0);
		assertEquals(Arrays.asList(shop.getString(R.string.product_list_charts), shop.getString(R.string.see_all),
				"Mediterranean Sea", "9,99 €", "North Sea", "Baltic Sea", "Atlantic Coast"), texts(charts));
		assertEquals(Arrays.asList(shop.getString(R.string.product_list_upgrades), "Advanced Map Options", "Navigation Module"),
				texts(shop.getListView().getChildAt(1)));

		later();
		((ViewGroup) charts.getChildAt(0)).getChildAt(1).performClick();
		SeeAllListActivity seeAll = AppHost.follow(SeeAllListActivity.class);
		ListView all = seeAll.getListView();
		// The See all list holds the four charts shown in the section.
		assertEquals(4, all.getAdapter().getCount());
		later();
		shadowOf(all).performItemClick(0);
		ProductDetailsActivity details = AppHost.follow(ProductDetailsActivity.class);
		assertEquals("Mediterranean Sea", ((TextView) details.findViewById(R.id.productName)).getText().toString());
		TextView buy = details.findViewById(R.id.buyProductButton);
		assertEquals(View.VISIBLE, buy.getVisibility());
		assertEquals("9,99 €", buy.getText().toString());
		View tryIt = details.findViewById(R.id.tryProductButton);
		assertEquals(View.VISIBLE, tryIt.getVisibility());
		// the price shows just above Try
		View price = details.findViewById(R.id.purchaseFrameLayout);
		// The price frame must be laid out with a positive height and must end at or above Try's
		// top edge.
		assertTrue(price.getHeight() > 0 && price.getTop() >= 0 && price.getBottom() <= tryIt.getTop());

		later();
		buy.performClick();
		// Allows a second for the billing answer. The purchase does not complete, so the page
		// stays open and nothing is owned.
		AppHost.idleFor(1000);
		assertFalse(details.isFinishing());
		assertFalse(InAppProductsManager.getInstance().isProductPurchased(MED_CHART));
		// Asks billing version 3 for owned "inapp" items with no continuation token and expects an
		// empty list.
		assertTrue(InAppBillingService.getPurchases(3, shop.getPackageName(), "inapp", null)
				.getStringArrayList(InAppBillingService.INAPP_PURCHASE_DATA_LIST).isEmpty());
		details.findViewById(R.id.titleBackButton).performClick();
		assertTrue(details.isFinishing());
		// the Back key closes a product page that has no screenshots
		later();
		shadowOf(all).performItemClick(1);
		ProductDetailsActivity north = AppHost.follow(ProductDetailsActivity.class);
		Steps.pressBack(north);
		assertTrue(north.isFinishing());

		// The account must exist on the server before the login below, or it would fail.
		AppHost.server().addAccount("sailor@example.org", "secret1", "sailor");
		// Scrolling to row 3 and idling lays out the row that holds the restore button, so
		// findViewById can reach it.
		shop.getListView().setSelection(3);
		shadowOf(Looper.getMainLooper()).idle();
		later();
		assertEquals("Restore purchases", ((TextView) shop.findViewById(R.id.restoreButton)).getText().toString());
		shop.findViewById(R.id.restoreButton).performClick();
		// In the first dialog, the second register button opens the login dialog read on the next
		// line.
		ShadowDialog.getLatestDialog().findViewById(R.id.ThreeButtonRegisterButton2).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.LoginEmailEditText)).setText("sailor@example.org");
		((EditText) login.findViewById(R.id.LoginPasswordEditText)).setText("secret1");
		login.findViewById(R.id.LoginButton).performClick();
		String nothingToRestore = shop.getString(R.string.no_restore_purchases_title);
		// Restoring runs after a network round trip. The loop waits for the alert whose title is
		// the no-restore message.
		until(() -> nothingToRestore.equals(title(ShadowAlertDialog.getLatestAlertDialog())));
		assertEquals(nothingToRestore, title(ShadowAlertDialog.getLatestAlertDialog()));
	}

	private static String title(AlertDialog d) {
		// Returns null when no alert has been shown yet, so the until loop keeps polling instead
		// of throwing.
		return d == null ? null : String.valueOf(shadowOf(d).getTitle());
	}

	/** The non-empty texts shown under v, in order. */
	private static List<String> texts(View v) {
		// Depth-first: a view's own text comes before its children's texts. Hidden or empty
		// TextViews are skipped, so the lists match what a user sees.
		List<String> out = new ArrayList<>();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}
}
