/*
 * Static helpers that play a user's actions in the shop and wait for the asynchronous answers
 * those actions trigger. until is the shared waiting loop. startMap and openShop must run in that
 * order before a product can be tapped. later advances the main looper's clock so the next tap is
 * not dropped.
 */
package it.brinotor.navinapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import it.brinotor.AppHost;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;

/** What a user does in the shop, for the shop, trial, backup and tutorial jobs. */
public final class ShopSteps {

	/**
	 * Holds static helpers only and is never instantiated.
	 */
	private ShopSteps() {
	}

	/** Idles until the condition holds (the engine's answers come from threads), at most 20 s. */
	public static void until(BooleanSupplier condition) throws Exception {
		// The deadline is 20,000 ms. With 100 ms idles that gives about 200 rounds, fewer if the
		// clock moves during an idle. On timeout the method returns quietly, so callers assert the
		// condition again afterwards.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			AppHost.idleFor(100);
	}

	/** Starts the app and waits for the start's product list and the store's answer on it. */
	public static Activity startMap() throws Exception {
		Activity map = AppHost.startMap();
		// Waits for the store's product details, so shop screens opened later can show prices.
		until(InAppProductsManager::isGooglePlayInfoUpdated);
		return map;
	}

	/** Map's menu button, then the shop entry; returns the shop once its list is shown. */
	public static ProductListActivity openShop(Activity map) throws Exception {
		map.findViewById(R.id.settingsButton).performClick();
		// The menu entry is found by its tag, MenuActivity.SHOP_ID, not by a view id.
		AppHost.follow(MenuActivity.class).getWindow().getDecorView().findViewWithTag(MenuActivity.SHOP_ID).performClick();
		ProductListActivity shop = AppHost.follow(ProductListActivity.class);
		// Returns only once at least one list row is laid out, so callers can read rows at once.
		until(() -> shop.getListView().getChildCount() > 0);
		return shop;
	}

	/** The user's next tap comes a second later (the screens drop taps within a second). */
	public static void later() {
		// Idling for a duration runs the main-looper tasks that fall due in that second, not just
		// the ones already pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Taps the icon of the product shown with the given name under v. */
	public static void tapProduct(View v, String name) {
		later();
		productNamed(v, name).findViewById(R.id.productImage).performClick();
	}

	private static View productNamed(View v, String name) {
		// Depth-first search in child order that returns the first ProductView whose name text
		// equals name exactly. It returns null when none matches, and tapProduct then fails on the
		// findViewById call.
		if (v instanceof ProductView && name.equals(((TextView) v.findViewById(R.id.productNameTextView)).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = productNamed(((ViewGroup) v).getChildAt(i), name);
				if (found != null)
					return found;
			}
		return null;
	}
}
