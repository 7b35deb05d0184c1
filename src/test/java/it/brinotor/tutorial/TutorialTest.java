/*
 * First checks that this build's search button goes to SearchActivityGroup. It then builds
 * TutorialActivity directly, with the map window's width and height as extras. Get charts leads to
 * SeeAllListActivity. A purchase result with code 11010, handed back to the tutorial, makes it
 * finish and pass the same code on.
 */
package it.brinotor.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

import it.brinotor.AppHost;
import it.brinotor.digitalSearch.SearchActivityGroup;
import it.brinotor.navinapp.SeeAllListActivity;
import it.brinotor.navinapp.ShopSteps;
import it.brinotor.resources.R;

/**
 * The tutorial. The map's search button shows it only on a boating build without a purchase;
 * this marine build opens the search instead. Brought up as that build would (CommonBase
 * showTutorial), its page offers the charts: Get charts refreshes the app token and opens the
 * chart list; a chart bought from there (result 11010) closes the tutorial.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TutorialTest {

	@Test
	public void tutorialPageOpensTheChartList() throws Exception {
		Activity map = ShopSteps.startMap();
		map.findViewById(R.id.searchButton).performClick();
		// The started intent is compared by its component's class name.
		assertEquals(SearchActivityGroup.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());

		View root = map.getWindow().getDecorView();
		// WIDTH and HEIGHT carry the map window's size in pixels.
		Intent show = new Intent(map, TutorialActivity.class).putExtra("WIDTH", root.getWidth()).putExtra("HEIGHT", root.getHeight());
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, show).setup().get();
		// All three buttons must be visible on the page.
		for (int id : new int[] {R.id.btnTutorialClose, R.id.btnTutorialGetCharts, R.id.btnTutorialGetChartsLater})
			assertEquals(View.VISIBLE, tutorial.findViewById(id).getVisibility());
		tutorial.findViewById(R.id.btnTutorialGetCharts).performClick();
		SeeAllListActivity charts = AppHost.follow(SeeAllListActivity.class);
		// The chart list's adapter holds four rows.
		assertEquals(4, charts.getListView().getAdapter().getCount());
		// Robolectric does not deliver results between activities, so the purchase result is
		// handed to the tutorial by hand, with a product store id extra.
		shadowOf(tutorial).receiveResult(charts.getIntent(), 11010, new Intent().putExtra("PRODUCT_STORE_ID", "EUMED_001"));
		assertTrue(tutorial.isFinishing());
		// The tutorial passes the purchase code on as its own result.
		assertEquals(11010, shadowOf(tutorial).getResultCode());
	}
}
