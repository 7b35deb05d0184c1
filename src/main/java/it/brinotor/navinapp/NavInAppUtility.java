/*
 * Starts the shop's screens from elsewhere in the app: the see-all list of one product kind, the
 * details screen of one product, and app products themselves. The list and details screens are
 * started for a result, so the calling activity gets their outcome in its onActivityResult. An app
 * product is launched directly when installed, or else shown on the store.
 */
package it.brinotor.navinapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens the shop screens from outside the shop lists, and app products, which are other apps on
 * the store named by their store ID.
 */
public class NavInAppUtility {

	private static String TAG = NavInAppUtility.class.getSimpleName();

	/**
	 * Opens the see-all list of the products with the given Brinotor product id kind (4 charts, 6
	 * apps, upgrades otherwise), with the map button on top.
	 */
	public static void openSeeAllPage(Activity activity, int brinotorProductId) {
		Intent intent = new Intent(activity, SeeAllListActivity.class);
		// Any id other than 4 or 6, negative ones included, falls through to the upgrades list.
		switch (brinotorProductId) {
		case 4:
			intent.putExtra(ProductListActivity.KEY_TYPE, InAppProductsManager.CHART_TYPE);
			intent.putExtra(ProductListActivity.KEY_LINE, ProductListActivity.CHART_LINE);
			break;
		case 6:
			intent.putExtra(ProductListActivity.KEY_TYPE, InAppProductsManager.APP_TYPE);
			intent.putExtra(ProductListActivity.KEY_LINE, ProductListActivity.APPS_LINE);
			break;
		default:
			intent.putExtra(ProductListActivity.KEY_TYPE, InAppProductsManager.UPGRADE_TYPE);
			intent.putExtra(ProductListActivity.KEY_LINE, ProductListActivity.UPGRADE_LINE);
			break;
		}
		intent.putExtra(ProductListActivity.KEY_UPPER_BUTTON, 1);
		// Request code 1000 tells this list's result apart in the caller's onActivityResult.
		activity.startActivityForResult(intent, 1000);
	}

	/**
	 * Opens the details screen for one product, which gets only the product's internal type and
	 * store ID; request code 1020 separates its result from the see-all list's 1000.
	 */
	public static void openProductDetailsPage(Activity activity, InAppBillingProduct product) {
		Intent intent = new Intent(activity, ProductDetailsActivity.class);
		intent.putExtra(ProductListActivity.KEY_TYPE, product.getmProductInternalType());
		intent.putExtra(ProductListActivity.KEY_STORE_ID, product.getmStore_ID());
		activity.startActivityForResult(intent, 1020);
	}

	/**
	 * Starts the app if it is installed, otherwise opens its page on the store.
	 */
	public static void onAppProductClicked(Activity activity, InAppBillingProduct product) {
		String packageName = product.getmStore_ID();
		// getLaunchIntentForPackage returns null when no such package is installed or it has no
		// launcher entry, and either case takes the store fallback.
		Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			Log.i(TAG, packageName + " not installed, opening its store page");
			// If no app handles the market scheme, startActivity below throws
			// ActivityNotFoundException to the caller.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		}
		activity.startActivity(intent);
	}
}
